/*
 * Decodes torrent statistics from snake_case JSON, with absent keys falling back to zero or null,
 * and formats them as a one-line Russian status string.
 */
package xyz.ralrorio.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TorrStats(
    val hash: String? = null,
    @SerialName("download_speed") val downloadSpeed: Double = 0.0,
    @SerialName("active_peers") val activePeers: Int = 0,
    @SerialName("total_peers") val totalPeers: Int = 0,
    @SerialName("connected_seeders") val seeders: Int = 0,
    @SerialName("preloaded_bytes") val preloadedBytes: Long = 0,
    @SerialName("preload_size") val preloadSize: Long = 0,
) {
    fun line(): String {
        val speed = speedText(downloadSpeed)
        return "Подключено: $activePeers из $totalPeers · сидов $seeders · $speed"
    }
    companion object {
        /**
         * Uses decimal units: 2,500,000 gives "2.5 МБ/с" and 2,500 rounds to "3 КБ/с". Anything
         * under 1,000, including negatives, shows as zero. The decimal separator follows the
         * default locale.
         */
        fun speedText(bps: Double): String = when {
            bps >= 1_000_000 -> "%.1f МБ/с".format(bps / 1_000_000)
            bps >= 1_000 -> "%.0f КБ/с".format(bps / 1_000)
            else -> "0 КБ/с"
        }
    }
}
