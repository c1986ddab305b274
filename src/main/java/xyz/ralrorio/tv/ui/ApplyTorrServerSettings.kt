/*
 * Suspending wrapper so UI coroutines can call TorrServer.applySettings.
 */
package xyz.ralrorio.tv.ui

import xyz.ralrorio.tv.data.TorrServer

suspend fun applyTorrServerSettings() {
    TorrServer.applySettings()
}
