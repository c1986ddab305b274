/*
 * Renders a two-pane torrent picker for one title: a dimmed left pane with poster, name and meta
 * line, and a right pane with two filter chip rows above a lazy list of matching torrents. The
 * selected quality and audio labels live in remembered state, and each change recomposes the
 * screen, which re-filters the full torrent list. Picking a row hands its Torrent to onPick. Focus
 * is requested on the first row once, on first composition.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.Torrent

/**
 * In each list the first label is the one the filter treats as no restriction; the rest are
 * matched against torrent quality fields in the filter below.
 */
private val QUALITY = listOf("Все", "4K", "1080p", "720p")
private val AUDIO = listOf("Любая", "Дубляж", "Многоголосый", "Оригинал")

/**
 * Экран выбора раздачи — постер/название слева + фильтры
 * (качество, озвучка) + список раздач. Фокус сразу на первой строке.
 */
@Composable
fun SourcesScreen(title: Title, torrents: List<Torrent>, onPick: (Torrent) -> Unit) {
    // The starting values must equal the first QUALITY and AUDIO entries, so that chip shows as
    // selected and nothing is filtered out.
    var quality by remember { mutableStateOf("Все") }
    var audio by remember { mutableStateOf("Любая") }

    // Recomputed on every recomposition and keeps the input order. For example, "4K" keeps only
    // torrents whose resolution is "2160p", and adding "Дубляж" further requires their audio to
    // contain that label.
    val filtered = torrents.filter { t ->
        val qOk = when (quality) {
            "4K" -> t.quality.resolution == "2160p"
            "1080p" -> t.quality.resolution == "1080p"
            "720p" -> t.quality.resolution == "720p"
            else -> true
        }
        // The no-restriction label short-circuits. Any other label is tested with contains against
        // the torrent's audio value.
        val aOk = audio == "Любая" || t.quality.audio.contains(audio)
        qOk && aOk
    }

    val firstFocus = remember { FocusRequester() }
    // Runs once, so later filter changes do not move focus. runCatching absorbs the failure when
    // the requester is not attached to any row, for example when the filtered list starts empty.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
        // левый блок: постер + название + мета
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight()
                .padding(horizontal = 40.dp, vertical = 28.dp)
                .alpha(0.35f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AsyncImage(
                model = title.poster, contentDescription = null,
                modifier = Modifier.width(126.dp).aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(10.dp)).background(Color(0xFF22303F)),
                contentScale = ContentScale.Crop,
            )
            Text(title.title, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2)
            MetaLine(title)
        }

        // правый блок: фильтры + список раздач
        Column(
            modifier = Modifier.width(480.dp).fillMaxHeight().background(Panel)
                .padding(horizontal = 26.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                Text("Торренты", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                // Shows the filtered count against the unfiltered total. For example, 3 of 12
                // torrents passing gives "3 из 12".
                Text("${filtered.size} из ${torrents.size} · по сидам",
                    color = Muted, fontSize = 13.sp)
            }

            FilterRow("Качество", QUALITY, quality) { quality = it }
            FilterRow("Озвучка", AUDIO, audio) { audio = it }

            // The message appears above the list, and the list is still composed, just with no
            // items.
            if (filtered.isEmpty()) {
                Text("С такими фильтрами раздач нет", color = Muted, fontSize = 14.sp,
                    modifier = Modifier.padding(top = 12.dp))
            }

            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                // The key joins tracker and id, so equal ids from different trackers stay
                // distinct. Lazy lists reject duplicate keys. Only index 0 carries the focus
                // requester, so after filtering it attaches to whichever row is now first.
                itemsIndexed(filtered, key = { i, t -> t.tracker + ":" + t.id }) { i, t ->
                    SourceRow(t, onClick = { onPick(t) },
                        modifier = if (i == 0) Modifier.focusRequester(firstFocus) else Modifier)
                }
            }
        }
    }
}

/**
 * Draws a fixed-width label followed by one chip per option. A chip is marked selected by plain
 * string equality with selected, and clicking it passes that option back through onSelect for the
 * caller to store.
 */
@Composable
private fun FilterRow(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Muted, fontSize = 11.sp, modifier = Modifier.width(62.dp))
        options.forEach { o ->
            KChip(o, selected = o == selected, onClick = { onSelect(o) })
        }
    }
}

/** Строка раздачи: качество · студии и звук · размер · трекер · сиды (зелёные, если есть). */
@Composable
fun SourceRow(t: Torrent, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The TV Surface supplies focus and click handling. On focus it swaps to the lighter container
    // colour, scales to 1.02 and draws a 2 dp border.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color(0xFF1A1A21),
            contentColor = TextMain,
            focusedContainerColor = Color(0xFF2A2A34),
            focusedContentColor = TextMain,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, TextMain), shape = RoundedCornerShape(10.dp)),
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // разрешение — бейдж фиксированной ширины, название занимает остаток строки
            val res = t.quality.resolution
            val cam = t.quality.source == "CAM"
            // CAM takes precedence over resolution. 2160p becomes "4K", with " HDR" appended when
            // hdr is set. A null resolution falls back to the source, or "SD" when that is null
            // too, so a torrent with a null resolution and null source shows "SD".
            val resLabel = when {
                cam -> "Экранка"
                res == "2160p" -> if (t.quality.hdr) "4K HDR" else "4K"
                res == null -> t.quality.source ?: "SD"
                else -> res
            }
            Box(modifier = Modifier.width(62.dp), contentAlignment = Alignment.Center) {
                // The colour follows the same precedence as the label, so a CAM torrent at 2160p
                // still gets the CAM colour.
                val c = when {
                    cam -> Color(0xFF7A4A10)
                    res == "2160p" -> Accent
                    else -> Color(0xFF3A3A46)
                }
                Badge(text = resLabel, background = c)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(t.name, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Null and blank parts are dropped before joining. For example, with no studios or
                // audio and a size of "4.2 GB", the line reads the size, then " · ", then the
                // tracker name.
                val meta = listOfNotNull(
                    (t.quality.studios + t.quality.audio).joinToString(", ").takeIf { it.isNotBlank() },
                    t.size.takeIf { it.isNotBlank() },
                    trackerName(t),
                ).joinToString(" · ")
                Text(meta, color = Color(0xFFA8A8B2), fontSize = 11.sp, maxLines = 1)
            }
            // Zero or negative seed counts switch the text to the red colour.
            Text("${t.seeds} сид.", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                color = if (t.seeds > 0) SeedGreen else Color(0xFFB05050))
        }
    }
}
