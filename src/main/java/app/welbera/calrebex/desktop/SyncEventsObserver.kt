/*
 * Attaches a fresh SyncEventCollector to the daemon's progress event flow. Per Flow semantics,
 * this call suspends until the flow completes or the coroutine is cancelled.
 */
package app.welbera.calrebex.desktop

import app.welbera.calrebex.desktop.sync.DesktopBackgroundSyncDaemon
import app.welbera.calrebex.desktop.ui.DesktopNotificationService
import app.welbera.calrebex.desktop.ui.DesktopTrayManager

internal suspend fun observeSyncEvents(
    syncDaemon: DesktopBackgroundSyncDaemon,
    trayManager: DesktopTrayManager,
    notificationService: DesktopNotificationService,
) {
    syncDaemon.syncProgressEvents.collect(SyncEventCollector(trayManager, notificationService))
}
