package xyz.ralrorio.tv.ui

/**
 * Maps every item to null, whatever its value.
 */
private object PersonsNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
