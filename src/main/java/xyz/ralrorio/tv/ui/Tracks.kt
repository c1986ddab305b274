/*
 * Turns the player's current Tracks into labelled audio and subtitle options, shows them in a
 * two-column dialog, and applies a choice by rewriting the player's track selection parameters.
 * audioTracks and textTracks flatten every group of one track type into a list, with a name and a
 * detail line taken from each track's Format. TracksDialog rebuilds both lists on each composition
 * and passes the pressed option to its callbacks, or null when subtitles are turned off.
 * selectTrack and disableSubtitles work only through trackSelectionParameters; the dialog itself
 * never touches a player.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import java.util.Locale

/** Одна дорожка группы для диалога; key — то, что запоминается для тайтла (Library.saveAudioTrack). */
data class TrackOption(
    val group: Tracks.Group,
    val index: Int,
    val label: String,
    val details: String,
    val selected: Boolean,
    val supported: Boolean,
) {
    /**
     * Because the key is the display label, two untitled tracks in the same language (both shown
     * as «Английский») share one key.
     */
    val key: String get() = label
}

fun audioTracks(tracks: Tracks): List<TrackOption> = options(tracks, C.TRACK_TYPE_AUDIO)
fun textTracks(tracks: Tracks): List<TrackOption> = options(tracks, C.TRACK_TYPE_TEXT)

/**
 * The counter n runs across all groups of the type and starts at 1, so «Дорожка 3» means the third
 * track of that type overall. index stays the position inside its own group, which is what
 * TrackSelectionOverride needs.
 */
private fun options(tracks: Tracks, type: Int): List<TrackOption> {
    val out = mutableListOf<TrackOption>()
    var n = 0
    tracks.groups.filter { it.type == type }.forEach { group ->
        for (i in 0 until group.length) {
            n++
            val f = group.getTrackFormat(i)
            out += TrackOption(
                group = group, index = i, label = trackName(f, n),
                details = trackDetails(f),
                selected = group.isTrackSelected(i),
                supported = group.isTrackSupported(i),
            )
        }
    }
    return out
}

// Имя дорожки: метка → язык → «Дорожка N».
private fun trackName(f: Format, n: Int): String {
    // A label wins after trimming; a blank or whitespace-only label falls through to the language.
    f.label?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    // The tag "und" (undetermined) counts as no language.
    val lang = f.language?.takeUnless { it.isBlank() || it == "und" }
    // The tag is shown in Russian and capitalised, e.g. "de" gives «Немецкий».
    val loc = lang?.let { l ->
        Locale(l).getDisplayLanguage(Locale("ru")).let { it.replaceFirstChar { c -> c.uppercase() } }
    }
    return loc ?: "Дорожка $n"
}

private fun trackDetails(f: Format): String {
    // The language goes into the details only when f.label is non-null, and it is not capitalised
    // here.
    val lang = f.language?.takeUnless { it.isBlank() || it == "und" }
        ?.let { if (f.label == null) null else Locale(it).getDisplayLanguage(Locale("ru")) }
    // Any MIME type not in this table gives no codec part.
    val codec = f.sampleMimeType?.let {
        when (it) {
            "audio/ac3" -> "AC3"
            "audio/eac3", "audio/eac3-joc" -> "E-AC3"
            "audio/true-hd" -> "TrueHD"
            "audio/vnd.dts", "audio/vnd.dts.hd" -> "DTS"
            "audio/mp4a-latm" -> "AAC"
            "audio/mpeg" -> "MP3"
            "audio/flac" -> "FLAC"
            "audio/opus" -> "Opus"
            "application/x-subrip" -> "SRT"
            "application/pgs" -> "PGS"
            "text/vtt" -> "VTT"
            "text/x-ssa" -> "ASS"
            else -> null
        }
    }
    // Only 1, 2, 6 and 8 channels get a name (e.g. 6 gives "5.1"); any other count is left out.
    val ch = when (f.channelCount) {
        1 -> "моно"; 2 -> "стерео"; 6 -> "5.1"; 8 -> "7.1"; else -> null
    }
    // The order is language, codec, channels, then the forced-subtitle marker. For example, a
    // labelled Russian E-AC3 track with 6 channels gives «русский · E-AC3 · 5.1», and a track with
    // none of these parts gives "".
    return listOfNotNull(lang, codec, ch, if (f.selectionFlags and C.SELECTION_FLAG_FORCED != 0) "надписи" else null)
        .joinToString(" · ")
}

