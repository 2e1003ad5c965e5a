/*
 * Keeps the paired peers in memory as a StateFlow and mirrors them to a JSON file. The list is
 * loaded once at construction, and every change rewrites the whole file before the flow is
 * updated. Updates, watermark changes and revocation all go through savePairedPeer, which replaces
 * a peer by deviceId. Trust checks read only the in-memory list, skipping revoked peers.
 */
package app.welbera.calrebex.core.sync.store

import app.welbera.calrebex.core.sync.model.PairedPeer
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

class PersistentPeerStore(private val storeFile: File) {
    /**
     * The disk read happens during construction, so the flow starts with what was on disk.
     */
    private val _pairedPeers = MutableStateFlow<List<PairedPeer>>(readPairedPeers())
    val pairedPeers: StateFlow<List<PairedPeer>> = _pairedPeers.asStateFlow()

    fun getPairedPeers(): List<PairedPeer> = _pairedPeers.value

    private fun readPairedPeers(): List<PairedPeer> {
        // A missing or zero-length file means no peers and is not parsed.
        if (!storeFile.exists() || storeFile.length() == 0L) {
            return emptyList()
        }
        return try {
            val jsonString = storeFile.readText(Charsets.UTF_8)
            Json.decodeFromString(ListSerializer(PairedPeer.serializer()), jsonString)
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun savePairedPeer(peer: PairedPeer) {
        // Upsert by deviceId: an existing peer is dropped and the new copy appended, so it moves
        // to the end.
        val current = _pairedPeers.value.filter { it.deviceId != peer.deviceId }
        val updated = current + peer
        storeFile.parentFile?.mkdirs()
        // The file is written before the flow changes, so if the write throws, observers keep the
        // old list.
        storeFile.writeText(Json.encodeToString(ListSerializer(PairedPeer.serializer()), updated), Charsets.UTF_8)
        _pairedPeers.value = updated
    }

    fun removePairedPeer(deviceId: String) {
        val current = _pairedPeers.value.filter { it.deviceId != deviceId }
        storeFile.parentFile?.mkdirs()
        storeFile.writeText(Json.encodeToString(ListSerializer(PairedPeer.serializer()), current), Charsets.UTF_8)
        _pairedPeers.value = current
    }

    fun getActiveTrustedPeers(): List<PairedPeer> = _pairedPeers.value.filter { !it.revoked }

    fun isPeerTrusted(deviceId: String, certFingerprint: String): Boolean {
        val peer = getActiveTrustedPeers().find { it.deviceId == deviceId }
        // An unknown or revoked device yields null, which never equals the fingerprint, so the
        // result is false.
        return peer?.certFingerprint == certFingerprint
    }

    fun updateWatermarks(
        deviceId: String,
        acknowledgedOutboundSeq: Long? = null,
        receivedInboundSeq: Long? = null,
        syncSuccessEpochMs: Long = System.currentTimeMillis()
    ) {
        val peer = _pairedPeers.value.find { it.deviceId == deviceId } ?: return
        // Null sequences count as 0 and max keeps the higher value, so watermarks never drop:
        // stored 5 given 3 stays 5, given 8 becomes 8.
        val updated = peer.copy(
            lastSyncSuccessEpochMs = syncSuccessEpochMs,
            lastAcknowledgedOutboundSeq = kotlin.math.max(peer.lastAcknowledgedOutboundSeq, acknowledgedOutboundSeq ?: 0L),
            lastReceivedInboundSeq = kotlin.math.max(peer.lastReceivedInboundSeq, receivedInboundSeq ?: 0L),
            lastSeenEpochMs = syncSuccessEpochMs
        )
        savePairedPeer(updated)
    }

    fun revokePeer(deviceId: String) {
        // An unknown id is ignored; a revoked peer stays stored but drops out of trusted lookups.
        val peer = _pairedPeers.value.find { it.deviceId == deviceId } ?: return
        val updated = peer.copy(revoked = true)
        savePairedPeer(updated)
    }
}
