/*
 * Plays one title from a torrent through a state machine held in playState: preparing, engine not
 * started, failed, choosing a file, playing, or offering the next episode. A LaunchedEffect keyed
 * on playNumber prepares the torrent and sets the next state. Every "retry" button increments
 * playNumber, which cancels any running attempt and starts a new one. While playing, either the
 * built-in ExoPlayer view or an external player app runs, and both send position and duration
 * through one saveProgress callback into Library. The end of playback goes to playerScreenOnEnded
 * in the screen's coroutine scope, and a promo screen may cover preparation for a minimum time.
 */
package xyz.ralrorio.tv.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import xyz.ralrorio.tv.R
import xyz.ralrorio.tv.data.Api
import xyz.ralrorio.tv.data.Episode
import xyz.ralrorio.tv.data.Episodes
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Players
import xyz.ralrorio.tv.data.Promo
import xyz.ralrorio.tv.data.Reports
import xyz.ralrorio.tv.data.Settings
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.TorrServer
import xyz.ralrorio.tv.data.TorrStats
import xyz.ralrorio.tv.data.Torrent
import xyz.ralrorio.tv.data.WatchEntry

/**
 * Minimum milliseconds the promo wait screen stays up during preparation. It is measured from the
 * start of the attempt, so a slow preparation adds no extra wait.
 */
private const val PROMO_MIN_MS = 6000L

/**
 * Screen entry point. A non-null entry means resuming with a link, file and position that are
 * already known. Otherwise torrent is used, and a null torrent ends up as a Failed state with the
 * message passed to error(). onBack leaves the screen from the message, picker and next-up
 * screens.
 */
