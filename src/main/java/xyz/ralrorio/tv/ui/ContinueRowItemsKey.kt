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
     * p1 must be a valid index into items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
