/*
 * Builds the discover screen's filter chips and its paged result grid. FilterBar shows one chip
 * per filter in DiscoverQuery and opens one OptionDialog at a time through the `open` picker
 * state. Each pick is reported by passing a copied query to onChange. DiscoverResults keys all its
 * paging state to the query, so a new query starts over from page one. As the grid nears its end,
 * further pages come from Api.discover and are appended, skipping ids already listed. Genre and
 * country options come from FiltersCache, whose load is requested when the bar enters composition.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import java.util.Calendar
import kotlinx.coroutines.launch
import xyz.ralrorio.tv.data.Api
import xyz.ralrorio.tv.data.FilterOption
import xyz.ralrorio.tv.data.Title

/**
 * Computed once, when the file's top-level values are first initialised. If the current year is N,
 * the first range covers N-1 to N.
 */
private val NOW = Calendar.getInstance().get(Calendar.YEAR) // локально для фильтра лет

data class YearRange(val label: String, val from: Int?, val to: Int?)

/**
 * Listed in dialog order, after the leading "any" entry. The first entry overlaps the 2020s range.
 */
val YEAR_RANGES = listOf(
    YearRange("Новинки ${NOW - 1}–$NOW", NOW - 1, NOW),
    YearRange("2020-е", 2020, 2029),
    YearRange("2010-е", 2010, 2019),
    YearRange("2000-е", 2000, 2009),
    YearRange("90-е", 1990, 1999),
    YearRange("80-е", 1980, 1989),
    YearRange("До 1980", 1900, 1979),
)

/**
 * Each pair is the order value kept in DiscoverQuery and compared with query.order, then its
 * visible label.
 */
val ORDERS = listOf("popular" to "Популярные", "rating" to "По рейтингу", "year" to "Сначала новые")

