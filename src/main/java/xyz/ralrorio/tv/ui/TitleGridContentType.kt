package xyz.ralrorio.tv.ui

import xyz.ralrorio.tv.data.Title

/**
 * Every index maps to null, so no cell gets its own content type.
 */
private class TitleGridContentType(
    private val items: List<Title>
) : (Int) -> Any? {
    // The item is read for its bounds check only; the grid uses no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
