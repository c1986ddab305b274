/*
 * Shows the sort-order chip, marked selected unless the order is "popular"; clicking stores
 * Picker.Order in the shared picker state.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Чип порядка сортировки. Активен, когда порядок ≠ «popular». */
private class FilterBarOrderChip(
    private val query: DiscoverQuery,
    private val picker: MutableState<Picker?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // query.order must equal a first element in ORDERS, or first throws; the chip shows that
        // pair's second element.
        val label = ORDERS.first { it.first == query.order }.second
        KChip(
            text = label,
            selected = query.order != "popular",
            onClick = remember {{ picker.value = Picker.Order }},
        )
    }
}
