/*
 * Runs one vault sync session over a connected socket, with the same class able to act as the
 * accepting server or as the initiating client. Both roles walk a fixed, mirrored sequence of
 * frames: handshake JSON, length-prefixed manifests, counted lists of item payloads, then
 * watermark JSON. Every read on one side must pair with a write on the other, so changing the
 * order or framing in one role means changing the other. Progress callbacks bracket each session
 * with Started and then either Completed or Failed, and the caller-supplied callbacks do the
 * manifest, payload and storage work.
 */
package app.welbera.calrebex.core.sync.net

import app.welbera.calrebex.core.sync.engine.SyncDiffEngine
import app.welbera.calrebex.core.sync.model.PairedPeer
import app.welbera.calrebex.core.sync.model.PeerDevice
import app.welbera.calrebex.core.sync.model.SyncAuthStatus
import app.welbera.calrebex.core.sync.model.SyncHandshakeHello
import app.welbera.calrebex.core.sync.model.SyncHandshakeResponse
import app.welbera.calrebex.core.sync.model.SyncManifest
import app.welbera.calrebex.core.sync.model.SyncManifestItem
import app.welbera.calrebex.core.sync.model.SyncPlan
import app.welbera.calrebex.core.sync.model.SyncSessionWatermark
import app.welbera.calrebex.core.sync.store.PersistentPeerStore
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.Socket
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Runs a vault synchronization session with a peer over a socket,
 * either as the server or as the client.
 *
 * **Protocol steps:**
 * - **Handshake:** The client sends a Hello message; the server authorizes it and answers with a
 *   response. Both sides derive a numeric Short Authentication String (SAS) PIN code from the
 *   sorted certificate fingerprints and the session nonce.
 * - **Manifest Reconciliation:** Both peers exchange manifests and compute a sync plan from them.
 * - **Data Transfer:** Pushes, pulls and conflict copies are sent as length-prefixed payload arrays.
 * - **Watermarks:** Sequence watermarks are exchanged and stored after the transfer.
 *
 * @property localVaultDir Local vault directory.
 * @property localPeerInfo Local device credentials.
 * @property peerStore Persistent store for certificate-pinned peers.
 * @property localManifestProvider Callback to retrieve local vault metadata.
 * @property onLocalManifestUpdated Callback executed with the sync plan once the session is done.
 * @property localPayloadProvider Suspendable callback supplying encrypted payloads for pushes and conflict copies.
 * @property onIncomingPayload Callback executed to save received payloads.
 */
