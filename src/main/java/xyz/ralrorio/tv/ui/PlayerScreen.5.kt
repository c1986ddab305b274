package xyz.ralrorio.tv.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import xyz.ralrorio.tv.data.Players

/**
 * Hands playback over to an external player app and reports the position it returns.
 */
@Composable
private fun ExternalPlayer(
    url: String,
    title: String,
    startMs: Long,
    pkg: String,
    onProgress: (Long, Long) -> Unit,
    onCompleted: () -> Unit,
    onBuiltin: () -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val label = remember(pkg) { Players.label(ctx, pkg) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data ?: return@rememberLauncherForActivityResult
        // Int extra first, then the long one; -1 when neither is present, which counts as no
        // position.
        val position = data.getIntExtra("position", -1).toLong().takeIf { it >= 0 }
            ?: data.getLongExtra("extra_position", -1L)
        val duration = data.getIntExtra("duration", -1).toLong().takeIf { it > 0 }
            ?: data.getLongExtra("extra_duration", -1L)
        // Finished if the player reports completion or the position reaches 95% of the duration,
        // e.g. 95000 of 100000 ms.
        val finished = data.getStringExtra("end_by") == "playback_completion" ||
            (duration > 0 && position >= duration * 0.95)
        // Completion needs a known duration and saves progress as duration/duration; otherwise
        // only a positive position is saved, so 0 leaves progress unchanged.
        if (finished && duration > 0) {
            onProgress(duration, duration)
            onCompleted()
        } else if (position > 0) {
            onProgress(position, duration)
        }
    }

    fun launch() {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            .setPackage(pkg)
            .putExtra("title", title)
            .putExtra("return_result", true)
            .putExtra("from_start", false)
        // MX Player reads the position as an int.
        if (pkg.contains("mxtech")) intent.putExtra("position", startMs.toInt())
        else intent.putExtra("position", startMs)
        // If the package has no matching activity, fall back to the built-in player.
        try { launcher.launch(intent) } catch (_: ActivityNotFoundException) { onBuiltin() }
    }

    // Launches once per composition; "Открыть снова" relaunches from the same startMs.
    LaunchedEffect(Unit) { launch() }
    val reopen = remember(url, pkg, title, startMs, launcher, onBuiltin) {
        { launch() }
    }
    MessageScreen(
        title = "Открыто в $label",
        body = "$title\nКогда закончишь смотреть — нажми «Назад» в плеере.",
        actions = listOf(
            "Открыть снова" to reopen,
            "Встроенный плеер" to onBuiltin,
            "Назад" to onBack,
        ),
    )
}

/** Открывает видео через системный выбор плеера. */
private fun openExternal(context: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse(url), "video/*")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try { context.startActivity(Intent.createChooser(intent, "Открыть в плеере")) } catch (_: Throwable) { }
}

private fun formatSize(bytes: Long): String = when {
    // Decimal units, e.g. 1_500_000_000 gives "1.5 ГБ"; the separator follows the default locale.
    bytes >= 1_000_000_000L -> String.format("%.1f ГБ", bytes / 1e9)
    bytes >= 1_000_000L -> String.format("%.0f МБ", bytes / 1e6)
    else -> "$bytes Б"
}
