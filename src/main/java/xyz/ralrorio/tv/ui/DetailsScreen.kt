/*
 * Renders a TV details page for one title and picks which torrent release to play from it. Two
 * LaunchedEffects keyed on the title id fill the shared DetailsState: one loads full details, the
 * other loads torrents and reruns when state.attempt is bumped by the retry button. pickBest
 * chooses a release using the remembered Choice from Library, and a third effect may start it once
 * for autoplay. The primary action button takes initial focus and either resumes a watch entry,
 * plays the picked release or shows the search status; cast and similar titles appear in
 * horizontal rows below.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import xyz.ralrorio.tv.R
import xyz.ralrorio.tv.data.Api
import xyz.ralrorio.tv.data.Choice
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Person
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.Torrent
import xyz.ralrorio.tv.data.WatchEntry

/**
 * Display names for known tracker ids; ids not listed here fall through to the torrent's own name
 * in trackerName.
 */
private val TRACKER_NAMES = mapOf(
    "rutracker" to "RuTracker",
    "kinozal" to "Kinozal",
    "rutor" to "RuTor",
    "nonameclub" to "NNM-Club",
)

/**
 * Looks up the known map first, then the torrent's trackerName, then the raw id, so "kinozal"
 * gives "Kinozal" and an unknown "foo" with no trackerName gives "foo".
 */
fun trackerName(t: Torrent) = TRACKER_NAMES[t.tracker] ?: t.trackerName ?: t.tracker

/**
 * Builds up to three parts joined by " · ": source, resolution and "HDR" joined by spaces (dropped
 * when all are absent), then the first studio or else the first audio, then the tracker. For
 * example WEB-DL, 1080p, no HDR, studio X on rutracker gives "WEB-DL 1080p · X · RuTracker".
 */
fun sourceLabel(t: Torrent) = listOfNotNull(
    listOfNotNull(t.quality.source, t.quality.resolution, if (t.quality.hdr) "HDR" else null)
        .joinToString(" ").takeIf { it.isNotBlank() },
    t.quality.studios.firstOrNull() ?: t.quality.audio.firstOrNull(),
    trackerName(t),
).joinToString(" · ")

/** Best torrent for autoplay: decent seeds, balanced quality, dubbed Russian audio. */
fun pickBest(list: List<Torrent>, pref: Choice? = null): Torrent? {
    // With an empty list there is nothing to pick, so null is returned and no autoplay or play
    // button follows.
    if (list.isEmpty()) return null
    // Three-step fallback: at least 3 seeds and not CAM, else anything with a seed, else the whole
    // list, so sane is never empty here.
    val sane = list.filter { it.seeds >= 3 && it.quality.source != "CAM" }.ifEmpty { list.filter { it.seeds > 0 } }.ifEmpty { list }
    // Prefer the remembered studio, then the remembered audio, then any dub.
    val studios = pref?.studios?.takeIf { it.isNotEmpty() }
    // Empty when there is no remembered studio or no torrent carries one of them.
    val byStudio = studios?.let { s -> sane.filter { t -> t.quality.studios.any { it in s } } }.orEmpty()
    val audio = pref?.audio?.takeIf { it.isNotEmpty() }
    // Only used when byStudio is empty, so audio narrows the choice only when the studio
    // preference is missing or matches nothing.
    val byAudio = audio?.let { a -> sane.filter { t -> t.quality.audio.any { it in a } } }.orEmpty()
    // Priority is studio match, then audio match, then any release with "Дубляж" audio, then every
    // sane release; the result is never empty.
    val dubbed = byStudio.ifEmpty { byAudio }.ifEmpty { sane.filter { "Дубляж" in it.quality.audio } }.ifEmpty { sane }
    // 1080p outranks 2160p, which outranks 720p; any other resolution scores 0.
    val rank = mapOf("1080p" to 3, "2160p" to 2, "720p" to 1)
    val prefRes = pref?.resolution
    fun score(t: Torrent): Int {
        // A resolution equal to the remembered one scores 9, above every entry in rank.
        val r = if (prefRes != null && t.quality.resolution == prefRes) 9 else rank[t.quality.resolution] ?: 0
        // Seeds are capped at 999 so the resolution tier always wins: 1080p with 50 seeds scores
        // 3050 and beats 2160p with 5000 seeds at 2999.
        return r * 1000 + minOf(t.seeds, 999)
    }
    // On equal scores maxByOrNull keeps the first such torrent in list order.
    return dubbed.maxByOrNull(::score)
}

/**
 * Tells whether a torrent fits the remembered choice: studios must overlap when set, resolution
 * must be equal when set, and audio is checked only when no studios are set. A choice with no
 * studios, no resolution and no audio matches any torrent.
 */
