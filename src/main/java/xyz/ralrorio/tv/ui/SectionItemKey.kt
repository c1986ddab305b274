/*
 * Adapts a key function of index and item into one taking only the index.
 */
package xyz.ralrorio.tv.ui

internal class SectionItemKey(private val key: (Int, Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
