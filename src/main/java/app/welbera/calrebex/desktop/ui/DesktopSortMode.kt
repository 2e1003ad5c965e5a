/*
 * Six sort orders, each paired with a display label.
 */
package app.welbera.calrebex.desktop.ui

enum class DesktopSortMode(val label: String) {
    NAME_ASC("Name A-Z"),
    NAME_DESC("Name Z-A"),
    DATE_NEWEST("Newest first"),
    DATE_OLDEST("Oldest first"),
    SIZE_LARGEST("Largest first"),
    SIZE_SMALLEST("Smallest first")
}
