/*
 * Renders one row for a paired sync peer, with a platform icon, the device name and a shortened
 * certificate fingerprint on the left and the sync and forget actions on the right. The sync
 * button looks the peer up among the currently discovered devices and runs the manual sync in a
 * coroutine on the caller's scope. State is shared through caller-owned MutableState holders:
 * isManualSyncing blocks re-entry, manualSyncStatusText carries progress and errors, and
 * activeSasPin is passed on unchanged. The forget button removes the pairing from the vault's peer
 * store.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welbera.calrebex.core.sync.model.PairedPeer
import app.welbera.calrebex.core.sync.model.PeerDevice
import app.welbera.calrebex.core.sync.model.PeerPlatform
import app.welbera.calrebex.core.sync.net.SyncEngineExecutor
import app.welbera.calrebex.desktop.state.DesktopVaultState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.text.take

// ---------------------------------------------------------------------------
// DesktopSyncPeerRow
// ---------------------------------------------------------------------------

@Composable
internal fun DesktopSyncPeerRow(
    peer: PairedPeer,
    discoveredList: List<PeerDevice>,
    scope: CoroutineScope,
    executor: SyncEngineExecutor,
    vaultState: DesktopVaultState,
    isSyncing: Boolean,
    isManualSyncing: MutableState<Boolean>,
    manualSyncStatusText: MutableState<String>,
    activeSasPin: MutableState<String>
) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Every platform other than ANDROID gets the computer icon, and the enum name serves
            // as the accessibility description.
            Icon(
                imageVector = if (peer.platform == PeerPlatform.ANDROID) Icons.Default.Smartphone else Icons.Default.Computer,
                contentDescription = peer.platform.name,
                tint = Color(0xFF10B981)
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(peer.deviceName, color = Color.White, fontWeight = FontWeight.Medium)
                // take(16) keeps at most the first 16 characters and shorter fingerprints stay
                // whole, but the ellipsis is always appended, so "AB12" shows as "AB12...".
                Text("Fingerprint: ${peer.certFingerprint.take(16)}...", color = Color(0xFF64748B), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This is recomputed on each recomposition and matched only by equal deviceId, so it
            // is null whenever the paired device is not currently discovered.
            val activePeer = discoveredList.find { it.deviceId == peer.deviceId }
            Button(
                onClick = {
                    if (!isManualSyncing.value) {
                        // The flag is set inside the click handler before launch, so a second
                        // click that arrives before the coroutine runs fails the guard and is
                        // ignored.
                        isManualSyncing.value = true
                        manualSyncStatusText.value = "Starting sync..."
                        scope.launch {
                            try {
                                // Without a discovered peer no sync is started, but the finally
                                // block still resets the syncing flag.
                                if (activePeer == null) {
                                    manualSyncStatusText.value = "Error: Peer not discoverable on network"
                                } else {
                                    // ManualSyncLauncher connects over TLS, publishes the PIN
                                    // through activeSasPin and reports its outcome in the status.
                                    ManualSyncLauncher(scope, activePeer, isManualSyncing, manualSyncStatusText, executor, vaultState, activeSasPin)()
                                }
                            } catch (e: Throwable) {
                                // Any Throwable lands here, and a null message produces "Error:
                                // null".
                                manualSyncStatusText.value = "Error: ${e.message}"
                            } finally {
                                // This runs after the no-peer branch, after success and after an
                                // error, so the button accepts a new click afterwards.
                                isManualSyncing.value = false
                            }
                        }
                    }
                },
                enabled = !isSyncing,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) {
                Text("Sync Now")
            }
            IconButton(onClick = {
                vaultState.peerStore.removePairedPeer(peer.deviceId)
            }) {
                Icon(Icons.Default.DeleteForever, contentDescription = "Forget Pairing", tint = Color(0xFFEF4444))
            }
        }
    }
}
