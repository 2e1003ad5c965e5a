/*
 * Draws one peer-device row: a platform icon, the device name with an optional trusted label, its
 * host and port, and a button that starts a manual sync. The button's click callback is a
 * ManualSyncLauncher built from the shared mutable states passed in, so sync progress, status text
 * and the PIN are written into state the caller owns. The button's icon and label are chosen from
 * isTrusted and isSyncing, and isTrusted wins when both are true.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.welbera.calrebex.core.sync.model.PeerDevice
import app.welbera.calrebex.core.sync.model.PeerPlatform
import app.welbera.calrebex.core.sync.net.SyncEngineExecutor
import app.welbera.calrebex.desktop.state.DesktopVaultState

import kotlinx.coroutines.CoroutineScope

/**
 * Inner content of a device row: icon, name + trusted badge, endpoint, and
 * the manual-sync button.
 */
@Composable
internal fun DeviceRowContent(
    peer: PeerDevice,
    isTrusted: Boolean,
    isSyncing: Boolean,
    isManualSyncing: MutableState<Boolean>,
    manualSyncStatusText: MutableState<String>,
    vaultState: DesktopVaultState,
    syncExecutor: SyncEngineExecutor,
    activeSasPin: MutableState<String>,
    coroutineScope: CoroutineScope,
) {
    // SpaceBetween pushes the icon-and-text group to the left edge and the sync button to the
    // right edge.
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Every platform other than ANDROID falls back to the computer icon, and the enum name
            // serves as the accessibility description.
            Icon(
                imageVector = if (peer.platform == PeerPlatform.ANDROID) {
                    Icons.Default.Smartphone
                } else {
                    Icons.Default.Computer
                },
                contentDescription = peer.platform.name,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = peer.deviceName, color = Color.White, fontWeight = FontWeight.Medium)
                    // The spacer sits inside the if, so untrusted peers get no trailing gap after
                    // the name.
                    if (isTrusted) {
                        Spacer(Modifier.width(6.dp))
                        Text(text = "[Trusted]", color = Color(0xFF10B981), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // The endpoint is shown as host, colon, port; for example, host "desk" with port
                // 8443 reads "desk:8443".
                Text(text = "${peer.hostAddress}:${peer.port}", color = Color(0xFF94A3B8), fontSize = 12.sp)
            }
        }

        // A new ManualSyncLauncher instance is built on each recomposition, using the current peer
        // and state holders.
        Button(
            // ManualSyncLauncher is itself the click callback: it connects over TLS, shows the PIN
            // through activeSasPin and leaves the outcome in the status text.
            onClick = ManualSyncLauncher(coroutineScope, peer, isManualSyncing, manualSyncStatusText, syncExecutor, vaultState, activeSasPin),
            // Disabled while a sync is in progress or when the peer is already trusted.
            enabled = !isSyncing && !isTrusted,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        ) {
            // The icon switches to a check mark once the peer is trusted, but its content
            // description stays "Sync" in both cases.
            Icon(
                imageVector = if (isTrusted) Icons.Default.CheckCircle else Icons.Default.Sync,
                contentDescription = "Sync",
            )
            Spacer(Modifier.width(8.dp))
            // The when checks isTrusted first, so a trusted peer reads "MS ACTIVE" even while
            // isSyncing is true. An untrusted peer that is syncing reads "SYNCING" on a disabled
            // button, and an untrusted idle peer reads "SYNC".
            Text(
                when {
                    isTrusted -> "MS ACTIVE"
                    isSyncing -> "SYNCING"
                    else      -> "SYNC"
                },
            )
        }
    }
}
