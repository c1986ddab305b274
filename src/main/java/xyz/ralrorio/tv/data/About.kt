/*
 * Serializable record of site and support details; any field missing from decoded input takes its
 * default.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class About(
    val site: String = "https://cinema-site.example",
    val supportUrl: String = "",
    val supportText: String = ""
)
