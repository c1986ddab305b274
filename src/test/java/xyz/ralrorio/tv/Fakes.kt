package xyz.ralrorio.tv

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** The other apps a run needs (players, a video site app, a browser), registered with Robolectric's package manager. */
object Fakes {
    val context: Application get() = ApplicationProvider.getApplicationContext()

    fun app(pkg: String, label: String, filter: IntentFilter) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val activity = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** An app that plays http video, as Players.installed looks for them. */
    fun player(pkg: String, label: String) = app(pkg, label, IntentFilter(Intent.ACTION_VIEW).apply {
        addDataScheme("http"); addDataType("video/*")
    })

    /** Saves the built-in player as chosen, so MainActivity skips the first-run choice. */
    fun builtinPlayer() {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("player", "builtin").commit()
    }
}
