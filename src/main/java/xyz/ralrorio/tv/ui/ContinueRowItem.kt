package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import xyz.ralrorio.tv.data.WatchEntry

/**
 * Draws the whole continue-watching row as one lazy item; the lazy scope itself goes unused.
 */
internal class ContinueRowItem(
    private val continueList: List<WatchEntry>, private val onResume: (WatchEntry) -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, _changed: Int) {
        // Skips only when the parameters are reported unchanged and the composer allows skipping.
        if ((_changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(1645442266, _changed, -1, "xyz.ralrorio.tv.ui.SectionScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:177)")
        val continueList = continueList
        val onResume = onResume
        ContinueRow(continueList = continueList, onResume, composer, 0)
        if (isTraceInProgress()) traceEventEnd()
    }
}
