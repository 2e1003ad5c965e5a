/*
 * A callback that writes the item it receives into the shared item-properties state, replacing any
 * earlier item.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import app.welbera.calrebex.core.model.VaultItem

internal class ItemPropertiesSelectorAlt(
    private val itemProperties: MutableState<VaultItem>
) : (VaultItem) -> Unit {
    override fun invoke(it: VaultItem) {
        itemProperties.value = it
    }
}
