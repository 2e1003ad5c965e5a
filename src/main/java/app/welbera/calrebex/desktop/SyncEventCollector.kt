/*
 * Each event goes to the tray. Only Completed and Failed events also go to the notification
 * service, each to its own handler.
 */
package app.welbera.calrebex.desktop

import app.welbera.calrebex.core.sync.model.SyncProgressEvent
import app.welbera.calrebex.desktop.ui.DesktopNotificationService
import app.welbera.calrebex.desktop.ui.DesktopTrayManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects sync progress events and updates UI feedback (tray + notifications).
 */
class SyncEventCollector(
    private val trayManager: DesktopTrayManager,
    private val notificationService: DesktopNotificationService,
) : FlowCollector<SyncProgressEvent> {
    override suspend fun emit(value: SyncProgressEvent) {
        // Runs before the when below, so the tray sees every event kind, including the ones that
        // raise no notification.
        trayManager.onSyncProgressEvent(value)

        // Any event kind other than Completed or Failed falls to the else branch and produces no
        // notification.
        when (value) {
            is SyncProgressEvent.Completed -> {
                notificationService.onSyncCompleted(value)
            }

            is SyncProgressEvent.Failed -> {
                notificationService.onSyncFailed(value)
            }

            else -> Unit
        }
    }
}
