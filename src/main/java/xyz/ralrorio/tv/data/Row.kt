/*
 * Serializable row that pairs a title with its Title items, which default to an empty list.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Row(
    val title: String,
    val items: List<Title> = emptyList(),
)
