/*
 * Adapts a span function that takes scope, index and title to the grid's (scope, index) form by
 * reading the title from items.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import xyz.ralrorio.tv.data.Title

private class TitleGridSpan(
    private val span: (LazyGridItemSpanScope, Int, Title) -> GridItemSpan,
    private val items: List<Title>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
