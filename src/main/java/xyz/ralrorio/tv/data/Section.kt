/*
 * Serializable section holding an ordered list of rows, empty when none are given.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Section(
    val rows: List<Row> = emptyList(),
)
