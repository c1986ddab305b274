package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

import xyz.ralrorio.tv.data.Title

internal class PosterItem(
    private val items: List<Title>, private val onClick: (Title) -> Unit,
    private val firstModifier: Modifier, private val onFocus: (Title) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, _changed: Int) {
        var dirty = _changed
        if ((_changed and 6) == 0) dirty = dirty or (if (composer.changed(lazyItemScope)) 4 else 2)
        if ((_changed and 0x30) == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // Skips only when both scope and index are reported unchanged (2 and 16) and the composer
        // allows skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
        // The list driving the lazy item count must be this same list, or this lookup throws.
        val item = items[index]
        // Only the first poster gets the caller's modifier; every poster reports focus.
        val modifier = if (index == 0) firstModifier else Modifier
        // Focus is reported only on gaining it, never on losing it.
        PosterCard(item, { onClick(item) }, modifier.onFocusChanged { if (it.isFocused) onFocus(item) }, composer, 0, 0)
        if (isTraceInProgress()) traceEventEnd()
    }
}
