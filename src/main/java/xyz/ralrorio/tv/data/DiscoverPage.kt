/*
 * Serializable page of Title items with a page count; omitted fields decode as an empty list and
 * zero.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverPage(
    val items: List<Title> = emptyList(),
    val pages: Int = 0,
)
