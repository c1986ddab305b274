/*
 * Keeps a local TorrServer HTTP instance reachable and wraps the calls the app makes to its API.
 * ensure first probes an external server on 8090, then the embedded one on 8095, and otherwise
 * spawns the bundled binary and polls it until it answers. It records the chosen base URL and mode
 * in volatile shared state, and a Mutex serializes these attempts. The settings, file-list, stats
 * and stream-URL calls all build their URLs from that base, so ensure should succeed before they
 * are used. Failures are mostly reported through lastError and the captured process log, not
 * through exceptions; videoFiles is the exception and throws.
 */
package xyz.ralrorio.tv.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Управление TorrServer на ТВ-приставке.
 *
 * Порядок: уже запущенный внешний TorrServer (8090) → уже запущенный
 * встроенный (8095, наш процесс) → запуск встроенного бинарника
 * (libtorrserver.so из nativeLibraryDir) на порту 8095.
 */
object TorrServer {
    private const val TAG = "TorrServer"
    private const val EXTERNAL = "http://127.0.0.1:8090"
    private const val EMBEDDED_PORT = 8095
    private const val EMBEDDED = "http://127.0.0.1:$EMBEDDED_PORT"
    const val PACKAGE = "ru.yourok.torrserve"

    /**
     * Starts as the embedded address and is switched by ensure to whichever server answered.
     */
    @Volatile private var base = EMBEDDED
    @Volatile private var process: Process? = null
    @Volatile private var logFile: File? = null
    @Volatile var lastError: String? = null
        private set
    /** Текущий активный режим. */
    @Volatile var mode: String? = null
        private set

    /**
     * Reads the whole file and keeps only the last lines. It returns an empty string when no log
     * exists yet or the read fails.
     */
    fun logTail(lines: Int = 30): String = runCatching {
        logFile?.readLines()?.takeLast(lines)?.joinToString("\n")
    }.getOrNull().orEmpty()

    private val lock = Mutex()
    private val VIDEO_EXT = setOf("mkv", "mp4", "avi", "m4v", "mov", "ts", "m2ts", "webm", "wmv", "mpg", "mpeg")

