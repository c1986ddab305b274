/*
 * Checks three playback rules through their public functions. isSeries looks at a title's
 * catalogue type and its parsed files. promoFor looks at a promo setting and a play count. Library
 * keeps per-episode progress. Only the last test touches Android state: it initialises Library
 * with the Robolectric application, so it idles the main looper before it ends.
 */
package xyz.ralrorio.tv

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.ralrorio.tv.data.EpisodeProgress
import xyz.ralrorio.tv.data.Episodes
import xyz.ralrorio.tv.data.Library
import xyz.ralrorio.tv.data.Promo
import xyz.ralrorio.tv.data.Title
import xyz.ralrorio.tv.data.TorrFile
import xyz.ralrorio.tv.ui.isSeries
import xyz.ralrorio.tv.ui.promoFor

/** The rules playback rests on: what counts as a series, when the promo shows, episode progress. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val movie = Title(1, "movie", "M")
    private val show = Title(2, "tv", "S")
    /**
     * Gives the files ids from 1 in the order given and parses them, so each test can build an
     * episode list from bare names.
     */
    private fun files(vararg names: String) = Episodes.parse(names.mapIndexed { i, n -> TorrFile(i + 1, n) })

    @Test fun seriesByNumberedFilesOrByACatalogueSeriesWithSeveralFiles() {
        val unnumbered = files("Part A.mkv", "Part B.mkv")
        assertFalse(isSeries(movie, unnumbered))
        assertTrue(isSeries(show, unnumbered))
        assertFalse(isSeries(show, files("Film.mkv")))
        assertTrue(isSeries(movie, files("Show.S01E01.mkv", "Show.S01E02.mkv")))
        assertFalse(isSeries(show, null))
    }

    @Test fun promoOnEveryNthCountedPlayOnlyWhenEnabled() {
        val promo = Promo(enabled = true, every = 3)
        // 6 is a multiple of 3, so the promo itself comes back; 4 is not, so the result is null.
        assertEquals(promo, promoFor(promo, 6))
        assertNull(promoFor(promo, 4))
        assertNull(promoFor(promo, 0)) // a resume is not counted
        assertNull(promoFor(promo.copy(every = 0), 3))
        assertNull(promoFor(promo.copy(enabled = false), 3))
        assertNull(promoFor(null, 3))
    }

    @Test fun episodeIsWatchedFrom90PercentAndStaysSoUntilUnmarked() {
        Library.init(RuntimeEnvironment.getApplication())
        // 3,000,000 of 3,600,000 ms is about 83 %, below the mark. The next save, at 3,240,000, is
        // exactly 90 % and is enough to mark the episode watched.
        Library.saveEpisode(show, "s1e1", 3_000_000, 3_600_000)
        assertEquals(EpisodeProgress(3_000_000, 3_600_000, false), Library.episode(show, "s1e1"))
        Library.saveEpisode(show, "s1e1", 3_240_000, 3_600_000)
        assertTrue(Library.episode(show, "s1e1")!!.watched)
        Library.saveEpisode(show, "s1e1", 60_000, 3_600_000) // watching again keeps the mark
        assertTrue(Library.episode(show, "s1e1")!!.watched)
        Library.saveEpisode(show, "s1e2", 60_000, 0) // unknown length: never watched
        assertFalse(Library.episode(show, "s1e2")!!.watched)
        Library.setWatched(show, "s1e1", false)
        // Unmarking resets the position to 0 but keeps the known length.
        assertEquals(EpisodeProgress(0, 3_600_000, false), Library.episode(show, "s1e1"))
        assertNull(Library.episode(movie, "s1e1"))
        // Lets Compose take in these state writes before the looper is reset; else later Compose tests never idle.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
