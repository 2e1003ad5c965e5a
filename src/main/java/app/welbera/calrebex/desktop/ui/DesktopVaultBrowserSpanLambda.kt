/*
 * Turns a span function of scope, index and item into the grid's scope-and-index form by reading
 * the item from items; an index outside the list throws.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class DesktopVaultBrowserSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span.invoke(scope, index,
        items[index])
}