@Composable
fun FilterBar(query: DiscoverQuery, onChange: (DiscoverQuery) -> Unit) {
    // Until the cache holds data, `f` is null and the genre and country dialogs show only their
    // "any" entry.
    LaunchedEffect(Unit) { FiltersCache.load() }
    var open by remember { mutableStateOf<Picker?>(null) }
    val f = FiltersCache.value

    LazyRow(
        contentPadding = PaddingValues(horizontal = 40.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { KChip("Жанр: ${query.genre?.name ?: "любой"}", query.genre != null) { open = Picker.Genre } }
        item { KChip("Год: ${query.years?.label ?: "любой"}", query.years != null) { open = Picker.Year } }
        // A null `f` counts as empty here, so the country chip stays hidden until countries are
        // loaded and non-empty.
        if (!f?.countries.isNullOrEmpty()) {
            item { KChip("Страна: ${query.country?.name ?: "любая"}", query.country != null) { open = Picker.Country } }
        }
        item {
            // Highlighted whenever the order differs from "popular", the default. An order value
            // missing from ORDERS shows an empty label.
            KChip("Сортировка: " + (ORDERS.find { it.first == query.order }?.second ?: ""), query.order != "popular") {
                open = Picker.Order
            }
        }
        // Reset replaces the whole query with a default DiscoverQuery rather than clearing fields
        // one by one.
        if (query.active) item {
            KChip("✕ Сбросить", false) {
                onChange(DiscoverQuery())
            }
        }
    }

    // Every pick calls onChange with the old query copied before closing the dialog. Dismissing
    // closes it without any change.
    when (open) {
        Picker.Genre -> OptionDialog(
            "Жанр",
            listOf<Pair<String, FilterOption?>>("Любой" to null) +
                (f?.genres ?: emptyList()).map { it.name to it },
            query.genre, {
            onChange(query.copy(genre = it))
            open = null
        }, { open = null },
        )
        Picker.Year -> OptionDialog(
            "Годы",
            listOf<Pair<String, YearRange?>>("Любые" to null) + YEAR_RANGES.map { it.label to it },
            query.years, {
            onChange(query.copy(years = it))
            open = null
        }, { open = null },
        )
        Picker.Country -> OptionDialog(
            "Страна",
            listOf<Pair<String, FilterOption?>>("Любая" to null) +
                (f?.countries ?: emptyList()).map { it.name to it },
            query.country, {
            onChange(query.copy(country = it))
            open = null
        }, { open = null },
        )
        Picker.Order -> OptionDialog(
            "Сортировка",
            ORDERS.map { it.second to it.first },
            query.order, {
            onChange(query.copy(order = it ?: "popular"))
            open = null
        }, { open = null },
        )
        null -> {}
    }
}

/**
 * Options are matched to `selected` by equality. The matching row, or the first row when none
 * matches, receives initial focus.
 */
@Composable
private fun <T> OptionDialog(
    title: String,
    options: List<Pair<String, T>>,
    selected: T,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    val first = remember { FocusRequester() }
    // indexOfFirst gives -1 when nothing matches, which becomes 0.
    val startIndex = options.indexOfFirst { it.second == selected }.coerceAtLeast(0)
    // Wrapped so that a throw from requestFocus, such as when the requester is not yet attached,
    // does not escape the effect.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(340.dp)
                .heightIn(max = 440.dp)
                .background(Panel, RoundedCornerShape(16.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // Starts two rows above the selected one so it is visible with context. For example,
            // startIndex 5 opens at row 3, and startIndex 1 opens at row 0.
            val listState = rememberLazyListState(initialFirstVisibleItemIndex = (startIndex - 2).coerceAtLeast(0))
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                itemsIndexed(options) { i, (label, value) ->
                    val active = value == selected
                    var focused by remember { mutableStateOf(false) }
                    // Focus outranks selection, so a focused selected row shows full Accent.
                    val bg = when {
                        focused -> Accent
                        active -> Accent.copy(alpha = 0.25f)
                        else -> Raised
                    }
                    // The focused colour and scale are pinned to the plain state, so `bg` alone
                    // marks focus.
                    Surface(
                        onClick = { onPick(value) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { focused = it.isFocused }
                            .then(if (i == startIndex) Modifier.focusRequester(first) else Modifier),
                        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = bg,
                            focusedContainerColor = bg,
                        ),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
                    ) {
                        Text(
                            text = (if (active) "✓ " else "") + label,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun DiscoverResults(section: String, query: DiscoverQuery, onOpen: (Title) -> Unit) {
    // Keying on query discards items, page counters, loading and error whenever the query changes,
    // so the effect below refetches from page one.
    var items by remember(query) { mutableStateOf(emptyList<Title>()) }
    var page by remember(query) { mutableIntStateOf(0) }
    var pages by remember(query) { mutableIntStateOf(1) }
    var loading by remember(query) { mutableStateOf(false) }
    var err by remember(query) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun loadMore() {
        // Blocks overlapping requests and stops after the last page. Because `pages` starts at 1
        // and `page` at 0, the first call fetches page 1.
        if (loading || page >= pages) return
        loading = true
        scope.launch {
            try {
                val r = Api.discover(query.params(section, page + 1))
                // Drops results whose id is already shown. For example, if page 2 repeats two
                // titles from page 1, only the new ones are appended.
                val existing = items.map { it.id }.toSet()
                items = items + r.items.filter { it.id !in existing }
                pages = r.pages
                // The page advances only on success, so a retry requests the same page again.
                page += 1
                err = null
            } catch (e: Exception) {
                // A failure keeps the items already loaded. The message is shown only while the
                // list is empty.
                err = e.message ?: "Нет связи с сервером"
            } finally {
                loading = false
            }
        }
    }

    // первая загрузка (сброс при смене query)
    LaunchedEffect(query) { loadMore() }

    val gridState = rememberLazyGridState()
    // Asks for more once the last visible index is within eight of the end; with 40 items, index
    // 32 triggers. The non-empty check leaves the first fetch to the query effect.
    LaunchedEffect(gridState, query) {
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last -> if (items.isNotEmpty() && last >= items.size - 8) loadMore() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 40.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order matters. The loading and error screens appear only with no items. "Nothing
        // found" requires page > 0, meaning a successful fetch that added nothing.
        when {
            items.isEmpty() && loading -> MessageScreen("Подбираем…")
            items.isEmpty() && err != null -> MessageScreen(
                "Не получилось",
                err,
                listOf("Повторить" to { loadMore() }),
            )
            items.isEmpty() && page > 0 -> MessageScreen("Ничего не нашлось", "Попробуй убрать какой-нибудь фильтр")
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(110.dp),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(top = 8.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The key joins type and id, so titles of different types that share an id stay
                // distinct. Each cell is built by index through DiscoverItemContent.
                itemsIndexed(items, key = { _, t -> t.type + ":" + t.id }) { i, _ ->
                    with(DiscoverItemContent(items, onOpen)) { invoke(i) }
                }
            }
        }
    }
}
