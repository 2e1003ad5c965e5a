package app.welbera.calrebex.desktop

import androidx.compose.runtime.State
import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.desktop.ui.DesktopTrayManager

internal suspend fun updateTrayStatus(
    trayManager: DesktopTrayManager,
    vaultState: DesktopVaultState,
    sealState: State<CalreBexState>,
) {
    // The tray shows every seal state; pending sync runs only on UNSEALED.
    trayManager.updateVaultStatus(sealState.value)

    // Handle pending sync on unseal
    if (sealState.value == CalreBexState.UNSEALED) {
        // Vault is unsealed - process any pending sync
        vaultState.processPendingSyncUponUnseal()
    }
}