    /**
     * newBuilder shares Api.http's connection pool. The short timeouts keep probes and settings
     * calls from stalling ensure.
     */
    private val quick = Api.http.newBuilder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS).build()
    /**
     * Used only by videoFiles, whose stat request gets a two-minute read timeout.
     */
    private val slow = Api.http.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS).build()

    /**
     * Any exception, such as a refused connection or a timeout, counts as not running, so only a
     * successful /echo response means alive.
     */
    private fun ping(url: String): Boolean = runCatching {
        quick.newCall(Request.Builder().url("$url/echo").build()).execute()
            .use { it.isSuccessful }
    }.getOrDefault(false)

    /** Гарантирует, что TorrServer поднят. true — можно стримить. */
    suspend fun ensure(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Serializing stops two concurrent callers from both spawning a binary on the same port.
        // Returning from inside withLock still releases the lock.
        lock.withLock {
            // уже что-то запущено: внешний TorrServe, затем наш встроенный
            if (ping(EXTERNAL)) { base = EXTERNAL; mode = "TorrServe"; return@withContext true }
            if (ping(EMBEDDED)) {
                base = EMBEDDED; mode = "встроенный"
                return@withContext true
            }

            // Waits 500 ms, then makes up to 40 pings with 500 ms between them and no sleep after
            // the last. That is about 20 s in total, which matches the timeout message.
            if (!startEmbedded(context)) return@withContext false
            delay(500)
            repeat(40) { i ->
                if (ping(EMBEDDED)) {
                    base = EMBEDDED; mode = "встроенный"
                    // Cache settings are pushed only after a fresh start. A server found already
                    // running is tuned later through applySettings.
                    tuneSettings()
                    return@withContext true
                }
                // exitValue throws while the process is still alive, so success here means the
                // process has already exited.
                if (process?.let { p -> runCatching { p.exitValue() }.isSuccess } == true) {
                    lastError = "встроенный TorrServer завершился сразу после запуска"
                    return@withContext false
                }
                if (i < 39) delay(500)
            }
            lastError = "встроенный TorrServer не ответил за 20 секунд"
            false
        }
    }

    private fun startEmbedded(context: Context): Boolean {
        val binary = File(context.applicationInfo.nativeLibraryDir, "libtorrserver.so")
        if (!binary.exists()) {
            // The executable is looked up under this library name in nativeLibraryDir. When it is
            // missing, the primary ABI is reported.
            lastError = "в этой сборке нет встроенного TorrServer для процессора ${Build.SUPPORTED_ABIS.firstOrNull()}"
            return false
        }
        val dataDir = File(context.filesDir, "torrserver").apply { mkdirs() }
        return try {
            // The server is bound to loopback only, with the data dir as its working dir and HOME.
            // stderr is merged into stdout so that a single reader drains both pipes.
            val proc = ProcessBuilder(
                binary.absolutePath,
                "-p", "$EMBEDDED_PORT",
                "--ip", "127.0.0.1",
                "-d", dataDir.absolutePath,
            ).directory(dataDir).redirectErrorStream(true).apply {
                environment()["HOME"] = dataDir.absolutePath
                environment()["TMPDIR"] = context.cacheDir.absolutePath
            }.start()
            process = proc
            // лог — в torrserver.log, чтобы смотреть из приложения
            thread(name = "torrserver-log", isDaemon = true) {
                val log = File(dataDir, "torrserver.log")
                logFile = log
                runCatching {
                    log.writeText("")
                    proc.inputStream.bufferedReader().forEachLine { line ->
                        // не даём логу разрастись
                        if (log.length() < 512 * 1024) log.appendText(line + "\n")
                    }
                }
            }
            true
        } catch (e: java.io.IOException) {
            lastError = "не удалось запустить встроенный TorrServer: ${e.message}"
            Log.e(TAG, "start failed", e); false
        }
    }

    /** Перечитать настройки из Settings и применить (кэш в МБ). */
    suspend fun applySettings() = withContext(Dispatchers.IO) {
        // mode is non-null only after ensure has succeeded once, so nothing is sent before a
        // server is known.
        if (mode != null) tuneSettings()
    }

    /**
     * Читает текущие настройки TorrServer и дописывает к ним размер кэша
     * из Settings и PreloadCache; остальные настройки не трогает.
     */
    private fun tuneSettings() {
        runCatching {
            val media = "application/json".toMediaType()
            val current = quick.newCall(
                Request.Builder().url("$base/settings")
                    .post("""{"action":"get"}""".toRequestBody(media)).build()
            ).execute().use { Api.json.parseToJsonElement(it.body?.string().orEmpty()).jsonObject }
            // In the map plus, the right-hand entries override existing keys while all other
            // settings are kept. CacheSize is in bytes, so for example cacheMb 64 becomes
            // 67108864. Any failure is only logged.
            val sets = current + mapOf(
                "CacheSize" to kotlinx.serialization.json.JsonPrimitive(Settings.cacheMb * 1024L * 1024L),
                "PreloadCache" to kotlinx.serialization.json.JsonPrimitive(10),
            )
            val body = kotlinx.serialization.json.JsonObject(
                mapOf("action" to kotlinx.serialization.json.JsonPrimitive("set"),
                      "sets" to kotlinx.serialization.json.JsonObject(sets))
            ).toString()
            quick.newCall(
                Request.Builder().url("$base/settings").post(body.toRequestBody(media)).build()
            ).execute().close()
        }.onFailure { Log.w(TAG, "settings: ${it.message}") }
    }

    /** Остановить встроенный процесс, если мы его запускали. */
    fun stop() {
        // Only the child process is killed. base and mode keep their values, so the next ensure
        // re-probes.
        process?.let { runCatching { it.destroy() } }
        process = null
    }

    fun isInstalled(context: Context): Boolean = runCatching {
        context.packageManager.getPackageInfo(PACKAGE, 0); true
    }.getOrDefault(false)

    fun launch(context: Context): Boolean {
        val pm = context.packageManager
        // Prefers the TV launcher intent and falls back to the regular one. It returns false if
        // the package has neither or is not installed.
        val intent = pm.getLeanbackLaunchIntentForPackage(PACKAGE)
            ?: pm.getLaunchIntentForPackage(PACKAGE)
            ?: return false
        // NEW_TASK is required when the context is not an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    /** Список видео-файлов торрента, отсортированный по пути. */
    suspend fun videoFiles(link: String): List<TorrFile> = withContext(Dispatchers.IO) {
        // The link is URL-encoded so that magnet parameters survive as a single query value.
        val stat = "$base/stream?link=${Uri.encode(link)}&stat"
        slow.newCall(Request.Builder().url(stat).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("TorrServer: ошибка ${resp.code}")
            // A null file list becomes empty. Extensions are compared case-insensitively, so
            // "Show/Ep1.MKV" yields "mkv" and is kept, while a path with no dot yields "" and is
            // dropped.
            val status = Api.json.decodeFromString<TorrStatus>(resp.body?.string().orEmpty())
            (status.files ?: emptyList())
                .filter { it.path.substringAfterLast('.', "").lowercase() in VIDEO_EXT }
                .sortedBy { it.path.lowercase() }
        }
    }

    /**
     * Статистика раздачи для этого источника: ищем в /torrents раздачу,
     * чей info-хэш содержится в ссылке.
     */
    suspend fun stats(link: String): TorrStats? = withContext(Dispatchers.IO) {
        runCatching {
            val body = """{"action":"list"}""".toRequestBody("application/json".toMediaType())
            quick.newCall(
                Request.Builder().url("$base/torrents").post(body).build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val torrents = Api.json.decodeFromString<List<TorrStats>>(resp.body?.string().orEmpty())
                val needle = link.lowercase()
                // Matches on a substring, so a magnet link that contains the info-hash finds its
                // torrent, and the first match wins. Blank hashes are skipped because an empty
                // string would match every link. A non-2xx response or a parse error gives null.
                torrents.firstOrNull { t ->
                    val h = t.hash?.lowercase()
                    !h.isNullOrBlank() && needle.contains(h)
                }
            }
        }.getOrNull()
    }

    /** URL для проигрывателя. */
    fun streamUrl(link: String, index: Int): String =
        "$base/stream?link=${Uri.encode(link)}&index=$index&play"
}
