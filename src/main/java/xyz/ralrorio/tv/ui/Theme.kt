/*
 * Sets up the app's dark TV theme and a few focus-aware controls built on TV Material Surface,
 * plus helpers for formatting times and launching trailers. RalrorioTheme installs the palette and
 * the default text color, which KIcon and the controls read through LocalContentColor. KButton,
 * KChip, MessageScreen and Badge build on one another. openTrailer normalizes a link, picks the
 * first installed app from YOUTUBE_APPS and tries broader and broader intents through tryStart,
 * leaving the link in TrailerQr.url when none of them start.
 */
package xyz.ralrorio.tv.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import androidx.tv.material3.darkColorScheme

// Палитра
val Accent = Color(0xFFD7102A)
val Background = Color(0xFF0B0B0F)
val Panel = Color(0xFF14141A)
val Raised = Color(0xFF24242D)
val TextMain = Color(0xFFF4F4F6)
val TextSoft = Color(0xFFC8C8D0)
val Muted = Color(0xFF9A9AA6)
val SeedGreen = Color(0xFF7FD49B)

@Composable
fun RalrorioTheme(content: @Composable () -> Unit) {
    // Wrapping content in CompositionLocalProvider makes TextMain the default color for Text and
    // the default tint for KIcon anywhere inside the theme.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Color.White,
            background = Background,
            surface = Raised,
            onSurface = TextMain,
        ),
        content = {
            // Базовый цвет контента - текст по умолчанию
            CompositionLocalProvider(LocalContentColor provides TextMain, content = content)
        },
    )
}

/**
 * The tint is applied as a color filter, so it replaces the drawable's own colors; by default it
 * follows whatever LocalContentColor is current at the call site.
 */
@Composable
fun KIcon(iconRes: Int, tint: Color = LocalContentColor.current, size: Dp = 18.dp) {
    Image(
        painterResource(iconRes),
        contentDescription = null,
        modifier = Modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}

@Composable
fun KButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: Int? = null,
    badge: Int? = null,
    selected: Boolean = false,
) {
    // A selected button uses the accent fill in both the normal and focused states, so focus shows
    // only through the 1.04 scale and the inset border, not through a color change.
    val bg = if (selected) Accent else Raised
    Surface(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            bg,
            Color.White,
            bg,
            Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                BorderStroke(2.dp, TextMain),
                inset = 2.dp,
                shape = RoundedCornerShape(12.dp),
            ),
        ),
        content = {
            Row(
                Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (icon != null) {
                    KIcon(
                        icon,
                        if (selected) Color.White else TextSoft,
                        18.dp
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(text, fontWeight = FontWeight.SemiBold)
                // The badge appears only for positive counts; null, zero or negative values hide
                // it along with its spacer.
                if (badge != null && badge > 0) {
                    Spacer(Modifier.width(6.dp))
                    Badge(badge.toString())
                }
            }
        },
    )
}

@Composable
fun KChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip inverts to a light fill with dark text; RoundedCornerShape(50) is a
    // percentage, which gives a pill shape at any chip size.
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) TextMain else Color(0xFF22222A),
            contentColor = if (selected) Background else TextSoft,
            focusedContainerColor = if (selected) TextMain else Color(0xFF3A3A46),
            focusedContentColor = if (selected) Background else TextMain,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                BorderStroke(2.dp, TextMain),
                inset = 2.dp,
                shape = RoundedCornerShape(50),
            ),
        ),
        content = {
            Text(
                text,
                Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        },
    )
}

