/*
 * A two-flag click callback that passes the item, its index in the filtered list, and the shared
 * selection, anchor and viewed-item states on to handleItemClick.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import app.welbera.calrebex.core.model.VaultItem

internal class ItemClickHandler(
    private val item: VaultItem,
    private val index: Int,
    private val filteredItems: List<VaultItem>,
    private val selectedItemIds: MutableState<Set<Long>>,
    private val lastSelectedIndex: MutableState<Int?>,
    private val viewingItem: MutableState<VaultItem?>
) : (Boolean, Boolean) -> Unit {
    /**
     * isCtrl and isShift pass through unchanged; handleItemClick decides how they change the
     * selection.
     */
    override fun invoke(isCtrl: Boolean, isShift: Boolean) {
        handleItemClick(
            filteredItems, selectedItemIds, lastSelectedIndex, viewingItem,
            item, index, isCtrl, isShift
        )
    }
}
