/*
 * A singleton one-argument function that ignores its argument and always returns null.
 */
package xyz.ralrorio.tv.ui

import kotlin.jvm.internal.Lambda

object ContinueRowItemsNullKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Nothing? = null
}
