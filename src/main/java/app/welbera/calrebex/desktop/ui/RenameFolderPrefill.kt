/*
 * A no-argument callback that records the full path of the folder to rename and puts sub into the
 * rename input.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState

internal class RenameFolderPrefill(
    private val fullSubPath: String,
    private val sub: String,
    private val folderToRename: MutableState<String?>,
    private val renameFolderInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        folderToRename.value = fullSubPath
        renameFolderInput.value = sub
    }
}