fun matchesChoice(t: Torrent, pref: Choice?): Boolean {
    if (pref == null) return false
    if (pref.studios.isNotEmpty() && t.quality.studios.none { it in pref.studios }) return false
    if (pref.resolution != null && t.quality.resolution != pref.resolution) return false
    if (pref.studios.isEmpty() && pref.audio.isNotEmpty()) return t.quality.audio.any { it in pref.audio }
    return true
}

@Composable
fun DetailsScreen(
    state: DetailsState,
    autoPlay: Boolean,
    onPlay: (Title, Torrent) -> Unit,
    onResume: (WatchEntry) -> Unit,
    onSources: (Title, List<Torrent>) -> Unit,
    onOpen: (Title) -> Unit,
) {
    val ctx = LocalContext.current
    val initial = state.initial

    // Fetch full details in the background when cast and director are still missing.
    LaunchedEffect(initial.id) {
        // A title that already has cast or director is treated as fully loaded, so no request is
        // made.
        if (state.title.cast.isNotEmpty() || state.title.director.isNotEmpty()) return@LaunchedEffect
        // Failures are ignored and the partial title stays on screen.
        runCatching { Api.details(initial.type, initial.id) }.onSuccess { state.title = it }
    }
    // Keyed on attempt as well, so the retry button reruns this effect.
    LaunchedEffect(initial.id, state.attempt) {
        // Skips the request only when torrents are already held and no retry was asked for; any
        // attempt above 0 always fetches again.
        if (state.torrents != null && state.attempt == 0) return@LaunchedEffect
        // Clearing the error hides the error status and retry button while the search runs.
        state.error = null
        try {
            // When the initial title has no year, full details are fetched first and passed on; if
            // that fails the initial title is used as is. That fetched title is not stored in
            // state.title.
            state.torrents = Api.torrents(if (initial.year != null) initial else runCatching { Api.details(initial.type, initial.id) }.getOrNull() ?: initial)
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none.
            state.error = e.message ?: "Не удалось найти раздачи"
        }
    }

    val title = state.title
    val torrents = state.torrents
    val error = state.error

    // The user's remembered release choice overrides the generic heuristic.
    val pref = remember(title.id, torrents) { Library.choiceFor(title) }
    val best = torrents?.let { pickBest(it, pref) }
    val entry = Library.entryFor(title)
    // Start playback once when autoplay was requested and a release was picked.
    LaunchedEffect(best, autoPlay) {
        // state.autoPlayed keeps playback from starting a second time when best changes or the
        // effect runs again for the same state.
        if (autoPlay && !state.autoPlayed && best != null) {
            state.autoPlayed = true
            onPlay(title, best)
        }
    }

    // Attached to whichever primary button the when below shows, so focus lands on the main
    // action.
    val firstFocus = remember { FocusRequester() }
    // requestFocus can throw if the requester is not yet attached to a node. That failure is
    // swallowed.
    // Keyed on best: once a release is picked the primary button is a new node and needs its own request.
    LaunchedEffect(best != null) { runCatching { firstFocus.requestFocus() } }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Backdrop on the right, faded into the background on the left.
        AsyncImage(
            model = title.backdrop ?: title.poster,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.align(Alignment.TopEnd).fillMaxWidth(0.62f).height(300.dp),
        )
        // Horizontal gradient from solid Background on the left to transparent on the right,
        // blending the backdrop's left edge into the page.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .fillMaxWidth(0.62f)
                .height(300.dp)
                .background(Brush.horizontalGradient(listOf(Background, Background.copy(alpha = 0.6f), Color.Transparent))),
        )
        // Fades the lower half of the backdrop into Background so the content below does not end
        // on a hard edge.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .fillMaxWidth(0.62f)
                .height(300.dp)
                .background(Brush.verticalGradient(0.5f to Color.Transparent, 1f to Background)),
        )

        // The whole page scrolls vertically, so the cast and similar rows stay reachable below the
        // header.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 40.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                // Poster is cropped to 2:3 with a dark fill that shows until or unless the image
                // loads.
                AsyncImage(
                    model = title.poster,
                    contentDescription = title.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.width(126.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(Color(0xFF22303F)),
                )
                Column(Modifier.width(640.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text(title.title, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 34.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // The original title is shown only when it is non-blank and differs from the
                    // displayed one.
                    if (title.originalTitle.isNotBlank() && title.originalTitle != title.title)
                        Text(title.originalTitle, fontSize = 13.sp, color = Muted)

                    MetaLine(title)
                    if (title.director.isNotEmpty())
                        Text("Режиссёр: ${title.director.joinToString(", ")}", fontSize = 13.sp, color = Color(0xFFB4B4BE))
                    // Shows a fixed placeholder when the overview is blank.
                    Text(
                        title.overview.ifBlank { "Описания пока нет." },
                        fontSize = 13.sp, color = TextSoft, maxLines = 3,
                        lineHeight = 19.sp, overflow = TextOverflow.Ellipsis,
                    )

                    // Actions
                    Row(
                        Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val focused = Modifier.focusRequester(firstFocus)
                        when {
                            // Resume wins when more than a minute (60_000 ms) was watched or a
                            // next episode is queued; the label names the episode when one is
                            // known. The status line below uses the same condition.
                            entry != null && (entry.positionMs > 60_000 || entry.upNext) -> KButton(
                                if (entry.upNext) "Смотреть ${entry.episodeLabel ?: "дальше"}"
                                else if (entry.episodeLabel != null) "Продолжить ${entry.episodeLabel} с ${formatTime(entry.positionMs)}"
                                else "Продолжить с ${formatTime(entry.positionMs)}",
                                { onResume(entry) }, focused, R.drawable.ic_play, selected = true,
                            )
                            // Otherwise the picked release is played; with no release the button
                            // below does nothing and reads "searching" while torrents is null and
                            // "none" for an empty list.
                            best != null -> KButton("Смотреть", { onPlay(title, best) }, focused, R.drawable.ic_play, selected = true)
                            else -> KButton(if (torrents == null) "Ищем раздачи…" else "Нет раздач", {}, focused, null, selected = true)
                        }
                        // The torrent list button appears only for a non-empty list and shows its
                        // size as a badge.
                        if (torrents != null && torrents.isNotEmpty())
                            KButton("Торренты", { onSources(title, torrents) }, icon = R.drawable.ic_list,
                                badge = torrents.size)
                        title.trailer?.let { t ->
                            KButton("Трейлер", { openTrailer(ctx, t.url, title.title) }, icon = R.drawable.ic_trailer)
                        }
                        // Label and icon come from the favorite flag read at this composition.
                        val fav = Library.isFavorite(title)
                        KButton(
                            if (fav) "В избранном" else "В избранное",
                            { Library.toggleFavorite(title) },
                            icon = if (fav) R.drawable.ic_check else R.drawable.ic_plus,
                        )
                    }

                    // Status priority: load error, then the last-watched source, then a release
                    // matching the user's own remembered choice, then any picked release; null
                    // shows no line.
                    val status = when {
                        error != null -> "Раздачи не загрузились: $error"
                        entry != null && (entry.positionMs > 60_000 || entry.upNext) ->
                            "Последний раз: ${entry.sourceName}"
                        // "как в прошлый раз" needs both a choice saved by the user and a best
                        // release that satisfies it under matchesChoice.
                        best != null && Library.isOwnChoice(title) && matchesChoice(best, pref) ->
                            "Будет играть: ${sourceLabel(best)} — как в прошлый раз"
                        best != null -> "Будет играть: ${sourceLabel(best)} — сменить в «Торренты»"
                        else -> null
                    }
                    if (status != null) Text(status, fontSize = 12.sp, color = Muted)
                    // Incrementing attempt reruns the torrent effect, and since attempt is then
                    // non-zero it bypasses the already-loaded check.
                    if (error != null) KButton("Повторить поиск раздач", { state.attempt++ })
                }
            }

            if (title.cast.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Актёры", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                        // Lazy list keys must be unique, so two cast entries with the same name
                        // and role would clash.
                        items(title.cast, key = { it.name + it.role }) { p -> PersonCard(p) }
                    }
                }
            }

            if (title.similar.isNotEmpty()) {
                Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Похожие", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                        // Type and id together form the key, keeping equal ids of different types
                        // apart.
                        items(title.similar, key = { it.type + ":" + it.id }) { t ->
                            PosterCard(t, onClick = { onOpen(t) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one cast member as a circular photo card with the name below and, when non-blank, the role
 * on a single line.
 */
@Composable
fun PersonCard(p: Person) {
    Column(
        Modifier.width(86.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A Card with an empty click handler still gives each person a focus target with a
        // highlighted circular border for D-pad movement along the row.
        Card(
            onClick = {},
            modifier = Modifier.size(72.dp),
            shape = CardDefaults.shape(CircleShape),
            border = CardDefaults.border(
                focusedBorder = Border(BorderStroke(2.dp, TextMain), shape = CircleShape),
            ),
        ) {
            AsyncImage(p.photo, p.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().background(Color(0xFF33404F)))
        }
        // Names wrap to at most two lines within the fixed 86 dp column.
        Text(p.name, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            maxLines = 2, lineHeight = 13.sp)
        if (p.role.isNotBlank())
            Text(p.role, fontSize = 10.sp, color = Muted, textAlign = TextAlign.Center,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
