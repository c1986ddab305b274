/*
 * Draws one row of an episode or file picker inside a lazy list. The row reads its watch progress
 * from Library each time it composes. In series mode it adds a long press that flips the watched
 * mark, plus a check-mark slot. The private helpers choose the row's text from the series flag and
 * that progress. Only the row whose index equals focusIndex is bound to the shared FocusRequester,
 * so the caller can move focus to it.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.ListItem
import androidx.tv.material3.ListItemDefaults
import androidx.tv.material3.Text

import xyz.ralrorio.tv.R
import xyz.ralrorio.tv.data.Episode
import xyz.ralrorio.tv.data.EpisodeProgress
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Title

/**
 * The row is items[i], so i must be a valid index into items.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
fun LazyItemScope.EpisodePickerItem(
    items: List<Episode>,
    title: Title,
    series: Boolean,
    focusIndex: Int,
    first: FocusRequester,
    onPick: (Episode) -> Unit,
    i: Int,
) {
    // An index outside items throws here, before anything is drawn.
    val ep = items[i]
    // This is null when nothing is stored for the episode; the row then counts as unwatched and
    // shows no position.
    val progress = Library.episode(title, ep.key)
    // Comparing with true makes a missing record read as false, not null.
    val watched = progress?.watched == true
    // Для сериала — отдельное действие по долгому нажатию.
    val onLongPick = if (series) remember(title, ep, watched) {
        { Library.setWatched(title, ep.key, !watched) }
    } else null
    // Keyed on onPick and ep, the same click lambda is kept across recompositions until either of
    // them changes.
    val openEpisode = remember(onPick, ep) { { onPick(ep) } }
    // No row is ever shown as selected. If focusIndex matches no index, no row carries the
    // requester. Each row takes 72% of the available width.
    ListItem(
        selected = false,
        onClick = openEpisode,
        headlineContent = { EpisodePickerHeadline(series, ep) },
        modifier = Modifier
            .then(if (i == focusIndex) Modifier.focusRequester(first) else Modifier)
            .fillMaxWidth(0.72f),
        onLongClick = onLongPick,
        supportingContent = { EpisodePickerSupporting(series, ep) },
        leadingContent = if (series) ({ EpisodePickerLeading(watched) }) else null,
        trailingContent = { EpisodePickerTrailing(watched, progress) },
        shape = ListItemDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ListItemDefaults.colors(Color.Transparent, TextMain, Raised, Color.White),
        scale = ListItemDefaults.scale(focusedScale = 1.02f),
        border = ListItemDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, TextMain), 0.dp, RoundedCornerShape(10.dp)),
        ),
    )
}

// Название: в сериале — «Серия N», в списке файлов — имя файла.
@Composable
private fun EpisodePickerHeadline(series: Boolean, ep: Episode) {
    Text(
        if (series) ep.label else ep.fileName,
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

// Под названием: имя файла (в сериале) и размер, если он известен.
@Composable
private fun EpisodePickerSupporting(series: Boolean, ep: Episode) {
    // For example, a series file of unknown size (length 0) shows only its file name. A non-series
    // file of unknown size shows an empty line, because both parts drop out.
    Text(
        listOfNotNull(
            if (series) ep.fileName else null,
            ep.file.length.takeIf { it > 0 }?.let(::formatSize),
        ).joinToString(" · "),
        color = Muted, fontSize = 12.sp,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

// Отметка просмотра; у непросмотренной — пустое место того же размера.
@Composable
private fun EpisodePickerLeading(watched: Boolean) {
    KIcon(R.drawable.ic_check, if (watched) SeedGreen else Color.Transparent)
}

// Справа: «просмотрено» или место, где остановились.
@Composable
private fun EpisodePickerTrailing(watched: Boolean, progress: EpisodeProgress?) {
    // The when has no else, so an unwatched episode with no position, or a position of 0, shows
    // nothing on the right.
    when {
        watched -> Text("просмотрено", color = SeedGreen, fontSize = 12.sp)
        // When the duration is not positive, only the position is shown, for example "12:30" with
        // no total.
        progress != null && progress.positionMs > 0 -> Text(
            if (progress.durationMs > 0) "${formatTime(progress.positionMs)} из ${formatTime(progress.durationMs)}"
            else formatTime(progress.positionMs),
            color = Muted, fontSize = 12.sp,
        )
    }
}
