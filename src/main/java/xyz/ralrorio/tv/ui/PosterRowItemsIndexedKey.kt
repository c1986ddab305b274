package xyz.ralrorio.tv.ui

import kotlin.jvm.internal.Lambda

class PosterRowItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Passes both the position and the item to key, so index must lie within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
