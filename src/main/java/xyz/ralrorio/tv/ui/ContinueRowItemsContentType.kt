/*
 * Turns a per-item content-type function into an index-based one by looking up items[index] and
 * passing it to the function.
 */
package xyz.ralrorio.tv.ui

import kotlin.jvm.internal.Lambda

class ContinueRowItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
