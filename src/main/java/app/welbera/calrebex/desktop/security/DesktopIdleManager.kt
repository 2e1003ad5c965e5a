/*
 * Polls every five seconds in a background coroutine and calls the timeout callback once the time
 * since the last reported activity reaches the limit; the atomic timestamp is shared between
 * reporting callers and the polling loop.
 */
package app.welbera.calrebex.desktop.security

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DesktopIdleManager(
    private val idleTimeoutMs: Long = 5 * 60 * 1000L,
    private val onIdleTimeout: () -> Unit
) {
    private var monitorJob: Job? = null
    private val lastActivityTime = AtomicLong(System.currentTimeMillis())

    fun reportUserActivity() {
        lastActivityTime.set(System.currentTimeMillis())
    }

    fun start(scope: CoroutineScope) {
        stop()
        monitorJob = scope.launch(Dispatchers.Default) {
            while (isActive) {
                delay(5000L)
                val idleDuration = System.currentTimeMillis() - lastActivityTime.get()
                // Nothing here resets the timestamp, so the callback fires again on each poll
                // until activity is reported.
                if (idleDuration >= idleTimeoutMs) {
                    onIdleTimeout()
                }
            }
        }
    }

    fun stop() {
        monitorJob?.cancel()
        monitorJob = null
    }
}
