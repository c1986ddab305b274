package xyz.ralrorio.tv.ui

import kotlin.jvm.internal.Lambda

/**
 * Turns a list position into the key of the item there.
 */
class ContinueRowItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * index must be a valid position in items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
