package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

/**
 * Запись о том, где остановился просмотр одного эпизода.
 *
 * `watched` — дошёл до финала, продолжать уже нечего.
 */
@Serializable
data class EpisodeProgress(
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val watched: Boolean = false,
)
