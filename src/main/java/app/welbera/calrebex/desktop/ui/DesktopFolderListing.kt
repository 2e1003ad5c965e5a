/*
 * Holds one folder's subfolder names and the files directly inside it.
 */
package app.welbera.calrebex.desktop.ui

import app.welbera.calrebex.core.model.VaultItem

internal data class DesktopFolderListing(
    val subfolders: List<String>,
    val files: List<VaultItem>,
)
