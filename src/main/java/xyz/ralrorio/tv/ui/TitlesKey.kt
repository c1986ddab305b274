package xyz.ralrorio.tv.ui

/**
 * Turns an item key function into an index lookup; an out-of-range p1 throws.
 */
private class TitlesKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
