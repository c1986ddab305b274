/*
 * Shows the country filter chip for a discovery query, falling back to a fixed label when no
 * country is set.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class DiscoverCountryChipItem(
    private val query: DiscoverQuery,
    private val picker: MutableState<Picker>,
) {
    /**
     * Marked selected only while a country is chosen; a click sets the shared picker state to
     * Country.
     */
    @Composable
    fun LazyItemScope.Content() =
        KChip("Страна: ${query.country?.name ?: "любая"}", selected = query.country != null, onClick = { picker.value = Picker.Country })
}
