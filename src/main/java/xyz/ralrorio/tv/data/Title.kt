/*
 * Immutable serializable record for a title, where only id, type and title are required and every
 * other field defaults to empty or null.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when optional keys are absent, and similar nests further Title
 * records.
 */
@Serializable
data class Title(
    val id: Int,
    val type: String,
    val title: String,
    val originalTitle: String = "",
    val year: Int? = null,
    val rating: Double? = null,
    val overview: String = "",
    val poster: String? = null,
    val backdrop: String? = null,
    val genres: List<String> = emptyList(),
    val runtime: Int? = null,
    val seasons: Int? = null,
    val director: List<String> = emptyList(),
    val cast: List<Person> = emptyList(),
    val trailer: Trailer? = null,
    val similar: List<Title> = emptyList(),
)
