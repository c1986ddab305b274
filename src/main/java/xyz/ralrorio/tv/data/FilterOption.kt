/*
 * Serializable pairing of an integer id with a display name for one filter choice.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class FilterOption(
    val id: Int,
    val name: String,
)
