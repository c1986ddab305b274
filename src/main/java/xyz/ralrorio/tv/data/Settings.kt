/*
 * Holds the player settings as Compose state backed by private SharedPreferences, so composables
 * that read them recompose when a value changes. init must run before any change call; each change
 * sets the state first and then saves the value.
 */
package xyz.ralrorio.tv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Settings {
    /**
     * Assigned only in init; calling a change method before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * These defaults match the fallbacks in init, so reads before init see the same values as a
     * fresh install.
     */
    var quality by mutableStateOf("auto"); private set
    var audio by mutableStateOf("auto"); private set
    var cacheMb by mutableIntStateOf(256); private set
    var autoNext by mutableStateOf(true); private set
    var player by mutableStateOf(""); private set

    fun init(context: Context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The elvis fallback keeps the property non-null if the stored string is null.
        quality = prefs.getString("quality", "auto") ?: "auto"
        audio = prefs.getString("audio", "auto") ?: "auto"
        cacheMb = prefs.getInt("cacheMb", 256)
        autoNext = prefs.getBoolean("autoNext", true)
        player = prefs.getString("player", "") ?: ""
    }

    /**
     * apply saves in the background, so the new state shows at once even if the disk write
     * finishes later.
     */
    fun changeQuality(v: String) { quality = v; prefs.edit().putString("quality", v).apply() }
    fun changeAudio(v: String) { audio = v; prefs.edit().putString("audio", v).apply() }
    fun changeCacheMb(v: Int) { cacheMb = v; prefs.edit().putInt("cacheMb", v).apply() }
    fun changePlayer(v: String) { player = v; prefs.edit().putString("player", v).apply() }
    fun changeAutoNext(v: Boolean) { autoNext = v; prefs.edit().putBoolean("autoNext", v).apply() }
}
