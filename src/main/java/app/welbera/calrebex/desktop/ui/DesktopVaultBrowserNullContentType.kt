package app.welbera.calrebex.desktop.ui

/**
 * Index-only content-type function for the grid, built over the item list.
 */
class DesktopVaultBrowserNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // The item is read only so an invalid index still fails; no item has a content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
