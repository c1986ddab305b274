package xyz.ralrorio.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import xyz.ralrorio.tv.data.Title

/**
 * Each field is snapshot state, so composables reading it recompose on change.
 */
class SearchState {
    var query by mutableStateOf("")
    var shownQuery by mutableStateOf<String?>(null)
    var items by mutableStateOf(emptyList<Title>())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /** The running search; a new one cancels it. Plain field, not Compose state. */
    var job: Job? = null
}
