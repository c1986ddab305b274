package xyz.ralrorio.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xyz.ralrorio.tv.data.Settings

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(MainThreadDispatcher())

    @Test fun startShowsTheRailAndAsksForAPlayerFirst() {
        for (label in listOf("Поиск", "Главная", "Фильмы", "Сериалы", "Избранное")) rule.onNodeWithText(label).assertExists()
        rule.onNodeWithText("Каким плеером смотреть?").assertExists()
        rule.onNodeWithText("Встроенный плеер — рекомендуем").performClick()
        assertEquals("builtin", Settings.player)
        rule.onNodeWithText("Каким плеером смотреть?").assertDoesNotExist()
    }
}
