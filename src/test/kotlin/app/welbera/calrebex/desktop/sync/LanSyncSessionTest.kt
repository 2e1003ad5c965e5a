/*
 * Drives single sync sessions between two vaults over a loopback TLS socket, without discovery.
 * session() serves one accepted connection with the server side's executor and connects the client
 * side's executor to it, then returns the client's SyncPlan. The tests check PIN pairing, two-way
 * transfer, conflict copies, deletions with and without propagation, metadata merges, and staging
 * while the receiver is sealed.
 */
package app.welbera.calrebex.desktop.sync

import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.core.sync.model.PairedPeer
import app.welbera.calrebex.core.sync.model.SyncPlan
import app.welbera.calrebex.core.sync.net.TlsSecurityHelper
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.desktop.ui.DesktopAuthRequest
import app.welbera.calrebex.testing.TEST_PASSPHRASE
import app.welbera.calrebex.testing.sourceFile
import app.welbera.calrebex.testing.unsealedVault
import java.io.File
import java.net.InetAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Two vaults in their own homes, each with the daemon that joins its sync executor to it. */
internal class Side {
    val vault: DesktopVaultState = unsealedVault()
    /**
     * The daemon is built on this vault but not started; starting it is up to the test.
     */
    val daemon = DesktopBackgroundSyncDaemon(vault)

    fun item(name: String): VaultItem = vault.vaultItems.value.single { it.displayName == name }
    fun text(name: String): String = String(vault.decryptItemToMemory(item(name))!!)
    fun names(): Set<String> = vault.vaultItems.value.map { it.displayName }.toSet()
    /**
     * The text defaults to the name. The !! fails the test if ingest returns null.
     */
    fun add(name: String, text: String = name) = vault.ingestFile(sourceFile(name, text))!!
}

/** Both peer stores pin the other side's device id and certificate fingerprint. */
internal fun pair(a: Side, b: Side) {
    for ((self, other) in listOf(a to b, b to a)) self.vault.peerStore.savePairedPeer(
        PairedPeer(other.daemon.localDeviceId, other.daemon.localDevice.deviceName, other.daemon.localDevice.platform, other.daemon.fingerprint, 0L)
    )
}

/**
 * One TLS session on loopback: [server]'s executor serves an accepted socket, [client]'s syncs to
 * it. [decide] answers the server's pending auth request, if one is raised.
 */
internal fun session(client: Side, server: Side, onPin: (String) -> Unit = {}, decide: ((DesktopAuthRequest) -> Boolean)? = null): SyncPlan =
    runBlocking(Dispatchers.IO) {
        withTimeout(60_000) {
            // Backlog 1 on a free loopback port; use closes the listener when the block ends.
            TlsSecurityHelper.createServerSslContext(server.daemon.keyPair, server.daemon.selfCert).serverSocketFactory
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listening ->
                    val asker = launch {
                        val request = server.daemon.pendingAuthRequest.filterNotNull().first()
                        // decide!! throws if a request arrives when no decide was given, so
                        // sessions between paired sides also check that no PIN is asked.
                        request.decision.complete(decide!!(request))
                    }
                    // The server's failure is captured rather than thrown, so it cannot cancel the
                    // client before the client's own result is in.
                    val served = async { runCatching { listening.accept().use { server.daemon.syncExecutor.runServerSession(it) } } }
                    val peer = server.daemon.localDevice.copy(hostAddress = "127.0.0.1", port = listening.localPort)
                    val result = runCatching {
                        TlsSecurityHelper.createClientSslContext(null).socketFactory.createSocket(peer.hostAddress, peer.port)
                            .use { client.daemon.syncExecutor.syncWithRemotePeer(it, peer, onPin) }
                    }
                    val serverResult = served.await()
                    // Stops the asker when no request was raised.
                    asker.cancel()
                    // The client's error is thrown first, so a rejected pairing surfaces as the
                    // client's exception.
                    result.getOrThrow().also { serverResult.getOrThrow() }
                }
        }
    }

class LanSyncSessionTest {

    @Test
    fun unpairedPeerWaitsForThePinOnTheServerAndRejectChangesNothing() {
        val a = Side()
        val b = Side()
        a.add("a.txt")
        var shownPin: String? = null
        var askedPin: String? = null

        // Rejecting must fail the client with IllegalAccessException, clear the pending request
        // and store no peer on either side.
        val rejected = runCatching { session(a, b, { shownPin = it }) { askedPin = it.pin; false } }
        assertTrue(rejected.exceptionOrNull() is IllegalAccessException)
        assertEquals(shownPin, askedPin)
        assertNull(b.daemon.pendingAuthRequest.value)
        assertEquals(emptyList(), a.vault.peerStore.getPairedPeers() + b.vault.peerStore.getPairedPeers())
        assertEquals(emptySet(), b.names())

        // Accepting a's device id pairs both sides, and the transfer runs in the same session.
        session(a, b, { shownPin = it }) { askedPin = it.pin; it.peer.deviceId == a.daemon.localDeviceId }
        assertEquals(shownPin, askedPin)
        assertTrue(a.vault.peerStore.isPeerTrusted(b.daemon.localDeviceId, b.daemon.fingerprint))
        assertTrue(b.vault.peerStore.isPeerTrusted(a.daemon.localDeviceId, a.daemon.fingerprint))
        assertEquals("a.txt", b.text("a.txt"))
    }

