package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

/**
 * Ссылка на трейлер тайтла; url обязателен.
 */
@Serializable data class Trailer(val url: String)
