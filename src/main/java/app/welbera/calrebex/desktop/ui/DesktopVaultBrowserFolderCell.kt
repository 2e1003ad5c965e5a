/*
 * Shows one subfolder entry of the vault browser grid as a DesktopFolderCard. It builds the
 * folder's full path from the current folder path and reads the view mode from the shared
 * MutableState values. It also creates click handlers for opening, renaming and deleting the
 * folder, and gives them the shared state those actions need.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.welbera.calrebex.desktop.state.DesktopVaultState

class DesktopVaultBrowserFolderCell(
    private val items: List<Any?>,
    private val cardHeight: Float,
    private val vaultState: DesktopVaultState,
    private val currentFolderPath: MutableState<String>,
    private val viewMode: MutableState<DesktopViewMode>,
    private val folderToRename: MutableState<String?>,
    private val renameFolderInput: MutableState<String>,
    private val folderToDelete: MutableState<String?>,
    private val deleteFolderContents: MutableState<Boolean>,
    private val propagateDeletion: MutableState<Boolean>,
) {
    @Composable
    public operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Each item at this index must be a String folder name, or the cast throws
        // ClassCastException.
        val sub = items[index] as String

        val currentPath = currentFolderPath.value
        // At the root the path is empty, so "docs" stays "docs"; under "a/b" it becomes
        // "a/b/docs".
        val fullSubPath = if (currentPath.isEmpty()) sub else "$currentPath/$sub"

        val isLargeIcons = viewMode.value == DesktopViewMode.LARGE_ICONS

        // Keyed on the full path, so the handler is rebuilt only when this cell shows another
        // folder.
        val openFolder = remember(fullSubPath) {
            FolderPathReset(fullSubPath, currentFolderPath)
        }

        val renameFolder = remember(fullSubPath, sub) {
            RenameFolderPrefill(fullSubPath, sub, folderToRename, renameFolderInput)
        }

        val deleteFolder = remember(fullSubPath, vaultState) {
            DeleteFolderPrefill(fullSubPath, vaultState, folderToDelete, deleteFolderContents, propagateDeletion)
        }

        DesktopFolderCard(
            name = sub,
            fullPath = fullSubPath,
            itemHeight = cardHeight,
            isLargeIcons = isLargeIcons,
            vaultState = vaultState,
            onClick = openFolder,
            onRenameClick = renameFolder,
            onDeleteCacheClick = deleteFolder
        )
    }
}
