package xyz.ralrorio.tv.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import xyz.ralrorio.tv.data.Episode
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Title

// Season row plus the episodes of the chosen season; the first unwatched episode gets focus.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun EpisodePicker(
    title: Title,
    episodes: List<Episode>,
    episodeMode: Boolean,
    onEpisodeSelected: (Episode) -> Unit,
) {
    val seasons = remember(episodes) { episodes.map { it.season }.distinct() }
    val current = remember(episodes) {
        // An empty list throws here, so callers must pass at least one episode. A missing library
        // record counts as unwatched, and a fully watched list falls back to the first episode.
        episodes.firstOrNull { Library.episode(title, it.key)?.watched != true } ?: episodes.first()
    }
    // Keyed on the list, so a new episode list resets the chosen season to the current episode's
    // season.
    val selectedSeason = remember(episodes) { mutableStateOf(current.season) }
    val filtered = episodes.filter { it.season == selectedSeason.value }
    // indexOf gives -1 when the current episode belongs to another season, so the first row of
    // that season takes the selection and focus instead.
    val currentIndex = filtered.indexOf(current).coerceAtLeast(0)
    // Scrolls so two earlier episodes stay visible above the current one; index 5 starts the list
    // at 3. The value is read only on first composition.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = (currentIndex - 2).coerceAtLeast(0))
    val currentFocus = remember { FocusRequester() }
    // The short delay lets the rows compose before focus is requested. runCatching absorbs the
    // exception requestFocus throws when the current row is not attached yet.
    LaunchedEffect(selectedSeason.value) {
        delay(50)
        runCatching { currentFocus.requestFocus() }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(background)
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            if (episodeMode) "${title.title} — выбери серию" else "Выбери файл",
            modifier = Modifier.padding(start = 40.dp),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        if (episodeMode) {
            Text(
                "Удерживай ОК, чтобы отметить серию просмотренной или снять отметку",
                modifier = Modifier.padding(start = 40.dp, top = 4.dp),
                color = muted,
                fontSize = 12.sp,
            )
        }
        // The season row appears only with two or more distinct seasons, and null shows as "Без
        // сезона".
        if (seasons.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 40.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(seasons) { season ->
                    val label = season?.let { "$it сезон" } ?: "Без сезона"
                    androidx.compose.material3.OutlinedButton(
                        onClick = { selectedSeason.value = season },
                        shape = RoundedCornerShape(4.dp),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp),
                    ) {
                        Text(
                            label,
                            color = if (selectedSeason.value == season) Color.White else muted,
                            fontSize = 13.sp,
                            fontWeight = if (selectedSeason.value == season) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                }
            }
        }
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(start = 40.dp, top = 8.dp, end = 40.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keys must be unique file ids within the season, because duplicate keys make the lazy
            // list throw.
            itemsIndexed(
                filtered,
                key = { _, e -> e.file.id },
            ) { index, episode ->
                var longPress by remember(episode.key) { mutableIntStateOf(0) }
                DesktopFileRow(
                    episode.label,
                    "",
                    selected = index == currentIndex,
                    watched = Library.episode(title, episode.key)?.watched == true,
                    modifier = Modifier
                        .focusRequester(if (index == currentIndex) currentFocus else FocusRequester.Default)
                        .combinedClickable(
                            onClick = { onEpisodeSelected(episode) },
                            onLongClick = { longPress++ },
                        ),
                )
                if (longPress > 0) {
                    // The flag handed back is inverted before it is stored.
                    WatchedAction(Library.episode(title, episode.key)?.watched == true) {
                        Library.setEpisodeWatched(title, episode, !it)
                    }
                }
            }
        }
    }
}
