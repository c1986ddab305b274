/*
 * Draws one "continue watching" tile for a given position in the list held at construction. The
 * tile is a fixed 150dp column: a clickable card with a cropped image and a progress bar along its
 * bottom edge, a one-line title, and an optional status line. Clicking the card passes that entry
 * to onResume. The progress fraction and the status text are both worked out from the entry's
 * position, duration, up-next flag and episode label.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import xyz.ralrorio.tv.data.WatchEntry

class ContinueRowItemContent(
    private val items: List<WatchEntry>,
    private val onResume: (WatchEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be a valid position in items, or the lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        Column(
            modifier = Modifier.width(150.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Card(
                onClick = { onResume(item) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(84.dp),
                shape = CardDefaults.shape(shape = RoundedCornerShape(8.dp)),
                border = CardDefaults.border(
                    focusedBorder = Border(
                        border = BorderStroke(
                            2.dp,
                            TextMain
                        ),
                        inset = 0.dp,
                        shape = RoundedCornerShape(8.dp)
                    )
                )
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // The backdrop is preferred, with the poster as fallback. If both are null,
                    // the image model is null and only the background colour fills the card.
                    val backdrop = item.title.backdrop ?: item.title.poster
                    AsyncImage(
                        model = backdrop,
                        contentDescription = item.title.title,
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFF22222C)),
                        contentScale = ContentScale.Crop
                    )
                    // The duration must be positive to avoid dividing by zero. For example, 30000
                    // of 120000 ms gives 0.25. A position past the end is clamped to 1, and a
                    // negative one to 0.
                    val progress = if (item.durationMs > 0) {
                        (item.positionMs.toFloat() / item.durationMs.toFloat())
                            .coerceIn(0f, 1f)
                    } else {
                        // A zero or negative duration shows an empty bar.
                        0f
                    }
                    // This full-width translucent track comes before the filled bar, so the bar
                    // paints over it.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(Color(0x40FFFFFF))
                    )
                    // The width fraction comes from progress, so at 0 this bar has no width and
                    // only the track shows.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth(progress)
                            .height(3.dp)
                            .background(Accent)
                    )
                }
            }
            Text(
                text = item.title.title,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold
            )
            // The branch order matters: an up-next entry always shows the next-episode text, even
            // when a duration is known. A missing label in that case falls back to a fixed phrase.
            val line = when {
                item.upNext -> "Дальше: ${item.episodeLabel ?: "следующая серия"}"
                item.durationMs > 0 -> {
                    // The remaining time is not clamped, unlike progress.
                    val remaining = item.durationMs - item.positionMs
                    // listOfNotNull drops a null label, so no separator appears. With label
                    // "S1E2", the text is the label, " · ", then the remaining-time part.
                    listOfNotNull(item.episodeLabel, "осталось ${formatTime(remaining)}")
                        .joinToString(" · ")
                }

                else -> item.episodeLabel
            }
            // Only the final branch can yield null, which happens for an entry that has no label
            // and no known duration. In that case the second line is omitted.
            if (line != null) {
                Text(
                    text = line,
                    color = Muted,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
        }
    }
}
