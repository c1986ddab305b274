package xyz.ralrorio.tv.ui

/**
 * Applies the content-type function to the item at p1; an out-of-range index throws.
 */
private class TitlesContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