@Composable
fun PlayerScreen(title: Title, torrent: Torrent?, entry: WatchEntry?, onBack: () -> Unit) {
    val context = LocalContext.current
    // Used only by nextAfter. The end-of-playback handling runs in this screen's scope rather than
    // in the player composable, which leaves composition once the state changes.
    val coroutineScope = rememberCoroutineScope()
    // Kept as a MutableState rather than a delegated var, because play() and playerScreenOnEnded
    // receive it and write the next state into it directly.
    val playState = remember { mutableStateOf<PlayState>(PlayState.Preparing) }
    // Счётчик попыток: его увеличение заново запускает подготовку раздачи.
    var playNumber by remember { mutableIntStateOf(0) }
    // Внешний плеер не нашёлся — играем встроенным.
    var externalFallback by remember { mutableStateOf(false) }
    // Ссылка на раздачу, по которой спрашиваем статистику.
    var activeLink by remember { mutableStateOf(entry?.link ?: torrent?.hash) }

    // Resumed entries carry their own source name, and fresh starts derive it from the torrent. It
    // is blank when neither exists, and a blank name is dropped from the player caption.
    val sourceName = entry?.sourceName ?: torrent?.let { sourceLabel(it) } ?: ""
    // The full promo config is kept apart from promo, because it is handed on to
    // playerScreenOnEnded, while promo only decides the wait screen for this start.
    val promoConfig = remember { mutableStateOf<Promo?>(null) }
    // Stays null until the config request returns. The promo check after preparation reads
    // whatever value it holds at that moment.
    var promo by remember { mutableStateOf<Promo?>(null) }
    // При возобновлении просмотр не засчитывается.
    val playCount = remember { if (entry == null) Library.countPlay() else 0 }
    // Keyed on Unit, so the promo config is fetched once per screen rather than once per retry.
    LaunchedEffect(Unit) {
        // Не удалось получить рекламу — обходимся без неё.
        promoConfig.value = runCatching { Api.promo() }.getOrNull()
        // Example: with every = 3, a play count of 6 gives the promo, a count of 7 gives null, and
        // a resume (count 0) gives null.
        promo = promoFor(promoConfig.value, playCount)
    }
    // Each playNumber change cancels the running attempt and starts this block again, so only the
    // latest attempt can set playState.
    LaunchedEffect(playNumber) {
        // Start time of this attempt, used below to keep the promo on screen for PROMO_MIN_MS.
        val started = System.currentTimeMillis()
        // Resetting to Preparing makes a retry from the Failed or NoTorrServer screen show the
        // waiting screen again.
        playState.value = PlayState.Preparing
        val next = try {
            when {
                // The engine is checked first. When it is not available, no link or file work is
                // attempted.
                !TorrServer.ensure(context) -> PlayState.NoTorrServer

                // Возобновление: ссылка, файл и позиция уже известны.
                entry != null -> {
                    // Waits at most 30 seconds for the file list. On timeout, playback still
                    // starts with null episodes, so isSeries is false, Back is not intercepted and
                    // progress is saved as a movie position.
                    val files = withTimeoutOrNull(30_000) { playerScreenNextFilesByResume(entry) }
                    PlayState.Playing(entry.link, files?.let(Episodes::parse), entry.fileIndex, entry.positionMs)
                }

                else -> {
                    // error() throws IllegalStateException. The catch below turns it into a Failed
                    // state with this text, and reports it because the text lacks the seeders
                    // marker.
                    val t = torrent ?: error("Раздача не выбрана")
                    // Без хэша берём магнет у сервера.
                    val link = t.hash ?: Api.magnet(t).let { it.hash ?: it.magnet }
                    // Set before listing files, so the stats polling in the Preparing branch,
                    // keyed on activeLink, restarts with the resolved link.
                    activeLink = link

                    // Нет ответа за минуту — скорее всего, у раздачи мало сидов.
                    val files = withTimeoutOrNull(60_000) { playerScreenNextFilesByLink(link) }
                        ?: throw IOException("Раздача не отвечает: у неё мало сидов (${t.seeds}). Выбери другую — с большим числом сидов.")
                    // The list may be empty; that case becomes a Failed state with no stream URL,
                    // so the failure screen offers no external-player button.
                    val episodes = Episodes.parse(files)
                    when {
                        // Checks run in order: no video files, then exactly one file, then a
                        // choice between several.
                        episodes.isEmpty() -> PlayState.Failed("В раздаче нет видеофайлов", null)

                        // Один ролик — выбирать не из чего, играем сразу
                        episodes.size == 1 -> PlayState.Playing(link, episodes, episodes[0].file.id, 0)

                        else -> PlayState.ChooseFile(link, episodes)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Retry or leaving the screen cancelled this attempt: it reports and shows nothing.
            throw e
        } catch (e: Exception) {
            // Fallback text for exceptions that carry no message.
            val message = e.message ?: "Не удалось запустить раздачу"
            // Отказ из-за нехватки сидов ожидаем, в отчёты его не отправляем.
            if ("сидов" !in message)
                Reports.error("prepare", message, e, "${title.title} · $sourceName")
            // Any message mentioning "Magnet", in any letter case, is replaced by the fixed advice
            // to pick another torrent. Other messages are shown as they are.
            PlayState.Failed(if (message.contains("Magnet", ignoreCase = true)) {
                // TorrServer не принял ссылку.
                "Эта раздача сейчас недоступна. Выбери другую в «Торрентах»."
            } else message, url = null)
        }

        // Отдельно сообщаем, почему не запустился движок.
        if (next == PlayState.NoTorrServer)
            // The report uses the engine's last error, or a fixed fallback text, and attaches the
            // tail of its log.
            Reports.error("torrserver", TorrServer.lastError ?: "не запустился", extra = TorrServer.logTail())

        // Заглушку подержали отведённое время — и только потом пускаем дальше.
        // Если дальше ошибка — её надо показать сразу, а не томить под рекламой.
        if (promo != null && next !is PlayState.Failed) {
            // Example: preparation took 7000 ms, so shownFor is at least PROMO_MIN_MS and there is
            // no extra delay.
            val shownFor = System.currentTimeMillis() - started
            // Example: if preparation finished in 2000 ms, this waits another 4000 ms before the
            // state changes.
            if (shownFor < PROMO_MIN_MS) delay(PROMO_MIN_MS - shownFor)
        }
        // If the attempt is cancelled during the promo delay, this assignment is never reached.
        playState.value = next
    }

    // The bound current value lets each branch read the fields of its own state subtype.
    when (val current = playState.value) {
        PlayState.Preparing -> {
            // Seconds spent waiting. It is remembered inside this branch, so it starts again from
            // zero whenever the state comes back to Preparing.
            var waited by remember { mutableIntStateOf(0) }
            LaunchedEffect(playNumber) { while (true) { delay(1000); waited++ } }
            var stats by remember { mutableStateOf<TorrStats?>(null) }
            LaunchedEffect(playNumber, activeLink) {
                // Polls the engine every 1.5 s for this link. A null link breaks the loop, and a
                // later change of activeLink restarts the effect.
                while (true) { stats = TorrServer.stats(activeLink ?: break); delay(1500) }
            }
            val hint = buildString {
                append(title.title)
                stats?.let { append("\n").append(it.line()) }
                append("\n")
                // The first matching case wins. Example: after 25 s with 0 active peers, the
                // no-seeders advice shows. After 16 s with 2 peers at 200_000, the slow-speed
                // warning shows.
                append(when {
                    waited >= 20 && (stats == null || stats!!.activePeers == 0) ->
                        "Никто не раздаёт этот торрент. Лучше выбрать другую раздачу — с большим числом сидов."
                    stats != null && stats!!.activePeers > 0 && stats!!.downloadSpeed < 300_000 && waited >= 15 ->
                        "Скорость низкая — видео может часто останавливаться."
                    else -> "Обычно это 10–30 секунд. Фильм не скачивается целиком."
                })
            }
            // With a promo, the promo wait screen replaces the message screen, and return skips
            // the rest of this composition.
            promo?.let {
                PromoWaitScreen("Подключаемся к раздаче… $waited с", hint, it, onBack)
                return
            }
            MessageScreen(
                title = "Подключаемся к раздаче… $waited с",
                subtitle = hint,
                buttons = listOf("Другая раздача" to onBack)
            )
        }
        PlayState.NoTorrServer -> {
            // Встроенный не запустился — может, на приставке стоит обычный TorrServe, тогда предложим открыть его
            val installed = remember { TorrServer.isInstalled(context) }
            val msg = buildString {
                append("Не удалось запустить встроенный движок")
                TorrServer.lastError?.let { append(": ").append(it) }
                append(".\n")
                append(if (installed)
                    "Можно открыть TorrServe, нажать «Запустить сервер» и вернуться сюда."
                else
                    "Запасной вариант — установить TorrServe (пакет ru.yourok.torrserve) и запустить сервер в нём.")
            }
            MessageScreen(
                title = "TorrServer не запустился",
                subtitle = msg,
                buttons = buildList {
                    // Incrementing playNumber restarts the preparation effect from the start,
                    // including the engine check.
                    add("Повторить" to { playNumber++ })
                    // Offered only when the separate TorrServer app is installed.
                    if (installed) add("Открыть TorrServe" to { TorrServer.launch(context) })
                    add("Назад" to onBack)
                }
            )
        }
        is PlayState.ChooseFile -> EpisodePicker(
            title = title,
            episodes = current.episodes,
            episodeMode = isSeries(title, current.episodes),
            onEpisodeSelected = { play(title, playState, current.link, current.episodes, it) }
        )
        is PlayState.Playing -> {
            // The stream address is built from the link and the selected file index.
            val stream = TorrServer.streamUrl(current.link, current.fileIndex)
            val episodes = current.episodes
            val series = isSeries(title, episodes)
            // Null when the episode list is missing or has no file with this index. Then the
            // caption shows only the source, and saveEpisode returns without saving.
            val episode = episodes?.firstOrNull { it.file.id == current.fileIndex }
            // «Назад» с серии возвращает к выбору серии.
            BackHandler(enabled = series) { playState.value = PlayState.ChooseFile(current.link, episodes!!) }
            // Example: source "X" with a series episode labelled "S1E2" gives "X · S1E2". For a
            // non-series file, the file name appears instead of the label.
            val caption = listOfNotNull(
                sourceName.takeIf { it.isNotBlank() },
                if (series) episode?.shortLabel else episode?.fileName
            ).joinToString(" · ")

            // Series go to per-episode history, and everything else to the movie position.
            val saveProgress = { position: Long, duration: Long ->
                if (series) saveEpisode(title, current.link, sourceName, episode, position, duration)
                else Library.saveMoviePosition(title, current.link, current.fileIndex, sourceName, position, duration)
            }

            // Launched in the screen's scope, so the end handling keeps running after the player
            // composable leaves composition.
            val nextAfter: () -> Unit = { coroutineScope.launch { playerScreenOnEnded(episodes, title, current, onBack, sourceName, promoConfig, playState) } }
            // Внешний плеер — если он есть и ещё не отказал.
            val externalPlayer = if (externalFallback) null else remember { Players.external(context) }
            // onBuiltin in ExternalPlayer sets externalFallback. The recomposition that follows
            // switches to the built-in player.
            if (externalPlayer == null) {
                // A player error is reported and produces a Failed state carrying the stream URL,
                // so the failure screen can offer the external player.
                VideoPlayer(
                    url = stream, startMs = current.startMs, title = title.title, caption = caption,
                    statsFetcher = { TorrServer.stats(current.link) },
                    savedTrack = Library.audioTrack(title),
                    onTrackChanged = { Library.saveAudioTrack(title, it) },
                    onProgress = saveProgress, onEnded = nextAfter,
                    onError = {
                        Reports.error("player", it, extra = "${title.title} · $caption")
                        playState.value = PlayState.Failed(it, url = stream)
                    }
                )
            } else {
                // The external player gets the title plus the episode label, and the label only
                // for series.
                ExternalPlayer(
                    url = stream, title = listOfNotNull(title.title, if (series) episode?.shortLabel else null).joinToString(" · "),
                    startMs = current.startMs, pkg = externalPlayer,
                    onProgress = saveProgress, onCompleted = nextAfter,
                    onBuiltin = { externalFallback = true }, onBack = onBack
                )
            }
        }
        is PlayState.NextUp -> {
            // Starting the next episode goes through play(), so a saved position is resumed and a
            // watched episode starts from zero.
            NextUpScreen(
                title = title,
                episode = current.next,
                promo = current.promo,
                onPlay = { play(title, playState, current.link, current.episodes, current.next) },
                onList = { playState.value = PlayState.ChooseFile(current.link, current.episodes) },
                onExit = onBack
            )
        }
        is PlayState.Failed -> {
            // Если известен адрес потока, его можно открыть внешним плеером.
            val msg = current.message
            // Retry increments playNumber. The external-player button appears only when the
            // failure carries a stream URL, which happens only for player errors.
            MessageScreen(
                title = "Не получилось воспроизвести",
                subtitle = msg,
                buttons = buildList {
                    add("Повторить" to { playNumber++ })
                    // openExternal is given the stream URL from the failed state.
                    current.url?.let { add("Внешний плеер" to { openExternal(context, it) }) }
                    add("Другая раздача" to onBack)
                }
            )
        }
    }
}

/** Кладёт время просмотра серии в историю. Пустые и нулевые просмотры в неё не идут. */
private fun saveEpisode(title: Title, link: String, sourceName: String, episode: Episode?, positionMs: Long, durationMs: Long) {
    // Files without a season or number are not saved to the episode history.
    val season = episode?.season ?: return
    val number = episode.number ?: return
    // A zero or negative position is not saved.
    if (positionMs <= 0) return
    Library.saveEpisodePosition(title, season, number, link, episode.file.id, sourceName, positionMs, durationMs)
}

/** Сериал — если файлы похожи на серии, а у сериала из каталога — если их больше одного. */
fun isSeries(title: Title, episodes: List<Episode>?): Boolean =
    episodes != null && (Episodes.looksLikeSeries(episodes) || title.type == "tv" && episodes.size > 1)

/** Промо показываем на каждом `every`-м запуске; plays = 0 (возобновление) — без промо. */
fun promoFor(promo: Promo?, plays: Int): Promo? =
    promo?.takeIf { it.enabled && it.every > 0 && plays > 0 && plays % it.every == 0 }

/** Запускает серию с сохранённого места; просмотренную — с начала. */
private fun play(title: Title, state: MutableState<PlayState>, link: String, episodes: List<Episode>, episode: Episode) {
    val progress = Library.episode(title, episode.key)
    // An episode with no saved progress, or one marked watched, starts at 0. Otherwise it resumes
    // at the saved position.
    val startMs = if (progress == null || progress.watched) 0L else progress.positionMs
    state.value = PlayState.Playing(link, episodes, episode.file.id, startMs)
}

// Season row plus the episodes of the chosen season; the first unwatched episode gets focus.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun EpisodePicker(
    title: Title,
    episodes: List<Episode>,
    episodeMode: Boolean,
    onEpisodeSelected: (Episode) -> Unit,
) {
    // Seasons in order of first appearance. A null season is a separate entry, shown as "Без
    // сезона".
    val seasons = remember(episodes) { episodes.map { it.season }.distinct() }
    // The first episode not marked watched, or the first episode when all are watched. first()
    // throws on an empty list, so the list must not be empty.
    val current = remember(episodes) {
        episodes.firstOrNull { Library.episode(title, it.key)?.watched != true } ?: episodes.first()
    }
    // The picker opens on the season of that episode and is reset whenever the episode list
    // changes.
    val selectedSeason = remember(episodes) { mutableStateOf(current.season) }
    val filtered = episodes.filter { it.season == selectedSeason.value }
    // indexOf returns -1 when the current episode is in a different season. Coercing it to 0
    // points at the first row of the selected season.
    val currentIndex = filtered.indexOf(current).coerceAtLeast(0)
    // The list starts two rows above the current episode. Example: index 5 shows row 3 first. The
    // initial index applies only when the state is first created.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = (currentIndex - 2).coerceAtLeast(0))
    val currentFocus = remember { FocusRequester() }
    LaunchedEffect(selectedSeason.value) {
        // The short delay lets the list lay out the new season's rows before focus is requested.
        delay(50)
        // requestFocus throws when the requester is not attached to a composed item, so the
        // failure is ignored.
        runCatching { currentFocus.requestFocus() }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(Background)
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
                color = Muted,
                fontSize = 12.sp,
            )
        }
        // The season row appears only when there is more than one season to choose from.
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
                            color = if (selectedSeason.value == season) Color.White else Muted,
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
            // The file id serves as a stable key, so rows keep their identity when the season
            // filter changes.
            itemsIndexed(
                filtered,
                key = { _, e -> e.file.id },
            ) { index, episode ->
                EpisodePickerItem(filtered, title, episodeMode, currentIndex, currentFocus, onEpisodeSelected, index)
            }
        }
    }
}

