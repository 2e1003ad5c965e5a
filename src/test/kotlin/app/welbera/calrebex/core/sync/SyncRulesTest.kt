/*
 * Tests the sync rules: the diff engine's action for each local/remote pair, the per-peer
 * scheduler, the change journal's reload and duplicate rejection under threads, the paired-peer
 * store's pinning and revocation, and a persisted TLS identity with pinned client handshakes. All
 * tests share one temp directory and use their own file names inside it.
 */
package app.welbera.calrebex.core.sync

import app.welbera.calrebex.core.sync.engine.PeerSyncScheduler
import app.welbera.calrebex.core.sync.engine.SyncDiffEngine
import app.welbera.calrebex.core.sync.model.PairedPeer
import app.welbera.calrebex.core.sync.model.PeerDevice
import app.welbera.calrebex.core.sync.model.PeerPlatform
import app.welbera.calrebex.core.sync.model.SyncAction
import app.welbera.calrebex.core.sync.model.SyncManifest
import app.welbera.calrebex.core.sync.model.SyncManifestItem
import app.welbera.calrebex.core.sync.net.TlsSecurityHelper
import app.welbera.calrebex.core.sync.store.PersistentPeerStore
import app.welbera.calrebex.core.sync.store.SyncChangeJournal
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking

class SyncRulesTest {
    /**
     * Each test writes to a distinct file name here, so stored state from one test does not feed
     * another.
     */
    private val dir: File = createTempDirectory("calrebex-sync").toFile()

    /**
     * The defaults describe a live item from origin A at sequence 1. Tests override only the field
     * a rule depends on, and assertions compare whole records.
     */
    private fun item(uuid: String, sha: String = "aa", at: Long = 100L, origin: String? = "A", seq: Long = 1, deleted: Boolean = false, propagate: Boolean = true, folder: String? = null, name: String = "photo.png") =
        SyncManifestItem(uuid, "$uuid.enc", name, "image/png", "PHOTOS", folder, 3, sha, updatedAtEpochMs = at, originDeviceId = origin, originSequence = seq, deleted = deleted, propagateDeletion = propagate)

    /**
     * Both manifests share version "v", so the engine accepts them. "My Tab 2" is the peer name
     * that shows up in conflict-copy names.
     */
    private fun plan(local: List<SyncManifestItem>, remote: List<SyncManifestItem>) =
        SyncDiffEngine.computeSyncPlan(SyncManifest("v", 0, local), SyncManifest("v", 0, remote), "My Tab 2").actions

    @Test
    fun diffEnginePlansEachKindByItsRule() {
        // Manifests with different version strings are rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { SyncDiffEngine.computeSyncPlan(SyncManifest("v", 0, emptyList()), SyncManifest("w", 0, emptyList())) }
        // Only-one-side items push or pull; a tombstone known to one side alone does nothing.
        assertEquals(
            listOf(SyncAction.Push(item("l")), SyncAction.Pull(item("r"))),
            plan(listOf(item("l"), item("x", deleted = true)), listOf(item("r"), item("y", deleted = true)))
        )
        // A local tombstone against a live remote item deletes on the remote. With
        // propagateDeletion off, the same pair does nothing.
        assertEquals(listOf(SyncAction.DeleteRemote(item("d", deleted = true))), plan(listOf(item("d", deleted = true)), listOf(item("d"))))
        assertEquals(listOf(SyncAction.NoOp("d")), plan(listOf(item("d", deleted = true, propagate = false)), listOf(item("d"))))
        // The mirror case deletes locally, and two tombstones need nothing.
        assertEquals(listOf(SyncAction.DeleteLocal(item("d", deleted = true))), plan(listOf(item("d")), listOf(item("d", deleted = true))))
        assertEquals(listOf(SyncAction.NoOp("d")), plan(listOf(item("d", deleted = true)), listOf(item("d", deleted = true))))

        // Different payloads fork one copy whose id both sides derive alike; a blank hash never forks.
        val fork = plan(listOf(item("c", sha = "AA")), listOf(item("c", sha = "bb", at = 0))).single() as SyncAction.ForkConflict
        // Sides are swapped and the case of the hashes differs, yet the conflict id comes out the
        // same, so both peers create one shared copy.
        val mirrored = plan(listOf(item("c", sha = "bb")), listOf(item("c", sha = "aa"))).single() as SyncAction.ForkConflict
        assertEquals(fork.conflictCopyUuid, mirrored.conflictCopyUuid)
        assertEquals("${fork.conflictCopyUuid}.enc", fork.conflictCopyEncryptedPath)
        // The copy name puts the peer name, with its space turned into an underscore, and a
        // timestamp before the extension.
        assertTrue(fork.conflictCopyDisplayName.matches(Regex("""photo \(Conflict from My_Tab_2 \d{4}-\d\d-\d\d_\d\d-\d\d\)\.png""")))
        // Once the conflict copy already exists locally, the same mismatch forks no further copy.
        assertEquals(emptyList(), plan(listOf(item("c", sha = "aa"), item(fork.conflictCopyUuid)), listOf(item("c", sha = "bb"))).filterIsInstance<SyncAction.ForkConflict>())
        assertEquals(listOf(SyncAction.NoOp("c")), plan(listOf(item("c", sha = "")), listOf(item("c", sha = "bb"))))

        // Metadata: a higher sequence of the same origin wins over time; otherwise the newer change.
        val moved = item("m", folder = "Trips", at = 50, seq = 2)
        // Same origin A at sequence 2 beats sequence 1 even though its time, 50, is older than
        // 100.
        assertEquals(listOf(SyncAction.UpdateMetadata(item("m"), moved)), plan(listOf(item("m")), listOf(moved)))
        // Reversed, local sequence 2 is kept against remote sequence 1, even though the remote
        // time of 500 is newer.
        assertEquals(listOf(SyncAction.NoOp("m")), plan(listOf(moved), listOf(item("m", at = 500))))
        val renamed = item("m", name = "b.png", at = 200, origin = "B")
        // With different origins, time decides: B's 200 beats A's 100, and A's older change loses
        // when the sides swap.
        assertEquals(listOf(SyncAction.UpdateMetadata(item("m"), renamed)), plan(listOf(item("m")), listOf(renamed)))
        assertEquals(listOf(SyncAction.NoOp("m")), plan(listOf(renamed), listOf(item("m"))))
    }

