package xyz.ralrorio.tv.ui

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import xyz.ralrorio.tv.data.TorrStats

@Composable
private fun VideoPlayer(
    url: String,
    startMs: Long,
    title: String,
    subtitle: String,
    // Torrserv preload stats, polled for the loading overlay while buffering.
    loadStats: suspend () -> TorrStats?,
    torrentHash: String,
    onAudioSelected: (String) -> Unit,            // key of the audio track picked in the dialog
    onProgress: (Long, Long) -> Unit,             // (positionMs, durationMs)
    onEnded: () -> Unit,
    onStop: (String) -> Unit
) {
    val context = LocalContext.current
    // Latest callbacks for the long-lived effects below.
    val onProgressNow = rememberUpdatedState(onProgress)
    val onEndedNow = rememberUpdatedState(onEnded)
    // Built once per composition. A new url reuses this player instead of creating another.
    val player = remember {
        ExoPlayer.Builder(
            context,
            // Fall back to another decoder when the preferred one fails.
            DefaultRenderersFactory(context).setEnableDecoderFallback(true)
        )
            // 10 s seek steps.
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
    }
    // Whether the PlayerView controller is shown.
    var controllerVisible by remember { mutableStateOf(true) }
    // Tracks of the current item.
    var tracks by remember { mutableStateOf(Tracks.EMPTY) }
    // Whether the track dialog is open.
    var showTrackDialog by remember { mutableStateOf(false) }
    // Set once the end of playback has been reported.
    var endedReported by remember { mutableStateOf(false) }
    // While the player is buffering, poll torrserv stats for the loading overlay.
    var preloading by remember { mutableStateOf(true) }
    var torrStats by remember { mutableStateOf<TorrStats?>(null) }
    // When preloading turns false, this effect restarts and returns at once, which cancels the
    // polling loop. torrStats keeps its last value for the next buffering spell.
    LaunchedEffect(preloading) {
        if (!preloading) return@LaunchedEffect
        // Runs until the key changes and the effect is cancelled.
        while (true) {
            torrStats = loadStats()
            kotlinx.coroutines.delay(1500)
        }
    }
    // Final progress is read before release() so it reflects the last position; onStop and
    // listener removal follow, and release() comes last because nothing may touch the player after
    // it.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Any state other than buffering clears the flag, including IDLE, READY and ENDED.
                // It starts true so the overlay shows before the first state callback.
                preloading = playbackState == Player.STATE_BUFFERING
                // STATE_ENDED can be reached again, for example after seeking back and playing to
                // the end. The flag is never reset, so onEnded fires at most once for this player.
                if (playbackState == Player.STATE_ENDED && !endedReported) {
                    endedReported = true
                    onEndedNow.value()
                }
            }
            override fun onTracksChanged(newTracks: Tracks) {
                tracks = newTracks
            }
        }
        player.addListener(listener)
        onDispose {
            onProgressNow.value(player.currentPosition, player.duration)
            onStop(torrentHash)
            player.removeListener(listener)
            player.release()
        }
    }

    // Only a new url reloads the item. A change of startMs alone does not seek.
    LaunchedEffect(url) {
        player.setMediaItem(MediaItem.fromUri(url), startMs)
        player.prepare()
        player.playWhenReady = true
    }

    // Progress report every 10s (only while playing).
    LaunchedEffect(player) {
        while (true) {
            kotlinx.coroutines.delay(10_000)
            if (player.isPlaying) onProgressNow.value(player.currentPosition, player.duration)
        }
    }

    val focusRequester = remember { FocusRequester() }
    // Live reference to the PlayerView, for key forwarding and restoring focus.
    var playerView by remember { mutableStateOf<PlayerView?>(null) }
    LaunchedEffect(Unit) {
        // Focus is best-effort; a failure must not crash the player.
        runCatching { focusRequester.requestFocus() }
    }

    Box(
        Modifier.fillMaxSize().focusRequester(focusRequester).focusable().onPreviewKeyEvent { ev ->
            // Keys arriving here while the PlayerView lacks focus are forwarded to it.
            val pv = playerView
            // Returning false when the PlayerView already has focus lets normal dispatch deliver
            // the key, so it is not handled twice.
            if (pv != null && !pv.hasFocus()) pv.dispatchKeyEvent(ev.nativeKeyEvent) else false
        },
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            factory = { ctx ->
                object : PlayerView(ctx) {
                    // ▲ while the controller is shown opens the track dialog.
                    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                        // Both DOWN and UP of ▲ are consumed so the UP never reaches the
                        // controller, but only DOWN opens the dialog. With the controller hidden,
                        // ▲ falls through to the default handling.
                        if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP && isControllerFullyVisible) {
                            if (event.action == KeyEvent.ACTION_DOWN) showTrackDialog = true
                            return true
                        }
                        return super.dispatchKeyEvent(event)
                    }
                }.apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    this.player = player
                    // Tracks are chosen in the track dialog, not via the subtitle button.
                    this.useController = true
                    this.keepScreenOn = true
                    setShowSubtitleButton(false)
                    setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { vis ->
                        controllerVisible = (vis == View.VISIBLE)
                    })
                    isFocusable = true
                    // Stored for the Box key handler and for restoring focus when the dialog
                    // closes.
                    playerView = this
                    // Focus and controller are requested after the view is attached, on its next
                    // message-loop pass.
                    post {
                        requestFocus()
                        showController()
                    }
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // Loading overlay with torrserv preload stats while buffering.
        if (preloading) {
            Column(
                Modifier.align(Alignment.Center)
                    .background(Color(0xCC000000), RoundedCornerShape(12.dp))
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text("Загружаем видео…", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                torrStats?.let { s ->
                    Text(text = s.line(), color = Color(0xFFB4B4BE), fontSize = 12.sp)
                    // preloadSize > 0 guards the division. The line shows only for a partial
                    // buffer: 30 of 120 bytes gives 25, and integer division truncates.
                    if (s.preloadSize > 0 && s.preloadedBytes in 1 until s.preloadSize) {
                        Text(
                            "Буфер ${(s.preloadedBytes * 100 / s.preloadSize)}%",
                            color = Color(0xFFB4B4BE), fontSize = 12.sp
                        )
                    }
                }
            }
        }

        // Title, subtitle and audio-track hint, shown together with the controller.
        if (controllerVisible) {
            Column(
                Modifier.align(Alignment.TopStart)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent)))
                    .padding(horizontal = 40.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                if (subtitle.isNotBlank()) Text(subtitle, color = Color(0xFFB4B4BE), fontSize = 12.sp)
                val audioCount = audioTracks(tracks).size
                val subCount = textTracks(tracks).size
                // The hint appears only when there is a choice: more than one audio track or at
                // least one subtitle track.
                if (audioCount > 1 || subCount > 0) {
                    val current = audioTracks(tracks).firstOrNull { it.selected }?.label
                    Text(
                        "▲ Озвучка" + (if (audioCount > 1) " ($audioCount)" else "") +
                            (if (subCount > 0) " и субтитры ($subCount)" else "") +
                            (current?.let { " · сейчас: $it" } ?: ""),
                        color = Color.White,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp)
                            .background(Color(0x33FFFFFF), RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
        }

        // Audio/subtitle track dialog.
        if (showTrackDialog) {
            TracksDialog(
                tracks,
                { t ->
                    selectTrack(player, t)
                    onAudioSelected(t.key)
                    showTrackDialog = false
                },
                { option ->
                    if (option == null) disableSubtitles(player) else selectTrack(player, option)
                    showTrackDialog = false
                },
                {
                    showTrackDialog = false
                    // Focus returns to the PlayerView so the D-pad drives the controller again.
                    playerView?.requestFocus()
                }
            )
        }
    }
}
