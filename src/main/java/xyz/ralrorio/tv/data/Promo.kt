package xyz.ralrorio.tv.data

import kotlinx.serialization.Serializable

// Настройки промо-блока.
@Serializable
data class Promo(
    val enabled: Boolean = false,
    val every: Int = 3,
    val title: String = "",
    val text: String = "",
    val hint: String = "",
    val url: String = "",
    val image: String? = null,
)
