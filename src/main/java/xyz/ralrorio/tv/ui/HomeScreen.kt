/*
 * Renders a TV section page from a SectionState. SectionScreen fetches the section's poster rows
 * through Api.section once per state, then picks one of four layouts: a discover panel, a loading
 * message, an error message, or the hero banner over the rows. SectionState is the shared mutable
 * store. load writes rows, hero, loading and error, and focusing a poster card writes hero, so the
 * banner and backdrop follow the focused title. The home section adds a resume row from
 * Library.continueWatching and has no filter bar. Other sections show FilterBar, whose active
 * query replaces the rows with DiscoverResults.
 */
package xyz.ralrorio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.ralrorio.tv.R
import xyz.ralrorio.tv.data.Api
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Row as ContentRow
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.WatchEntry

/** Section headings by section name. */
val SECTION_TITLES = mapOf(
    "home" to "Главная",
    "movies" to "Фильмы",
    "series" to "Сериалы",
    "cartoons" to "Мультфильмы",
)

/** A section page (Главная / Фильмы / Сериалы / Мультфильмы): a hero banner
 *  over a column of poster rows loaded from the server, with the
 *  "Продолжить просмотр" row on the Главная page. */
@Composable
fun SectionScreen(
    state: SectionState,
    onOpen: (Title) -> Unit,
    onWatch: (Title) -> Unit,
    onResume: (WatchEntry) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Reload runs in the screen's scope, but its request runs to the end even when the screen is
    // left, so the rows are there on return. Rows are replaced only when the call succeeds; on
    // failure the previous rows stay and only error is set.
    fun load() {
        scope.launch {
            state.loading = true
            state.error = null
            try {
                state.rows = withContext(NonCancellable) { Api.section(state.name) }
                // An existing hero is kept, so a reload does not move the banner away from a title
                // the user has already focused.
                if (state.hero == null) {
                    // Default hero: the first title of the first row.
                    state.hero = state.rows.firstOrNull()?.items?.firstOrNull()
                }
            } catch (e: Exception) {
                // Exceptions without a message fall back to the fixed no-connection text, so error
                // is never null once a failure happens.
                state.error = e.message ?: "Нет связи с сервером"
            } finally {
                state.loading = false
            }
        }
    }

    LaunchedEffect(state.name) {
        // loadedOnce lives in the state, not the composition, so coming back to the screen with
        // the same state does not refetch. After the first load, only the Повторить button calls
        // load again.
        if (!state.loadedOnce) {
            state.loadedOnce = true
            load()
        }
    }

    // Computed on every recomposition. Non-home sections always get an empty list, so no resume
    // row is shown there.
    val continueItems = if (state.name == "home") Library.continueWatching() else emptyList()
    val firstRowFocus = remember { FocusRequester() }

    // Default focus onto the first poster row, unless "Продолжить просмотр"
    // is shown above it.
    LaunchedEffect(state.rows.isNotEmpty()) {
        // requestFocus throws when the requester is not attached to a composed node, and
        // runCatching swallows that. When the resume row is present, no focus is requested at all.
        if (state.rows.isNotEmpty() && continueItems.isEmpty()) {
            runCatching { firstRowFocus.requestFocus() }
        }
    }

    // An active discover query on a non-home section shows the filtered
    // results instead of the rows; Back clears the query.
    val panelOpen = state.name != "home" && state.query.active
    // Back is intercepted only while the panel is open. Otherwise it falls through to the
    // enclosing handlers.
    BackHandler(panelOpen) { state.query = DiscoverQuery() }

    when {
        // Branch order matters here. An active query wins even while rows are loading. The loading
        // and error screens appear only when there are no rows at all, so a failed reload that
        // still has old rows keeps showing those rows and never displays the error.
        panelOpen -> Column(Modifier.fillMaxSize().padding(top = 28.dp)) {
            Text(
                SECTION_TITLES[state.name] ?: "",
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(start = 40.dp, bottom = 10.dp),
            )
            // Each filter change replaces the whole query object in the state. This recomposes the
            // screen and re-evaluates panelOpen.
            FilterBar(state.query) { state.query = it }
            Box(Modifier.padding(top = 12.dp)) {
                DiscoverResults(state.name, state.query, onOpen)
            }
        }
        state.loading && state.rows.isEmpty() -> MessageScreen("Загрузка…")
        state.error != null && state.rows.isEmpty() ->
            MessageScreen("Не получилось загрузить", state.error, listOf("Повторить" to { load() }))
        else -> {
            val hero = state.hero
            Box(Modifier.fillMaxSize()) {
                // Hero backdrop on the right 60% of the screen, fading into
                // the dark background.
                val backdrop = hero?.backdrop ?: hero?.poster
                // One modifier is shared by the image and both gradient layers, so all three cover
                // exactly the same top-right box, 60% of the width and 330dp tall.
                val halfWidth = Modifier.align(Alignment.TopEnd).fillMaxWidth(0.6f).height(330.dp)
                AsyncImage(
                    model = backdrop,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = halfWidth,
                )
                // Left-to-right fade: fully Background at the left edge, 55% opaque in the middle,
                // and transparent at the right, so the banner text on the left stays readable.
                Box(
                    halfWidth.background(Brush.horizontalGradient(listOf(
                        Background, Background.copy(alpha = 0.55f), Color.Transparent,
                    ))),
                )
                // The top 55% of the box stays clear. Below that, the layer darkens to Background
                // at the bottom edge, so the image blends into the rows underneath.
                Box(
                    halfWidth.background(Brush.verticalGradient(
                        0.55f to Color.Transparent, 1f to Background,
                    )),
                )

            // Declared after the backdrop layers inside the same Box, so the hero text and rows
            // are drawn on top of them.
            Column(Modifier.fillMaxSize()) {
                if (hero != null) {
                    Hero(
                        title = hero,
                        onPlay = { onWatch(hero) },
                        onDetails = { onOpen(hero) },
                        onTrailer = { scope.launch { openHeroTrailer(context, hero) } },
                    )
                }
                // weight(1f) gives the list whatever height is left under the hero, so the rows
                // scroll while the hero stays fixed.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    if (continueItems.isNotEmpty()) {
                        item("continue") {
                            ContinueRow(continueItems, onResume)
                        }
                    }
                    if (state.name != "home") {
                        // Discover filters, scrolling away with the rows.
                        item("filters") {
                            FilterBar(state.query) { state.query = it }
                        }
                    }
                    // Row titles serve as keys and must be unique within a section, because
                    // LazyColumn rejects duplicate keys. Only the row at index 0 gets
                    // firstRowFocus.
                    itemsIndexed(
                        state.rows,
                        key = { _, row -> row.title },
                    ) { index, row ->
                        PosterRow(
                            row = row,
                            onOpen = onOpen,
                            onFocus = { state.hero = it },
                            modifier = if (index == 0) Modifier.focusRequester(firstRowFocus)
                                       else Modifier,
                        )
                    }
                }
            }
            }
        }
    }
}

