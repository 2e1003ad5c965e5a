package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shared instances of the dialog's composable lambdas that capture nothing. */
object DesktopItemPropertiesDialogLambdas {

  /**
   * Row content holding only the Close label. Plain composable lambdas: a cast of a
   * composableLambdaInstance to a function type fails its arity check when the object loads.
   */
  internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Close") }

  /**
   * Nothing is captured, so one instance serves every recomposition; the tint is a fixed colour,
   * not read from the theme.
   */
  internal val closeIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = Color(0xFF94A3B8))
  }
}
