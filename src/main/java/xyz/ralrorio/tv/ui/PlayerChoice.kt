/*
 * Shows a modal dialog that asks which video player to use. The built-in player is offered first,
 * followed by one button per entry from Players.installed. Every choice, including dismissing the
 * dialog with Back or an outside click, goes through pick, which passes a key to
 * Settings.changePlayer and then calls onDone. On open, focus moves to the built-in button so the
 * remote starts there.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import xyz.ralrorio.tv.data.Players
import xyz.ralrorio.tv.data.Settings

/**
 * Выбор плеера: встроенный или один из установленных на приставке.
 * Сменить всегда можно в «Настройках».
 */
@Composable
fun PlayerChoiceDialog(onDone: () -> Unit) {
    val context = LocalContext.current
    // Список плееров считаем один раз.
    val apps = remember { Players.installed(context) }
    // Attached to the built-in button below. LaunchedEffect(Unit) runs the focus request once, on
    // first composition.
    val first = remember { FocusRequester() }
    // runCatching stops a failed focus request, such as one made before the requester is attached,
    // from crashing the dialog.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }

    // The setting is changed before onDone, so the caller already sees the new player. "builtin"
    // is the key for the internal player, and other buttons pass a package name.
    fun pick(pkg: String) { Settings.changePlayer(pkg); onDone() }

    // Back/клик мимо выбирают встроенный плеер.
    Dialog(
        onDismissRequest = { pick("builtin") },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // usePlatformDefaultWidth = false lets this fixed 520.dp width apply instead of the
        // platform dialog width.
        Column(
            Modifier.width(520.dp).background(Panel, RoundedCornerShape(16.dp)).padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Каким плеером смотреть?",
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                "Встроенный удобнее: продолжение просмотра, серии подряд, скорость " +
                    "загрузки. Свой плеер пригодится, если привык к нему или какой-то " +
                    "файл не открывается. Поменять можно в «Настройках».",
                color = TextSoft,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )

            KButton(
                "Встроенный плеер — рекомендуем",
                { pick("builtin") },
                Modifier.focusRequester(first),
                selected = true,
            )
            // Each button passes its app's pkg, so the stored value identifies that app.
            for (a in apps) KButton(a.label, { pick(a.pkg) })

            if (apps.isEmpty()) {
                Text(
                    "Других видеоплееров на приставке не нашлось. Можно установить VLC " +
                        "и выбрать его позже в «Настройках».",
                    color = Muted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
