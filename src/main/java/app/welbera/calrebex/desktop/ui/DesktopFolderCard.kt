package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welbera.calrebex.core.model.VaultCategory
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.desktop.state.DesktopVaultState
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val CardColor = Color(0xFF1E293B)
private val PrimaryColor = Color(0xFF38BDF8)
private val MutedColor = Color(0xFF94A3B8)

/**
 * One folder in the grid: a click opens it, a right-click opens its menu (open, rename, delete,
 * copy, cut, paste into it). A card lower than 60 is drawn as a list row.
 */
@Composable
fun DesktopFolderCard(
    name: String,
    fullPath: String,
    itemHeight: Float,
    isLargeIcons: Boolean,
    vaultState: DesktopVaultState,
    onClick: () -> Unit,
    onRenameClick: () -> Unit,
    onDeleteCacheClick: () -> Unit,
) {
    val items by vaultState.vaultItems.collectAsState()
    val clipboard by vaultState.clipboard.collectAsState()
    val count = items.count { (it.userFolder ?: "").let { f -> f == fullPath || f.startsWith("$fullPath/") } }
    val showMenu = remember { mutableStateOf(false) }
    val open by rememberUpdatedState(onClick)
    Box {
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = CardColor,
            modifier = Modifier.fillMaxWidth().height(itemHeight.dp)
                .pointerInput(fullPath) { awaitEachGesture { vaultItemCardPress({ _, _ -> open() }, showMenu) } }
        ) {
            val countText = if (count == 1) "1 item" else "$count items"
            if (itemHeight < 60f) {
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Icon(Icons.Default.Folder, contentDescription = null, tint = PrimaryColor, modifier = Modifier.size(22.dp))
                    Text(name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text(countText, color = MutedColor, fontSize = 12.sp)
                }
            } else {
                Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Icon(Icons.Default.Folder, contentDescription = null, tint = PrimaryColor, modifier = Modifier.size(if (isLargeIcons) 96.dp else 44.dp))
                    Text(name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(countText, color = MutedColor, fontSize = 11.sp)
                }
            }
        }
        DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
            val close = { showMenu.value = false }
            MenuEntry("Open", close) { open() }
            MenuEntry("Rename...", close, action = onRenameClick)
            MenuEntry("Delete Folder...", close, action = onDeleteCacheClick)
            MenuEntry("Copy Folder", close) { vaultState.copyFolder(fullPath) }
            MenuEntry("Cut Folder", close) { vaultState.cutFolder(fullPath) }
            MenuEntry("Paste Into Folder", close, enabled = clipboard != null) { vaultState.pasteIntoFolder(fullPath) }
        }
    }
}

/**
 * One file: a card in the icon views, a row in the list view. Left clicks go to onClick with the
 * Ctrl/Shift state, a right-click opens the item menu. Large icons show picture thumbnails.
 */
@Composable
internal fun VaultItemTile(
    item: VaultItem,
    viewMode: DesktopViewMode,
    height: Float,
    selected: Boolean,
    vaultState: DesktopVaultState,
    onPositioned: (LayoutCoordinates) -> Unit,
    onClick: (Boolean, Boolean) -> Unit,
    menu: @Composable ColumnScope.(VaultItem, () -> Unit) -> Unit,
) {
    val showMenu = remember { mutableStateOf(false) }
    val click by rememberUpdatedState(onClick)
    val isList = viewMode == DesktopViewMode.LIST
    val thumbnail by produceState<ImageBitmap?>(null, item.id, viewMode) {
        if (viewMode == DesktopViewMode.LARGE_ICONS && item.category == VaultCategory.PICTURES) {
            value = withContext(Dispatchers.IO) { DesktopIcons.getThumbnail(item.id, vaultState.decryptItemToMemory(item)) }
        }
    }
    Box {
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = if (selected) PrimaryColor.copy(alpha = 0.18f) else CardColor,
            border = if (selected) BorderStroke(1.dp, PrimaryColor) else null,
            modifier = Modifier.fillMaxWidth().height(height.dp).onGloballyPositioned(onPositioned)
                .pointerInput(item.id, isList) {
                    awaitEachGesture { if (isList) vaultItemRowPress(click, showMenu) else vaultItemCardPress(click, showMenu) }
                }
        ) {
            if (isList) {
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Icon(categoryIcon(item.category), contentDescription = null, tint = MutedColor, modifier = Modifier.size(20.dp))
                    Text(item.displayName, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    if (item.favorite) Icon(Icons.Default.Star, contentDescription = "Favorite", tint = Color(0xFFFBBF24), modifier = Modifier.size(16.dp))
                    Text(item.category.name, color = MutedColor, fontSize = 12.sp)
                    Text(formatSize(item.sizeBytes), color = MutedColor, fontSize = 12.sp)
                }
            } else {
                Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    val image = thumbnail
                    if (image != null) {
                        Image(image, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.weight(1f))
                    } else {
                        Icon(categoryIcon(item.category), contentDescription = null, tint = MutedColor,
                            modifier = Modifier.size(if (viewMode == DesktopViewMode.LARGE_ICONS) 96.dp else 44.dp))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (item.favorite) Icon(Icons.Default.Star, contentDescription = "Favorite", tint = Color(0xFFFBBF24), modifier = Modifier.size(14.dp))
                        Text(item.displayName, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
            menu(item) { showMenu.value = false }
        }
    }
}

internal fun categoryIcon(category: VaultCategory): ImageVector = when (category) {
    VaultCategory.PICTURES -> Icons.Default.Image
    VaultCategory.VIDEOS -> Icons.Default.Movie
    VaultCategory.AUDIO -> Icons.Default.MusicNote
    VaultCategory.DOCUMENTS -> Icons.Default.Description
    VaultCategory.GENERAL -> Icons.AutoMirrored.Filled.InsertDriveFile
}

/** Sizes in binary units with one decimal, e.g. 1536 bytes gives "1.5 KB". */
internal fun formatSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}
