package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

/**
 * Version details from /version.json. Every field has a default, so a partial file still decodes;
 * force marks an update that cannot be put off.
 */
@Serializable
data class VersionInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val changelog: String = "",
    val force: Boolean = false,
    val url: String = "",
)
