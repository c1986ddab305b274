/*
 * Drives MainActivity on a television-sized Robolectric screen through key events and intents. The
 * first rule starts the backend and torrent server scripts and the built-in player from Fakes. The
 * compose rule is empty because each test launches the activity itself through ActivityScenario,
 * and close() ends whatever launch() started. Search answers are awaited by the text they put on
 * screen.
 */
package xyz.ralrorio.tv

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.speech.RecognizerIntent
import android.view.KeyEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Voice and intent search, and the remote's keys. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class RemoteTest {
    /**
     * The processes start when JUnit applies this rule, before any test body or activity runs, and
     * the statement passes through unchanged.
     */
    @get:Rule(order = 0) val stubs = TestRule { base, _ -> Stubs.backend(); Stubs.torrServer(); Fakes.builtinPlayer(); base }
    @get:Rule(order = 1) val rule = createEmptyComposeRule(MainThreadDispatcher())

    private var scenario: ActivityScenario<MainActivity>? = null
    @After fun close() { scenario?.close() }

    private fun launch(intent: Intent = Intent(Fakes.context, MainActivity::class.java)): MainActivity {
        lateinit var activity: MainActivity
        // onActivity blocks until its block has run on the main thread, so activity is set before
        // it is returned.
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        return activity
    }
    private fun search(query: String) = Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
    /**
     * One press is a down event followed by an up event.
     */
    private fun press(activity: Activity, key: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .forEach { activity.dispatchKeyEvent(KeyEvent(it, key)) }
    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun searchKeysOpenTheRecogniserWhoseAnswerIsSearched() {
        val activity = launch()
        val shadow = shadowOf(activity)
        press(activity, KeyEvent.KEYCODE_SEARCH)
        rule.waitForIdle()
        // Pressing search makes the activity start a speech-recognition request for a result.
        // Robolectric records the request instead of running it, and receiveResult feeds an answer
        // back as if the recogniser had replied.
        val asked = shadow.nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
        shadow.receiveResult(asked, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("гавань")))
        await("Тихая гавань")
        press(activity, KeyEvent.KEYCODE_ASSIST)
        rule.waitForIdle()
        // A cancelled answer is ignored even with a result attached, so the earlier query «гавань»
        // and its result stay on screen.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("сад")))
        rule.waitForIdle()
        rule.onNodeWithText("Тихая гавань").assertExists()
        rule.onNodeWithText("гавань").assertExists()
    }

    @Test fun searchIntentsAtLaunchAndLaterAreSearched() {
        val activity = launch(search("сад").setClass(Fakes.context, MainActivity::class.java))
        await("Железный сад")
        rule.onNodeWithText("Главная").performClick()
        // Delivers a second search to the activity that is already running; its results must
        // replace the earlier ones.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, search("гавань"))
        await("Тихая гавань")
        rule.onNodeWithText("Железный сад").assertDoesNotExist()
    }

    @Test fun volumeKeysStepTheMusicStream() {
        val activity = launch()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume starts at 5, so one up press gives 6 and two down presses give 4, one step per
        // press.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        press(activity, KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
