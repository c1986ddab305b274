package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

/**
 * A missing "items" field decodes as an empty list rather than failing.
 */
@Serializable data class TorrentList(val items: List<Torrent> = emptyList())
