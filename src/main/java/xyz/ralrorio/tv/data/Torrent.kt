/*
 * Holds one serializable torrent record: tracker, identity, size, swarm counts, date, category,
 * optional hash and quality.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

/**
 * Only tracker, id and name lack defaults, so decoding fails without them, while other absent keys
 * take their defaults.
 */
@Serializable
data class Torrent(
    val tracker: String,
    val trackerName: String? = null,
    val id: String,
    val name: String,
    val size: String = "",
    val sizeBytes: Long = 0L,
    val seeds: Int = 0,
    val peers: Int = 0,
    val date: String = "",
    val category: String = "",
    val hash: String? = null,
    val quality: Quality = Quality()
)
