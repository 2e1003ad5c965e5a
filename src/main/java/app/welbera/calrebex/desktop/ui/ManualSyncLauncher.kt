/*
 * Runs one manual sync with a single peer each time it is invoked, which lets an instance serve as
 * a plain callback. It launches a coroutine that flags the sync as running and opens a TLS client
 * socket on the IO dispatcher. The socket goes to the executor, and then the vault is reloaded on
 * the main dispatcher. Progress and results are written to the shared status text, and the syncing
 * flag and PIN are reset however the run ends.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import app.welbera.calrebex.core.sync.model.PeerDevice
import app.welbera.calrebex.core.sync.net.SyncEngineExecutor
import app.welbera.calrebex.core.sync.net.TlsSecurityHelper
import app.welbera.calrebex.desktop.state.DesktopVaultState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManualSyncLauncher(
    private val coroutineScope: CoroutineScope,
    private val peer: PeerDevice,
    private val isManualSyncing: MutableState<Boolean>,
    private val manualSyncStatusText: MutableState<String>,
    private val syncExecutor: SyncEngineExecutor,
    private val vaultState: DesktopVaultState,
    private val activeSasPin: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            isManualSyncing.value = true
            manualSyncStatusText.value = "Connecting to ${peer.deviceName} (${peer.hostAddress})..."
            try {
                withContext(Dispatchers.IO) {
                    val context = TlsSecurityHelper.createClientSslContext(null)
                    println("[DesktopSync] Connecting to ${peer.hostAddress}:${peer.port}...")
                    val socket = context.socketFactory.createSocket(peer.hostAddress, peer.port)
                    manualSyncStatusText.value = "Authorizing with peer..."
                    // The callback receives the SAS PIN that the remote device has to confirm
                    val plan = syncExecutor.syncWithRemotePeer(socket, peer, { pin ->
                        activeSasPin.value = pin
                        manualSyncStatusText.value = "Confirming PIN: $pin on remote device..."
                    })
                    // The executor has already applied the plan through onLocalManifestUpdated, so the
                    // reload below reads what was just written.
                    withContext(Dispatchers.Main) {
                        vaultState.reloadFromDisk()
                        // A plan with 3 pulls and 1 push shows "Pulled: 3, Pushed: 1".
                        manualSyncStatusText.value = "Sync complete! Pulled: ${plan.pulls.size}, Pushed: ${plan.pushes.size}"
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    // An exception without a message shows as "Sync failed: null".
                    manualSyncStatusText.value = "Sync failed: ${e.message}"
                }
            } finally {
                // This runs after success, failure or cancellation, so the UI never stays stuck in
                // the syncing state or keeps showing a stale PIN.
                isManualSyncing.value = false
                activeSasPin.value = ""
            }
        }
    }
}
