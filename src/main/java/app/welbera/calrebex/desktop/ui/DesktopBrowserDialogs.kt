package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welbera.calrebex.core.model.VaultItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val DialogColor = Color(0xFF1E293B)
private val TextMuted = Color(0xFF94A3B8)
private val ErrorRed = Color(0xFFEF4444)

/** The item's stored details; the Close button and icon are the shared singleton lambdas. */
@Composable
internal fun DesktopItemPropertiesDialog(item: VaultItem, onDismiss: () -> Unit) {
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    val rows = listOf(
        "Name" to item.displayName,
        "Type" to item.mimeType,
        "Size" to "${formatSize(item.sizeBytes)} (${item.sizeBytes} bytes)",
        "Category" to item.category.name,
        "Folder" to (item.userFolder ?: "Vault root"),
        "Added" to dateFormat.format(Date(item.createdAtEpochMs)),
        "Last accessed" to dateFormat.format(Date(item.lastAccessEpochMs)),
        "Sync ID" to item.fileSyncId.ifBlank { "-" },
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DialogColor,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Properties", color = Color.White, modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss, content = DesktopItemPropertiesDialogLambdas.closeIcon)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                rows.forEach { (label, value) ->
                    Row {
                        Text(label, color = TextMuted, fontSize = 13.sp, modifier = Modifier.width(110.dp))
                        Text(value, color = Color.White, fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = DesktopItemPropertiesDialogLambdas.closeButtonLabel) }
    )
}

/** New folder and rename: one name field; a blank name cannot be confirmed. */
@Composable
internal fun NameInputDialog(title: String, input: MutableState<String>, confirmText: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    var name by input
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DialogColor,
        title = { Text(title, color = Color.White) },
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Folder name") }, singleLine = true,
            modifier = Modifier.focusRequester(focus).testTag("folderNameField")) },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()); onDismiss() }, enabled = name.isNotBlank()) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
internal fun DeleteItemDialog(item: VaultItem, propagate: MutableState<Boolean>, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DialogColor,
        title = { Text("Delete Encrypted Item?", color = Color.White) },
        text = {
            Column {
                Text("\"${item.displayName}\" will be deleted from the vault. This cannot be undone.", color = TextMuted)
                SwitchRow("Also delete on paired devices", propagate)
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text("Delete", color = ErrorRed) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** Without contents the folder's items move up to its parent; only a delete of contents can propagate. */
@Composable
internal fun DeleteFolderDialog(
    folder: String,
    deleteContents: MutableState<Boolean>,
    propagate: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DialogColor,
        title = { Text("Delete Folder \"$folder\"?", color = Color.White) },
        text = {
            Column {
                SwitchRow("Delete the files inside", deleteContents)
                SwitchRow("Also delete on paired devices", propagate, enabled = deleteContents.value)
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text("Delete", color = ErrorRed) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** A click on a folder (or the vault root, null) moves the items there. */
@Composable
internal fun MoveItemsDialog(folders: List<String>, onDismiss: () -> Unit, onMove: (String?) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DialogColor,
        title = { Text("Move to Folder", color = Color.White) },
        text = {
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                items(listOf<String?>(null) + folders) { folder ->
                    Text(
                        folder ?: "Vault root",
                        color = if (folder == null) TextMuted else Color.White,
                        fontWeight = if (folder == null) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.fillMaxWidth().clickable { onMove(folder); onDismiss() }.padding(vertical = 8.dp)
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
private fun SwitchRow(label: String, state: MutableState<Boolean>, enabled: Boolean = true) {
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = if (enabled) Color.White else TextMuted, modifier = Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it }, enabled = enabled)
    }
}
