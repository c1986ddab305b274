/*
 * Shows a progress message in updateText while Updater.check runs, then the found version or an
 * up-to-date message.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.runtime.MutableState
import xyz.ralrorio.tv.update.Updater

suspend fun checkForUpdate(updateText: MutableState<String?>) {
    updateText.value = "Проверяем…"
    updateText.value = Updater.check()?.let { "Доступна ${it.versionName} — перезапусти приложение" }
        ?: "У тебя последняя версия"
}
