package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

/**
 * Saved playback state for one file of a [Title].
 */
@Serializable
data class WatchEntry(
    val title: Title,
    val link: String,
    val fileIndex: Int,
    val sourceName: String = "",
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val updatedAt: Long = 0L,
    val episodeKey: String? = null,
    val episodeLabel: String? = null,
    val upNext: Boolean = false,
)
