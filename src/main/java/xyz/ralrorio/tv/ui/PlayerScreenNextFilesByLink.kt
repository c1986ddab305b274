package xyz.ralrorio.tv.ui

import kotlinx.coroutines.CoroutineScope

import xyz.ralrorio.tv.data.TorrFile
import xyz.ralrorio.tv.data.TorrServer

// Файлы раздачи по ссылке с сервера.
suspend fun CoroutineScope.playerScreenNextFilesByLink(link: String): List<TorrFile> =
    TorrServer.videoFiles(link)
