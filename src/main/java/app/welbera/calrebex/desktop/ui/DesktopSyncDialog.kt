package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.welbera.calrebex.core.sync.model.PeerDevice
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.desktop.sync.DesktopBackgroundSyncDaemon
import kotlinx.serialization.json.Json

/**
 * LAN sync: this PC's identity and QR code, the pairing request waiting for a decision, the peers
 * seen on the network and the peers already paired.
 */
@Composable
fun DesktopSyncDialog(
    vaultState: DesktopVaultState,
    syncDaemon: DesktopBackgroundSyncDaemon,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val pendingRequest by syncDaemon.pendingAuthRequest.collectAsState()
    val activePin by syncDaemon.activePin.collectAsState()
    val syncStatus by syncDaemon.syncStatus.collectAsState()
    val isSyncing by syncDaemon.isSyncing.collectAsState()
    val automaticSync by syncDaemon.automaticSyncEnabled.collectAsState()
    val pairedPeers by vaultState.peerStore.pairedPeers.collectAsState()
    // The listener exists only while the daemon runs; before start() nothing has been discovered.
    val discoveredPeers = syncDaemon.listener?.discoveredPeers?.collectAsState()?.value?.values?.toList() ?: emptyList()

    // Shared by every row, so one manual sync runs at a time and its PIN and outcome show here.
    val isManualSyncing = remember { mutableStateOf(false) }
    val manualSyncStatusText = remember { mutableStateOf("") }
    val activeSasPin = remember { mutableStateOf("") }

    // The QR code carries the same PeerDevice JSON the LAN announcer sends.
    val qrContent = Json.encodeToString(PeerDevice.serializer(), syncDaemon.localDevice)
    val qrImage = remember(qrContent) { QrCodeGenerator.generateBufferedImage(qrContent).toComposeImageBitmap() }

    // The card sets its own width, so the platform default width must not cap it.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier.width(720.dp).height(640.dp).padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Lan, contentDescription = null, modifier = Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        Text("LAN Sync", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Automatic sync", color = Color(0xFF94A3B8), fontSize = 12.sp)
                        Switch(checked = automaticSync, onCheckedChange = { syncDaemon.setAutomaticSyncEnabled(it) })
                        Button(
                            onClick = { syncDaemon.triggerSyncNow(manual = true) },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primaryContainer,
                                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                            )
                        ) {
                            Icon(Icons.Default.CloudSync, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("Scan now", fontSize = 12.sp)
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Daemon status, then the PIN of an outgoing session and the manual sync's own
                // progress when there is one.
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = Color(0xFF0F172A)) {
                    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        Text(syncStatus, color = Color(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        val shownPin = activeSasPin.value.ifEmpty { activePin.orEmpty() }
                        if (shownPin.isNotEmpty()) {
                            Text("PIN: $shownPin", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        }
                        val manualText = manualSyncStatusText.value
                        if (manualText.isNotEmpty()) {
                            val failed = manualText.startsWith("Error") || manualText.startsWith("Sync failed")
                            Text(manualText, color = if (failed) Color(0xFFEF4444) else Color(0xFF94A3B8), fontSize = 12.sp)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))

                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // A peer that is not yet trusted waits in the daemon until Approve or Reject
                    // completes its decision; the other device shows the same PIN meanwhile.
                    pendingRequest?.let { request ->
                        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFF0F172A)) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(
                                    "${request.peer.deviceName} (${request.peer.hostAddress}) asks to pair",
                                    color = Color.White,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text("Approve only if the other device shows the same PIN.", color = Color(0xFF94A3B8), fontSize = 12.sp)
                                Spacer(Modifier.height(8.dp))
                                Text(request.pin, color = Color(0xFF38BDF8), fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                                Spacer(Modifier.height(8.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Button(
                                        onClick = { request.decision.complete(true) },
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                                    ) { Text("Approve") }
                                    OutlinedButton(onClick = { request.decision.complete(false) }) {
                                        Text("Reject", color = Color(0xFFEF4444))
                                    }
                                }
                            }
                        }
                    }

                    Text("This PC", color = Color.White, fontWeight = FontWeight.SemiBold)
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFF0F172A)) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Image(qrImage, contentDescription = "Pairing QR code", modifier = Modifier.size(140.dp))
                            Spacer(Modifier.width(16.dp))
                            Column {
                                Text(syncDaemon.localDevice.deviceName, color = Color.White, fontWeight = FontWeight.Medium)
                                Spacer(Modifier.height(6.dp))
                                Text("Fingerprint", color = Color(0xFF64748B), fontSize = 11.sp)
                                Text(syncDaemon.fingerprint, color = Color(0xFF94A3B8), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                                Spacer(Modifier.height(6.dp))
                                Text("Device ID: ${syncDaemon.localDevice.deviceId}", color = Color(0xFF64748B), fontSize = 11.sp)
                            }
                        }
                    }

                    Text("Discovered peers", color = Color.White, fontWeight = FontWeight.SemiBold)
                    if (discoveredPeers.isEmpty()) {
                        Text("No peers found on the network yet.", color = Color(0xFF94A3B8), fontSize = 12.sp)
                    }
                    discoveredPeers.forEach { peer ->
                        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFF0F172A)) {
                            DeviceRowContent(
                                peer = peer,
                                isTrusted = pairedPeers.any { !it.revoked && it.deviceId == peer.deviceId && it.certFingerprint == peer.certFingerprint },
                                isSyncing = isSyncing || isManualSyncing.value,
                                isManualSyncing = isManualSyncing,
                                manualSyncStatusText = manualSyncStatusText,
                                vaultState = vaultState,
                                syncExecutor = syncDaemon.syncExecutor,
                                activeSasPin = activeSasPin,
                                coroutineScope = scope
                            )
                        }
                    }

                    Text("Paired peers", color = Color.White, fontWeight = FontWeight.SemiBold)
                    if (pairedPeers.isEmpty()) {
                        Text("No paired peers.", color = Color(0xFF94A3B8), fontSize = 12.sp)
                    }
                    pairedPeers.forEach { peer ->
                        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFF0F172A)) {
                            DesktopSyncPeerRow(
                                peer = peer,
                                discoveredList = discoveredPeers,
                                scope = scope,
                                executor = syncDaemon.syncExecutor,
                                vaultState = vaultState,
                                isSyncing = isSyncing || isManualSyncing.value,
                                isManualSyncing = isManualSyncing,
                                manualSyncStatusText = manualSyncStatusText,
                                activeSasPin = activeSasPin
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Button(onClick = onDismiss) { Text("Close") }
                }
            }
        }
    }
}
