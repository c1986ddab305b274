/*
 * Content-type function for option rows that returns null for every index.
 */
package xyz.ralrorio.tv.ui

private class OptionItemContentType(
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
