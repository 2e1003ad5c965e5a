/*
 * A callback that sets the move-items selection to a list containing only the given item, dropping
 * any earlier selection.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import app.welbera.calrebex.core.model.VaultItem

internal class MoveItemsSelectorAlt(
    private val moveItemsDialogSelection: MutableState<List<VaultItem>>
) : (VaultItem) -> Unit {
    override fun invoke(it: VaultItem) {
        moveItemsDialogSelection.value = listOf(it)
    }
}
