/*
 * A callback that stores the item it receives in the shared item-properties state, replacing any
 * earlier one.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import app.welbera.calrebex.core.model.VaultItem

internal class ItemPropertiesSelector(
    private val itemProperties: MutableState<VaultItem?>
) : (VaultItem) -> Unit {
    override fun invoke(it: VaultItem) {
        itemProperties.value = it
    }
}
