/*
 * A callback that stores the given item as the one to delete and sets the propagation flag from
 * the vault default.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.desktop.state.DesktopVaultState

internal class ItemDeleteSelectorAlt(
    private val vaultState: DesktopVaultState,
    private val itemToDelete: MutableState<VaultItem>,
    private val propagateDeletion: MutableState<Boolean>
) : (VaultItem) -> Unit {
    override fun invoke(it: VaultItem) {
        itemToDelete.value = it
        // The default is read on every call, so a value left over from a previous item is
        // overwritten.
        propagateDeletion.value = vaultState.defaultPropagateDeletion.value
    }
}