    @Test
    fun itemsOnOneSideReachTheOtherAndDifferentContentsForkAConflictCopyOnBoth() {
        val a = Side()
        val b = Side()
        pair(a, b)
        a.add("from-a.txt", "alpha")
        b.add("from-b.txt", "beta")
        val plan = session(a, b)
        // The client pulls b's item and pushes its own, one of each.
        assertEquals(1 to 1, plan.pulls.size to plan.pushes.size)
        // Each payload is re-encrypted under the receiving vault's own key.
        assertEquals("alpha", b.text("from-a.txt"))
        assertEquals("beta", a.text("from-b.txt"))

        // New contents under the same sync id on b make the two sides differ for the next session.
        val shared = b.vault.buildSyncManifest().items.single { it.displayName == "from-a.txt" }
        runBlocking { b.vault.writeSyncPayload(shared, "changed on b".toByteArray()) }
        assertEquals(1, session(a, b).conflicts.size)
        val copyOnA = a.vault.vaultItems.value.single { it.displayName.startsWith("from-a (Conflict from") }
        val copyOnB = b.vault.vaultItems.value.single { it.displayName.startsWith("from-a (Conflict from") }
        // Each side keeps its own version under the original name and gets the other's as a
        // conflict copy; both copies share one sync id.
        assertEquals(copyOnA.fileSyncId, copyOnB.fileSyncId)
        assertEquals("changed on b", String(a.vault.decryptItemToMemory(copyOnA)!!))
        assertEquals("alpha", String(b.vault.decryptItemToMemory(copyOnB)!!))
        assertEquals("alpha", a.text("from-a.txt"))
        assertEquals("changed on b", b.text("from-a.txt"))
    }

    @Test
    fun deletionReachesThePeerOnlyWhenPropagated() {
        val a = Side()
        val b = Side()
        pair(a, b)
        a.add("kept.txt")
        a.add("gone.txt")
        session(a, b)
        // Recorded now, because the item is gone from b's list after the next session.
        val gonePath = b.item("gone.txt").encryptedPath

        a.vault.deleteItem(a.item("kept.txt"), propagateToPeers = false)
        a.vault.deleteItem(a.item("gone.txt"), propagateToPeers = true)
        // b is the client this time. The propagated deletion still reaches it, while the
        // local-only one leaves kept.txt on b.
        session(b, a)
        assertEquals(setOf("kept.txt"), b.names())
        assertFalse(File(b.vault.vaultStorageDir, gonePath).exists())
        assertEquals(emptySet(), a.names())
    }

    @Test
    fun folderFavouriteAndFolderRenameFollowTheNewerChange() {
        val a = Side()
        val b = Side()
        pair(a, b)
        a.add("trip.jpg")
        session(a, b)

        a.vault.moveItemsToFolder(listOf(a.item("trip.jpg")), "Trips")
        a.vault.toggleFavorite(a.item("trip.jpg"))
        // Folder and favourite changed only on a, so b takes both.
        session(b, a)
        assertEquals("Trips" to true, b.item("trip.jpg").let { it.userFolder to it.favorite })

        b.vault.renameFolder("Trips", "Holidays")
        // b's later rename wins over a's Trips, and the favourite stays.
        session(a, b)
        assertEquals("Holidays" to true, a.item("trip.jpg").let { it.userFolder to it.favorite })
        assertEquals("Holidays", b.item("trip.jpg").userFolder)
    }

    @Test
    fun sealedReceiverStagesPayloadsAndImportsThemOnUnseal() {
        val a = Side()
        val b = Side()
        pair(a, b)
        a.add("late.txt", "arrived while sealed")
        b.vault.seal()
        session(a, b)
        val uuid = a.item("late.txt").fileSyncId
        // The sealed receiver keeps the payload as a file named by its sync id under
        // pending_sync_unseal.
        assertTrue(File(b.vault.vaultStorageDir, "pending_sync_unseal/$uuid.payload").exists())

        assertTrue(b.vault.unseal(TEST_PASSPHRASE))
        // Unsealing alone imports nothing; processPendingSyncUponUnseal must be called.
        assertEquals(emptySet(), b.names())
        runBlocking { b.vault.processPendingSyncUponUnseal() }
        assertEquals("arrived while sealed", b.text("late.txt"))
        // Sealing and unsealing again show the item was stored with the sender's sync id.
        b.vault.seal()
        assertTrue(b.vault.unseal(TEST_PASSPHRASE))
        assertEquals(uuid, b.item("late.txt").fileSyncId)
    }
}
