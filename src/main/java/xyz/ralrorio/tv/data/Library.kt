package xyz.ralrorio.tv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Избранное, история и выбор дорожек — в памяти + SharedPreferences. */
object Library {
    // Облегчённая копия тайтла для хранения: без объёмных списков.
    private fun light(title: Title): Title = title.copy(
        cast = emptyList(), director = emptyList(), similar = emptyList(), genres = emptyList(),
    )

    private val titles = ListSerializer(Title.serializer())
    private val entries = ListSerializer(WatchEntry.serializer())
    private val progressMap = MapSerializer(String.serializer(), EpisodeProgress.serializer())

    /**
     * init must run before any method that touches prefs, or lateinit access throws.
     */
    private lateinit var prefs: SharedPreferences
    fun init(context: Context) {
        prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE)
        // Missing or unreadable JSON gives an empty list instead of failing startup.
        favorites = runCatching {
            Api.json.decodeFromString(titles, prefs.getString("favorites", "[]") ?: "[]")
        }.getOrDefault(emptyList())
        history = runCatching {
            Api.json.decodeFromString(entries, prefs.getString("history", "[]") ?: "[]")
        }.getOrDefault(emptyList())
        episodes = runCatching {
            Api.json.decodeFromString(progressMap, prefs.getString("episodes", "{}") ?: "{}")
        }.getOrDefault(emptyMap())
    }

    // Состояние Compose: UI видит изменения сразу.
    private val favoritesState = mutableStateOf<List<Title>>(emptyList())
    private val historyState = mutableStateOf<List<WatchEntry>>(emptyList())
    // Прогресс серий: "тип:id|ключ серии" → позиция/длительность/просмотрено.
    private val episodesState = mutableStateOf<Map<String, EpisodeProgress>>(emptyMap())
    var favorites: List<Title>
        get() = favoritesState.value
        private set(value) { favoritesState.value = value }
    var history: List<WatchEntry>
        get() = historyState.value
        private set(value) { historyState.value = value }
    var episodes: Map<String, EpisodeProgress>
        get() = episodesState.value
        private set(value) { episodesState.value = value }

    private fun key(t: Title) = "${t.type}:${t.id}"

    fun isFavorite(t: Title) = favorites.any { key(it) == key(t) }

    fun toggleFavorite(t: Title) {
        // New favorites go first and are stored without the bulky lists.
        favorites = if (isFavorite(t)) favorites.filter { key(it) != key(t) } else listOf(light(t)) + favorites
        prefs.edit().putString("favorites", Api.json.encodeToString(titles, favorites)).apply()
    }

    fun entryFor(t: Title): WatchEntry? = history.firstOrNull { key(it.title) == key(t) }

    /** Записи с отметкой upNext или просмотренные дальше минуты, но не до 95%. */
    fun continueWatching(): List<WatchEntry> =
        history.filter { it.upNext || !(it.positionMs <= 60_000L || it.durationMs > 0 && it.positionMs >= it.durationMs * 0.95) }

    /** Прогресс отдельной серии. */
    fun episode(t: Title, key: String): EpisodeProgress? = episodes["${key(t)}|$key"]

    fun saveEpisode(t: Title, key: String, positionMs: Long, durationMs: Long) {
        val old = episode(t, key)
        // Once watched, a row stays watched. Otherwise it needs 90% of a known duration: 3_240_000
        // of 3_600_000 ms.
        val watched = old?.watched == true || durationMs > 0 && positionMs >= durationMs * 0.9
        putEpisode(t, key, EpisodeProgress(positionMs, durationMs, watched))
    }

    fun setWatched(t: Title, key: String, watched: Boolean) {
        val old = episode(t, key) ?: EpisodeProgress()
        // Unmarking resets the position to 0. Marking keeps the saved position.
        putEpisode(t, key, old.copy(positionMs = if (watched) old.positionMs else 0, watched = watched))
    }

    private fun putEpisode(title: Title, key: String, progress: EpisodeProgress) {
        // Обновлённая запись уходит в конец; сверх MAX_EPISODES вытесняются самые старые.
        val rows = LinkedHashMap(episodes)
        // Re-putting an existing key keeps its old position, so removing it first moves the row to
        // the end.
        rows.remove("${key(title)}|$key")
        rows["${key(title)}|$key"] = progress
        // Insertion order of the LinkedHashMap makes the first key the least recently written, so
        // that row is evicted first.
        while (rows.size > MAX_EPISODES) rows.remove(rows.keys.first())
        episodes = rows
        prefs.edit().putString("episodes", Api.json.encodeToString(progressMap, rows)).apply()
    }

    private const val MAX_EPISODES = 3_000

    fun saveProgress(entry: WatchEntry) {
        // Запись — в начало истории, с облегчённым тайтлом и текущим временем.
        val item = entry.copy(
            title = light(entry.title), updatedAt = System.currentTimeMillis(),
        )
        // The title moves to the front, any older entry with the same type:id is dropped, and only
        // the newest 50 are kept.
        history = (listOf(item) + history.filter { key(it.title) != key(entry.title) }).take(50)
        prefs.edit().putString("history", Api.json.encodeToString(entries, history)).apply()
    }

    /** Позиция фильма — в историю вместе с индексом файла: «Продолжить» откроет этот же файл. */
    fun saveMoviePosition(t: Title, link: String, fileIndex: Int, sourceName: String, positionMs: Long, durationMs: Long) =
        saveProgress(WatchEntry(t, link, fileIndex, sourceName, positionMs, durationMs))

    /** Позиция серии: её прогресс (saveEpisode) и запись в историю с файлом и подписью серии. */
    fun saveEpisodePosition(
        t: Title, season: Int, number: Int, link: String, fileIndex: Int, sourceName: String,
        positionMs: Long, durationMs: Long,
    ) {
        // Ключ и подпись — как у Episode: «s1e3», «С1 Е3».
        val episodeKey = "s${season}e$number"
        saveEpisode(t, episodeKey, positionMs, durationMs)
        saveProgress(
            WatchEntry(
                t, link, fileIndex, sourceName, positionMs, durationMs,
                episodeKey = episodeKey, episodeLabel = "С$season Е$number",
            )
        )
    }

    /** Запомненный для тайтла выбор; иначе — собранный из настроек и общего последнего выбора. */
    fun choiceFor(t: Title): Choice? {
        val mine = readChoice("choice:${key(t)}")
        if (mine != null) return mine
        val shared = readChoice("choice:default")
        // Явные настройки важнее общего последнего выбора.
        val resolution = Settings.quality.takeIf { it != "auto" } ?: shared?.resolution
        val voice = Settings.audio.takeIf { it != "auto" }
            ?.let { listOf(it) } ?: shared?.audio.orEmpty()
        // Studios are never taken from the shared choice. Null means nothing to suggest.
        return if (resolution == null && voice.isEmpty()) null else Choice(emptyList(), voice, resolution)
    }

    fun clearHistory() {
        history = emptyList()
        episodes = emptyMap()
        // Favorites and choices are left untouched.
        prefs.edit().remove("history").remove("episodes").apply()
    }

    fun clearChoices() {
        val editor = prefs.edit()
        // Keys are read before editing, and all removals land in one apply. track: entries stay.
        prefs.all.keys.filter { it.startsWith("choice:") }.forEach(editor::remove)
        editor.apply()
    }

    /**
     * The shared "choice:default" is not a per-title choice, so it is not counted.
     */
    fun choicesCount(): Int = prefs.all.keys.count { it.startsWith("choice:") && it != "choice:default" }

    fun isOwnChoice(t: Title): Boolean = prefs.contains("choice:${key(t)}")

    /** Запоминаем выбор для тайтла и как общий последний. */
    fun rememberChoice(t: Title, torrent: Torrent) {
        val choice = Choice(torrent.quality.studios, torrent.quality.audio, torrent.quality.resolution)
        val raw = Api.json.encodeToString(Choice.serializer(), choice)
        prefs.edit()
            .putString("choice:${key(t)}", raw)
            .putString("choice:default", raw)
            .apply()
    }

    /** Сохранённый выбор по ключу; null, если его нет или он не читается. */
    private fun readChoice(key: String): Choice? = prefs.getString(key, null)?.let { stored ->
        runCatching { Api.json.decodeFromString(Choice.serializer(), stored) }.getOrNull()
    }

    /** Сохранённая для тайтла звуковая дорожка. */
    fun audioTrack(t: Title): String? = prefs.getString("track:${key(t)}", null)

    fun saveAudioTrack(t: Title, label: String) =
        prefs.edit().putString("track:${key(t)}", label).apply()

    /** Увеличивает счётчик запусков воспроизведения и возвращает новое значение. */
    fun countPlay(): Int {
        // The first call returns 1.
        val count = prefs.getInt("plays", 0) + 1
        prefs.edit().putInt("plays", count).apply()
        return count
    }
}
