/*
 * Reads the pending auth request once and opens the sync dialog if one exists; a null request
 * leaves the flag unchanged.
 */
package app.welbera.calrebex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.welbera.calrebex.desktop.ui.DesktopAuthRequest

private suspend fun showSyncDialogOnAuthRequest(
    pendingAuthRequest: State<DesktopAuthRequest?>,
    isSyncDialogOpen: MutableState<Boolean>,
) {
    if (pendingAuthRequest.value != null) {
        isSyncDialogOpen.value = true
    }
}
