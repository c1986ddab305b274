@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package xyz.ralrorio.tv

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher

/**
 * The Compose rules' effect dispatcher. Like the rules' default, it runs a coroutine at once on the main thread; a
 * coroutine resumed on another thread is posted to the main looper, as the app's own main dispatcher does, instead
 * of going on there and writing Compose state under a running measure.
 */
class MainThreadDispatcher : TestDispatcher() {
    private val queued = StandardTestDispatcher()
    override val scheduler get() = queued.scheduler
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) =
        if (isDispatchNeeded(context)) { Handler(Looper.getMainLooper()).post(block); Unit } else queued.dispatch(context, block)
}
