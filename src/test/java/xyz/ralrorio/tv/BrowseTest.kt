package xyz.ralrorio.tv

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.net.URI
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Settings
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.WatchEntry
import xyz.ralrorio.tv.ui.DetailsScreen
import xyz.ralrorio.tv.ui.DetailsState

/** Browsing through MainActivity against the backend stand-in: sections, filters, search, favourites, details, sources. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class BrowseTest {
    @get:Rule(order = 0) val setup = TestRule { base, _ ->
        Stubs.backend()
        Settings.init(ApplicationProvider.getApplicationContext())
        Settings.changePlayer("builtin")
        base
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(MainThreadDispatcher())

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())
    private fun open(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    private fun poster(title: String) = rule.onAllNodes(hasContentDescription(title) and hasClickAction()).onFirst()
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    private fun search(query: String) = rule.onNode(hasSetTextAction()).run { performTextReplacement(query); performImeAction() }
    private fun progress(source: String = "") = rule.runOnIdle {
        Library.saveProgress(WatchEntry(Title(101, "movie", "Тихая гавань"), "h", 0, source, 600_000, 6_000_000))
    }

    /** Clicks [node] and steps the clock by hand until the player's first screen shows, then leaves it by Back
     *  before TorrServer answers: playback is not these jobs' part. */
    private fun opensThePlayer(node: SemanticsNodeInteraction) {
        rule.waitForIdle()
        rule.mainClock.autoAdvance = false
        try {
            node.performSemanticsAction(SemanticsActions.OnClick)
            repeat(200) {
                rule.mainClock.advanceTimeByFrame()
                if (rule.onAllNodesWithText("Подключаемся к раздаче", true).fetchSemanticsNodes().isNotEmpty()) {
                    back()
                    return rule.mainClock.advanceTimeByFrame()
                }
                Thread.sleep(50)
            }
            throw AssertionError("the player did not open")
        } finally { rule.mainClock.autoAdvance = true }
    }

    @Test fun sectionPagesShowTheFocusedHeroRowsAndHeroButtons() {
        waitFor("Популярное")
        rule.onNodeWithText("Северный ветер").assertExists()
        progress()
        open("Фильмы")
        waitFor("Жанр: любой")
        rule.onNodeWithText("Последний рейс на Сатурн").assertExists()
        rule.onNodeWithText("Продолжить просмотр").assertDoesNotExist()
        open("Главная")
        waitFor("Продолжить просмотр")
        poster("Код «Полярная сова»").performSemanticsAction(SemanticsActions.RequestFocus)
        waitFor("2024  ·  боевик, триллер")
        button("Подробнее").performClick()
        waitFor("Режиссёр: Михаил Горностай")
        back()
        opensThePlayer(button("Смотреть"))
    }

    @Test fun discoverFiltersPickPageResetAndBackClears() {
        open("Фильмы")
        waitFor("Жанр: любой")
        open("Жанр: любой")
        open("драма")
        waitFor("Город без карт")
        rule.onNodeWithText("Жанр: драма").assertExists()
        rule.onNodeWithText("Код «Полярная сова»").assertDoesNotExist()
        open("Год: любой")
        open("90-е")
        waitFor("Ничего не нашлось")
        open("✕ Сбросить")
        waitFor("Популярное")
        Stubs.restartBackend("--page-size", "4")
        try {
            open("Сортировка: Популярные")
            open("Сначала новые")
            // The oldest film, alone on page 4: the grid scrolls down to it as pages arrive.
            val grid = rule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            rule.waitUntil(10_000) { runCatching { grid.performScrollToNode(hasText("Лето в Калиновке")) }.isSuccess }
        } finally { Stubs.restartBackend() }
        back()
        waitFor("Популярное")
        rule.onNodeWithText("Сортировка: Популярные").assertExists()
    }

    @Test fun typedSearchNeedsTwoCharsAndShowsResultsOrNothingFound() {
        open("Поиск")
        search("к")
        rule.onNodeWithText("Нажми на микрофон", substring = true).assertExists()
        search("кот ")
        waitFor("Кот Бублик и компания")
        search("зеркало")
        waitFor("Ничего не нашли")
        search("кот")
        waitFor("Кот Бублик и компания")
        poster("Кот Бублик и компания").performClick()
        waitFor("Режиссёр:")
    }

    @Test fun favouritesToggleOnHeroAndDetailsFillTheGrid() {
        open("Избранное")
        waitFor("Пока пусто")
        open("Главная")
        waitFor("Популярное")
        rule.onNode(hasTextExactly("") and hasClickAction()).performClick()
        open("Избранное")
        waitFor("Северный ветер")
        poster("Северный ветер").performClick()
        button("В избранном").performClick()
        waitFor("В избранное")
        back()
        waitFor("Пока пусто")
    }

    @Test fun detailsShowCastSimilarTheBestSourceAndResume() {
        waitFor("Популярное")
        button("Подробнее").performClick()
        waitFor("Будет играть: WEB-DL 1080p · Звукомир · Киноборд — сменить в «Торренты»")
        button("Смотреть").assertIsFocused()
        for (text in listOf("Режиссёр: Алексей Белозёров", "Анна Белозёрова", "капитан Орлов", "Похожие")) waitFor(text)
        button("Торренты").assertExists()
        progress("Старая раздача")
        poster("Тихая гавань").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Режиссёр: Ксения Травникова")
        waitFor("Последний раз: Старая раздача")
        opensThePlayer(button("Продолжить с 10:00"))
        back()
        waitFor("Режиссёр: Алексей Белозёров")
    }

    @Test fun sourcesFilterPickIsRememberedAndOpensThePlayer() {
        waitFor("Популярное")
        button("Подробнее").performClick()
        waitFor("Будет играть")
        button("Торренты").performClick()
        waitFor("3 из 3")
        open("4K")
        waitFor("1 из 3")
        open("Дубляж")
        waitFor("С такими фильтрами раздач нет")
        open("Любая")
        opensThePlayer(rule.onNodeWithText("North Wind", substring = true))
        back()
        waitFor("Будет играть: WEB-DL 2160p HDR · Голос+")
        rule.onNodeWithText("как в прошлый раз", substring = true).assertExists()
    }

    @Test fun withTheBackendDownEachScreenShowsItsErrorAndRetries() {
        waitFor("Популярное")
        Stubs.stop(URI(BuildConfig.API_URL).port)
        try {
            open("Фильмы")
            waitFor("Не получилось загрузить")
            open("Поиск")
            search("кот")
            waitFor("Не получилось")
            open("Главная")
            button("Подробнее").performClick()
            waitFor("Раздачи не загрузились: Failed to connect")
        } finally { Stubs.backend() }
        button("Повторить поиск раздач").performClick()
        waitFor("Будет играть")
        back()
        open("Поиск")
        button("Повторить").performClick()
        waitFor("Кот Бублик и компания")
        open("Фильмы")
        button("Повторить").performClick()
        waitFor("Жанр: любой")
    }

    @Test fun theBackendsErrorTextReachesTheDetailsStatusLine() {
        rule.runOnUiThread {
            rule.activity.setContent {
                DetailsScreen(DetailsState(Title(999, "movie", "", year = 2020)), false, { _, _ -> }, {}, { _, _ -> }, {})
            }
        }
        waitFor("Раздачи не загрузились: нужен параметр title")
    }
}
