/*
 * Hands the caller's coroutine scope to the background sync daemon's start method.
 */
package app.welbera.calrebex.desktop

import app.welbera.calrebex.desktop.sync.DesktopBackgroundSyncDaemon
import kotlinx.coroutines.CoroutineScope

private fun startSyncDaemon(
    syncDaemon: DesktopBackgroundSyncDaemon,
    coroutineScope: CoroutineScope,
) {
    syncDaemon.start(coroutineScope)
}
