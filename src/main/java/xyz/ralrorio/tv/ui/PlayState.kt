package xyz.ralrorio.tv.ui

import xyz.ralrorio.tv.data.Episode
import xyz.ralrorio.tv.data.Promo

/**
 * Sealed: exhaustive when-expressions over these states stop compiling until a newly added state
 * is handled.
 */
sealed interface PlayState {
    data object Preparing : PlayState
    /** Episode list from which the user picks the file to play. */
    data class ChooseFile(val link: String, val episodes: List<Episode>) : PlayState
    data class Playing(
        val link: String,
        val episodes: List<Episode>?,   // null when there is no episode list
        val fileIndex: Int,
        val startMs: Long,
    ) : PlayState
    /** Before the next episode, with an optional promo. */
    data class NextUp(
        val link: String,
        val episodes: List<Episode>,
        val next: Episode,
        val promo: Promo?,
    ) : PlayState
    /**
     * url may be omitted; it defaults to null.
     */
    data class Failed(val message: String, val url: String? = null) : PlayState
    data object NoTorrServer : PlayState
}
