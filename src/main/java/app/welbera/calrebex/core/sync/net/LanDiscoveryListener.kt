/*
 * Listens for UDP discovery datagrams on a port, decodes each one as a JSON PeerDevice, and
 * publishes the known peers as a StateFlow keyed by device id. start launches a receive loop on
 * the IO dispatcher inside the caller's scope. Each accepted packet refreshes that device's
 * timestamp and prunes peers unseen for over twelve seconds or sharing the new peer's endpoint.
 * The map is replaced only when something changed. stop cancels the loop and closes the socket,
 * and clear resets both the timestamps and the published map.
 */
package app.welbera.calrebex.core.sync.net

import app.welbera.calrebex.core.sync.model.PeerDevice
import app.welbera.calrebex.core.sync.util.SyncLogger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class LanDiscoveryListener(
    private val localDeviceId: String,
    private val listenPort: Int = 43884
) {
    private val _discoveredPeers = MutableStateFlow<Map<String, PeerDevice>>(emptyMap())
    val discoveredPeers: StateFlow<Map<String, PeerDevice>> = _discoveredPeers.asStateFlow()

    /**
     * Last receive time per device id, read while pruning; an id missing here counts as seen at
     * time zero and is dropped as stale.
     */
    private val peerTimestamps = ConcurrentHashMap<String, Long>()
    private var job: Job? = null
    /**
     * Volatile so that stop sees the socket assigned inside the IO coroutine.
     */
    @Volatile private var boundSocket: DatagramSocket? = null

    fun start(scope: CoroutineScope) {
        // Cancels any earlier loop and closes its socket before a new one binds.
        stop()
        job = scope.launch(Dispatchers.IO) {
            var socket: DatagramSocket? = null
            try {
                // Created unbound so reuseAddress is enabled before bind, which lets a restart
                // rebind the port while an older socket may still be closing.
                val datagramSocket = DatagramSocket(null).apply {
                    reuseAddress = true
                    bind(InetSocketAddress(listenPort))
                }
                socket = datagramSocket
                boundSocket = datagramSocket

                val buffer = ByteArray(4096)
                val packet = DatagramPacket(buffer, buffer.size)

                while (isActive) {
                    try {
                        datagramSocket.receive(packet)
                        // The buffer is reused across packets, so only the received length is
                        // decoded; later bytes may belong to earlier datagrams.
                        val packetPayload = buffer.decodeToString(0, packet.length)
                        val incomingPeer = Json.decodeFromString<PeerDevice>(packetPayload)

                        // The device's own broadcasts are skipped.
                        if (incomingPeer.deviceId == localDeviceId) continue

                        // The datagram's source address wins; the self-reported host is only a
                        // fallback.
                        val discoveredHost = packet.address.hostAddress ?: incomingPeer.hostAddress
                        val updatedPeer = incomingPeer.copy(
                            hostAddress = discoveredHost,
                        )

                        val now = System.currentTimeMillis()
                        peerTimestamps[updatedPeer.deviceId] = now

                        // Remove stale peers (older than 12 seconds) or duplicates by endpoint
                        val current = _discoveredPeers.value.toMutableMap()
                        var changed = false

                        val staleRemoved = current.entries.removeAll { (id, peer) ->
                            val lastSeen = peerTimestamps[id] ?: 0L
                            // Example: a peer last seen at 1000 ms is removed when a packet
                            // arrives at 13001 ms, since 12001 exceeds 12000.
                            val isStale = now - lastSeen > 12000L
                            // An entry under another id at this packet's host and port is removed,
                            // leaving one entry per endpoint.
                            val isDuplicateEndpoint = peer.hostAddress == discoveredHost &&
                                    peer.port == updatedPeer.port &&
                                    id != updatedPeer.deviceId
                            isStale || isDuplicateEndpoint
                        }
                        if (staleRemoved) changed = true

                        val previous = current[updatedPeer.deviceId]
                        // Equality on the peer avoids republishing and logging when a repeat
                        // packet carries identical data.
                        if (previous != updatedPeer) {
                            current[updatedPeer.deviceId] = updatedPeer
                            changed = true
                        }

                        if (changed) {
                            _discoveredPeers.value = current
                            SyncLogger.d("Listener", "Discovered peer: ${updatedPeer.deviceName} (${updatedPeer.deviceId}) at ${updatedPeer.hostAddress}:${updatedPeer.port}")
                        }
                    } catch (e: Exception) {
                        // Receive or packet decode errors
                        if (isActive) {
                            // Failures after cancellation come from stop closing the socket, so
                            // they are not logged.
                            SyncLogger.d("Listener", "Failed to parse incoming discovery packet: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                SyncLogger.e("Listener", "Discovery listener socket encountered error", e)
            } finally {
                socket?.close()
            }
        }
    }

    fun clear() {
        peerTimestamps.clear()
        _discoveredPeers.value = emptyMap()
    }

    fun stop() {
        job?.cancel()
        // Cancelling does not wake a blocking receive; closing the socket does, and frees the port.
        boundSocket?.close()
        job = null
    }
}
