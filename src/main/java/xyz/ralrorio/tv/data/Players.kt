package xyz.ralrorio.tv.data

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Сторонние видеоплееры на приставке и выбранный в настройках. */
object Players {

    /** Установленное приложение, которое умеет открывать видео. */
    data class App(val label: String, val pkg: String)

    /**
     * Every app with a VIEW activity for an http video stream, this app excluded, one entry per
     * package, sorted by label.
     */
    fun installed(context: Context): List<App> {
        val pm = context.packageManager
        val probe = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1/video.mp4"), "video/*")
        return pm.queryIntentActivities(probe, 0)
            .map { it.activityInfo.packageName }
            .filter { it != context.packageName }
            .distinct()
            .map { App(label(context, it), it) }
            .sortedBy { it.label.lowercase() }
    }

    /** Пакет выбранного плеера, если он ещё установлен; null — играет встроенный. */
    fun external(context: Context): String? =
        Settings.player.takeIf { p -> installed(context).any { it.pkg == p } }

    /** Название приложения; если его не прочитать — сам пакет. */
    fun label(context: Context, pkg: String): String = runCatching {
        val pm = context.packageManager
        pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString()
    }.getOrDefault(pkg)
}
