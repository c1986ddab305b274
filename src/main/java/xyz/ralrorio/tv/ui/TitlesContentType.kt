package xyz.ralrorio.tv.ui

/**
 * Applies the content-type function to the item at index; an out-of-range index throws.
 */
private class TitlesContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
