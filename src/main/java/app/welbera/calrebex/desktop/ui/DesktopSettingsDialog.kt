package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welbera.calrebex.desktop.DesktopStartupManager
import app.welbera.calrebex.desktop.i18n.AppLanguage
import app.welbera.calrebex.desktop.i18n.DesktopStrings
import app.welbera.calrebex.desktop.state.DesktopVaultState

/**
 * Language and idle timeout are Main's state and go back through the callbacks; the deletion
 * default is stored by the vault, and the startup options by DesktopStartupManager, as each is
 * switched. A timeout of 0 minutes means never.
 */
@Composable
fun DesktopSettingsDialog(
    vaultState: DesktopVaultState,
    currentLanguage: AppLanguage,
    onLanguageChange: (AppLanguage) -> Unit,
    currentTimeoutMinutes: Int,
    onTimeoutMinutesChange: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    val strings = DesktopStrings.get(currentLanguage)
    val timeouts = listOf(1 to strings.min1, 5 to strings.min5, 15 to strings.min15, 30 to strings.min30, 0 to strings.minNever)
    val propagateDeletion by vaultState.defaultPropagateDeletion.collectAsState()
    var launchOnStartup by remember { mutableStateOf(DesktopStartupManager.isLaunchOnStartup) }
    var startMinimized by remember { mutableStateOf(DesktopStartupManager.isStartMinimized) }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1E293B),
        title = { Text(strings.settings, color = Color.White) },
        text = {
            Column(
                modifier = Modifier.width(460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                SettingsChoice(
                    label = strings.language,
                    tag = "language",
                    options = AppLanguage.entries.map { it to it.displayName },
                    selected = currentLanguage,
                    onSelect = onLanguageChange
                )
                SettingsChoice(
                    label = strings.autoLockTimeout,
                    tag = "timeout",
                    options = timeouts,
                    selected = currentTimeoutMinutes,
                    onSelect = onTimeoutMinutesChange
                )
                Column {
                    Text(strings.storageLocation, fontWeight = FontWeight.SemiBold, color = Color.White)
                    SelectionContainer {
                        Text(vaultState.vaultStorageDir.absolutePath, fontSize = 12.sp, color = Color(0xFF94A3B8))
                    }
                }
                SettingsSwitch("Propagate deletions to paired devices by default", propagateDeletion, "propagateDeletion") {
                    vaultState.setDefaultPropagateDeletion(it)
                }
                SettingsSwitch("Launch CalreBex on startup", launchOnStartup, "launchOnStartup") {
                    DesktopStartupManager.isLaunchOnStartup = it
                    launchOnStartup = it
                }
                SettingsSwitch("Start minimized to the tray", startMinimized, "startMinimized") {
                    DesktopStartupManager.isStartMinimized = it
                    startMinimized = it
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(strings.close) } }
    )
}

/** A label over a button that shows the current choice and opens a menu of the others. */
@Composable
private fun <T> SettingsChoice(
    label: String,
    tag: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text(label, fontWeight = FontWeight.SemiBold, color = Color.White)
        Box {
            OutlinedButton(onClick = { expanded = true }, modifier = Modifier.testTag(tag)) {
                Text(options.firstOrNull { it.first == selected }?.second ?: selected.toString())
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { (value, text) ->
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = {
                            expanded = false
                            onSelect(value)
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun SettingsSwitch(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
