/*
 * Shows the year-range filter chip for a discovery query, falling back to a fixed label when no
 * range is set.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class DiscoverYearChipItem(
    private val query: DiscoverQuery,
    private val picker: MutableState<Picker>,
) {
    /**
     * Marked selected only while a year range is chosen; a click sets the shared picker state to
     * Year.
     */
    @Composable
    fun LazyItemScope.Content() =
        KChip("Годы: ${query.years?.label ?: "любые"}", selected = query.years != null, onClick = { picker.value = Picker.Year })
}
