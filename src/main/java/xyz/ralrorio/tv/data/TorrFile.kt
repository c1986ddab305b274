/*
 * Serializable file entry with id and path; length defaults to 0 when absent.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

@Serializable data class TorrFile(
    val id: Int,
    val path: String,
    val length: Long = 0,
)
