/*
 * Draws one cell of a lazy grid of titles. The cell is a column with 5 dp gaps holding a 110 dp
 * poster card that opens the title on click, the title text and, when known, the year.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import xyz.ralrorio.tv.data.Title

class DiscoverItemContent(
    private val items: List<Title>,
    private val onOpen: (Title) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The grid supplies the index, which must lie within items or the lookup throws.
        val title = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            PosterCard(title = title, onClick = { onOpen(title) }, modifier = Modifier.width(110.dp))
            // Titles longer than two lines are cut off with an ellipsis.
            Text(
                text = title.title,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A null year adds no line, so that cell has one row fewer.
            title.year?.let { Text(it.toString(), color = Muted, fontSize = 11.sp) }
        }
    }
}
