/*
 * Tears down desktop setup when the Compose disposable effect leaves composition. The JVM shutdown
 * hook is unregistered first and the window placement is saved into the vault storage directory.
 * Then the tray icon is removed, the idle manager and sync daemon are stopped, and the
 * single-instance object is closed.
 */
package app.welbera.calrebex.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.window.WindowState

import app.welbera.calrebex.desktop.security.DesktopIdleManager
import app.welbera.calrebex.desktop.security.DesktopSingleInstance
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.desktop.state.DesktopWindowStateManager
import app.welbera.calrebex.desktop.sync.DesktopBackgroundSyncDaemon
import app.welbera.calrebex.desktop.ui.DesktopTrayManager

/**
 * Handles shutdown logic and manager disposal.
 *
 * @property scope the scope of the disposable effect
 */
internal class ShutdownDisposable(
    private val scope: DisposableEffectScope,
    private val vaultState: DesktopVaultState,
    private val windowState: WindowState,
    private val trayManager: DesktopTrayManager,
    private val idleManager: DesktopIdleManager,
    private val syncDaemon: DesktopBackgroundSyncDaemon,
    private val singleInstance: DesktopSingleInstance,
    private val shutdownHook: Thread
) : DisposableEffectResult {
    /**
     * Performs resource cleanup and hook detachment.
     */
    override fun dispose() {
        // If this runs during JVM shutdown, removeShutdownHook throws IllegalStateException.
        // runCatching absorbs it so the cleanup continues.
        runCatching {
            Runtime.getRuntime().removeShutdownHook(shutdownHook)
        }

        // None of the calls from here on is guarded, so an exception in one skips every step after
        // it.
        DesktopWindowStateManager.saveWindowState(vaultState.vaultStorageDir, windowState)
        trayManager.remove()
        idleManager.stop()
        syncDaemon.stop()
        singleInstance.close()
    }
}
