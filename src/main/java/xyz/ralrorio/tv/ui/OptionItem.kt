/*
 * Renders one option row of a lazy list as a button; the entry whose value equals selected gets a
 * check mark and selected styling, and the row at index start carries the focus requester.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

private class OptionItem(
    private val items: List<Pair<String, String>>,
    private val selected: String,
    private val onPick: (String) -> Unit,
    private val start: Int,
    private val focus: FocusRequester,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Each pair is label first, value second.
        val (label, value) = items[index]
        // The OptionPick handler is remembered per onPick and value, so recompositions reuse it.
        KButton(
            text = if (value == selected) "✓  $label" else label,
            selected = value == selected,
            onClick = remember(onPick, value) { OptionPick(onPick, value) },
            modifier = if (index == start) Modifier.focusRequester(focus) else Modifier,
        )
    }
}
