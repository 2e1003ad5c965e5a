package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

/** Shared instances of the dialog's composable lambdas that capture nothing. */
object `ComposableSingletons$DesktopItemPropertiesDialogKt` {

  /**
   * Row content holding only the Close label; the integer key identifies this lambda's composition
   * group, so it must differ from every other key here.
   */
  internal val `lambda$1538941024`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1538941024, false, @Composable fun RowScope.() { Text(text = "Close") })
          as @Composable RowScope.() -> Unit

  /**
   * Nothing is captured, so one instance serves every recomposition; the tint is a fixed colour,
   * not read from the theme.
   */
  internal val `lambda$1740809386`: @Composable () -> Unit = composableLambdaInstance(1740809386, false,
      @Composable { Icon(imageVector = Icons.Default.Close, contentDescription = "Close",
          tint = Color(0xFF94A3B8))
      }
  ) as @Composable () -> Unit
}
