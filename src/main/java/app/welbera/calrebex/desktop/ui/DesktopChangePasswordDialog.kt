package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welbera.calrebex.desktop.i18n.Translation
import app.welbera.calrebex.desktop.state.DesktopVaultState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Current, new and confirm fields. The two new entries must match before changePassphrase runs;
 * its own message (success or the reason it refused) is shown as it returns. Every vault file is
 * re-encrypted, so the change runs off the UI thread.
 */
@Composable
fun DesktopChangePasswordDialog(vaultState: DesktopVaultState, onDismiss: () -> Unit) {
    val strings = remember { Translation() }
    var current by remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Pair(success, message); null until the first attempt.
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    @Composable
    fun field(label: String, value: String, tag: String, onChange: (String) -> Unit) = OutlinedTextField(
        value = value,
        onValueChange = { onChange(it); result = null },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = Color(0xFF1E293B),
        title = { Text(strings.changePassword, color = Color.White) },
        text = {
            Column(modifier = Modifier.width(380.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                field("Current passphrase", current, "currentPassphrase") { current = it }
                field("New passphrase", newPass, "newPassphrase") { newPass = it }
                field("Confirm new passphrase", confirm, "confirmNewPassphrase") { confirm = it }
                result?.let { (ok, message) ->
                    Text(
                        message,
                        color = if (ok) Color(0xFF10B981) else Color(0xFFEF4444),
                        fontSize = 13.sp,
                        modifier = Modifier.testTag("changeResult")
                    )
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !busy,
                modifier = Modifier.testTag("changePassphraseButton"),
                onClick = {
                    if (newPass != confirm) {
                        result = Pair(false, "New passphrases do not match")
                    } else {
                        busy = true
                        scope.launch {
                            result = withContext(Dispatchers.Default) { vaultState.changePassphrase(current, newPass) }
                            busy = false
                        }
                    }
                }
            ) { Text(strings.changePassword) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(strings.close) }
        }
    )
}
