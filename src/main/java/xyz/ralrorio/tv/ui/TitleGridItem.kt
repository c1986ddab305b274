/*
 * Renders one lazy-grid cell per index: a poster card that calls onOpen with its title, the name
 * clipped to two lines, and an optional year and series subtitle.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import xyz.ralrorio.tv.data.Title

class TitleGridItem(
    private val items: List<Title>,
    private val onOpen: (Title) -> Unit
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie within items, or this lookup throws.
        val t = items[index]
        Column(
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The lambda captures this cell's title, so a click opens that title.
            PosterCard(t, { onOpen(t) }, Modifier.width(110.dp))
            Text(
                t.title,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Present parts are joined with a dot: a tv title from 2020 gives "2020 · сериал", and
            // a yearless non-tv title gives null.
            val sub = listOfNotNull(
                t.year?.toString(),
                if (t.type == "tv") "сериал" else null
            ).takeIf { it.isNotEmpty() }?.joinToString(" · ")
            if (sub != null) {
                Text(
                    sub,
                    color = Muted,
                    fontSize = 11.sp
                )
            }
        }
    }
}
