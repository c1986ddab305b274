/*
 * Entries of App's navigation stack: details that may autoplay, a title's torrent list, or the
 * player with an optional torrent or resume entry.
 */
package xyz.ralrorio.tv

import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.Torrent
import xyz.ralrorio.tv.data.WatchEntry
import xyz.ralrorio.tv.ui.DetailsState

sealed interface Screen {
    data class Details(val state: DetailsState, val autoPlay: Boolean = false) : Screen
    data class Sources(val title: Title, val torrents: List<Torrent>) : Screen
    data class Player(val title: Title, val torrent: Torrent?, val resume: WatchEntry?) : Screen
}