@Composable
fun MessageScreen(
    title: String,
    subtitle: String? = null,
    buttons: List<Pair<String, () -> Unit>> = emptyList()
) {
    // Content is centered both vertically and horizontally inside 40 dp of padding, so a title
    // alone sits in the middle of the screen.
    Column(
        Modifier.fillMaxSize().padding(40.dp),
        Arrangement.Center,
        Alignment.CenterHorizontally
    ) {
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        subtitle?.let {
            Text(
                it,
                Modifier.padding(top = 10.dp),
                color = Muted,
                fontSize = 14.sp,
            )
        }
        if (buttons.isNotEmpty()) {
            Row(
                Modifier.padding(top = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pair is split into a label and a click handler; only the first button is
                // drawn as selected, so it gets the accent fill as the primary action.
                buttons.forEachIndexed {
                        i, (t, f)
                    ->
                    KButton(t, f, selected = i == 0)
                }
            }
        }
    }
}

/**
 * Unless overridden, it draws as a small dark-grey rounded tag with heavy white text.
 */
@Composable
fun Badge(
    text: String,
    background: Color = Color(0xFF3A3A46),
    textColor: Color = Color.White
) {
    Text(
        text,
        Modifier
            .background(background, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = textColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

// === Вспомогательные ===

fun formatTime(ms: Long): String {
    // Integer division drops the sub-second part; 3725000 ms gives totalSec 3725, h 1, m 2 and s
    // 5, so "1:02:05", while 65000 ms gives "1:05" because the hour field is left out when it is
    // zero.
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
}

/**
 * The order sets the priority: openTrailer uses the first package in this list that is installed.
 */
private val YOUTUBE_APPS = listOf(
    "com.google.android.youtube.tv",
    "com.liskovsoft.smarttubetv.beta",
    "com.teamsmart.videomanager.tv",
    "com.google.android.youtube"
)

/** Нормализует YouTube-ссылку: вытаскивает 11-символьный id. */
fun normalizeYoutube(url: String): String {
    val id =
        Regex("""(?:youtu\.be/|youtube\.com/(?:v/|embed/|shorts/|watch\?(?:.*&)?v=))([A-Za-z0-9_-]{11})""")
            .find(url)?.groupValues?.get(1)
    return if (id != null) "https://www.youtube.com/watch?v=$id" else url
}

/** Собственный YouTube-апп → конкретное видео; иначе → SEARCH-интент (апп ищет сам). */
fun openTrailer(context: Context, rawUrl: String, title: String) {
    val pm = context.packageManager
    val url = normalizeYoutube(rawUrl)
    val isYoutubeUrl = url.contains("youtube.com/watch")
    // getPackageInfo throws for a missing package, and runCatching turns that into a failed
    // result, so pkg is null when none of the listed apps is installed.
    val pkg = YOUTUBE_APPS.firstOrNull { pkgName ->
        runCatching { pm.getPackageInfo(pkgName, 0) }.isSuccess
    }
    // A recognized video link opens directly in the chosen app; any other link, when an app is
    // installed, goes to the search branch instead.
    val launched = if (isYoutubeUrl && pkg != null) {
        tryStart(
            pm, context,
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(pkg)
        )
    } else if (pkg != null) {
        // SEARCH поддержит не каждый апп — пробуем, затем запасной поиск по ссылке.

        val searchIntent = Intent(Intent.ACTION_SEARCH)
            .setPackage(pkg).putExtra("query", "$title трейлер")
        // The search query is the title plus a fixed suffix; if the app will not take
        // ACTION_SEARCH, the same query is sent to that package as a results-page URL.
        tryStart(pm, context, searchIntent) || tryStart(
            pm, context,
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode("$title трейлер"))
            )
                .setPackage(pkg)
        )
    } else false

    // When the app-specific attempts fail or no app was found, the normalized link is offered to
    // any handler, and only if that also fails is it stored in TrailerQr.url.
    if (!launched && !tryStart(pm, context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
        TrailerQr.url = url
    }
}

private fun tryStart(pm: PackageManager, context: Context, intent: Intent): Boolean {
    // Checking for a matching activity first means a missing handler returns false here rather
    // than relying on startActivity to throw.
    if (pm.queryIntentActivities(intent, 0).isEmpty()) return false
    // FLAG_ACTIVITY_NEW_TASK lets the call work from a context that is not an Activity, and any
    // exception from starting is reported as false.
    return runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
}
