package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * The filter bar reads and writes state.query directly, so typed text lives in SectionState rather
 * than here.
 */
internal class SectionFilterItem(private val state: SectionState) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, _changed: Int) {
        // Skips only when the parameters are reported unchanged and the composer allows skipping.
        if ((_changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-239422063, _changed, -1, "xyz.ralrorio.tv.ui.SectionScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:182)")
        FilterBar(query = state.query, onQuery = { state.query = it }, composer, 0)
        if (isTraceInProgress()) traceEventEnd()
    }
}