    @Test
    fun schedulerDebouncesPerPeerButNeverRunsTwoSyncsWithOnePeer() = runBlocking {
        // One concurrency slot and a 60-second minimum gap between attempts per peer.
        val scheduler = PeerSyncScheduler(maxConcurrency = 1, minIntervalBetweenAttemptsMs = 60_000)
        val peers = listOf("p1", "p2", "self").map { PeerDevice(it, it, PeerPlatform.DESKTOP_LINUX, "h", 1, "f") }
        val ran = mutableListOf<String>()
        val gate = CompletableDeferred<Unit>()
        // The filter leaves out self. Each p1/p2 job waits on gate, so both are still pending when
        // the forced call runs.
        val first = scheduler.scheduleFanOut(peers, this, { it.deviceId != "self" }) {
            gate.await()
            ran += it.deviceId
            if (it.deviceId == "p1") error("p1 failed")
        }
        // p1 and p2 are still in flight, so even a forced fan-out only adds the newly eligible peer.
        val forced = scheduler.scheduleFanOut(peers, this, { true }, force = true) { ran += "forced " + it.deviceId }
        // The first fan-out takes p1 and p2; the forced one adds only self.
        assertEquals(listOf(2, 1), listOf(first.size, forced.size))
        gate.complete(Unit)
        (first + forced).joinAll()
        // p1's error does not stop p2 or leave a sync counted as active.
        assertEquals(listOf("forced self", "p1", "p2"), ran.sorted())
        assertEquals(0, scheduler.activeSyncCount())

        // Within the minimum gap an unforced fan-out schedules nothing, while force starts a peer
        // that is no longer in flight.
        assertEquals(emptyList(), scheduler.scheduleFanOut(peers, this, { true }) { ran += "again" })
        scheduler.scheduleFanOut(peers.take(1), this, { true }, force = true) { ran += "forced again" }.joinAll()
        assertEquals("forced again", ran.last())
    }

    @Test
    fun journalReloadsItsSequenceAndRejectsSeenChanges() {
        val file = File(dir, "journal.json")
        val journal = SyncChangeJournal(file)
        // A local change id is the device id and the sequence joined by a colon.
        assertEquals("dev:1", journal.nextLocalChange("dev", "u1", "UPSERT", "aa").changeId)
        assertTrue(journal.recordReceivedChange("peer:7", "peer", 7, "u2", "UPSERT"))
        assertFalse(journal.recordReceivedChange("peer:7", "peer", 7, "u2", "UPSERT"))
        // A blank change id with a new peer sequence is still accepted.
        assertTrue(journal.recordReceivedChange("", "peer", 8, "u2", "UPSERT"))

        val reloaded = SyncChangeJournal(file)
        // Only local changes advance the reloaded sequence; received entries do not.
        assertEquals(1, reloaded.getLocalSequence())
        assertFalse(reloaded.recordReceivedChange("peer:7", "peer", 7, "u2", "UPSERT"))
        // The journal's own local change also counts as already seen.
        assertFalse(reloaded.recordReceivedChange("dev:1", "dev", 1, "u1", "UPSERT"))
        assertEquals("dev:2", reloaded.nextLocalChange("dev", "u3", "DELETE", deleted = true).changeId)
        // All four entries survive in recording order, including both received u2 changes.
        assertEquals(listOf("u1", "u2", "u2", "u3"), reloaded.getAllEntries().map { it.itemUuid })
        // A journal that no longer reads must not hand out the ids it already issued.
        file.writeText("{broken")
        assertTrue(SyncChangeJournal(file).nextLocalChange("dev", "u4", "UPSERT").originSequence > 2)
    }

