package xyz.ralrorio.tv.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import xyz.ralrorio.tv.data.Episode
import xyz.ralrorio.tv.data.Episodes
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Promo
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.TorrServer
import xyz.ralrorio.tv.data.WatchEntry

// Конец серии: отмечаем её просмотренной, сохраняем следующую как точку продолжения
// и показываем окно «Далее»; если следующей нет — выходим назад.
// Без готового списка серий он заново разбирается из файлов раздачи.
suspend fun CoroutineScope.playerScreenOnEnded(
    eps: List<Episode>?,
    title: Title,
    playing: PlayState.Playing,
    onBack: () -> Unit,
    sourceName: String,
    promoConfig: MutableState<Promo?>,
    state: MutableState<PlayState>,
) {
    // If the files can't be fetched or parsed, list stays null.
    val list = eps ?: runCatching {
        Episodes.parse(TorrServer.videoFiles(playing.link))
    }.getOrNull()
    // The current episode is found by matching the file id against fileIndex.
    val current = list?.firstOrNull { it.file.id == playing.fileIndex }
    if (current != null && isSeries(title, list)) {
        Library.setWatched(title, current.key, true)
    }
    val next = if (isSeries(title, list)) Episodes.next(list!!, playing.fileIndex) else null
    if (next == null) {
        onBack()
    } else {
        // The saved resume entry points at the next episode with upNext set, not at the one that
        // just ended.
        Library.saveProgress(
            WatchEntry(
                title,
                playing.link,
                next.file.id,
                sourceName,
                episodeKey = next.key,
                episodeLabel = next.shortLabel,
                upNext = true,
            )
        )
        state.value = PlayState.NextUp(
            playing.link,
            list!!,
            next,
            promoFor(promoConfig.value, Library.countPlay()),
        )
    }
}