// Shown after an episode ends: an optional countdown to the next episode,
// the focusable action buttons and an optional promo card.
@Composable
private fun NextUpScreen(
    title: Title, episode: Episode, promo: Promo?,
    onPlay: () -> Unit, onList: () -> Unit, onExit: () -> Unit,
) {
    // The setting is read on composition. The countdown effect uses the value captured at its
    // first run.
    val autoPlay = Settings.autoNext
    var left by remember { mutableIntStateOf(10) }
    // The countdown calls the newest onPlay even if the screen recomposed with new lambdas.
    val playFn by rememberUpdatedState(onPlay)
    LaunchedEffect(Unit) {
        if (autoPlay) {
            // Ten one-second ticks, then playback of the next episode. Leaving the screen cancels
            // the countdown.
            while (left > 0) { delay(1000); left-- }
            playFn()
        }
    }
    val playFocus = remember { FocusRequester() }
    // Focus starts on the first button, so OK on the remote plays the next episode.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }
    Row(
        Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = if (autoPlay) "Следующая серия через $left с" else "Серия закончилась",
                fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            Text("${title.title} · ${episode.shortLabel}", color = Muted, fontSize = 14.sp)
            Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                KButton(if (autoPlay) "Смотреть сейчас" else "Следующая серия", onPlay, Modifier.focusRequester(playFocus), icon = R.drawable.ic_play, selected = true)
                KButton("Список серий", onList, icon = R.drawable.ic_list)
                KButton("Выйти", onExit)
            }
        }
        // The promo card is placed beside the buttons only when a promo was passed.
        if (promo != null) PromoCard(promo)
    }
}