    @Test
    fun journalRecordsEachChangeOnceAndSavesTheNewestStateWhenThreadsRecordAtOnce() {
        val file = File(dir, "busy-journal.json")
        val journal = SyncChangeJournal(file)
        // Forty rounds of four threads, each racing on the same received change and adding its own
        // local change.
        repeat(40) { round ->
            val start = CyclicBarrier(4)
            val accepted = AtomicInteger()
            List(4) { t ->
                thread {
                    start.await()
                    if (journal.recordReceivedChange("peer:$round", "peer", round.toLong(), "r$round", "UPSERT")) accepted.incrementAndGet()
                    journal.nextLocalChange("dev", "l$round-$t", "UPSERT")
                }
            }.forEach { it.join() }
            // Exactly one thread may accept the shared change in each round.
            assertEquals(1, accepted.get(), "round $round")
            // After each round the saved file must equal memory, so the last write carries the
            // newest state.
            assertEquals(journal.getAllEntries(), SyncChangeJournal(file).getAllEntries(), "round $round")
        }
    }

    @Test
    fun peerStoreTrustsOnlyThePinnedFingerprintUntilRevoked() {
        val file = File(dir, "peers.json")
        val store = PersistentPeerStore(file)
        store.savePairedPeer(PairedPeer("d1", "Phone", PeerPlatform.ANDROID, "fp1", 1L))
        // Saving the same device id again replaces the pinned fingerprint, so only fp2 is trusted.
        store.savePairedPeer(PairedPeer("d1", "Phone", PeerPlatform.ANDROID, "fp2", 2L))
        assertTrue(store.isPeerTrusted("d1", "fp2"))
        assertFalse(store.isPeerTrusted("d1", "fp1") || store.isPeerTrusted("d2", "fp2"))
        store.updateWatermarks("d1", acknowledgedOutboundSeq = 5, receivedInboundSeq = 9)
        // A lower outbound watermark is ignored and an omitted inbound one keeps its value, as the
        // reloaded 5 and 9 show.
        store.updateWatermarks("d1", acknowledgedOutboundSeq = 3)

        // Revocation is saved and ends trust, but the peer and its watermarks stay until it is
        // removed.
        store.revokePeer("d1")
        val reloaded = PersistentPeerStore(file)
        val peer = reloaded.getPairedPeers().single()
        assertEquals(Triple(true, 5L, 9L), Triple(peer.revoked, peer.lastAcknowledgedOutboundSeq, peer.lastReceivedInboundSeq))
        assertFalse(reloaded.isPeerTrusted("d1", "fp2"))
        assertEquals(emptyList(), reloaded.getActiveTrustedPeers())
        reloaded.removePairedPeer("d1")
        assertEquals(emptyList(), PersistentPeerStore(file).getPairedPeers())
    }

    @Test
    fun tlsIdentityIsKeptAndAPinnedClientRefusesAnotherServer() {
        // The identity is stored in dir, so loading it again gives a certificate with the same
        // fingerprint.
        val (keys, cert) = TlsSecurityHelper.loadOrGeneratePersistentIdentity(dir, "dev-1")
        val fingerprint = TlsSecurityHelper.computeFingerprint(cert)
        // The fingerprint is lowercase hex of SHA-256 over the certificate's DER encoding.
        assertEquals(MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }, fingerprint)
        assertEquals(fingerprint, TlsSecurityHelper.computeFingerprint(TlsSecurityHelper.loadOrGeneratePersistentIdentity(dir, "dev-1").second))
        val otherCert = TlsSecurityHelper.loadOrGeneratePersistentIdentity(File(dir, "other"), "dev-2").second

        val server = TlsSecurityHelper.createServerSslContext(keys, cert).serverSocketFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // The server answers up to three connections with one byte. runCatching keeps a failed
        // handshake from ending the loop.
        thread { repeat(3) { runCatching { server.accept().use { it.getOutputStream().write(7) } } } }
        fun handshake(pinned: java.security.cert.X509Certificate?) = runCatching {
            (TlsSecurityHelper.createClientSslContext(pinned).socketFactory.createSocket("127.0.0.1", server.localPort) as SSLSocket).use { it.inputStream.read() }
        }
        // An unpinned client and a client pinned to this certificate both read the byte; a client
        // pinned to another device's certificate fails.
        assertEquals(7, handshake(null).getOrThrow())
        assertEquals(7, handshake(cert).getOrThrow())
        assertTrue(handshake(otherCert).isFailure)
        server.close()
    }
}
