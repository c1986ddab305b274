// Stand-in for androidx.tv:tv-material (not served here): only the members this app calls.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme as M3Theme

@Immutable
data class Border(
    val border: BorderStroke,
    val inset: Dp = 0.dp,
    val shape: Shape = RoundedCornerShape(8.dp),
)

@Immutable
class ClickableSurfaceColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
)

object ClickableSurfaceDefaults {
    fun shape(shape: Shape = RoundedCornerShape(12.dp)): Shape = shape

    /**
     * Takes only default and focused colours. tv-material's colors also take pressed and disabled
     * colours, which this stub has no state for.
     */
    @ReadOnlyComposable
    @Composable
    fun colors(
        containerColor: Color = M3Theme.colorScheme.surface,
        contentColor: Color = M3Theme.colorScheme.onSurface,
        focusedContainerColor: Color = M3Theme.colorScheme.inverseSurface,
        focusedContentColor: Color = M3Theme.colorScheme.inverseOnSurface,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    /**
     * Returns just the focused scale as a Float. tv-material's scale returns a
     * ClickableSurfaceScale that also covers pressed and disabled states.
     */
    fun scale(focusedScale: Float = 1.1f): Float = focusedScale

    fun border(focusedBorder: Border): Border = focusedBorder
}

object CardDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)): Shape = shape

    fun border(focusedBorder: Border): Border = focusedBorder
}

object ListItemDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)): Shape = shape

    @ReadOnlyComposable
    @Composable
    fun colors(
        containerColor: Color = Color.Transparent,
        contentColor: Color = M3Theme.colorScheme.onSurface,
        focusedContainerColor: Color = M3Theme.colorScheme.inverseSurface,
        focusedContentColor: Color = M3Theme.colorScheme.inverseOnSurface,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun scale(focusedScale: Float = 1.05f): Float = focusedScale

    fun border(focusedBorder: Border): Border = focusedBorder
}

/**
 * Passes no long click and has no enabled flag, unlike tv-material's Surface, which takes both.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: Float = ClickableSurfaceDefaults.scale(),
    border: Border? = null,
    content: @Composable BoxScope.() -> Unit,
) = FocusSurface(onClick, null, modifier, shape, colors, scale, border, content = content)

@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = CardDefaults.shape(),
    border: Border? = null,
    content: @Composable ColumnScope.() -> Unit,
) = FocusSurface(
    onClick, null, modifier, shape,
    ClickableSurfaceDefaults.colors(
        M3Theme.colorScheme.surfaceVariant, M3Theme.colorScheme.onSurfaceVariant,
        M3Theme.colorScheme.surfaceVariant, M3Theme.colorScheme.onSurfaceVariant,
    ),
    scale = 1.1f,
    border = border,
) { Column(content = content) }

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) = FocusSurface(
    onClick, null, modifier, CircleShape,
    ClickableSurfaceDefaults.colors(
        M3Theme.colorScheme.onSurface.copy(alpha = 0.8f), M3Theme.colorScheme.surface,
        M3Theme.colorScheme.onSurface, M3Theme.colorScheme.inverseOnSurface,
    ),
    scale = 1.1f,
    border = null,
) {
    ProvideTextStyle(M3Theme.typography.labelLarge) {
        Row(
            Modifier.defaultMinSize(minWidth = 58.dp, minHeight = 40.dp).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@ExperimentalTvMaterial3Api
@Composable
fun ListItem(
    selected: Boolean,
    onClick: () -> Unit,
    headlineContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    supportingContent: (@Composable () -> Unit)? = null,
    leadingContent: (@Composable BoxScope.() -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    shape: Shape = ListItemDefaults.shape(),
    colors: ClickableSurfaceColors = ListItemDefaults.colors(),
    scale: Float = ListItemDefaults.scale(),
    border: Border? = null,
) = FocusSurface(
    onClick, onLongClick, modifier, shape, colors, scale, border, selected,
) {
    Row(
        Modifier
            .defaultMinSize(minHeight = if (supportingContent == null) 48.dp else 64.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingContent != null) {
            Box(Modifier.padding(end = 8.dp), contentAlignment = Alignment.Center, content = leadingContent)
        }
        Column(Modifier.weight(1f)) {
            ProvideTextStyle(M3Theme.typography.titleMedium, headlineContent)
            if (supportingContent != null) ProvideTextStyle(M3Theme.typography.bodySmall, supportingContent)
        }
        if (trailingContent != null) {
            Box(Modifier.padding(start = 8.dp)) { trailingContent() }
        }
    }
}

// Focusable like tv-material's own Surface (also in touch mode). Clicked by the remote's centre/Enter key
// (long click on the key's first repeat), by a tap or by the semantics action.
@Composable
private fun FocusSurface(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    modifier: Modifier,
    shape: Shape,
    colors: ClickableSurfaceColors,
    scale: Float,
    border: Border?,
    selected: Boolean? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    var longClicked by remember { mutableStateOf(false) }
    val click by rememberUpdatedState(onClick)
    val longClick by rememberUpdatedState(onLongClick)
    // A selected item is lit with the focused colours. tv-material's ListItem has separate
    // selected colours.
    val lit = focused || selected == true
    Box(
        modifier
            .semantics(mergeDescendants = true) {
                this.onClick { click(); true }
                if (onLongClick != null) this.onLongClick { longClick?.invoke(); true }
                if (selected != null) this.selected = selected
            }
            .graphicsLayer {
                // The scale jumps at once when focus changes; tv-material animates it.
                scaleX = if (focused) scale else 1f
                scaleY = scaleX
            }
            .focusBorder(if (focused) border else null)
            .background(if (lit) colors.focusedContainerColor else colors.containerColor, shape)
            .clip(shape)
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent {
                if (it.key !in EnterKeys) return@onKeyEvent false
                when (it.type) {
                    KeyEventType.KeyDown -> if (it.nativeKeyEvent.repeatCount == 1) longClick?.let { f ->
                        longClicked = true
                        f()
                    }
                    KeyEventType.KeyUp -> if (longClicked) longClicked = false else click()
                }
                true
            }
            .pointerInput(onLongClick != null) {
                detectTapGestures(
                    onLongPress = if (onLongClick != null) ({ longClick?.invoke() }) else null,
                    onTap = { click() },
                )
            }
            .focusable(),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides if (lit) colors.focusedContentColor else colors.contentColor,
        ) { content() }
    }
}

private val EnterKeys = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

// The border is drawn over the content, `inset` outside the surface's edge.
private fun Modifier.focusBorder(border: Border?) = if (border == null) this else drawWithContent {
    drawContent()
    val inset = border.inset.toPx()
    val width = border.border.width.toPx()
    val outline = border.shape.createOutline(
        Size(size.width + 2 * inset - width, size.height + 2 * inset - width),
        layoutDirection,
        this,
    )
    translate(width / 2 - inset, width / 2 - inset) {
        drawOutline(outline, border.border.brush, style = Stroke(width))
    }
}
