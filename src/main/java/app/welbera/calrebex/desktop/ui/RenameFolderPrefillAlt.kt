/*
 * A no-argument callback that stores the folder's full path as the rename target and fills the
 * rename input with sub.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState

internal class RenameFolderPrefillAlt(
    private val fullSubPath: String,
    private val sub: String,
    private val folderToRename: MutableState<String>,
    private val renameFolderInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        folderToRename.value = fullSubPath
        renameFolderInput.value = sub
    }
}
