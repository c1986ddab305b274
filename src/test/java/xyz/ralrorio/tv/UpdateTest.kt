/*
 * Checks the update flow against a backend restarted with a chosen version code. UpdateTest offers
 * version 41 to MainActivity. It expects the player choice before the update dialog, then the
 * download and the install intent. UpdateRulesTest calls Updater directly and shows UpdateDialog
 * alone in a bare ComponentActivity. Both restart the backend with no arguments after each test.
 */
package xyz.ralrorio.tv

import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xyz.ralrorio.tv.data.Settings
import xyz.ralrorio.tv.data.VersionInfo
import xyz.ralrorio.tv.ui.UpdateDialog
import xyz.ralrorio.tv.update.Updater

/** First run: the player choice, then the update the backend offers, downloaded and handed to the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class UpdateTest {
    /**
     * Uses restartBackend because backend alone would reuse a running process with its old
     * arguments.
     */
    @get:Rule(order = 0) val stubs = TestRule { base, _ ->
        Stubs.restartBackend("--version-code", "41"); Stubs.torrServer(); Fakes.player("com.example.player", "Example Player"); base
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(MainThreadDispatcher())

    @After fun restore() = Stubs.restartBackend()

    @Test fun playerChoiceComesFirstThenTheUpdateIsInstalled() {
        // After a second of settling, the update dialog must still be absent while the player
        // choice is open.
        Thread.sleep(1000); rule.waitForIdle()
        rule.onNodeWithText("Доступно обновление 0.1.41").assertDoesNotExist()
        rule.onNodeWithText("Example Player").performClick()
        assertEquals("com.example.player", Settings.player)
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Доступно обновление 0.1.41")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Обновить").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Установить")).fetchSemanticsNodes().isNotEmpty() }
        val install = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared through the app's file provider, which is why the installer needs the
        // read grant flag.
        assertEquals("content://xyz.ralrorio.tv.fileprovider/updates/update.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file downloaded into the cache must match the served file byte for byte.
        assertArrayEquals(File("stubs/update.apk").readBytes(), File(rule.activity.cacheDir, "update.apk").readBytes())
    }
}

/** Updater's rules and the dialog's error path and forced form. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * Registers ComponentActivity with Robolectric's package manager so the compose rule can
     * launch it for bare content.
     */
    @get:Rule(order = 0) val host = TestRule { base, _ ->
        shadowOf(Fakes.context.packageManager).addActivityIfNotPresent(ComponentName(Fakes.context, ComponentActivity::class.java)); base
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(MainThreadDispatcher())

    @After fun restore() = Stubs.restartBackend()

    @Test fun onlyANewerVersionIsOfferedAndItsFileDownloads() = runBlocking {
        // Version code 40 yields no offer and 41 yields one.
        Stubs.restartBackend("--version-code", "40")
        assertNull(Updater.check())
        Stubs.restartBackend("--version-code", "41")
        val info = Updater.check()!!
        val progress = mutableListOf<Float>()
        Updater.download(rule.activity, info) { progress += it }
        // Progress is reported as a fraction and ends at exactly 1.
        assertEquals(1f, progress.last())
        // With the backend stopped, check returns null.
        Stubs.stop(URI(BuildConfig.API_URL).port)
        assertNull(Updater.check())
    }

    @Test fun aForcedUpdateStaysAndAFailedDownloadSaysSo() {
        Stubs.backend()
        var dismissed = false
        // The relative url names nothing the backend serves, so the download is expected to fail
        // with 404.
        rule.setContent { UpdateDialog(VersionInfo(41, "0.1.41", force = true, url = "/missing.apk")) { dismissed = true } }
        rule.onNodeWithText("Позже").assertDoesNotExist()
        // A forced update offers no Позже and ignores back, so the dismiss callback never runs.
        Espresso.pressBackUnconditionally()
        assertFalse(dismissed)
        rule.onNodeWithText("Обновить").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Ошибка загрузки 404")).fetchSemanticsNodes().isNotEmpty() }
        // After the failure, Обновить stays for a retry, and no installer is started.
        rule.onNodeWithText("Обновить").assertExists()
        assertNull(shadowOf(rule.activity.application).nextStartedActivity)
    }
}
