/*
 * A callback that stores each bounds rectangle it receives under the item's id in the shared map.
 */
package app.welbera.calrebex.desktop.ui

import app.welbera.calrebex.core.model.VaultItem

internal class ItemBoundsRecorder(
    private val itemBoundsMap: MutableMap<Long, androidx.compose.ui.geometry.Rect>,
    private val item: VaultItem
) : (androidx.compose.ui.geometry.Rect) -> Unit {
    override fun invoke(bounds: androidx.compose.ui.geometry.Rect) {
        // A later call for the same id replaces the earlier rectangle.
        itemBoundsMap[item.id] = bounds
    }
}