@Composable
private fun VideoPlayer(
    url: String,
    startMs: Long,
    title: String,
    caption: String,
    // TorrServer preload stats, polled for the loading overlay while buffering.
    statsFetcher: suspend () -> TorrStats?,
    savedTrack: String?,                          // key of the audio track to re-select
    onTrackChanged: (String) -> Unit,             // key of the audio track picked in the dialog
    onProgress: (Long, Long) -> Unit,             // (positionMs, durationMs)
    onEnded: () -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    // Latest callbacks for the long-lived effects below.
    val onProgressNow = rememberUpdatedState(onProgress)
    val onEndedNow = rememberUpdatedState(onEnded)
    val onErrorNow = rememberUpdatedState(onError)
    // One ExoPlayer per composition of this function. The DisposableEffect below releases it.
    val player = remember {
        ExoPlayer.Builder(
            context,
            // Fall back to another decoder when the preferred one fails.
            DefaultRenderersFactory(context).setEnableDecoderFallback(true)
        )
            // 10 s seek steps.
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
    }
    // Whether the PlayerView controller is shown.
    var controllerVisible by remember { mutableStateOf(true) }
    // Tracks of the current item.
    val tracksState = remember { mutableStateOf(Tracks.EMPTY) }
    val tracks by tracksState
    // Set once the saved audio track has been tried.
    val savedTrackApplied = remember { mutableStateOf(false) }
    // Whether the track dialog is open.
    var showTrackDialog by remember { mutableStateOf(false) }
    // Set once the end of playback has been reported.
    var endedReported by remember { mutableStateOf(false) }
    // Passed to the listener so the end is reported once, however many times the listener calls
    // it. The flag also tells onDispose to skip the final progress save.
    val endedOnce = rememberUpdatedState {
        if (!endedReported) {
            endedReported = true
            onEndedNow.value()
        }
    }
    // While the player is buffering, poll TorrServer stats for the loading overlay.
    // It starts true so the overlay shows before the first state callback.
    val preloadingState = remember { mutableStateOf(true) }
    val preloading by preloadingState
    var torrStats by remember { mutableStateOf<TorrStats?>(null) }
    // Keyed on preloading. When it becomes false, the polling is cancelled, and when it becomes
    // true again, polling restarts.
    LaunchedEffect(preloading) {
        if (!preloading) return@LaunchedEffect
        // Runs until the key changes and the effect is cancelled.
        while (true) {
            torrStats = statsFetcher()
            kotlinx.coroutines.delay(1500)
        }
    }
    // Final progress is read before release() so it reflects the last position; listener removal
    // follows, and release() comes last because nothing may touch the player after it.
    DisposableEffect(player) {
        // The listener is given the shared states it updates (tracks, the saved-track flag and
        // preloading), together with the callbacks.
        val listener = VideoPlayerListener(
            { onErrorNow.value(it) }, savedTrack, tracksState, savedTrackApplied, player,
            preloadingState, onProgressNow, endedOnce,
        )
        player.addListener(listener)
        onDispose {
            // After the end the progress is already saved, and the next episode's entry must stay.
            if (!endedReported) onProgressNow.value(player.currentPosition, player.duration)
            player.removeListener(listener)
            player.release()
        }
    }

    // A new URL replaces the media item and starts at startMs. A recomposition with the same URL
    // does not reload.
    LaunchedEffect(url) {
        player.setMediaItem(MediaItem.fromUri(url), startMs)
        player.prepare()
        player.playWhenReady = true
    }

    // Progress report every 10s (only while playing).
    LaunchedEffect(player) {
        // Runs for the player's lifetime, but reports progress only while the player is actually
        // playing.
        while (true) {
            kotlinx.coroutines.delay(10_000)
            if (player.isPlaying) onProgressNow.value(player.currentPosition, player.duration)
        }
    }

    val focusRequester = remember { FocusRequester() }
    // Live reference to the PlayerView, for key forwarding and restoring focus.
    var playerView by remember { mutableStateOf<PlayerView?>(null) }
    LaunchedEffect(Unit) {
        // Focus is best-effort; a failure must not crash the player.
        runCatching { focusRequester.requestFocus() }
    }

    Box(
        Modifier.fillMaxSize().focusRequester(focusRequester).focusable().onPreviewKeyEvent { ev ->
            // Keys arriving here while the PlayerView lacks focus are forwarded to it.
            val pv = playerView
            // Returning false leaves the event to normal Compose handling when the view already
            // has focus or does not exist yet.
            if (pv != null && !pv.hasFocus()) pv.dispatchKeyEvent(ev.nativeKeyEvent) else false
        },
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            factory = { ctx ->
                object : PlayerView(ctx) {
                    // ▲ while the controller is shown opens the track dialog.
                    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                        // Both key actions of ▲ are consumed while the controller is fully
                        // visible, but only the press opens the dialog. The release therefore
                        // never reaches the controller.
                        if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP && isControllerFullyVisible) {
                            if (event.action == KeyEvent.ACTION_DOWN) showTrackDialog = true
                            return true
                        }
                        return super.dispatchKeyEvent(event)
                    }
                }.apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Attaches the player created above to the view.
                    this.player = player
                    // Tracks are chosen in the track dialog, not via the subtitle button.
                    this.useController = true
                    this.keepScreenOn = true
                    setShowSubtitleButton(false)
                    // Keeps controllerVisible in step with the controller, so the title header
                    // below appears and hides with it.
                    setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { vis ->
                        controllerVisible = (vis == View.VISIBLE)
                    })
                    isFocusable = true
                    // The factory runs once, so this reference holds the single view used for key
                    // forwarding and focus.
                    playerView = this
                    // Posted so that focus and the controller are requested after the view is
                    // attached to the window.
                    post {
                        requestFocus()
                        showController()
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // Loading overlay with TorrServer preload stats while buffering.
        if (preloading) {
            Column(
                Modifier.align(Alignment.Center)
                    .background(Color(0xCC000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text("Загружаем видео…", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                torrStats?.let { s ->
                    Text(text = s.line(), color = Color(0xFFB4B4BE), fontSize = 12.sp)
                    // Example: a preload size of 200 MB with 50 MB loaded shows "Буфер 25%".
                    // Integer division rounds down, and the line is hidden at 0 and when the
                    // buffer is full.
                    if (s.preloadSize > 0 && s.preloadedBytes in 1 until s.preloadSize) {
                        Text(
                            "Буфер ${(s.preloadedBytes * 100 / s.preloadSize)}%",
                            color = Color(0xFFB4B4BE), fontSize = 12.sp
                        )
                    }
                }
            }
        }

        // Title, subtitle and audio-track hint, shown together with the controller.
        if (controllerVisible) {
            Column(
                Modifier.align(Alignment.TopStart)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent)))
                    .padding(horizontal = 40.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                if (caption.isNotBlank()) Text(caption, color = Color(0xFFB4B4BE), fontSize = 12.sp)
                val audioCount = audioTracks(tracks).size
                val subCount = textTracks(tracks).size
                // Shown only when there is something to pick: more than one audio track, or any
                // subtitles. Example: 3 audio tracks, 2 subtitle tracks and "Rus" selected give "▲
                // Озвучка (3) и субтитры (2) · сейчас: Rus".
                if (audioCount > 1 || subCount > 0) {
                    val current = audioTracks(tracks).firstOrNull { it.selected }?.label
                    Text(
                        "▲ Озвучка" + (if (audioCount > 1) " ($audioCount)" else "") +
                            (if (subCount > 0) " и субтитры ($subCount)" else "") +
                            (current?.let { " · сейчас: $it" } ?: ""),
                        color = Color.White,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp)
                            .background(Color(0x33FFFFFF), RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
        }

        // Audio/subtitle track dialog.
        if (showTrackDialog) {
            // An audio choice is applied and its key saved for the title. A subtitle choice is
            // applied but not saved, and a null option turns subtitles off. Dismissing the dialog
            // returns focus to the player view.
            TracksDialog(
                tracks,
                { t ->
                    selectTrack(player, t)
                    onTrackChanged(t.key)
                    showTrackDialog = false
                },
                { option ->
                    if (option == null) disableSubtitles(player) else selectTrack(player, option)
                    showTrackDialog = false
                },
                {
                    showTrackDialog = false
                    playerView?.requestFocus()
                }
            )
        }
    }
}

/**
 * Hands playback over to an external player app and reports the position it returns.
 */
@Composable
private fun ExternalPlayer(
    url: String,
    title: String,
    startMs: Long,
    pkg: String,
    onProgress: (Long, Long) -> Unit,
    onCompleted: () -> Unit,
    onBuiltin: () -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // The label is recomputed only when the package changes.
    val label = remember(pkg) { Players.label(ctx, pkg) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data ?: return@rememberLauncherForActivityResult
        // The int "position" extra is used when present and not negative. Otherwise the long
        // "extra_position" is used, with -1 when neither is set. Duration follows the same order
        // but requires a positive int.
        val position = data.getIntExtra("position", -1).toLong().takeIf { it >= 0 }
            ?: data.getLongExtra("extra_position", -1L)
        val duration = data.getIntExtra("duration", -1).toLong().takeIf { it > 0 }
            ?: data.getLongExtra("extra_duration", -1L)
        // Example: with a duration of 3_600_000 ms, a position of 3_420_000 is 95% and counts as
        // finished, even without the completion marker.
        val finished = data.getStringExtra("end_by") == "playback_completion" ||
            (duration > 0 && position >= duration * 0.95)
        // A finished run stores the full duration as the position before the end handling, so the
        // title is saved as watched through.
        if (finished && duration > 0) {
            onProgress(duration, duration)
            onCompleted()
        } else if (position > 0) {
            onProgress(position, duration)
        }
    }

    // Builds a viewing intent aimed at the chosen package, with the title, a request for a result
    // and the start position.
    fun launch() {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            .setPackage(pkg)
            .putExtra("title", title)
            .putExtra("return_result", true)
            .putExtra("from_start", false)
        // MX Player reads the position as an int.
        if (pkg.contains("mxtech")) intent.putExtra("position", startMs.toInt())
        else intent.putExtra("position", startMs)
        // When the package cannot be started, playback switches to the built-in player.
        try { launcher.launch(intent) } catch (_: ActivityNotFoundException) { onBuiltin() }
    }

    // The external player opens once when this screen first appears. "Открыть снова" launches it
    // again with the same intent.
    LaunchedEffect(Unit) { launch() }
    val reopen = remember(url, pkg, title, startMs, launcher, onBuiltin) {
        { launch() }
    }
    MessageScreen(
        title = "Открыто в $label",
        subtitle = "$title\nКогда закончишь смотреть — нажми «Назад» в плеере.",
        buttons = listOf(
            "Открыть снова" to reopen,
            "Встроенный плеер" to onBuiltin,
            "Назад" to onBack,
        ),
    )
}

/** Открывает видео через системный выбор плеера. */
private fun openExternal(context: Context, url: String) {
    // The new-task flag allows starting the chooser from a context that is not an activity.
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse(url), "video/*")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Any failure to start the chooser is swallowed, and the failure screen stays as it is.
    try { context.startActivity(Intent.createChooser(intent, "Открыть в плеере")) } catch (_: Throwable) { }
}

/**
 * Uses decimal units. Example: 1_500_000_000 gives "1.5 ГБ" and 2_400_000 gives "2 МБ". The
 * decimal separator follows the default locale.
 */
fun formatSize(bytes: Long): String = when {
    bytes >= 1_000_000_000L -> String.format("%.1f ГБ", bytes / 1e9)
    // Megabytes are rounded to whole numbers, and anything below one megabyte is shown in plain
    // bytes.
    bytes >= 1_000_000L -> String.format("%.0f МБ", bytes / 1e6)
    else -> "$bytes Б"
}
