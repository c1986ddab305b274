/*
 * A function object that returns null for every item, whatever its type.
 */
package xyz.ralrorio.tv.ui

private object PersonsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
