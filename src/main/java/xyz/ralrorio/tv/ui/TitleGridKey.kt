/*
 * Adapts an (index, title) key function to the index-only form by reading items[index].
 */
package xyz.ralrorio.tv.ui

import xyz.ralrorio.tv.data.Title

private class TitleGridKey(
    private val key: (Int, Title) -> Any,
    private val items: List<Title>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
