/*
 * Turns a key function taking index and title into the grid's index-only key callback.
 */
package xyz.ralrorio.tv.ui

import xyz.ralrorio.tv.data.Title

private class DiscoverItemKey(
    private val key: (Int, Title) -> Any,
    private val items: List<Title>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