/**
 * The type is re-enabled first, because disableSubtitles may have switched text off.
 * setOverrideForType then replaces any override already set for that type, so only this one track
 * is forced.
 */
fun selectTrack(player: ExoPlayer, option: TrackOption) {
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(option.group.type, false)
        .setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.index))
        .build()
}

/**
 * Clears the text overrides and disables the whole text type; a later selectTrack with a text
 * option turns it back on.
 */
fun disableSubtitles(player: ExoPlayer) {
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .build()
}

@Composable
fun TracksDialog(
    tracks: Tracks,
    onAudio: (TrackOption) -> Unit,
    onText: (TrackOption?) -> Unit, // null = выключить субтитры
    onDismiss: () -> Unit,
) {
    // Both lists are rebuilt from tracks on every recomposition, so the check marks follow
    // whatever Tracks the caller passes in.
    val audio = audioTracks(tracks)
    val text = textTracks(tracks)
    // Subtitles count as off when no text track is selected, which is also the case when the file
    // has no text tracks.
    val textOff = text.none { it.selected }
    val firstFocus = remember { FocusRequester() }
    // При открытии ставим фокус на выбранную кнопку.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Row(
            Modifier
                .background(Panel, RoundedCornerShape(16.dp))
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TrackColumn("Озвучка") {
                if (audio.isEmpty()) Text("В файле нет звуковых дорожек", color = Muted, fontSize = 13.sp)
                LazyColumn(contentPadding = PaddingValues(4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    itemsIndexed(audio) { idx, o ->
                        val m = if (o.selected || (idx == 0 && audio.none { it.selected })) {
                            Modifier.focusRequester(firstFocus)
                        } else Modifier
                        TrackButton(o.label, o.details, o.selected, o.supported, { onAudio(o) }, m)
                    }
                }
            }
            TrackColumn("Субтитры") {
                LazyColumn(contentPadding = PaddingValues(4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item(key = "off") {
                        TrackButton(
                            "Выключены", "", textOff, true, { onText(null) },
                            if (audio.isEmpty() && textOff) Modifier.focusRequester(firstFocus) else Modifier,
                        )
                    }
                    items(text.size) { i ->
                        val o = text[i]
                        TrackButton(o.label, o.details, o.selected, o.supported, { onText(o) })
                    }
                }
                if (text.isEmpty()) Text("В этом файле субтитров нет", color = Muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun TrackColumn(title: String, content: @Composable () -> Unit) {
    // Each column is 300 dp wide and 70% of the available height, so long lists scroll inside
    // their LazyColumn.
    Column(
        Modifier.width(300.dp).fillMaxHeight(0.7f),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        content()
    }
}

@Composable
private fun TrackButton(
    label: String, details: String, selected: Boolean, supported: Boolean,
    onClick: () -> Unit, modifier: Modifier = Modifier,
) {
    // For example, a selected unlabelled English AAC stereo track reads «✓  Английский  ·  AAC ·
    // стерео». Tracks the player reports as unsupported get a warning at the end.
    val prefix = if (selected) "✓  " else ""
    val caption = buildString {
        append(prefix); append(label)
        if (details.isNotBlank()) { append("  ·  "); append(details) }
        if (!supported) append("  ·  может не играть")
    }
    KButton(caption, onClick, modifier, selected = selected)
}
