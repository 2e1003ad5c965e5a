/*
 * Saves the window's geometry whenever a position, size and placement triple is emitted. The
 * triple itself is ignored; the current WindowState is passed with the vault storage directory to
 * DesktopWindowStateManager.
 */
package app.welbera.calrebex.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.desktop.state.DesktopWindowStateManager
import kotlinx.coroutines.flow.FlowCollector

class SaveWindowStateCollector(
    private val vaultState: DesktopVaultState,
    private val windowState: WindowState,
) : FlowCollector<Triple<WindowPosition, DpSize, WindowPlacement>> {
    override suspend fun emit(value: Triple<WindowPosition, DpSize, WindowPlacement>) {
        // The emitted value acts only as a signal, so what is saved is whatever windowState holds
        // when emit runs.
        DesktopWindowStateManager.saveWindowState(vaultState.vaultStorageDir, windowState)
    }
}
