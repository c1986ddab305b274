package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import xyz.ralrorio.tv.data.Row
import xyz.ralrorio.tv.data.Title

internal class SectionItem(
    private val items: List<Row>, private val state: SectionState,
    private val onOpen: (Title) -> Unit, private val firstPoster: FocusRequester,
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
        // This must be the same list that sizes the lazy column, or the lookup throws.
        val row = items[index]
        // Only the first row gets firstPoster, so requesting it focuses the top row; the second
        // argument stores its Title into state.hero.
        PosterRow(row, { state.hero = it }, onOpen, if (index == 0) Modifier.focusRequester(firstPoster) else Modifier, composer, 0)
        if (isTraceInProgress()) traceEventEnd()
    }
}
