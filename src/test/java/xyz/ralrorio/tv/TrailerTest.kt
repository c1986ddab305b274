/*
 * Tests openTrailer, the trailer button's handler, in two classes. TrailerTest clicks the hero's
 * Трейлер in MainActivity, where no app can open the link, and expects the QR dialog.
 * TrailerRulesTest calls openTrailer directly with apps registered through Fakes and reads the
 * intent Robolectric recorded. In both, TrailerQr.url holds the link while the QR is shown and is
 * null otherwise.
 */
package xyz.ralrorio.tv

import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xyz.ralrorio.tv.ui.TrailerQr
import xyz.ralrorio.tv.ui.normalizeYoutube
import xyz.ralrorio.tv.ui.openTrailer

/** The hero's «Трейлер» on Фильмы, with no app on the box that could play it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TrailerTest {
    @get:Rule(order = 0) val stubs = TestRule { base, _ -> Stubs.backend(); Stubs.torrServer(); Fakes.builtinPlayer(); base }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(MainThreadDispatcher())

    @Test fun withNoAppTheTrailerShowsAsAQr() {
        rule.onNodeWithText("Фильмы").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Трейлер")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Трейлер").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Трейлер на телефоне")).fetchSemanticsNodes().isNotEmpty() }
        // The QR carries the normalized watch link, so only its video-id ending is checked.
        assertTrue(TrailerQr.url!!.endsWith("?v=geOzhLH6ZTv"))
        rule.onNodeWithText("Закрыть").performClick()
        assertNull(TrailerQr.url)
        rule.onNodeWithText("Трейлер на телефоне").assertDoesNotExist()
    }
}

/** Which app openTrailer hands the link to. */
@RunWith(RobolectricTestRunner::class)
class TrailerRulesTest {
    private val context = Fakes.context
    private val video = "https://youtu.be/abcdefghijk"
    private val watch = "https://www.youtube.com/watch?v=abcdefghijk"
    // The first of the app's own list of video site apps, read from it so it isn't named here.
    private val siteApp = (Class.forName("xyz.ralrorio.tv.ui.ThemeKt").getDeclaredField("YOUTUBE_APPS")
        .apply { isAccessible = true }.get(null) as List<*>).first() as String

    private fun started() = shadowOf(Fakes.context).nextStartedActivity

    @Test fun normalizeKeepsOnlyTheVideoId() {
        // Short-link, embed, shorts and mobile watch forms all reduce to one watch link that keeps
        // only v, dropping parameters such as t and feature.
        for (url in listOf(video, "https://www.youtube.com/embed/abcdefghijk?x=1", "https://youtube.com/shorts/abcdefghijk",
                           "https://m.youtube.com/watch?feature=share&v=abcdefghijk&t=5")) assertEquals(watch, normalizeYoutube(url))
        // A link with no video id comes back unchanged.
        assertEquals("https://example.com/trailer", normalizeYoutube("https://example.com/trailer"))
    }

    @Test fun aSiteAppGetsTheVideoOrASearch() {
        // The site app accepts https views, so it gets the normalized link addressed to its own
        // package.
        Fakes.app(siteApp, "Video site", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        openTrailer(context, video, "Тихая гавань")
        started().let { assertEquals(siteApp, it.`package`); assertEquals(watch, it.dataString) }
        // Registered again with a search filter and given a link that is not a video, the site app
        // gets a search for the title followed by трейлер.
        Fakes.app(siteApp, "Video site", IntentFilter(Intent.ACTION_SEARCH))
        openTrailer(context, "https://example.com/trailer", "Тихая гавань")
        started().let { assertEquals(Intent.ACTION_SEARCH, it.action); assertEquals("Тихая гавань трейлер", it.getStringExtra("query")) }
        assertNull(TrailerQr.url)
    }

    @Test fun otherwiseAnyViewerOpensTheLink() {
        Fakes.app("com.example.browser", "Browser", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        openTrailer(context, video, "Тихая гавань")
        // With no site app, the view intent names no package, so any https viewer may take it.
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertNull(it.`package`); assertEquals(watch, it.dataString) }
        assertNull(TrailerQr.url)
    }
}
