package xyz.ralrorio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import xyz.ralrorio.tv.data.Api
import xyz.ralrorio.tv.data.Episode
import xyz.ralrorio.tv.data.Episodes
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Players
import xyz.ralrorio.tv.data.Promo
import xyz.ralrorio.tv.data.Reports
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.TorrServer
import xyz.ralrorio.tv.data.TorrStats
import xyz.ralrorio.tv.data.Torrent
import xyz.ralrorio.tv.data.WatchEntry

/**
 * Minimum time the promo wait screen stays up. Preparation time counts toward it, so a start that
 * took 2500 ms waits only another 3500 ms.
 */
private const val PROMO_MAX_MS = 6000L

@Composable
fun PlayerScreen(title: Title, torrent: Torrent?, entry: WatchEntry?, onBack: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val playState = remember { mutableStateOf<PlayState>(PlayState.Preparing) }
    // Счётчик попыток: его увеличение заново запускает подготовку раздачи.
    var playNumber by remember { mutableIntStateOf(0) }
    // Внешний плеер не нашёлся — играем встроенным.
    var externalFallback by remember { mutableStateOf(false) }
    // Ссылка на раздачу, по которой спрашиваем статистику.
    var activeLink by remember { mutableStateOf(entry?.link ?: torrent?.hash) }

    // Empty when there is neither an entry nor a torrent. The caption drops blank names.
    val sourceName = entry?.sourceName ?: torrent?.let { sourceLabel(it) } ?: ""
    val promoConfig = remember { mutableStateOf<Promo?>(null) }
    var promo by remember { mutableStateOf<Promo?>(null) }
    // При возобновлении просмотр не засчитывается.
    val playCount = remember { if (entry == null) Library.countPlay() else 0 }
    LaunchedEffect(Unit) {
        // Не удалось получить рекламу — обходимся без неё.
        promoConfig.value = runCatching { Api.promo() }.getOrNull()
        // The promo is read once here. An attempt that finishes before the config arrives sees
        // promo as null and is not held back.
        promo = promoFor(promoConfig, playCount)
    }
    LaunchedEffect(playNumber) {
        val started = System.currentTimeMillis()
        playState.value = PlayState.Preparing
        val next = try {
            when {
                !TorrServer.ensure(context) -> PlayState.NoTorrServer

                // Возобновление: ссылка, файл и позиция уже известны.
                entry != null -> {
                    // On resume a timeout leaves episodes null. Playback still starts with the
                    // stored file index and position.
                    val files = withTimeoutOrNull(30_000) { resumeFiles(entry) }
                    PlayState.Playing(entry.link, files?.let(Episodes::parse), entry.fileIndex, entry.positionMs)
                }

                else -> {
                    val t = torrent ?: error("Раздача не выбрана")
                    // Без хэша берём магнет у сервера.
                    val link = t.hash ?: Api.magnet(t).let { it.hash ?: it.magnet }
                    // Updating this restarts the stats polling on the preparing screen with the
                    // resolved link.
                    activeLink = link

                    // Нет ответа за минуту — скорее всего, у раздачи мало сидов.
                    val files = withTimeoutOrNull(60_000) { torrentFiles(link) }
                        ?: throw IOException("Раздача не отвечает: у неё мало сидов (${t.seeds}). Выбери другую — с большим числом сидов.")
                    val episodes = Episodes.parse(files)
                    when {
                        // The url is null, so the failure screen offers no external player.
                        episodes.isEmpty() -> PlayState.Failed("В раздаче нет видеофайлов", null)

                        // Один ролик — выбирать не из чего, играем сразу
                        episodes.size == 1 -> PlayState.Playing(link, episodes, episodes[0].file.id, 0)

                        else -> PlayState.ChooseFile(link, episodes)
                    }
                }
            }
        } catch (e: Exception) {
            val message = e.message ?: "Не удалось запустить раздачу"
            // Отказ из-за нехватки сидов ожидаем, в отчёты его не отправляем.
            if ("сидов" !in message)
                Reports.error("prepare", message, e, "${title.title} · $sourceName")
            // Any message containing "Magnet", in any case, is replaced with a fixed hint.
            // Otherwise the raw message is shown.
            PlayState.Failed(if (message.contains("Magnet", ignoreCase = true)) {
                // TorrServer не принял ссылку.
                "Эта раздача сейчас недоступна. Выбери другую в «Торрентах»."
            } else message, url = null)
        }

        // Отдельно сообщаем, почему не запустился движок.
        if (next == PlayState.NoTorrServer)
            Reports.error("torrserver", TorrServer.lastError ?: "не запустился", context = TorrServer.logTail())

        // Заглушку подержали отведённое время — и только потом пускаем дальше.
        // Если дальше ошибка — её надо показать сразу, а не томить под рекламой.
        if (promo != null && next !is PlayState.Failed) {
            // Example: preparation took 7000 ms, so shownFor is at least PROMO_MAX_MS and there is
            // no extra delay.
            val shownFor = System.currentTimeMillis() - started
            if (shownFor < PROMO_MAX_MS) delay(PROMO_MAX_MS - shownFor)
        }
        playState.value = next
    }

    when (val current = playState.value) {
        PlayState.Preparing -> {
            // This state lives only while the preparing branch is composed, so every new
            // preparation counts from 0.
            var waited by remember { mutableIntStateOf(0) }
            LaunchedEffect(playNumber) { while (true) { delay(1000); waited++ } }
            var stats by remember { mutableStateOf<TorrStats?>(null) }
            LaunchedEffect(playNumber, activeLink) {
                // The loop stops when there is no link. Because activeLink is a key, setting it
                // later restarts the polling.
                while (true) { stats = TorrServer.stats(activeLink ?: break); delay(1500) }
            }
            val hint = buildString {
                append(title.title)
                stats?.let { append("\n").append(it.line()) }
                append("\n")
                append(when {
                    // The first matching branch wins. After 20 s with no stats or no active peers,
                    // the no-seeds hint replaces the low-speed one.
                    waited >= 20 && (stats == null || stats!!.activePeers == 0) ->
                        "Никто не раздаёт этот торрент. Лучше выбрать другую раздачу — с большим числом сидов."
                    stats != null && stats!!.activePeers > 0 && stats!!.downloadSpeed < 300_000 && waited >= 15 ->
                        "Скорость низкая — видео может часто останавливаться."
                    else -> "Обычно это 10–30 секунд. Фильм не скачивается целиком."
                })
            }
            promo?.let {
                PromoWaitScreen("Подключаемся к раздаче… $waited с", hint, it, onBack)
                // Returns early so the plain message screen is not composed as well.
                return
            }
            MessageScreen(
                title = "Подключаемся к раздаче… $waited с",
                text = hint,
                actions = listOf("Другая раздача" to onBack)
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
                text = msg,
                actions = buildList {
                    // Bumping playNumber re-keys the preparing effect and reruns the whole
                    // preparation.
                    add("Повторить" to { playNumber++ })
                    if (installed) add("Открыть TorrServe" to { TorrServer.launch(context) })
                    add("Назад" to onBack)
                }
            )
        }
        is PlayState.ChooseFile -> EpisodePicker(
            title = title,
            episodes = current.episodes,
            series = isSeries(title, current.episodes),
            onPlay = { play(title, playState, current.link, current.episodes, it) }
        )
        is PlayState.Playing -> {
            val stream = TorrServer.streamUrl(current.link, current.fileIndex)
            val episodes = current.episodes
            val series = isSeries(title, episodes)
            val episode = episodes?.firstOrNull { it.file.id == current.fileIndex }
            // «Назад» с серии возвращает к выбору серии.
            BackHandler(enabled = series) { playState.value = PlayState.ChooseFile(current.link, episodes!!) }
            val caption = listOfNotNull(
                sourceName.takeIf { it.isNotBlank() },
                if (series) episode?.shortLabel else episode?.fileName
            ).joinToString(" · ")

            // Series go to per-episode history, and everything else to the movie position.
            // afterSync runs in both cases.
            val saveProgress = { position: Long, duration: Long ->
                if (series) saveEpisode(title, current.link, sourceName, episode, position, duration)
                else Library.saveMoviePosition(title, current.link, sourceName, position, duration)
                afterSync("position")
            }

            val nextAfter = episodeEndAction(coroutineScope, episodes, title, current, onBack, sourceName, promoConfig, playState)
            // Внешний плеер — если он есть и ещё не отказал.
            val externalPlayer = if (externalFallback) null else remember { Players.external(context) }
            if (externalPlayer == null) {
                VideoPlayer(
                    url = stream, startMs = current.startMs, title = title.title, caption = caption,
                    statsFetcher = { TorrServer.stats(current.link) },
                    savedTrack = Library.audioTrack(title),
                    onTrackChanged = { Library.saveAudioTrack(title, it) },
                    onProgress = saveProgress, onEnded = nextAfter,
                    onError = {
                        Reports.error("player", it, context = "${title.title} · $caption")
                        playState.value = PlayState.Failed(it, url = stream)
                    }
                )
            } else {
                ExternalPlayer(
                    url = stream, caption = listOfNotNull(title.title, if (series) episode?.shortLabel else null).joinToString(" · "),
                    startMs = current.startMs, startPlayer = externalPlayer,
                    onProgress = saveProgress, onEnded = nextAfter,
                    onNoPlayer = { externalFallback = true }, onBack = onBack
                )
            }
        }
        is PlayState.NextUp -> {
            NextUpScreen(
                title = title,
                next = current.next,
                promo = current.promo,
                onPlayNext = { play(title, playState, current.link, current.episodes, current.next) },
                onChooseOther = { playState.value = PlayState.ChooseFile(current.link, current.episodes) },
                onBack = onBack
            )
        }
        is PlayState.Failed -> {
            // Если известен адрес потока, его можно открыть внешним плеером.
            val msg = current.message
            MessageScreen(
                title = "Не получилось воспроизвести",
                text = msg,
                actions = buildList {
                    // Same retry path as above: a new playNumber restarts preparation.
                    add("Повторить" to { playNumber++ })
                    current.url?.let { add("Внешний плеер" to { openExternal(context, it) }) }
                    add("Другая раздача" to onBack)
                }
            )
        }
    }
}

/** Кладёт время просмотра серии в историю. Пустые и нулевые просмотры в неё не идут. */
private fun saveEpisode(title: Title, link: String, sourceName: String, episode: Episode?, positionMs: Long, durationMs: Long) {
    val season = episode?.season ?: return
    val number = episode.episode ?: return
    // Zero or negative positions are not saved, and neither is an episode without a season or
    // number.
    if (positionMs <= 0) return
    Library.saveEpisodePosition(title, season, number, link, sourceName, positionMs, durationMs)
}

private suspend fun resumeFiles(entry: WatchEntry) =
    if (entry.fsPath.isNullOrBlank()) torrentFiles(entry.link)
    else TorrServer.files(entry.link)
