package xyz.ralrorio.tv.ui

/**
 * Turns an item key function into an index lookup; an out-of-range index throws.
 */
private class PersonsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
