/*
 * A no-argument callback that sets the current folder path state to the sub-path captured at
 * construction.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState

internal class FolderPathReset(
    private val fullSubPath: String,
    private val currentFolderPath: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        currentFolderPath.value = fullSubPath
    }
}
