/*
 * Maps every index to a null content type after reading that item.
 */
package xyz.ralrorio.tv.ui

internal class PosterItemContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
