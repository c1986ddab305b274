// Stand-in for androidx.tv:tv-material (not served here): only the members this app calls.
package androidx.tv.material3

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

@RequiresOptIn("This tv-material API is experimental and is likely to change or to be removed in the future.")
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

val LocalContentColor = compositionLocalOf { Color.Black }

private val Dark = androidx.compose.material3.darkColorScheme()

/**
 * Returns a Compose Material 3 ColorScheme, unlike tv-material, whose darkColorScheme builds its
 * own androidx.tv.material3.ColorScheme.
 */
fun darkColorScheme(
    primary: Color = Dark.primary,
    onPrimary: Color = Dark.onPrimary,
    background: Color = Dark.background,
    surface: Color = Dark.surface,
    onSurface: Color = Dark.onSurface,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    background = background,
    surface = surface,
    onSurface = onSurface,
)

/**
 * Just wraps the Compose Material 3 theme, unlike tv-material's MaterialTheme, which takes its own
 * colour scheme type.
 */
@Composable
fun MaterialTheme(
    colorScheme: ColorScheme = androidx.compose.material3.MaterialTheme.colorScheme,
    content: @Composable () -> Unit,
) = androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, content = content)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) = androidx.compose.material3.Text(
    text,
    modifier,
    color = color.takeOrElse { LocalContentColor.current },
    fontSize = fontSize,
    fontWeight = fontWeight,
    textAlign = textAlign,
    lineHeight = lineHeight,
    overflow = overflow,
    maxLines = maxLines,
)
