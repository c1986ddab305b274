package xyz.ralrorio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import xyz.ralrorio.tv.R
import xyz.ralrorio.tv.data.Episode
import xyz.ralrorio.tv.data.Promo
import xyz.ralrorio.tv.data.Settings
import xyz.ralrorio.tv.data.Title

// Shown after an episode ends: an optional countdown to the next episode,
// the focusable action buttons and an optional promo card.
@Composable
private fun NextUpScreen(
    title: Title, episode: Episode, promo: Promo?,
    onPlay: () -> Unit, onList: () -> Unit, onExit: () -> Unit,
) {
    val autoPlay = Settings.autoNext
    // The countdown starts at 10 seconds and drops by one each second, so playback starts after
    // about 10 seconds.
    var left by remember { mutableIntStateOf(10) }
    // The countdown effect starts only once, so it reads the callback through this state to call
    // the latest onPlay, not the one from the first composition.
    val playFn by rememberUpdatedState(onPlay)
    // The Unit key keeps the countdown from restarting on recomposition, so it uses the autoPlay
    // value from the first run. Leaving the screen cancels the loop before playFn runs.
    LaunchedEffect(Unit) {
        if (autoPlay) {
            while (left > 0) { delay(1000); left-- }
            playFn()
        }
    }
    val playFocus = remember { FocusRequester() }
    // Focus is requested after the first composition, and any failure is swallowed so it cannot
    // crash the screen.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }
    Row(
        Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = if (autoPlay) "Следующая серия через $left с" else "Серия закончилась",
                fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            Text("${title.title} · ${episode.shortLabel}", color = muted, fontSize = 14.sp)
            Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                KButton(if (autoPlay) "Смотреть сейчас" else "Следующая серия", onPlay, Modifier.focusRequester(playFocus), iconRes = R.drawable.ic_play, primary = true)
                KButton("Список серий", onList, iconRes = R.drawable.ic_list)
                KButton("Выйти", onExit)
            }
        }
        if (promo != null) PromoCard(promo)
    }
}
