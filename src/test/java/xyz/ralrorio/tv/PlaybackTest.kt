package xyz.ralrorio.tv

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.lifecycle.Lifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xyz.ralrorio.tv.data.Api
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Settings
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.Torrent
import xyz.ralrorio.tv.data.TorrServer
import xyz.ralrorio.tv.data.WatchEntry
import xyz.ralrorio.tv.ui.PlayerScreen
import xyz.ralrorio.tv.ui.RalrorioTheme

/** Jobs 10–13 and 16: PlayerScreen as the app opens it (MainActivity's stack entry), against both stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PlaybackTest {
    @get:Rule(order = 0) val stubs = TestRule { base, _ ->
        Stubs.backend(); Stubs.torrServer()
        Settings.init(org.robolectric.RuntimeEnvironment.getApplication()); Settings.changePlayer("builtin"); base
    }
    // Effects resume on the main thread, as in the app (the default test dispatcher may resume them on an IO thread).
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private var back by mutableStateOf(false)
    private val north by lazy { title("tv", 114) }
    private val harbor by lazy { title("movie", 101) }

    private fun title(type: String, id: Int) = runBlocking { Api.details(type, id) }
    private fun torrent(t: Title, id: String) = runBlocking { Api.torrents(t) }.first { it.id == id }

    /** Shows PlayerScreen as the app's stack does: its onBack pops it. */
    private fun open(t: Title, torrent: Torrent?, entry: WatchEntry? = null) = rule.runOnUiThread {
        rule.activity.setContent { RalrorioTheme { if (!back) PlayerScreen(t, torrent, entry) { back = true } } }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets real time pass for the stand-ins and the player's clock run until [done]. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); rule.mainClock.advanceTimeByFrame()
        }
    }

    @After fun stopEmbedded() {
        TorrServer.stop()
        // Runs Compose's pending snapshot-apply dispatch before the main looper is reset, or later Compose tests never idle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** No external TorrServe; [bundled] links the stand-in in as the app's libtorrserver.so. */
    private fun withoutTorrServe(bundled: Boolean) {
        Stubs.stop(8090)
        val libs = File(rule.activity.cacheDir, "lib").apply { mkdirs() }
        if (bundled) Files.createSymbolicLink(File(libs, "libtorrserver.so").toPath(), File("stubs/torrserver.py").absoluteFile.toPath())
        rule.activity.applicationInfo.nativeLibraryDir = libs.path
    }

    private fun installPlayer(pkg: String = "com.example.player") {
        val c = ComponentName(pkg, "$pkg.Play")
        shadowOf(rule.activity.packageManager).apply {
            addActivityIfNotPresent(c)
            addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addDataType("video/*") })
        }
        Settings.changePlayer(pkg)
    }

    private fun external() = shadowOf(rule.activity).nextStartedActivityForResult

    private fun result(sent: Intent, data: Intent) = shadowOf(rule.activity).receiveResult(sent, Activity.RESULT_OK, data)

    @Test fun torrentWithoutHashIsResolvedAndItsEpisodesPickedBySeason() {
        installPlayer() // shows where the picked episode starts
        Library.saveEpisode(north, "s2e2", 600_000, 3_000_000)
        open(north, torrent(north, "700131")) // magnet only
        until { shown("выбери серию") }
        rule.onNodeWithText("2 сезон").performClick()
        rule.onNodeWithText("10:00 из 50:00").assertExists()
        rule.onNodeWithText("Серия 1").performTouchInput { longClick() }
        assertTrue(Library.episode(north, "s2e1")!!.watched)
        rule.onNodeWithText("просмотрено").assertExists()
        rule.onNodeWithText("Серия 2").performClick()
        until { shown("Открыто в") }
        val sent = external().intent
        assertTrue(sent.dataString!!.matches(Regex(".*link=magnet.*FF8D25ABA2F1D45D4B8AD8B9392BAC7673E669D7.*&index=5&play")))
        assertEquals(600_000L, sent.getLongExtra("position", -1))
    }

    @Test fun everyThirdPlayWaitsOnThePromoWithItsQr() {
        repeat(2) { Library.countPlay() }
        open(harbor, torrent(harbor, "700000"))
        until { shown("Смотри без рекламы") }
        rule.onNodeWithText("Подключаемся к раздаче", substring = true).assertExists()
        rule.onNodeWithContentDescription("QR-код").assertExists()
        rule.mainClock.advanceTimeBy(6_000)
        until { !shown("Смотри без рекламы") && shown("Quiet.Harbor.2021.1080p.WEB-DL.mkv") }
    }

    @Test fun torrentWithoutVideoFailsWithRetryAndAnotherSource() {
        open(harbor, torrent(harbor, "790002")) // the soundtrack
        until { shown("В раздаче нет видеофайлов") }
        rule.onNodeWithText("Повторить").assertExists()
        rule.onNodeWithText("Внешний плеер").assertDoesNotExist()
        rule.onNodeWithText("Другая раздача").performClick()
        assertTrue(back)
    }

    @Test fun builtInPlayerBuffersWithStatsAndSavesTheMovieAtItsEnd() {
        open(harbor, torrent(harbor, "700000")) // one video file (and subtitles): plays at once
        until { shown("Загружаем видео…") && shown("Подключено:") }
        until { back }
        val entry = Library.entryFor(harbor)!!
        assertEquals(1, entry.fileIndex)
        assertEquals(2046L, entry.durationMs) // the stand-in's sample, as the player read it
        assertEquals(entry.durationMs, entry.positionMs)
    }

    @Test fun tracksDialogRemembersTheAudioTrackAndPlayerErrorsFail() {
        val stream = "http://127.0.0.1:8090/stream?link=4A2CD375F4F79DD3842BDEBAE9540F8B2AAF59E8&index=1&play"
        open(harbor, torrent(harbor, "700000"))
        until { shown("Quiet.Harbor") }
        rule.runOnUiThread { for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) rule.activity.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_DPAD_UP)) }
        until { shown("Русский") } // the dialog lists the file's audio track once the player knows it
        rule.onNodeWithText("Русский", substring = true).performClick()
        assertEquals("Русский", Library.audioTrack(harbor))
        // Robolectric has no decoders: the chosen track can't start, and the player's error ends here.
        until { shown("Не получилось воспроизвести") }
        rule.onNodeWithText("Внешний плеер").performClick()
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(stream, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        // Again: the remembered track is selected by itself, so it fails the same way instead of playing to the end.
        rule.onNodeWithText("Повторить").performClick()
        until { back || shown("ERROR_CODE_DECODER_INIT_FAILED") }
        assertFalse(back)
    }

    @Test fun seriesEndQueuesTheNextEpisodeAndCountsDownToIt() {
        open(north, torrent(north, "700130"))
        until { shown("выбери серию") }
        rule.onNodeWithText("Серия 3").performClick()
        until { shown("Следующая серия через") }
        assertTrue(Library.episode(north, "s1e3")!!.watched)
        val next = Library.entryFor(north)!!
        assertEquals(listOf(true, "s2e1", 4), listOf(next.upNext, next.episodeKey, next.fileIndex))
        rule.mainClock.advanceTimeBy(10_000)
        until { shown("С2 Е1") }
    }

    @Test fun externalPlayerGetsTheStreamAndSavesThePositionItReturns() {
        installPlayer()
        open(harbor, torrent(harbor, "700000"))
        until { shown("Открыто в") }
        val sent = external().intent
        assertEquals("com.example.player", sent.`package`)
        assertTrue(sent.dataString!!.endsWith("index=1&play"))
        result(sent, Intent().putExtra("position", 1_200_000).putExtra("duration", 6_000_000))
        assertEquals(listOf(1_200_000L, 6_000_000L), Library.entryFor(harbor)!!.let { listOf(it.positionMs, it.durationMs) })
        rule.onNodeWithText("Встроенный плеер").performClick()
        until { back } // played to its end
    }

    @Test fun externalResultReadsLongExtrasAndTreats95PercentAsTheEnd() {
        installPlayer()
        open(harbor, torrent(harbor, "700000"))
        until { shown("Открыто в") }
        result(external().intent, Intent().putExtra("extra_position", 600_000L).putExtra("extra_duration", 6_000_000L))
        assertEquals(600_000L, Library.entryFor(harbor)!!.positionMs)
        assertFalse(back)
        rule.onNodeWithText("Открыть снова").performClick()
        result(external().intent, Intent().putExtra("extra_position", 5_700_000L).putExtra("extra_duration", 6_000_000L))
        assertEquals(6_000_000L, Library.entryFor(harbor)!!.positionMs)
        until { back } // the end of a movie
    }

    @Test fun continueRowResumesTheEpisodeFileAndPosition() {
        installPlayer()
        Library.saveEpisodePosition(north, 1, 2, "6B8B304726B68129858082856525B5CBA80C9B88", 2, "WEB-DL", 1_800_000, 3_000_000)
        rule.activityRule.scenario.recreate()
        until { shown("Продолжить просмотр") }
        rule.onAllNodesWithContentDescription(north.title).onFirst().performClick()
        until { shown("Открыто в") }
        val sent = external().intent
        assertTrue(sent.dataString!!.endsWith("index=2&play"))
        assertEquals(1_800_000L, sent.getLongExtra("position", -1))
    }

    @Test fun withoutTorrServeTheBundledBinaryStartsGetsTheCacheSizeAndStopsWithTheActivity() {
        withoutTorrServe(bundled = true)
        open(harbor, torrent(harbor, "700000"))
        until { shown("Quiet.Harbor") }
        assertEquals("встроенный", TorrServer.mode)
        val pushed = File(rule.activity.filesDir, "torrserver/settings.json").readText() // what the stand-in was sent
        assertTrue(pushed, "\"CacheSize\": 268435456" in pushed && "\"PreloadCache\": 10" in pushed)
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertTrue((1..50).any { Thread.sleep(100); runCatching { Socket("127.0.0.1", 8095).close() }.isFailure })
    }

    @Test fun withoutAnyTorrServerThePlayerOffersRetryTorrServeAndBack() {
        withoutTorrServe(bundled = false)
        val serve = ComponentName(TorrServer.PACKAGE, "${TorrServer.PACKAGE}.Main")
        shadowOf(rule.activity.packageManager).apply {
            addActivityIfNotPresent(serve)
            addIntentFilterForActivity(serve, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        open(harbor, torrent(harbor, "700000"))
        until { shown("TorrServer не запустился") }
        rule.onNodeWithText("Назад").assertExists()
        rule.onNodeWithText("Открыть TorrServe").performClick()
        assertEquals(TorrServer.PACKAGE, shadowOf(rule.activity.application).nextStartedActivity.component?.packageName)
        Stubs.torrServer()
        rule.onNodeWithText("Повторить").performClick()
        until { shown("Quiet.Harbor") }
    }
}
