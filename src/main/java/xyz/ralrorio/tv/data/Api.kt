/*
 * Each public suspend function sends a GET to a path under BuildConfig.API_URL through getText and
 * decodes the body with the matching serializer. getText is the one place that does network I/O.
 * It moves the blocking call onto Dispatchers.IO and turns any non-2xx response into an
 * IOException, so a caller gets either a decoded model or an exception. Every call shares the same
 * client and Json decoder.
 */
package xyz.ralrorio.tv.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import xyz.ralrorio.tv.BuildConfig

/**
 * Клиент бэкенда: GET-запросы к API и разбор JSON-ответов.
 */
object Api {

    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * ignoreUnknownKeys lets extra server fields through. coerceInputValues swaps a null or
     * unknown enum value for the property default where one exists.
     */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /** Выполняет GET и возвращает тело ответа или кидает IOException с серверной err-строкой. */
    private suspend fun getText(path: String, params: Map<String, String> = emptyMap()): String =
        withContext(Dispatchers.IO) {
            // The path is appended to the base URL as raw text. addQueryParameter percent-encodes
            // each key and value, so search("a b") sends q=a%20b.
            val url = (BuildConfig.API_URL + path).toHttpUrl().newBuilder()
                .also { b -> params.forEach { (k, v) -> b.addQueryParameter(k, v) } }
                .build()
            // execute() blocks, which is why this runs inside withContext(Dispatchers.IO). use
            // closes the response. The body is read before the status check so that an error body
            // can still be parsed.
            http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                val body = r.body?.string().orEmpty()
                if (!r.isSuccessful) {
                    // If the body is not ApiError JSON, or its error is blank, the message falls
                    // back to one that carries the status code, such as 502.
                    val msg = runCatching { json.decodeFromString(ApiError.serializer(), body).error }
                        .getOrNull()?.takeIf { it.isNotBlank() }
                        ?: ("Ошибка сервера ${r.code}")
                    throw IOException(msg)
                }
                // On success with no body this returns an empty string, and the caller's decode
                // then fails.
                body
            }
        }

    suspend fun trending(): List<Title> =
        json.decodeFromString(TitleList.serializer(), getText("/api/trending")).items

    /**
     * name goes into the path without escaping.
     */
    suspend fun section(name: String): List<Row> =
        json.decodeFromString(Section.serializer(), getText("/api/section/$name")).rows

    suspend fun search(query: String): List<Title> =
        json.decodeFromString(TitleList.serializer(), getText("/api/search", mapOf("q" to query))).items

    suspend fun details(type: String, id: Int): Title =
        json.decodeFromString(Title.serializer(), getText("/api/title/$type/$id"))

    /** Раздачи по названию, оригинальному названию и году тайтла. */
    suspend fun torrents(title: Title): List<Torrent> {
        // title is always sent, original only when non-blank, and year only when non-null. For
        // example, year 2010 with a blank originalTitle gives title and year=2010.
        val p = mutableMapOf("title" to title.title)
        if (title.originalTitle.isNotBlank()) p["original"] = title.originalTitle
        title.year?.let { p["year"] = it.toString() }
        return json.decodeFromString(TorrentList.serializer(), getText("/api/torrents", p)).items
    }

    /** Магнет выбранной раздачи по tracker/id/name. */
    suspend fun magnet(torrent: Torrent): Magnet =
        json.decodeFromString(Magnet.serializer(), getText("/api/magnet",
            mapOf("tracker" to torrent.tracker, "id" to torrent.id, "name" to torrent.name)))

    /** Справочники фильтров для discover. */
    suspend fun filters(): Filters =
        json.decodeFromString(Filters.serializer(), getText("/api/filters"))

    /** Выборка по фильтрам; параметры передаются как есть. */
    suspend fun discover(params: Map<String, String>): DiscoverPage =
        json.decodeFromString(DiscoverPage.serializer(), getText("/api/discover", params))

    /** Данные раздела «О приложении». */
    suspend fun about(): About =
        json.decodeFromString(About.serializer(), getText("/api/about"))

    /** Промо-блок для главной. */
    suspend fun promo(): Promo =
        json.decodeFromString(Promo.serializer(), getText("/api/promo"))

    /** Сведения о версии из /version.json. */
    suspend fun version(): VersionInfo =
        json.decodeFromString(VersionInfo.serializer(), getText("/version.json"))
}
