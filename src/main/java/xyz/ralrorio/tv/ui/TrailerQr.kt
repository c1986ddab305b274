package xyz.ralrorio.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A trailer link no app on the box could open: while [url] is set, the app shows it as a QR code.
 */
object TrailerQr {
    /**
     * Backed by Compose state, so composables reading it recompose when it changes.
     */
    var url: String? by mutableStateOf(null)
}
