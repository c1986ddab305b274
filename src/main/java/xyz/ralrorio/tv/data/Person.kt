package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

/**
 * Only name must be present when decoding; a missing role is blank and a missing photo is null.
 */
@Serializable
data class Person(
    val name: String,
    val role: String = "",
    val photo: String? = null,
)
