/*
 * Holds observable details-screen state: a title seeded from initial, torrents that stay null
 * until set, an error and an attempt counter.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.Torrent

class DetailsState(val initial: Title) {
    var title by mutableStateOf(initial)
    var torrents by mutableStateOf<List<Torrent>?>(null)
    var error by mutableStateOf<String?>(null)
    var attempt by mutableIntStateOf(0)
    /**
     * A plain field, so changing it triggers no recomposition.
     */
    var autoPlayed = false
}
