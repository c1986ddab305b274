package xyz.ralrorio.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import xyz.ralrorio.tv.data.Row
import xyz.ralrorio.tv.data.Title

class SectionState(val name: String) {
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var rows by mutableStateOf<List<Row>>(emptyList())
    /**
     * The title in the hero banner: the last focused poster, else the first title loaded.
     */
    var hero by mutableStateOf<Title?>(null)
    var query by mutableStateOf(DiscoverQuery())
    /**
     * Plain field, not Compose state: changing it triggers no recomposition.
     */
    var loadedOnce = false
}
