/*
 * A callback that marks the given item for deletion and resets the propagation flag to the vault's
 * current default.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.desktop.state.DesktopVaultState

internal class ItemDeleteSelector(
    private val vaultState: DesktopVaultState,
    private val itemToDelete: MutableState<VaultItem?>,
    private val propagateDeletion: MutableState<Boolean>
) : (VaultItem) -> Unit {
    override fun invoke(it: VaultItem) {
        itemToDelete.value = it
        // Resetting the flag on every call means a choice left from an earlier item does not carry
        // over.
        propagateDeletion.value = vaultState.defaultPropagateDeletion.value
    }
}
