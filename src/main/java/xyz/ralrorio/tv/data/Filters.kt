/*
 * Serializable genre and country option lists, each defaulting to empty when absent from input.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Filters(
    val genres: List<FilterOption> = emptyList(),
    val countries: List<FilterOption> = emptyList(),
)
