/*
 * Shows a never-selected chip that passes a default DiscoverQuery to onChange, resetting all
 * filters at once.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Чип сброса всех фильтров. */
internal class FilterBarResetChip(
    private val onChange: (DiscoverQuery) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The click lambda is remembered per onChange, so a new callback gets a new lambda.
        KChip(
            text = "✕ Сбросить",
            selected = false,
            onClick = remember(onChange) { { onChange(DiscoverQuery()) } },
        )
    }
}
