package xyz.ralrorio.tv.ui

import kotlinx.coroutines.CoroutineScope

import xyz.ralrorio.tv.data.TorrFile
import xyz.ralrorio.tv.data.TorrServer
import xyz.ralrorio.tv.data.WatchEntry

// Файлы раздачи по ссылке из записи; при ошибке — null.
suspend fun CoroutineScope.playerScreenNextFilesByResume(resume: WatchEntry): List<TorrFile>? =
    runCatching { TorrServer.videoFiles(resume.link) }.getOrNull()
