/*
 * Sets torrServerOn to null while TorrServer.ensure runs, then stores its result, so null marks a
 * pending check.
 */
package xyz.ralrorio.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import xyz.ralrorio.tv.data.TorrServer

suspend fun ensureTorrServer(context: Context, torrServerOn: MutableState<Boolean?>) {
    torrServerOn.value = null
    torrServerOn.value = TorrServer.ensure(context)
}
