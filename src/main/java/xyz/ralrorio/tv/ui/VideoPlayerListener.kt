/*
 * Forwards ExoPlayer events into Compose state that the player screen reads. Errors become a
 * message, and track lists and the buffering flag are copied into state. The stored preferred
 * audio track is applied once. At the end of playback, progress is reported as complete before the
 * ended callback runs. progress and ended are read through State at call time, so each event uses
 * the latest lambdas.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

// Слушатель плеера: ошибки — в читаемый текст, предпочтённая аудиодорожка выбирается
// один раз при первых дорожках, о конце воспроизведения сообщается наверх.
class VideoPlayerListener(
    private val onError: (String) -> Unit,
    private val preferredAudio: String?,
    private val tracks: MutableState<Tracks>,
    private val preferredApplied: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val buffering: MutableState<Boolean>,
    private val progress: State<(Long, Long) -> Unit>,
    private val ended: State<() -> Unit>,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        onError("Плеер: ${error.errorCodeName}. Попробуй внешний плеер (VLC, MX Player).")
    }

    override fun onTracksChanged(t: Tracks) {
        tracks.value = t
        // The flag is set before the search, so a missing or already selected track is never
        // retried on later track changes.
        if (!preferredApplied.value && preferredAudio != null && !t.isEmpty) {
            preferredApplied.value = true
            audioTracks(t).firstOrNull { it.key == preferredAudio && !it.selected }
                ?.let { selectTrack(player, it) }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        buffering.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_ENDED) {
            // Passing the duration as the position marks the item fully played before ended runs.
            progress.value(player.duration, player.duration)
            ended.value()
        }
    }
}
