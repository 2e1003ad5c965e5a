/*
 * Item ids and folder paths held for paste, with a cut flag.
 */
package app.welbera.calrebex.desktop.ui

data class DesktopClipboard(
    val itemIds: Set<Long> = emptySet(),
    val folderPaths: Set<String> = emptySet(),
    val isCut: Boolean = false,
)
