package xyz.ralrorio.tv.data

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import xyz.ralrorio.tv.BuildConfig

/** App-self error reporting to the backend's /api/report. Covers two tiers:
 *   - crashes: an uncaught-exception handler writes the report to storage and
 *     it is flushed on the next launch;
 *   - handled errors: [error] posts immediately.
 *  Every send is best-effort and never throws. */
object Reports {

    @Serializable
    private data class Report(
        val type: String,               // crash | error
        val where: String = "",         // thread name / site tag
        val message: String = "",
        val stack: String = "",
        val extra: String = "",
        val version: String = BuildConfig.VERSION_NAME,
        val device: String = Build.MANUFACTURER + " " + Build.MODEL,
        val sdk: Int = Build.VERSION.SDK_INT,
    )

    /**
     * Set by install; the crash handler and the flush both read it.
     */
    private lateinit var pending: File
    /**
     * SupervisorJob keeps one failed send from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun install(context: Context) {
        pending = File(context.filesDir, "crash.json")
        // Captured before replacing it, since reading it afterwards would return this handler and
        // lose the chain.
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching {
                // Wrapped so a failed write never stops the handover to the previous handler;
                // writeText overwrites, so only the latest crash is kept.
                pending.writeText(
                    Api.json.encodeToString(
                        Report.serializer(),
                        Report("crash", thread.name, ex.toString(), Log.getStackTraceString(ex)),
                    ),
                )
            }
            prior?.uncaughtException(thread, ex)   // hand over to the previous handler
        }
        // Unreadable leftovers are dropped; readable ones only once they were sent.
        if (pending.exists()) scope.launch {
            val sent = runCatching { pending.readText() }.getOrNull()?.let { post(it) } ?: true
            if (sent) pending.delete()
        }
    }

    /** Handled failure → immediate best-effort POST. */
    fun error(where: String, message: String, t: Throwable? = null, extra: String = "") {
        // Without a throwable the stack stays empty.
        val report = Report("error", where, message, t?.let { Log.getStackTraceString(it) } ?: "", extra)
        scope.launch { post(Api.json.encodeToString(Report.serializer(), report)) }
    }

    /**
     * Any exception or non-2xx status yields false, which keeps a pending crash file for the next
     * launch; use closes the response.
     */
    private fun post(body: String): Boolean = runCatching {
        Api.http.newCall(
            Request.Builder()
                .url(BuildConfig.API_URL + "/api/report")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build(),
        ).execute().use { it.isSuccessful }
    }.getOrDefault(false)
}
