/*
 * Runs real daemons over loopback to check discovery, peer expiry and sync sessions started
 * automatically or on demand. In withDiscoveredPeer the second side runs only a TLS server and an
 * announcer, so the first side's daemon must find it through its listener and connect to the
 * announced port. Tests then wait on vault item flows, isSyncing and syncProgressEvents. All
 * coroutines share one SupervisorJob scope, which is cancelled at the end of each test.
 */
package app.welbera.calrebex.desktop.sync

import app.welbera.calrebex.core.sync.model.PeerDevice
import app.welbera.calrebex.core.sync.model.PeerPlatform
import app.welbera.calrebex.core.sync.model.SyncProgressEvent
import app.welbera.calrebex.core.sync.net.LanDiscoveryAnnouncer
import app.welbera.calrebex.core.sync.net.LanDiscoveryListener
import app.welbera.calrebex.core.sync.net.TlsSecurityHelper
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The started daemon binds the fixed ports 43885 and 43884, so only one runs at a time. Beacons go
 * to 127.0.0.1, where the socket bound last on the discovery port receives them.
 */
class DesktopBackgroundSyncDaemonTest {
    /**
     * A system property, so it applies to every announcer in the test JVM from the first instance
     * on.
     */
    init {
        System.setProperty(LanDiscoveryAnnouncer.ADDRESS_PROPERTY, "127.0.0.1")
    }

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Starts [a]'s daemon; [b]'s executor serves a loopback port that [b]'s beacon announces. */
    private fun withDiscoveredPeer(a: Side, b: Side, body: suspend CoroutineScope.() -> Unit) = runBlocking {
        // Port 0 picks a free loopback port. The server presents b's own key pair and certificate.
        val server = TlsSecurityHelper.createServerSslContext(b.daemon.keyPair, b.daemon.selfCert).serverSocketFactory
            .createServerSocket(0, 5, InetAddress.getLoopbackAddress())
        try {
            scope.launch {
                // Each accepted socket is served in its own child, so sessions can overlap.
                // runCatching ends the loop quietly once the server socket closes.
                runCatching { while (true) server.accept().let { s -> launch { s.use { runCatching { b.daemon.syncExecutor.runServerSession(it) } } } } }
            }
            a.daemon.start(scope)
            // Only a beacon carrying the server's port is started for b, so a reaches b through
            // discovery without b's daemon running.
            LanDiscoveryAnnouncer(b.daemon.localDevice.copy(port = server.localPort)).start(scope)
            withTimeout(60_000) {
                // The timeout covers both the discovery wait and the body.
                a.daemon.listener!!.discoveredPeers.first { b.daemon.localDeviceId in it }
                body()
            }
        } finally {
            a.daemon.stop()
            server.close()
            scope.cancel()
        }
    }

    @Test
    fun runningDaemonIsDiscoveredWhileOwnBeaconsAreIgnoredAndSilentPeersDropped() = runBlocking {
        val a = Side()
        try {
            a.daemon.start(scope)
            // The listener binds after the daemon, so it is the socket that receives the beacons,
            // a's included.
            delay(500)
            val other = PeerDevice("other-device", "Phone", PeerPlatform.ANDROID, "0.0.0.0", 1, "ff")
            // The listener takes other's id as its own, so other's beacons must be ignored while
            // third-device and a's daemon are listed.
            val listener = LanDiscoveryListener(other.deviceId).apply { start(scope) }
            delay(500)
            LanDiscoveryAnnouncer(other).start(scope)
            LanDiscoveryAnnouncer(other.copy(deviceId = "third-device", port = 2)).start(scope)
            val seen = withTimeout(15_000) {
                listener.discoveredPeers.first { a.daemon.localDeviceId in it && "third-device" in it }
            }
            // The entry is a's advertised device with the host set to the beacon's sender address.
            assertEquals(a.daemon.localDevice.copy(hostAddress = "127.0.0.1"), seen[a.daemon.localDeviceId])

            a.daemon.stop()
            // Once a stops announcing, its entry must expire. third-device keeps announcing and
            // stays listed.
            val later = withTimeout(25_000) { listener.discoveredPeers.first { a.daemon.localDeviceId !in it } }
            assertEquals(listOf(true, false), listOf("third-device" in later, other.deviceId in later))
            listener.stop()
        } finally {
            a.daemon.stop()
            scope.cancel()
        }
    }

    @Test
    fun localChangeSyncsToTrustedDiscoveredPeerOnlyWhileAutomaticSyncIsOn() {
        val a = Side()
        val b = Side()
        pair(a, b)
        a.daemon.setAutomaticSyncEnabled(true)
        withDiscoveredPeer(a, b) {
            a.add("auto.txt")
            b.vault.vaultItems.first { items -> items.any { it.displayName == "auto.txt" } }
            // A's own apply rewrites its item list at the session's end; change A only after it.
            a.daemon.isSyncing.first { !it }

            a.daemon.setAutomaticSyncEnabled(false)
            a.add("manual.txt")
            // Three seconds without the item shows that no automatic session ran; the manual
            // trigger still syncs.
            delay(3_000)
            assertFalse("manual.txt" in b.names())
            a.daemon.triggerSyncNow(manual = true)
            b.vault.vaultItems.first { items -> items.any { it.displayName == "manual.txt" } }
        }
    }

    @Test
    fun progressEventsReachTheFlowAndIsSyncingEndsFalseAfterSuccessAndFailure() {
        val a = Side()
        val b = Side()
        pair(a, b)
        a.daemon.setAutomaticSyncEnabled(false)
        withDiscoveredPeer(a, b) {
            a.add("p.txt")
            // An undispatched start subscribes before the trigger, so no early event is missed.
            val firstRun = async(start = CoroutineStart.UNDISPATCHED) { a.daemon.syncProgressEvents.take(3).toList() }
            a.daemon.triggerSyncNow(manual = true)
            val events = firstRun.await()
            assertEquals(listOf("Started", "Progress", "Completed"), events.map { it::class.simpleName })
            // Completed names the peer and counts one push and nothing else.
            assertEquals(SyncProgressEvent.Completed(b.daemon.localDevice.deviceName, 0, 1, 0, 0), events.last())
            a.daemon.isSyncing.first { !it }

            // B no longer trusts A and rejects its request: the session fails after Started.
            b.vault.peerStore.revokePeer(a.daemon.localDeviceId)
            // Refuses b's pending request, so the failure comes from the rejection rather than a
            // timeout.
            launch { b.daemon.pendingAuthRequest.filterNotNull().first().decision.complete(false) }
            val secondRun = async(start = CoroutineStart.UNDISPATCHED) { a.daemon.syncProgressEvents.take(2).toList() }
            a.daemon.triggerSyncNow(manual = true)
            assertEquals(listOf("Started", "Failed"), secondRun.await().map { it::class.simpleName })
            a.daemon.isSyncing.first { !it }
        }
    }
}
