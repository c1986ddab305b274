/*
 * Shows a TV update dialog for a VersionInfo and runs the download and install through Updater.
 * Tapping the main button calls startUpdate, which either reopens the installer for a file already
 * downloaded or starts a coroutine that downloads with progress callbacks, keeps the file and
 * installs it. The progress, error and downloaded states decide the status line and the button
 * label. When info.force is set, the dialog cannot be dismissed.
 */
package xyz.ralrorio.tv.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import java.io.File
import kotlinx.coroutines.launch
import xyz.ralrorio.tv.data.VersionInfo
import xyz.ralrorio.tv.update.Updater

@Composable
fun UpdateDialog(info: VersionInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means idle; a value means a download is running, and the main button ignores taps while
    // it is set.
    var progress by remember { mutableStateOf<Float?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var downloaded by remember { mutableStateOf<File?>(null) }
    val requester = remember { FocusRequester() }
    // Runs once so the remote's focus starts on the main button; runCatching keeps a failed focus
    // request from crashing the dialog.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }

    fun startUpdate() {
        // Уже скачано — повторно открываем установщик.
        val existing = downloaded
        // A second tap reuses the saved file instead of downloading again, for example after the
        // user grants install permission.
        if (existing != null) {
            Updater.install(context, existing)
            return
        }
        scope.launch {
            // Clearing the old error and setting 0 shows "0%" at once and blocks repeat taps.
            error = null
            progress = 0f
            try {
                val file = Updater.download(context, info) { p -> progress = p }
                downloaded = file
                Updater.install(context, file)
            } catch (e: Exception) {
                // An exception without a message falls back to the generic text.
                error = e.message ?: "Ошибка загрузки"
            } finally {
                // Runs after success or failure, so the status line falls through to the error or
                // the install hint.
                progress = null
            }
        }
    }

    // A forced update ignores every dismiss request, and clicking outside never closes the dialog.
    Dialog(
        onDismissRequest = { if (!info.force) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !info.force, dismissOnClickOutside = false),
    ) {
        Column(
            modifier = Modifier
                .width(520.dp)
                .background(Color(0xFF1A1A22), RoundedCornerShape(16.dp))
                .padding(32.dp),
        ) {
            Text("Доступно обновление ${info.versionName}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (info.changelog.isNotBlank()) {
                Text(
                    info.changelog,
                    modifier = Modifier.padding(top = 12.dp),
                    color = Muted,
                    fontSize = 15.sp,
                )
            }
            // A local copy lets Kotlin smart-cast the delegated state to Float.
            val p = progress
            // Progress wins over the error, and the error wins over the install hint.
            if (p != null) {
                // toInt truncates, so 0.456 shows as 45%.
                Text("Скачиваем… ${(p * 100).toInt()}%", modifier = Modifier.padding(top = 20.dp))
            } else if (error != null) {
                Text(error!!, modifier = Modifier.padding(top = 20.dp), color = Color(0xFFFF6B6B))
            } else if (downloaded != null) {
                Text(
                    "Если установка не открылась — разреши Ralrorio устанавливать приложения и нажми «Установить».",
                    modifier = Modifier.padding(top = 20.dp), color = Muted, fontSize = 14.sp,
                )
            }
            Row(modifier = Modifier.padding(top = 24.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Button(onClick = { if (progress == null) startUpdate() }, modifier = Modifier.focusRequester(requester)) {
                    Text(if (downloaded != null) "Установить" else "Обновить")
                }
                // Only optional updates get a "Later" button that closes the dialog.
                if (!info.force) {
                    Button(onClick = onDismiss) { Text("Позже") }
                }
            }
        }
    }
}
