/*
 * A focus callback bound to one title: it calls onFocus with that title only when the state is
 * focused, and ignores loss of focus.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.ui.focus.FocusState

private class PosterRowFocus(
    private val onFocus: (xyz.ralrorio.tv.data.Title) -> Unit,
    private val title: xyz.ralrorio.tv.data.Title,
) : Function1<FocusState, Unit> {
    override fun invoke(focus: FocusState) {
        if (focus.isFocused) onFocus(title)
    }
}
