/*
 * Tabs of the desktop browser, each with its display label.
 */
package app.welbera.calrebex.desktop.ui

internal enum class DesktopBrowserTab(val label: String) {
    FILES("Files"),
    MEDIA("Media"),
    FAVORITES("Favorites"),
    RECENT("Recent"),
    CATEGORIES("Categorized View"),
}
