/*
 * A callback that replaces the move-items selection with a one-element list holding only the given
 * item.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import app.welbera.calrebex.core.model.VaultItem

internal class MoveItemsSelector(
    private val moveItemsDialogSelection: MutableState<List<VaultItem>>
) : (VaultItem) -> Unit {
    override fun invoke(it: VaultItem) {
        moveItemsDialogSelection.value = listOf(it)
    }
}
