/*
 * A callback that records the bounds it receives for one item in a shared map keyed by item id.
 */
package app.welbera.calrebex.desktop.ui

import app.welbera.calrebex.core.model.VaultItem

internal class ItemBoundsRecorderAlt(
    private val itemBoundsMap: MutableMap<Long, androidx.compose.ui.geometry.Rect>,
    private val item: VaultItem
) : (androidx.compose.ui.geometry.Rect) -> Unit {
    override fun invoke(bounds: androidx.compose.ui.geometry.Rect) {
        // Writing under the same id again overwrites the earlier rectangle.
        itemBoundsMap[item.id] = bounds
    }
}
