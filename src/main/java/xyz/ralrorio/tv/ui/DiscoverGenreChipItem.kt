/*
 * Shows the genre filter chip for a discovery query, falling back to a fixed label when no genre
 * is set.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class DiscoverGenreChipItem(
    private val query: DiscoverQuery,
    private val picker: MutableState<Picker>,
) {
    /**
     * Marked selected only while a genre is chosen; a click sets the shared picker state to Genre.
     */
    @Composable
    fun LazyItemScope.Content() =
        KChip("Жанр: ${query.genre?.name ?: "любой"}", selected = query.genre != null, onClick = { picker.value = Picker.Genre })
}
