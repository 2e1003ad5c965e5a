package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.welbera.calrebex.core.sync.net.TlsSecurityHelper
import app.welbera.calrebex.desktop.sync.DesktopBackgroundSyncDaemon
import app.welbera.calrebex.testing.sourceFile
import app.welbera.calrebex.testing.unsealedVault
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test

/**
 * PC "A" shows the sync dialog; PC "B" (another vault) presses SYNC on A in its discovered-peer
 * row. A answers on a loopback TLS socket with its daemon's own server session, so the pairing
 * request reaches A's dialog through the daemon's trust prompt.
 */
class DesktopSyncDialogTest {
    @get:Rule
    val rule = createComposeRule()

    private val vaultA = unsealedVault()
    private val daemonA = DesktopBackgroundSyncDaemon(vaultA)
    private val vaultB = unsealedVault().also { it.ingestFile(sourceFile("from-b.txt", "hello from b")) }
    private val daemonB = DesktopBackgroundSyncDaemon(vaultB)
    private val server = TlsSecurityHelper.createServerSslContext(daemonA.keyPair, daemonA.selfCert)
        .serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val bSyncing = mutableStateOf(false)
    private val bStatus = mutableStateOf("")
    private val bPin = mutableStateOf("")
    private val dialogOpen = mutableStateOf(false)

    /** Accepts one connection and runs A's server session on it, as the daemon's accept loop does. */
    private fun serveOnce(): CompletableFuture<Throwable?> = CompletableFuture<Throwable?>().also { done ->
        thread { done.complete(runCatching { server.accept().use { runBlocking { daemonA.syncExecutor.runServerSession(it) } } }.exceptionOrNull()) }
    }

    /** B presses SYNC on A; A's dialog opens once the request is pending. Returns A's session. */
    private fun requestPairing(): CompletableFuture<Throwable?> {
        val session = serveOnce()
        rule.setContent {
            Column {
                DeviceRowContent(
                    daemonA.localDevice.copy(hostAddress = "127.0.0.1", port = server.localPort), false, false,
                    bSyncing, bStatus, vaultB, daemonB.syncExecutor, bPin, rememberCoroutineScope()
                )
                if (dialogOpen.value) DesktopSyncDialog(vaultA, daemonA) {}
            }
        }
        rule.onNodeWithText("SYNC").performClick()
        rule.waitUntil(20_000) { daemonA.pendingAuthRequest.value != null }
        dialogOpen.value = true
        val pin = daemonA.pendingAuthRequest.value!!.pin
        rule.onNodeWithText(pin).assertExists()
        assertEquals(pin, bPin.value, "both sides show the same PIN")
        return session
    }

    private fun waitForB(prefix: String) =
        rule.waitUntil(20_000) { bStatus.value.startsWith(prefix) || bStatus.value.startsWith("Sync failed") }

    @Test
    fun approvePairsAndSyncsThenForgetPairingRemovesTheTrust() {
        try {
            val session = requestPairing()
            rule.onNodeWithText("Approve").performClick()
            waitForB("Sync complete")
            assertEquals("Sync complete! Pulled: 0, Pushed: 1", bStatus.value)
            assertEquals(null, session.get())
            assertTrue(vaultA.vaultItems.value.any { it.displayName == "from-b.txt" })
            assertEquals(1, vaultB.importLogs.value.count { it.errorMessage == "LAN_SYNC" }, "the plan is applied once")
            rule.onNodeWithText("Approve").assertDoesNotExist()

            // B is now paired on A; the daemon is not running, so B is not discoverable.
            rule.onNodeWithText("Fingerprint: ${daemonB.fingerprint.take(16)}...").performScrollTo().assertExists()
            rule.onNodeWithText("Sync Now").performClick()
            rule.onNodeWithText("Error: Peer not discoverable on network").assertExists()

            rule.onNodeWithContentDescription("Forget Pairing").performClick()
            rule.onNodeWithText("No paired peers.").assertExists()
            assertFalse(vaultA.peerStore.isPeerTrusted(daemonB.localDeviceId, daemonB.fingerprint))
        } finally {
            server.close()
        }
    }

    @Test
    fun rejectEndsTheSessionWithAnErrorAndNoPairing() {
        try {
            val session = requestPairing()
            rule.onNodeWithText("Reject").performClick()
            waitForB("Sync failed")
            assertEquals("Sync failed: Sync request rejected by recipient", bStatus.value)
            assertTrue(session.get() is IllegalAccessException)
            rule.onNodeWithText("Reject").assertDoesNotExist()
            rule.onNodeWithText("No paired peers.").assertExists()
            assertTrue(vaultB.peerStore.getPairedPeers().isEmpty())
            // The failed sessions end their count on both sides, so the Sync buttons come back.
            assertFalse(daemonA.isSyncing.value || daemonB.isSyncing.value)
        } finally {
            server.close()
        }
    }
}
