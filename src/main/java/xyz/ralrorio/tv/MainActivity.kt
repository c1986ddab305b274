package xyz.ralrorio.tv

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Reports
import xyz.ralrorio.tv.data.Settings
import xyz.ralrorio.tv.data.TorrServer
import xyz.ralrorio.tv.ui.SearchRequests

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before any other setup, so it is in place while the rest of onCreate runs.
        Reports.install(applicationContext)
        // Volume buttons drive the media stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Settings and Library are initialised before setContent, so the first composition can
        // read them.
        Settings.init(applicationContext)
        Library.init(applicationContext)
        // Runs in lifecycleScope so the UI appears without waiting for the server; the coroutine
        // is cancelled if the activity is destroyed.
        lifecycleScope.launch { TorrServer.ensure(applicationContext) }
        setContent { KinoApp() }
        handleSearch(intent)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleSearch(intent) }

    // A SEARCH intent, at launch or delivered to the running activity,
    // starts a query with its non-blank text.
    private fun handleSearch(intent: Intent?) {
        // Both actions are accepted, and both are read from the same SearchManager.QUERY extra.
        if (intent?.action == Intent.ACTION_SEARCH || intent?.action == "com.google.android.gms.actions.SEARCH_ACTION") {
            intent.getStringExtra(SearchManager.QUERY)?.takeIf { it.isNotBlank() }?.let {
                SearchRequests.setQuery(it)
            }
        }
    }

    // Intercept the remote's volume keys and adjust STREAM_MUSIC with the
    // volume UI, whatever stream the hardware maps them to.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Other keys fall through to the default dispatch, which reaches onKeyDown below.
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
            KeyEvent.KEYCODE_VOLUME_DOWN -> AudioManager.ADJUST_LOWER
            KeyEvent.KEYCODE_VOLUME_MUTE -> AudioManager.ADJUST_TOGGLE_MUTE
            else -> return super.dispatchKeyEvent(event)
        }
        // Only DOWN adjusts the volume; holding the key repeats DOWN events, stepping the volume
        // each time.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.adjustSuggestedStreamVolume(direction, AudioManager.STREAM_MUSIC, AudioManager.FLAG_SHOW_UI)
        }
        return true  // swallow both DOWN and UP
    }

    // Remote SEARCH / ASSIST / VOICE_ASSIST keys open voice search and are consumed.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_SEARCH ||
            keyCode == KeyEvent.KEYCODE_ASSIST ||
            keyCode == KeyEvent.KEYCODE_VOICE_ASSIST) {
            SearchRequests.setListen(true); return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // Stop the in-process server only when the activity is really finishing,
    // not when it is merely recreated.
    override fun onDestroy() { if (isFinishing) TorrServer.stop(); super.onDestroy() }
}
