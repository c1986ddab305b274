/*
 * Checks the two ways Reports sends errors to the backend, reading back the backend's list of
 * received reports as text and matching it by regex. An uncaught exception is first written to
 * crash.json in the app's files. It is posted only when a later activity start reaches the
 * backend. A handled error is posted at once.
 */
package xyz.ralrorio.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.net.URI
import java.net.URL
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.ralrorio.tv.data.Reports

/** Error reports: a crash goes out on the next launch, a handled error at once; the stand-in lists what arrived. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    @get:Rule(order = 0) val stubs = TestRule { base, _ -> Stubs.backend(); Fakes.builtinPlayer(); base }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(MainThreadDispatcher())

    private fun arrived() = URL(BuildConfig.API_URL + "/api/reports").readText()

    @Test fun aCrashIsKeptUntilALaunchSendsIt() {
        val crash = File(rule.activity.filesDir, "crash.json")
        // An exception escaping the thread named worker must end up in the crash file, with worker
        // recorded as where.
        thread(name = "worker") { throw IllegalStateException("crash-in-worker") }.join()
        assertTrue(crash.readText().contains("crash-in-worker"))
        // With the backend down, the recreated activity cannot send the report, so after a
        // second's wait the file must still exist.
        Stubs.stop(URI(BuildConfig.API_URL).port)
        rule.activityRule.scenario.recreate()
        Thread.sleep(1000)
        assertTrue(crash.exists())
        Stubs.backend()
        rule.activityRule.scenario.recreate()
        rule.waitUntil(10_000) { !crash.exists() }
        assertTrue(Regex(""""type": "crash", "where": "worker", "message": "java.lang.IllegalStateException: crash-in-worker"""").containsMatchIn(arrived()))
    }

    @Test fun aHandledErrorIsPostedAtOnce() {
        Reports.error("player", "error-in-player", RuntimeException("cause"), "Тихая гавань")
        rule.waitUntil(10_000) { arrived().contains("error-in-player") }
        assertTrue(Regex(""""type": "error", "where": "player", "message": "error-in-player", "stack": "java.lang.RuntimeException: cause""").containsMatchIn(arrived()))
    }
}
