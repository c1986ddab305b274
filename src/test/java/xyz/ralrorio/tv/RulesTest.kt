/*
 * Checks the app's pure rules with literal inputs: Episodes parsing and ordering, pickBest and
 * matchesChoice over helper-built torrents, DiscoverQuery's request parameters, and Library's
 * continue-watching list. Only the last test needs Android state. It initialises Settings and
 * Library with the Robolectric application and idles the main looper afterwards.
 */
package xyz.ralrorio.tv

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.ralrorio.tv.data.Choice
import xyz.ralrorio.tv.data.Episodes
import xyz.ralrorio.tv.data.FilterOption
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Quality
import xyz.ralrorio.tv.data.Settings
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.TorrFile
import xyz.ralrorio.tv.data.Torrent
import xyz.ralrorio.tv.data.WatchEntry
import xyz.ralrorio.tv.ui.DiscoverQuery
import xyz.ralrorio.tv.ui.YearRange
import xyz.ralrorio.tv.ui.matchesChoice
import xyz.ralrorio.tv.ui.pickBest

/** The pure rules the jobs rest on: episode parsing, the best torrent, discover params, continue watching. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Builds a torrent whose name equals its id, setting only resolution, source, audio and
     * studios, so each case varies just what it checks.
     */
    private fun torrent(id: String, res: String?, seeds: Int, audio: List<String> = emptyList(),
                        studios: List<String> = emptyList(), source: String? = null) =
        Torrent("t", id = id, name = id, seeds = seeds, quality = Quality(res, source, audio = audio, studios = studios))

    @Test fun episodesAreParsedSortedAndFollowed() {
        val files = listOf(
            TorrFile(0, "Show/Season 1/Show.S01E02.1080p.mkv"),
            TorrFile(1, "Show/Season 1/Show.S01E01.1080p.mkv"),
            TorrFile(2, "Show/Season 2/01.mkv"),
            TorrFile(3, "Show/Extras/Making of.mkv"),
            TorrFile(4, "Show/Season 1/Show.1x03.720p.mkv"),
        )
        val list = Episodes.parse(files)
        // Unknown season first, then by season and number; 720p is not an episode number.
        assertEquals(listOf(3, 1, 0, 4, 2), list.map { it.file.id })
        // The extras file gets no season or number. "Season 2/01.mkv" takes season 2 from its
        // folder, and 1x03 reads as season 1, episode 3.
        assertEquals(listOf(null to null, 1 to 1, 1 to 2, 1 to 3, 2 to 1), list.map { it.season to it.number })
        assertEquals("s2e1", list.last().key)
        // Numbered episodes get sXeY keys; the others get "f:" plus the lower-cased file name
        // without its folders.
        assertEquals("f:making of.mkv", list.first().key)
        assertTrue(Episodes.looksLikeSeries(list))
        // next takes a file id: after id 1 (S01E01) comes id 0 (S01E02). After the last episode,
        // id 2, and for an unknown id, the result is null.
        assertEquals(0, Episodes.next(list, 1)?.file?.id)
        assertNull(Episodes.next(list, 2))
        assertNull(Episodes.next(list, 99))
    }

    @Test fun pickBestPrefersSaneDubbed1080pAndTheRememberedChoice() {
        assertNull(pickBest(emptyList()))
        val cam = torrent("cam", "1080p", 500, listOf("Дубляж"), source = "CAM")
        val uhd = torrent("uhd", "2160p", 999, listOf("Дубляж"))
        val fhd = torrent("fhd", "1080p", 5, listOf("Дубляж"))
        val orig = torrent("orig", "1080p", 900, listOf("Оригинал"), listOf("Studio A"))
        val list = listOf(cam, uhd, fhd, orig)
        // fhd is expected despite 5 seeds: cam's source is CAM, uhd is 2160p and orig is not
        // dubbed.
        assertEquals("fhd", pickBest(list)?.id)
        // A remembered choice decides instead: 2160p picks uhd, and Studio A picks orig even
        // though the choice also lists Дубляж.
        assertEquals("uhd", pickBest(list, Choice(resolution = "2160p"))?.id)
        assertEquals("orig", pickBest(list, Choice(studios = listOf("Studio A"), audio = listOf("Дубляж")))?.id)
        // With nothing sane left, the seeded releases still count, CAM included.
        assertEquals("cam", pickBest(listOf(cam, torrent("dead", "1080p", 0)))?.id)
    }

    @Test fun matchesChoiceChecksStudiosThenResolutionThenAudio() {
        val t = torrent("a", "1080p", 10, listOf("Дубляж"), listOf("Studio A"))
        // A null choice matches nothing and an empty one everything. A matching studio makes the
        // audio list irrelevant, as the Оригинал case shows.
        assertFalse(matchesChoice(t, null))
        assertTrue(matchesChoice(t, Choice()))
        assertFalse(matchesChoice(t, Choice(studios = listOf("Studio B"))))
        assertTrue(matchesChoice(t, Choice(studios = listOf("Studio A"), audio = listOf("Оригинал"))))
        // Without a studio, resolution and audio must each match.
        assertFalse(matchesChoice(t, Choice(resolution = "720p")))
        assertFalse(matchesChoice(t, Choice(audio = listOf("Оригинал"))))
    }

    @Test fun discoverParamsOmitUnsetFilters() {
        // With nothing set, only section, order and page are sent, the page as a string.
        assertEquals(mapOf("section" to "movies", "order" to "popular", "page" to "2"), DiscoverQuery().params("movies", 2))
        // The year range sends its bounds but not its label; genre and country send their ids.
        val q = DiscoverQuery(FilterOption(3, "Драма"), FilterOption(7, "Франция"), YearRange("90-е", 1990, 1999), "rating")
        assertEquals(
            mapOf("section" to "series", "order" to "rating", "page" to "1", "genre" to "3", "country" to "7",
                  "yearFrom" to "1990", "yearTo" to "1999"),
            q.params("series", 1),
        )
        assertTrue(q.active)
        assertFalse(DiscoverQuery().active)
    }

    @Test fun continueWatchingKeepsStartedUnfinishedAndUpNext() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        Settings.init(context)
        Library.init(context)
        fun entry(id: Int, pos: Long, upNext: Boolean = false) =
            WatchEntry(Title(id, "movie", "T$id"), "link", 0, positionMs = pos, durationMs = 100 * 60_000L, upNext = upNext)
        // Each entry lasts 100 minutes. 30 s is under a minute and 96 min is past 95 %, so both
        // drop out, while 40 min and the queued next episode stay.
        Library.saveProgress(entry(1, 30_000))           // under a minute
        Library.saveProgress(entry(2, 40 * 60_000L))     // half way
        Library.saveProgress(entry(3, 96 * 60_000L))     // past 95 %
        Library.saveProgress(entry(4, 0, upNext = true)) // next episode queued
        Library.saveProgress(entry(2, 50 * 60_000L))     // the same title again moves to the front
        assertEquals(listOf(2, 4), Library.continueWatching().map { it.title.id })
        // History keeps all four titles: saving title 2 again replaced its entry instead of adding
        // one.
        assertEquals(4, Library.history.size)
        // Lets Compose take in these state writes before the looper is reset; else later Compose tests never idle.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
