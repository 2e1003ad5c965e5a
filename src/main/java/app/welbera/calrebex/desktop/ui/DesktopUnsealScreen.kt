/*
 * Renders the sealed-vault screen as a passphrase form that either creates a vault or unseals the
 * existing one, chosen by whether DesktopVaultState reports an initialized vault when the screen
 * is first composed. Input, error and busy flags live in remembered state. The Enter key in any
 * field and the button both go through submit(), which validates the input, marks the form busy
 * and runs the vault call on Dispatchers.Default. It then clears busy and shows a message if the
 * call returned false.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welbera.calrebex.desktop.i18n.Translation
import app.welbera.calrebex.desktop.state.DesktopVaultState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shown while the vault is sealed. With no vault on disk yet it creates one (the passphrase is
 * typed twice and both must match); otherwise it unseals the existing one. Key derivation is slow,
 * so it runs off the UI thread while the button shows progress. The fields stay enabled, so they
 * keep focus for a retry after a wrong passphrase.
 */
@Composable
fun DesktopUnsealScreen(vaultState: DesktopVaultState) {
    // Remembered so the translation object is built once per composition, not on every keystroke.
    val strings = remember { Translation() }
    // Read once per visit to this screen: sealing again brings a fresh composition.
    val creating = remember { !vaultState.isVaultInitialized() }
    var passphrase by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Checks run in order, so a blank passphrase in create mode reports "cannot be empty" rather
    // than a mismatch; "   " counts as blank.
    fun submit() {
        // The button is disabled while busy but the Done key is not, so this guard stops a second
        // vault call from starting on top of a pending one.
        if (busy) return
        error = when {
            passphrase.isBlank() -> "Passphrase cannot be empty"
            creating && passphrase != confirm -> "Passphrases do not match"
            else -> null
        }
        // Returns before busy is set, so a rejected form never shows the spinner.
        if (error != null) return
        busy = true
        scope.launch {
            // withContext hands back the Boolean from the vault call, and the code after it runs
            // back in the composition's scope, where the state writes below happen.
            val ok = withContext(Dispatchers.Default) {
                if (creating) vaultState.initializeVault(passphrase) else vaultState.unseal(passphrase)
            }
            busy = false
            // Only the wrong-passphrase text comes from Translation; the create failure text is
            // fixed English.
            if (!ok) error = if (creating) "Could not create the vault" else strings.incorrectPassphrase
        }
    }

    // Shared by both fields; ImeAction.Done makes Enter fire onDone, which calls submit().
    val fieldOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B1120)),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier.width(420.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                BrandVaultLogo(modifier = Modifier.size(72.dp))
                Text(strings.appName, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color.White)
                Text(
                    text = if (creating) strings.createVault else strings.unlockVault,
                    fontSize = 14.sp,
                    color = Color(0xFF94A3B8)
                )
                Spacer(Modifier.height(4.dp))
                // Editing clears any shown error, so an old message never sits under new input.
                OutlinedTextField(
                    value = passphrase,
                    onValueChange = { passphrase = it; error = null },
                    label = { Text(strings.masterPassphrase) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = fieldOptions,
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    modifier = Modifier.fillMaxWidth().testTag("passphrase")
                )
                // Shown in create mode only; when unsealing, confirm stays empty and submit()
                // never reads it.
                if (creating) {
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it; error = null },
                        label = { Text(strings.confirmPassphrase) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = fieldOptions,
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        modifier = Modifier.fillMaxWidth().testTag("confirmPassphrase")
                    )
                }
                error?.let { Text(it, color = Color(0xFFEF4444), fontSize = 13.sp) }
                Button(
                    onClick = { submit() },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(44.dp).testTag("unsealButton")
                ) {
                    // The spinner replaces the label while the vault call runs.
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Text(if (creating) strings.btnCreate else strings.btnUnlock)
                    }
                }
            }
        }
    }
}
