/*
 * Saves the window state once at the start and again whenever position, size or placement changes.
 * snapshotFlow skips values equal to the previous one, and this call suspends while collection
 * runs.
 */
package app.welbera.calrebex.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import app.welbera.calrebex.desktop.state.DesktopVaultState

private suspend fun saveWindowStateOnChange(
    windowState: WindowState,
    vaultState: DesktopVaultState,
) {
    snapshotFlow {
        Triple(windowState.position, windowState.size, windowState.placement)
    }.collect(SaveWindowStateCollector(vaultState, windowState))
}
