/*
 * Reports a null content type for every grid index, so all items share one type.
 */
package xyz.ralrorio.tv.ui

import xyz.ralrorio.tv.data.Title

private class DiscoverItemContentType(private val items: List<Title>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
