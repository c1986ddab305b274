/*
 * Draws one lazy-list cell for the title at index i: a 100dp-wide column with a poster card above
 * the title text, spaced 4dp apart.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import xyz.ralrorio.tv.data.Title

@Composable
fun LazyItemScope.TitleItem(items: List<Title>, i: Int, onOpen: (Title) -> Unit) {
    // An out-of-range i throws.
    val title = items[i]
    Column(
        modifier = Modifier.width(100.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The poster's callback passes this cell's own title to onOpen.
        PosterCard(title, { onOpen(title) })
        // Long names are cut to two lines and end with an ellipsis.
        Text(
            title.title,
            color = TextSoft,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
