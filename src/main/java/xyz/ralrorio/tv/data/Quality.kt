/*
 * Holds serializable quality details; every field has a default, so missing keys still decode.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Quality(
    val resolution: String? = null,
    val source: String? = null,
    val hdr: Boolean = false,
    val audio: List<String> = emptyList(),
    val studios: List<String> = emptyList(),
)
