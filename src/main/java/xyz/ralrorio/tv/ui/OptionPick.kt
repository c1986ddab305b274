/*
 * Click handler bound to one value that calls onPick with it.
 */
package xyz.ralrorio.tv.ui

class OptionPick(private val onPick: (String) -> Unit, private val value: String) : () -> Unit {
    override fun invoke() = onPick(value)
}
