/*
 * Serializable selection of studios, audio entries and an optional resolution; omitted fields
 * decode as empty lists or null.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Choice(
    val studios: List<String> = emptyList(),
    val audio: List<String> = emptyList(),
    val resolution: String? = null,
)
