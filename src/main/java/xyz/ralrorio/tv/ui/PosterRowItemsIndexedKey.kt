package xyz.ralrorio.tv.ui

import kotlin.jvm.internal.Lambda

class PosterRowItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Passes both the position and the item to key, so p1 must lie within items.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
