/*
 * A no-argument callback that prepares shared state for deleting one folder: it stores the
 * captured path and switches content deletion on.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import app.welbera.calrebex.desktop.state.DesktopVaultState

internal class DeleteFolderPrefillAlt(
    private val fullSubPath: String,
    private val vaultState: DesktopVaultState,
    private val folderToDelete: MutableState<String>,
    private val deleteFolderContents: MutableState<Boolean>,
    private val propagateDeletion: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        folderToDelete.value = fullSubPath
        deleteFolderContents.value = true
        // The vault's default propagation flag is read at each call, so a later change to that
        // default is picked up.
        propagateDeletion.value = vaultState.defaultPropagateDeletion.value
    }
}
