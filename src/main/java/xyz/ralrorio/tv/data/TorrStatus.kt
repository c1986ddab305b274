package xyz.ralrorio.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parsed torrent status. */
@Serializable
data class TorrStatus(
    val hash: String? = null,
    val title: String? = null,
    @SerialName("file_stats") val files: List<TorrFile>? = null,
)
