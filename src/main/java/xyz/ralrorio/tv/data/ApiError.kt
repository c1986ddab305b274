/*
 * Serializable holder for a single error string, decoded with kotlinx.serialization.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error: String = "")