@Composable
private fun Hero(title: Title, onPlay: () -> Unit, onDetails: () -> Unit, onTrailer: () -> Unit) {
    // Chooses between the check and plus icon on the last button. The button toggles the title
    // through Library.toggleFavorite.
    val listed = Library.isFavorite(title)
    Column(
        modifier = Modifier
            .padding(start = 40.dp, top = 30.dp, end = 40.dp, bottom = 14.dp)
            .width(520.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            title.title,
            fontSize = 32.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 34.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )

        // KP-rating badge + year · genres · runtime · type.
        MetaLine(title)

        Text(
            text = title.overview.ifBlank { " " },
            color = TextSoft,
            maxLines = 2,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            overflow = TextOverflow.Ellipsis,
        )

        // Primary "Смотреть", then the trailer, "Подробнее" and the library toggle.
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            KButton("Смотреть", onPlay, icon = R.drawable.ic_play, selected = true)
            KButton("Трейлер", onTrailer, icon = R.drawable.ic_trailer)
            KButton("Подробнее", onDetails)
            KButton(
                "",
                onClick = { Library.toggleFavorite(title) },
                icon = if (listed) R.drawable.ic_check else R.drawable.ic_plus,
            )
        }
    }
}

/** "КП 6.4  ·  2024  ·  боевик, драма  ·  2 ч 16 мин  ·  сериал" — the badge
 *  and meta line under the hero title. */
