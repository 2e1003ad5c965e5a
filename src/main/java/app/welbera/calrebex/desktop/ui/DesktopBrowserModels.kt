/*
 * Sorts vault items by name, date or size, and builds the listing for one folder path, where an
 * empty path means the root. desktopFolderListing puts items whose folder equals the path into
 * files. It gathers immediate subfolder names from deeper item folders and from directChildren of
 * the created folders.
 */
package app.welbera.calrebex.desktop.ui

import app.welbera.calrebex.core.model.VaultItem

import java.util.Locale

/**
 * Name modes lowercase with Locale.ROOT, so case is ignored and the order does not depend on the
 * default locale.
 */
internal fun List<VaultItem>.sortedWith(mode: DesktopSortMode): List<VaultItem> = when (mode) {
    DesktopSortMode.NAME_ASC ->
        sortedBy { it.displayName.lowercase(Locale.ROOT) }
    DesktopSortMode.NAME_DESC ->
        sortedByDescending { it.displayName.lowercase(Locale.ROOT) }
    DesktopSortMode.DATE_NEWEST ->
        sortedByDescending { it.createdAtEpochMs }
    DesktopSortMode.DATE_OLDEST ->
        sortedBy { it.createdAtEpochMs }
    DesktopSortMode.SIZE_LARGEST ->
        sortedByDescending { it.sizeBytes }
    DesktopSortMode.SIZE_SMALLEST ->
        sortedBy { it.sizeBytes }
}

/**
 * At the root, each path yields its first segment. Otherwise only paths below currentFolder count,
 * so "a/b/c" under "a" gives "b".
 */
internal fun Set<String>.directChildren(currentFolder: String): List<String> =
    mapNotNull { path ->
        when {
            currentFolder.isEmpty() -> path.substringBefore('/')
            path.startsWith("$currentFolder/") ->
                path.removePrefix("$currentFolder/").substringBefore('/')
            else -> null
        }
    }.distinct()

internal fun List<VaultItem>.desktopFolderListing(
    currentPath: String,
    createdFolders: Set<String> = emptySet(),
): DesktopFolderListing {
    val childFolders = mutableSetOf<String>()
    val directFiles = mutableListOf<VaultItem>()

    for (item in this) {
        // An item with no folder is treated as sitting at the root.
        val folder = item.userFolder ?: ""
        when {
            currentPath.isEmpty() && folder.isEmpty() -> directFiles.add(item)
            currentPath.isEmpty() -> childFolders.add(folder.substringBefore('/'))
            folder == currentPath -> directFiles.add(item)
            // The trailing slash keeps folder "ab" from matching currentPath "a".
            folder.startsWith("$currentPath/") -> {
                val remainder = folder.removePrefix("$currentPath/")
                childFolders.add(remainder.substringBefore('/'))
            }
        }
    }
    // Created folders with no items still appear, and the set drops names already found.
    childFolders.addAll(createdFolders.directChildren(currentPath))
    return DesktopFolderListing(
        subfolders = childFolders.sorted(),
        files = directFiles,
    )
}
