/*
 * Turns a key function of index and item into one of index only.
 */
package app.welbera.calrebex.desktop.ui

class DesktopVaultBrowserKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
