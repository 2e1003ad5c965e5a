/*
 * Three layout modes, each with a display label.
 */
package app.welbera.calrebex.desktop.ui

enum class DesktopViewMode(val label: String) {
    ICONS("Icons"),
    LARGE_ICONS("Large Icons"),
    LIST("List")
}