class SyncEngineExecutor(
    private val localVaultDir: File,
    private val localPeerInfo: PeerDevice,
    private val peerStore: PersistentPeerStore,
    private val localManifestProvider: () -> SyncManifest,
    private val onLocalManifestUpdated: (SyncPlan) -> Unit,
    private val localPayloadProvider: suspend (SyncManifestItem) -> ByteArray?,
    private val onIncomingPayload: suspend (SyncManifestItem, ByteArray) -> Unit,
    private val onAuthorizationRequested: suspend (requesterDevice: PeerDevice, pin: String) -> Boolean = { _, _ -> true },
    private val onSyncProgress: ((app.welbera.calrebex.core.sync.model.SyncProgressEvent) -> Unit)? = null
) {
    companion object {
        /**
         * Shared JSON settings for all handshake, manifest and watermark frames: unknown keys are
         * skipped, lenient parsing is allowed, and fields left at their default values are still
         * written.
         */
        val syncJson = Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
        }

        /**
         * Upper bound on the encoded manifest, 16 * 1024 * 1024 = 16,777,216 bytes, checked both
         * before sending and on receipt.
         */
        private const val MAX_MANIFEST_BYTES = 16 * 1024 * 1024 // 16 MB limit
        /**
         * Upper bound on a single item payload, 134,217,728 bytes, which also keeps the size
         * within Int range for array allocation in readPayload.
         */
        private const val MAX_SYNC_PAYLOAD_BYTES = 128L * 1024 * 1024 // 128 MB limit per file

        /**
         * Computes a deterministic SAS PIN verification code.
         */
        fun computeSasPin(
            fingerprintA: String,
            fingerprintB: String,
            nonce: String
        ): String {
            // Sorting the two fingerprints makes the input identical on both devices, whichever
            // one passes its own fingerprint first.
            val sortedFingerprints = listOf(fingerprintA, fingerprintB).sorted().joinToString(":")
            val combined = "$sortedFingerprints:$nonce"
            // Any change to the joined text, such as the separator, field order or charset, gives
            // a different PIN on one side and breaks the match.
            val digest = MessageDigest.getInstance("SHA-256").digest(combined.toByteArray(Charsets.UTF_8))
            // Packs the first three digest bytes into a 24-bit value from 0 to 16,777,215; for
            // bytes 0x01, 0x02, 0x03 that is 65,536 + 512 + 3 = 66,051.
            val value = ((digest[0].toInt() and 0xFF) shl 16) or
                    ((digest[1].toInt() and 0xFF) shl 8) or
                    (digest[2].toInt() and 0xFF)
            // Keeps the last six decimal digits and zero-pads them, so 66,051 becomes "066051".
            return String.format("%06d", value % 1_000_000)
        }
    }

    /**
     * Executes the sync server-side session loop.
     */
    suspend fun runServerSession(socket: Socket) = withContext(Dispatchers.IO) {
        // The streams are not closed here, so the socket's lifetime stays with the caller.
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())
        // Holds the peer name reported by the Progress, Completed and Failed events.
        var clientDeviceName = "Remote Device"

        // Receive Client Hello
        val clientHelloJson = input.readUTF()
        // Decoding happens before Started and outside the try, so a malformed hello throws without
        // any Failed event.
        val clientHello = syncJson.decodeFromString<SyncHandshakeHello>(clientHelloJson)
        clientDeviceName = clientHello.deviceName

        onSyncProgress?.invoke(app.welbera.calrebex.core.sync.model.SyncProgressEvent.Started(
            peerName = clientHello.deviceName,
            peerDeviceId = clientHello.deviceId
        ))
        // A session that fails after Started also reports Failed, so whoever counts sessions
        // (the daemon, for isSyncing) sees every one end, whichever caller started it.
        try {
            val clientPeer = PeerDevice(
                deviceId = clientHello.deviceId,
                deviceName = clientHello.deviceName,
                platform = clientHello.platform,
                hostAddress = socket.inetAddress?.hostAddress ?: "0.0.0.0",
                port = socket.port,
                certFingerprint = clientHello.certFingerprint
            )

            // Compute SAS PIN
            val pin = computeSasPin(
                localPeerInfo.certFingerprint,
                clientHello.certFingerprint,
                clientHello.sessionNonce
            )

            // Validate Authorization
            val isTrusted = peerStore.isPeerTrusted(clientHello.deviceId, clientHello.certFingerprint)
            // A peer already pinned with this device id and fingerprint skips the prompt;
            // otherwise the callback decides, and its default accepts every request.
            val isAllowed = if (isTrusted) true else onAuthorizationRequested(clientPeer, pin)

            // A refusal still sends a REJECTED response before throwing, so the client reads a
            // proper status instead of a broken stream.
            if (!isAllowed) {
                val rejectResponse = SyncHandshakeResponse(
                    status = SyncAuthStatus.REJECTED,
                    deviceId = localPeerInfo.deviceId,
                    deviceName = localPeerInfo.deviceName,
                    certFingerprint = localPeerInfo.certFingerprint,
                    sessionNonce = clientHello.sessionNonce,
                    errorMessage = "Sync request rejected by recipient"
                )
                // The response is written with writeUTF, which limits the encoded JSON to 65,535
                // bytes.
                output.writeUTF(syncJson.encodeToString(SyncHandshakeResponse.serializer(), rejectResponse))
                output.flush()
                // The exception lands in the catch below, so a refusal is reported as Failed and
                // then rethrown.
                throw IllegalAccessException("Sync authorization rejected by recipient")
            }

            // Only a newly accepted peer is saved; an already trusted peer's record is not touched
            // here.
            if (!isTrusted) {
                peerStore.savePairedPeer(
                    PairedPeer(
                        deviceId = clientHello.deviceId,
                        deviceName = clientHello.deviceName,
                        platform = clientHello.platform,
                        certFingerprint = clientHello.certFingerprint,
                        pairedAtEpochMs = System.currentTimeMillis(),
                        lastSeenEpochMs = System.currentTimeMillis()
                    )
                )
            }

            // Send Authorized Response with PIN
            val authResponse = SyncHandshakeResponse(
                status = SyncAuthStatus.AUTHORIZED,
                deviceId = localPeerInfo.deviceId,
                deviceName = localPeerInfo.deviceName,
                certFingerprint = localPeerInfo.certFingerprint,
                sessionNonce = clientHello.sessionNonce,
                authPin = pin
            )
            // The authorized response carries the server-side PIN.
            output.writeUTF(syncJson.encodeToString(SyncHandshakeResponse.serializer(), authResponse))
            output.flush()

            // Exchange Manifests
            val remoteManifest = readManifest(input)
            // The server reads the client's manifest before writing its own, the mirror of the
            // client's write-then-read; if both sides read first, each would block.
            val localManifest = localManifestProvider()
            writeManifest(output, localManifest)

            // Compute Sync Plan
            val syncPlan = SyncDiffEngine.computeSyncPlan(localManifest, remoteManifest, clientDeviceName)
            // The total used as the denominator for every Progress event on this side.
            val totalItems = syncPlan.pushes.size + syncPlan.pulls.size + syncPlan.conflicts.size

            // Stream Pushes to Client
            output.writeInt(syncPlan.pushes.size)
            // These items are the ones the client receives as its pulls, so each one becomes a
            // single frame of uuid, path, length and bytes.
            syncPlan.pushes.forEachIndexed { index, push ->
                onSyncProgress?.invoke(app.welbera.calrebex.core.sync.model.SyncProgressEvent.Progress(
                    peerName = clientDeviceName,
                    currentItem = index + 1,
                    totalItems = totalItems,
                    currentFileName = push.item.displayName
                ))
                // A null payload is sent as length 0 with no bytes, so the client still receives
                // the item with an empty array.
                val payload = localPayloadProvider(push.item)
                output.writeUTF(push.item.itemUuid)
                output.writeUTF(push.item.relativeEncryptedPath)
                output.writeLong(payload?.size?.toLong() ?: 0L)
                if (payload != null) {
                    output.write(payload)
                }
                output.flush()
            }

            // Stream Pulls from Client
            val incomingPullCount = input.readInt()
            // The count comes from the client's push list, and each entry has the same frame
            // layout as the server's pushes.
            repeat(incomingPullCount) { index ->
                val itemUuid = input.readUTF()
                val relativePath = input.readUTF()
                val payloadSize = input.readLong()
                // The payload is read before the lookup, so an unknown uuid is still consumed and
                // the next frame stays aligned.
                val payload = readPayload(input, payloadSize)

                // Store incoming pull using remote metadata mappings
                val remoteItem = remoteManifest.items.find { it.itemUuid == itemUuid }
                // Items missing from the client's manifest are dropped without progress or
                // storage. For example, with 3 pushes the second pull is reported as item 3 + 1 +
                // 1 = 5.
                if (remoteItem != null) {
                    onSyncProgress?.invoke(app.welbera.calrebex.core.sync.model.SyncProgressEvent.Progress(
                        peerName = clientDeviceName,
                        currentItem = syncPlan.pushes.size + index + 1,
                        totalItems = totalItems,
                        currentFileName = remoteItem.displayName
                    ))
                    // Stores the payload under the client's own metadata for that uuid.
                    onIncomingPayload(remoteItem, payload)
                }
            }

            // Receive Client Conflicts
            val incomingConflictCount = input.readInt()
            // The client sends its conflict copies before the server sends its own, matching the
            // client's send order.
            repeat(incomingConflictCount) {
                val conflictUuid = input.readUTF()
                val conflictPath = input.readUTF()
                val payloadSize = input.readLong()
                val payload = readPayload(input, payloadSize)

                // Matching uses the conflict-copy uuid from the server's own plan, so both plans
                // must produce the same copy uuids for a copy to be stored.
                val conflict = syncPlan.conflicts.find { it.conflictCopyUuid == conflictUuid }
                if (conflict != null) {
                    // The stored copy keeps the client's item metadata but takes the conflict
                    // copy's uuid, path and display name, so it does not overwrite the original.
                    val copyItem = conflict.remoteItem.copy(
                        itemUuid = conflict.conflictCopyUuid,
                        relativeEncryptedPath = conflict.conflictCopyEncryptedPath,
                        displayName = conflict.conflictCopyDisplayName
                    )
                    onIncomingPayload(copyItem, payload)
                }
            }

            // Share Watermark Update
            val maxLocalSeq = localManifest.items.maxOfOrNull { it.originSequence } ?: 0L
            // Only items that originated on the client count here; with none, the value is 0.
            val maxRemoteSeq = remoteManifest.items.filter { it.originDeviceId == clientHello.deviceId }.maxOfOrNull { it.originSequence } ?: 0L
            // Advertises the highest sequence across all local items, or 0 for an empty manifest,
            // together with the client-origin maximum.
            val serverWatermark = SyncSessionWatermark(
                peerDeviceId = localPeerInfo.deviceId,
                acknowledgedSeqFromPeer = maxLocalSeq,
                requestedSinceSeq = maxRemoteSeq
            )
            // The server's watermark goes out before its conflict copies, and the client reads it
            // in that same order.
            output.writeUTF(syncJson.encodeToString(SyncSessionWatermark.serializer(), serverWatermark))
            output.flush()

            // Send Local Conflicts to Client
            output.writeInt(syncPlan.conflicts.size)
            // The bytes come from the local side of each conflict and are framed under the
            // conflict-copy uuid and path.
            syncPlan.conflicts.forEach { conflict ->
                val payload = localPayloadProvider(conflict.localItem)
                output.writeUTF(conflict.conflictCopyUuid)
                output.writeUTF(conflict.conflictCopyEncryptedPath)
                output.writeLong(payload?.size?.toLong() ?: 0L)
                if (payload != null) {
                    output.write(payload)
                }
                output.flush()
            }

            // Commit Watermark State from Client
            val clientWatermarkJson = input.readUTF()
            // This is the last frame of the session; it is read only after all server conflicts
            // have been sent.
            val clientWatermark = syncJson.decodeFromString<SyncSessionWatermark>(clientWatermarkJson)
            // Persists the client's advertised maximum as the inbound value and the client-origin
            // maximum from its manifest as the outbound value.
            peerStore.updateWatermarks(
                deviceId = clientHello.deviceId,
                receivedInboundSeq = clientWatermark.acknowledgedSeqFromPeer,
                acknowledgedOutboundSeq = maxRemoteSeq
            )

            // Notify Local State Update
            onLocalManifestUpdated(syncPlan)

            // The counts come from the plan and not from the frames actually stored, so skipped
            // unknown uuids still count.
            onSyncProgress?.invoke(app.welbera.calrebex.core.sync.model.SyncProgressEvent.Completed(
                peerName = clientDeviceName,
                pulled = syncPlan.pulls.size,
                pushed = syncPlan.pushes.size,
                conflicts = syncPlan.conflicts.size,
                deletions = syncPlan.localDeletions.size
            ))
        } catch (e: Exception) {
            // Reports the exception message, or the exception's class name when there is no
            // message, and then rethrows.
            onSyncProgress?.invoke(app.welbera.calrebex.core.sync.model.SyncProgressEvent.Failed(clientDeviceName, e.message ?: e.javaClass.simpleName))
            throw e
        }
    }

    /**
     * Executes synchronization handshake initiating from Client side.
     */
    suspend fun syncWithRemotePeer(
        socket: Socket,
        remotePeer: PeerDevice,
        onPinDisplayed: (String) -> Unit = {}
    ): SyncPlan = withContext(Dispatchers.IO) {
        // Started is sent before the streams are opened, so a failure to get them is also reported
        // as Failed.
        onSyncProgress?.invoke(app.welbera.calrebex.core.sync.model.SyncProgressEvent.Started(
            peerName = remotePeer.deviceName,
            peerDeviceId = remotePeer.deviceId
        ))
        // As in runServerSession, a failure after Started reports Failed before it is rethrown.
        try {
            val input = DataInputStream(socket.getInputStream())
            val output = DataOutputStream(socket.getOutputStream())

            // A new random nonce in every session gives the same two devices a different PIN each
            // time.
            val sessionNonce = UUID.randomUUID().toString()

            // Compute and display PIN before handshake
            val expectedPin = computeSasPin(
                localPeerInfo.certFingerprint,
                remotePeer.certFingerprint,
                sessionNonce
            )
            // The PIN is shown before the hello is sent, so the user can compare it with the one
            // the server presents in its prompt.
            onPinDisplayed(expectedPin)

            // Send Client Hello
            val clientHello = SyncHandshakeHello(
                deviceId = localPeerInfo.deviceId,
                deviceName = localPeerInfo.deviceName,
                platform = localPeerInfo.platform,
                certFingerprint = localPeerInfo.certFingerprint,
                sessionNonce = sessionNonce
            )
            output.writeUTF(syncJson.encodeToString(SyncHandshakeHello.serializer(), clientHello))
            output.flush()

            // Read Server Auth Response
            val serverAuthJson = input.readUTF()
            val serverAuth = syncJson.decodeFromString<SyncHandshakeResponse>(serverAuthJson)
            // Any status other than AUTHORIZED aborts, using the server's message when it sends
            // one.
            if (serverAuth.status != SyncAuthStatus.AUTHORIZED) {
                throw IllegalAccessException(serverAuth.errorMessage ?: "Remote peer declined authorization request (${serverAuth.status})")
            }

            // Save server as trusted paired peer
            peerStore.savePairedPeer(
                PairedPeer(
                    deviceId = remotePeer.deviceId,
                    deviceName = remotePeer.deviceName,
                    platform = remotePeer.platform,
                    certFingerprint = remotePeer.certFingerprint,
                    pairedAtEpochMs = System.currentTimeMillis(),
                    lastSeenEpochMs = System.currentTimeMillis()
                )
            )

            // Exchange Manifests
            val localManifest = localManifestProvider()
            // The client writes its manifest first, which the server's read-then-write order
            // expects.
            writeManifest(output, localManifest)
            val remoteManifest = readManifest(input)

            // Compute Sync Plan
            val syncPlan = SyncDiffEngine.computeSyncPlan(localManifest, remoteManifest, remotePeer.deviceName)
            // The same total as on the server, counted from this side's plan.
            val totalItems = syncPlan.pulls.size + syncPlan.pushes.size + syncPlan.conflicts.size

            // Receive Pulls from Server
            val incomingPullCount = input.readInt()
            // These are the server's pushes; each frame is matched against this side's planned
            // pulls, not against the server's manifest.
            repeat(incomingPullCount) { index ->
                val itemUuid = input.readUTF()
                val relativePath = input.readUTF()
                val payloadSize = input.readLong()
                val payload = readPayload(input, payloadSize)

                // A uuid this side did not plan to pull is read and dropped, which keeps the
                // stream aligned.
                val pullItem = syncPlan.pulls.find { it.item.itemUuid == itemUuid }?.item
                if (pullItem != null) {
                    onSyncProgress?.invoke(app.welbera.calrebex.core.sync.model.SyncProgressEvent.Progress(
                        peerName = remotePeer.deviceName,
                        currentItem = index + 1,
                        totalItems = totalItems,
                        currentFileName = pullItem.displayName
                    ))
                    onIncomingPayload(pullItem, payload)
                }
            }

            // Stream Our Pushes to Server
            output.writeInt(syncPlan.pushes.size)
            // Progress continues after the pulls, using the count the server actually sent; for
            // example, 2 received items make the first push item 3.
            syncPlan.pushes.forEachIndexed { index, push ->
                onSyncProgress?.invoke(app.welbera.calrebex.core.sync.model.SyncProgressEvent.Progress(
                    peerName = remotePeer.deviceName,
                    currentItem = incomingPullCount + index + 1,
                    totalItems = totalItems,
                    currentFileName = push.item.displayName
                ))
                val payload = localPayloadProvider(push.item)
                output.writeUTF(push.item.itemUuid)
                output.writeUTF(push.item.relativeEncryptedPath)
                output.writeLong(payload?.size?.toLong() ?: 0L)
                if (payload != null) {
                    output.write(payload)
                }
                output.flush()
            }

            // Send Client Conflicts
            output.writeInt(syncPlan.conflicts.size)
            // Conflict copies follow the pushes, the order in which the server reads them.
            syncPlan.conflicts.forEach { conflict ->
                val payload = localPayloadProvider(conflict.localItem)
                output.writeUTF(conflict.conflictCopyUuid)
                output.writeUTF(conflict.conflictCopyEncryptedPath)
                output.writeLong(payload?.size?.toLong() ?: 0L)
                if (payload != null) {
                    output.write(payload)
                }
                output.flush()
            }

            // Read Watermarks
            val serverWatermarkJson = input.readUTF()
            // The watermark is decoded here but committed only after the final watermark is sent.
            val serverWatermark = syncJson.decodeFromString<SyncSessionWatermark>(serverWatermarkJson)

            // Receive Server Conflicts
            val serverConflictCount = input.readInt()
            // Progress numbering continues after pulls and pushes; with 2 pulls and 3 pushes, the
            // first conflict is item 6.
            repeat(serverConflictCount) { index ->
                val conflictUuid = input.readUTF()
                // The path sent by the server is read only to move past it; the stored path comes
                // from the local plan.
                input.readUTF()
                val payloadSize = input.readLong()
                val payload = readPayload(input, payloadSize)

                // As on the server, copies are matched by the conflict-copy uuid in this side's
                // own plan.
                val conflict = syncPlan.conflicts.find { it.conflictCopyUuid == conflictUuid }
                if (conflict != null) {
                    onSyncProgress?.invoke(app.welbera.calrebex.core.sync.model.SyncProgressEvent.Progress(
                        peerName = remotePeer.deviceName,
                        currentItem = incomingPullCount + syncPlan.pushes.size + index + 1,
                        totalItems = totalItems,
                        currentFileName = conflict.conflictCopyDisplayName
                    ))
                    // Builds the copy from the server's version of the item, renamed to the
                    // conflict copy, so the local original stays in place.
                    val copyItem = conflict.remoteItem.copy(
                        itemUuid = conflict.conflictCopyUuid,
                        relativeEncryptedPath = conflict.conflictCopyEncryptedPath,
                        displayName = conflict.conflictCopyDisplayName
                    )
                    onIncomingPayload(copyItem, payload)
                }
            }

            // Update & Send Client Watermark
            val maxLocalSeq = localManifest.items.maxOfOrNull { it.originSequence } ?: 0L
            // Only items that originated on the server device count here, with 0 when there are
            // none.
            val maxRemoteSeq = remoteManifest.items.filter { it.originDeviceId == remotePeer.deviceId }.maxOfOrNull { it.originSequence } ?: 0L
            // Carries this device's highest sequence over all local items, or 0 for an empty
            // manifest.
            val clientWatermark = SyncSessionWatermark(
                peerDeviceId = localPeerInfo.deviceId,
                acknowledgedSeqFromPeer = maxLocalSeq,
                requestedSinceSeq = maxRemoteSeq
            )
            // This frame ends the exchange; the server blocks on it before committing its
            // watermarks.
            output.writeUTF(syncJson.encodeToString(SyncSessionWatermark.serializer(), clientWatermark))
            output.flush()

            // Commit Watermarks
            peerStore.updateWatermarks(
                deviceId = remotePeer.deviceId,
                receivedInboundSeq = serverWatermark.acknowledgedSeqFromPeer,
                acknowledgedOutboundSeq = maxRemoteSeq
            )

            // Notify Local State Update
            onLocalManifestUpdated(syncPlan)

            // The counts come from the plan, so they report what was planned even if some frames
            // were skipped.
            onSyncProgress?.invoke(app.welbera.calrebex.core.sync.model.SyncProgressEvent.Completed(
                peerName = remotePeer.deviceName,
                pulled = syncPlan.pulls.size,
                pushed = syncPlan.pushes.size,
                conflicts = syncPlan.conflicts.size,
                deletions = syncPlan.localDeletions.size
            ))
            // The plan is the coroutine's result once all frames have been exchanged.
            syncPlan
        } catch (e: Exception) {
            // The Failed event uses the caller's name for the peer, not the name the server
            // returned.
            onSyncProgress?.invoke(app.welbera.calrebex.core.sync.model.SyncProgressEvent.Failed(remotePeer.deviceName, e.message ?: e.javaClass.simpleName))
            throw e
        }
    }

    // Reads one length-prefixed payload body once the caller has read the length.
    private fun readPayload(input: DataInputStream, size: Long): ByteArray {
        // A negative or oversized length throws IllegalArgumentException before any allocation; a
        // length of 0 gives an empty array.
        require(size in 0..MAX_SYNC_PAYLOAD_BYTES) {
            "Invalid sync payload length: $size (maximum $MAX_SYNC_PAYLOAD_BYTES bytes)"
        }
        val buffer = ByteArray(size.toInt())
        // readFully blocks until every byte arrives and throws EOFException if the stream ends
        // early.
        input.readFully(buffer)
        return buffer
    }

    // Encodes the manifest as UTF-8 JSON behind a 4-byte length prefix.
    private fun writeManifest(output: DataOutputStream, manifest: SyncManifest) {
        val bytes = syncJson.encodeToString(SyncManifest.serializer(), manifest).toByteArray(Charsets.UTF_8)
        // The size check runs before anything is written, so an oversized manifest fails without
        // leaving a partial frame on the wire.
        require(bytes.size <= MAX_MANIFEST_BYTES) {
            "Sync manifest is too large: ${bytes.size} bytes (maximum $MAX_MANIFEST_BYTES bytes)"
        }
        output.writeInt(bytes.size)
        output.write(bytes)
        output.flush()
    }

    // The mirror of writeManifest: reads a 4-byte length, then exactly that many UTF-8 bytes of
    // JSON.
    private fun readManifest(input: DataInputStream): SyncManifest {
        val size = input.readInt()
        // Rejects a negative or too-large length before allocating the buffer.
        require(size in 0..MAX_MANIFEST_BYTES) {
            "Invalid sync manifest length: $size (maximum $MAX_MANIFEST_BYTES bytes)"
        }
        val buffer = ByteArray(size)
        input.readFully(buffer)
        val json = String(buffer, Charsets.UTF_8)
        // Invalid JSON or a missing required field throws a serialization exception, which fails
        // the session.
        return syncJson.decodeFromString(SyncManifest.serializer(), json)
    }
}
