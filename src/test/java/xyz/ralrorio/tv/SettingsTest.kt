/*
 * Drives the settings tab of MainActivity, clicking chips and buttons by their text. The first
 * rule starts the backend, the torrent server, the built-in player and one external player from
 * Fakes. The first test checks that each choice lands in Library, Settings or the torrent server's
 * own settings. The second checks that both clearing buttons need a second press.
 */
package xyz.ralrorio.tv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xyz.ralrorio.tv.data.Choice
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Settings
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.WatchEntry
import xyz.ralrorio.tv.data.Torrent

/** The Настройки tab, as the rail opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SettingsTest {
    @get:Rule(order = 0) val stubs = TestRule { base, _ ->
        Stubs.backend(); Stubs.torrServer(); Fakes.builtinPlayer(); Fakes.player("com.example.player", "Example Player"); base
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(MainThreadDispatcher())

    // Under Robolectric's stand-in text layout the rail runs past the screen's bottom, where Настройки sits.
    private fun openSettings() = rule.onNodeWithText("Настрой-\nки").performSemanticsAction(SemanticsActions.OnClick)
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun await(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * POSTs the get action to the torrent server on port 8090 and returns its settings as raw
     * JSON, which the test searches by regex.
     */
    private fun torrServerSettings() = (URL("http://127.0.0.1:8090/settings").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write("""{"action":"get"}""".toByteArray()) }
        inputStream.bufferedReader().readText()
    }

    @Test fun choicesAreOfferedSavedAndApplied() {
        openSettings()
        await("работает (TorrServe)")
        // Clicked in order: 4K for resolution, Многоголосый for audio, Выкл for auto-next, the
        // external player and a 1 ГБ cache.
        for (chip in listOf("4K", "Многоголосый", "Выкл", "Example Player", "1 ГБ")) click(chip)
        // Title 1 has no choice of its own, so this reads the defaults the chips just set.
        assertEquals(Choice(emptyList(), listOf("Многоголосый"), "2160p"), Library.choiceFor(Title(1, "movie", "T")))
        assertFalse(Settings.autoNext)
        assertEquals("com.example.player", Settings.player)
        // 1 ГБ is 1024³ = 1,073,741,824 bytes. The torrent server receives it apart from the
        // click, so the test polls until the server reports it.
        rule.waitUntil(10_000) { Regex(""""CacheSize":\s*1073741824""").containsMatchIn(torrServerSettings()) }
        click("Проверить обновления")
        await("У тебя последняя версия")
        await("❤ Поддержать проект")
        click("❤ Поддержать проект")
        rule.onNodeWithText("support.example/tv").assertExists()
        rule.onNodeWithText("Закрыть").performClick()
        click("Сайт: cinema-site.example")
        rule.onNodeWithText("Сайт Ralrorio").assertExists()
    }

    @Test fun clearingHistoryAndChoicesTakesTwoPresses() {
        val title = Title(7, "movie", "T")
        Library.saveProgress(WatchEntry(title, "link", 0, positionMs = 40 * 60_000L, durationMs = 90 * 60_000L))
        Library.rememberChoice(title, Torrent("t", id = "1", name = "n", seeds = 5))
        openSettings()
        click("Очистить историю просмотра")
        // The first press only arms the button and relabels it; history is cleared on the second
        // press.
        assertEquals(1, Library.history.size)
        click("Точно очистить? Нажми ещё раз")
        assertTrue(Library.history.isEmpty())
        rule.onNodeWithText("История и отметки серий очищены").assertExists()
        click("Забыть выбранные озвучки (1)")
        // Likewise, the one remembered choice survives the first press.
        assertEquals(1, Library.choicesCount())
        click("Точно сбросить? Нажми ещё раз")
        assertEquals(0, Library.choicesCount())
        rule.onNodeWithText("Забыть выбранные озвучки (0)").assertExists()
    }
}
