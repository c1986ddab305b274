/*
 * Shows the person at index i as a PersonCard; an out-of-range i throws.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import xyz.ralrorio.tv.data.Person

@Composable
fun LazyItemScope.PersonItem(items: List<Person>, i: Int) {
    val person = items[i]
    PersonCard(person)
}
