package xyz.ralrorio.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import xyz.ralrorio.tv.data.Title

private class DiscoverMoreCollector(
    private val items: MutableState<List<Title>>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val page: MutableIntState,
    private val pages: MutableIntState,
    private val query: DiscoverQuery,
    private val section: String,
    private val error: MutableState<String?>,
) : FlowCollector<Int> {
    // Requests the next page once the emitted index is within the last 8 loaded items.
    override suspend fun emit(value: Int) {
        // The emptiness check stops an empty list from triggering loads, since size - 8 would be
        // -8. With 40 items, indices 32 and up load more.
        if (items.value.isNotEmpty() && value >= items.value.size - 8) {
            discoverResultsMore(scope, loading, page, pages, query, section, items, error)
        }
    }
}
