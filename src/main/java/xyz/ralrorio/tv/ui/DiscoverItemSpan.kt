/*
 * Turns a span function taking scope, index and title into the grid's span callback, which passes
 * only scope and index, by looking up the title in items at that index.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import xyz.ralrorio.tv.data.Title

private class DiscoverItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Title) -> GridItemSpan,
    private val items: List<Title>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span.invoke(scope, index, items[index])
}
