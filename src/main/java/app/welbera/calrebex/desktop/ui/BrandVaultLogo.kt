package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * A reusable Composable that renders the CalreBex brand logo.
 * Renders nothing if the bitmap resource is missing.
 */
@Composable
fun BrandVaultLogo(modifier: Modifier = Modifier) {
    // remember keeps one lookup per composition; DesktopIcons also caches the bitmap, so a new
    // composition does not decode it again.
    val bitmap = remember { DesktopIcons.getBrandBitmap() }
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = "CalreBex Logo",
            modifier = modifier
        )
    }
}
