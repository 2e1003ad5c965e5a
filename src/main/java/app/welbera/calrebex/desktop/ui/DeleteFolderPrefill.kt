/*
 * A no-argument callback that fills shared Compose state for deleting a folder: it records the
 * folder path to delete and turns on deletion of its contents.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import app.welbera.calrebex.desktop.state.DesktopVaultState

internal class DeleteFolderPrefill(
    private val fullSubPath: String,
    private val vaultState: DesktopVaultState,
    private val folderToDelete: MutableState<String?>,
    private val deleteFolderContents: MutableState<Boolean>,
    private val propagateDeletion: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        folderToDelete.value = fullSubPath
        deleteFolderContents.value = true
        // The vault default is read at each call, so every use picks up the setting as it stands
        // then.
        propagateDeletion.value = vaultState.defaultPropagateDeletion.value
    }
}
