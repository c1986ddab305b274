package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

/**
 * Ответ /api/magnet: info-хэш, если бэкенд его знает, и магнет-ссылка.
 */
@Serializable
data class Magnet(
    val hash: String? = null,
    val magnet: String,
)