@Composable
fun MetaLine(title: Title) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is shown only for a positive rating, so a null or zero rating hides it. The
        // "%.1f" format follows the default locale, so 6.43 shows as "6.4", or "6,4" under a
        // Russian locale.
        title.rating?.takeIf { it > 0 }?.let { rating ->
            Badge("КП ${"%.1f".format(rating)}", TextMain, Background)
        }
        // listOfNotNull drops missing parts, so no empty segment or doubled separator appears. At
        // most two genres are used. A runtime of 136 gives "2 ч 16 мин", and 45 gives "0 ч 45
        // мин", which the prefix removal turns into "45 мин".
        val meta = listOfNotNull(
            title.year?.toString(),
            title.genres.take(2).takeIf { it.isNotEmpty() }?.joinToString(", "),
            title.runtime?.let { m -> "${m / 60} ч ${m % 60} мин".removePrefix("0 ч ") },
            if (title.type == "tv") "сериал" else null,
        ).joinToString("  ·  ")
        Text(meta, color = Color(0xFFB4B4BE), fontSize = 13.sp)
    }
}

@Composable
private fun PosterRow(
    row: ContentRow,
    onOpen: (Title) -> Unit,
    onFocus: (Title) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(row.title, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 40.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 40.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys combine type and id, so a movie and a series sharing an id do not collide. The
            // caller's modifier, which carries the focus requester for the first row, goes only to
            // the first card. Every card reports focus so the hero follows it.
            itemsIndexed(row.items, key = { _, t -> "${t.type}:${t.id}" }) { index, title ->
                PosterCard(
                    title,
                    { onOpen(title) },
                    (if (index == 0) modifier else Modifier)
                        .onFocusChanged { if (it.isFocused) onFocus(title) },
                )
            }
        }
    }
}

@Composable
fun PosterCard(title: Title, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // 2dp outline on the focused card.
    Card(
        onClick = onClick,
        border = CardDefaults.border(
            focusedBorder = Border(
                androidx.compose.foundation.BorderStroke(2.dp, TextMain),
                shape = RoundedCornerShape(8.dp),
            ),
        ),
        shape = CardDefaults.shape(shape = RoundedCornerShape(8.dp)),
        modifier = modifier
            .width(100.dp)
            .aspectRatio(2f / 3f),
    ) {
        // A full-size Box lets the badge be aligned over the image's top-right corner.
        Box(Modifier.fillMaxSize()) {
            AsyncImage(
                model = title.poster,
                contentDescription = title.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF22222C)),
            )
            // Example: 7.0 is green, 6.9 is grey, and 4.9 is red. As in MetaLine, null or zero
            // ratings get no badge.
            title.rating?.takeIf { it > 0 }?.let { rating ->
                // KP-score badge, colour-coded: green ≥ 7, grey ≥ 5, red below.
                val tint = when {
                    rating >= 7.0 -> Color(0xFF3BB33B)
                    rating >= 5.0 -> Color(0xFF6B6B78)
                    else -> Color(0xFFD43A3A)
                }
                Box(Modifier.align(Alignment.TopEnd).padding(5.dp)) {
                    Badge("%.1f".format(rating), tint)
                }
            }
        }
    }
}

/** "Продолжить просмотр" — a row of resume entries. */
@Composable
private fun ContinueRow(list: List<WatchEntry>, onResume: (WatchEntry) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Продолжить просмотр", fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 40.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 40.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys follow the same type:id rule as the poster rows. The entry itself is not passed
            // here: ContinueRowItemContent receives the whole list and the callback, and the
            // function it returns is called with the item scope and index.
            itemsIndexed(list, key = { _, it -> "${it.title.type}:${it.title.id}" }) { index, _ ->
                ContinueRowItemContent(list, onResume)(this, index)
            }
        }
    }
}
