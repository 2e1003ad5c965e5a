package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welbera.calrebex.core.model.TextFilePreview
import app.welbera.calrebex.core.model.VaultCategory
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.desktop.state.DesktopVaultState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the viewer could make of an item; both null means no preview. */
private class ViewerContent(val image: ImageBitmap? = null, val text: String? = null)

/**
 * The panel beside the grid that shows the clicked item: a picture, a video frame (only when
 * ffmpeg is on the PATH) or a text file's text; anything else offers only Open with Default App.
 */
@Composable
internal fun DesktopItemViewer(item: VaultItem, vaultState: DesktopVaultState, onOpen: (VaultItem) -> Unit, onClose: () -> Unit) {
    val isVideo = item.category == VaultCategory.VIDEOS || item.mimeType.startsWith("video/")
    val content by produceState<ViewerContent?>(null, item.id) {
        value = withContext(Dispatchers.IO) {
            val bytes = vaultState.decryptItemToMemory(item)
            when {
                item.category == VaultCategory.PICTURES || item.mimeType.startsWith("image/") ->
                    ViewerContent(image = DesktopIcons.getThumbnail(item.id, bytes))
                isVideo -> ViewerContent(image = DesktopIcons.getVideoThumbnail(item.id, bytes))
                // Long files are cut at 100,000 characters so the panel stays responsive.
                TextFilePreview.supports(item.displayName, item.mimeType) ->
                    ViewerContent(text = bytes?.let(TextFilePreview::decode)?.take(100_000))
                else -> ViewerContent()
            }
        }
    }
    Column(Modifier.width(380.dp).fillMaxHeight().background(Color(0xFF0F172A)).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.displayName, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close Viewer", tint = Color(0xFF94A3B8)) }
        }
        Text("${item.category.name} · ${formatSize(item.sizeBytes)}", color = Color(0xFF64748B), fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val c = content
            when {
                c == null -> CircularProgressIndicator(color = Color(0xFF38BDF8))
                c.image != null -> Image(c.image, contentDescription = item.displayName, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                c.text != null -> Text(
                    c.text, color = Color(0xFFE2E8F0), fontFamily = FontFamily.Monospace, fontSize = 12.sp,
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                )
                else -> Text(
                    if (isVideo) "No video frame could be read (needs ffmpeg)" else "No preview for this file type",
                    color = Color(0xFF94A3B8), textAlign = TextAlign.Center
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Button(onClick = { onOpen(item) }, modifier = Modifier.fillMaxWidth()) { Text("Open with Default App") }
    }
}
