/*
 * Builds a lazy-list key by passing the index and its items entry to key.
 */
package xyz.ralrorio.tv.ui

private class OptionItemKey(
    private val key: (Int, Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
