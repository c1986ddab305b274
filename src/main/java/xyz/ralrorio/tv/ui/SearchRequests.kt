package xyz.ralrorio.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shared, observable search request state: a pending [query] and whether
 * voice input ([listen]) was requested.
 */
object SearchRequests {
    /**
     * Backed by Compose state, so composables reading it recompose when it changes.
     */
    var query: String? by mutableStateOf(null)

    var listen: Boolean by mutableStateOf(false)
}
