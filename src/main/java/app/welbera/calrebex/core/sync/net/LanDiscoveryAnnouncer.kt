package app.welbera.calrebex.core.sync.net

import app.welbera.calrebex.core.sync.model.PeerDevice
import app.welbera.calrebex.core.sync.util.SyncLogger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Announces [localDevice] on the LAN: its PeerDevice JSON goes by UDP to the discovery port every
 * few seconds, well inside the 12 s after which LanDiscoveryListener drops a silent peer.
 *
 * The destination is read from the system property [ADDRESS_PROPERTY] when started and defaults to
 * the LAN broadcast address, so a run on one machine (and the tests) can point it at 127.0.0.1.
 */
class LanDiscoveryAnnouncer(
    private val localDevice: PeerDevice,
) {
    companion object {
        const val ADDRESS_PROPERTY = "calrebex.discovery.address"
        private const val DEFAULT_ADDRESS = "255.255.255.255"
        private const val DISCOVERY_PORT = 43884
        private const val ANNOUNCE_INTERVAL_MS = 3_000L
    }

    private var job: Job? = null

    fun start(scope: CoroutineScope) {
        // At most one announce loop per announcer.
        stop()
        val address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS)
        val payload = Json.encodeToString(PeerDevice.serializer(), localDevice).toByteArray(Charsets.UTF_8)
        job = scope.launch(Dispatchers.IO) {
            try {
                DatagramSocket().use { socket ->
                    socket.broadcast = true
                    val packet = DatagramPacket(payload, payload.size, InetAddress.getByName(address), DISCOVERY_PORT)
                    while (isActive) {
                        // A failed send (no network yet) is logged and retried on the next round.
                        try {
                            socket.send(packet)
                        } catch (e: Exception) {
                            SyncLogger.d("Announcer", "Discovery beacon to $address failed: ${e.message}")
                        }
                        delay(ANNOUNCE_INTERVAL_MS)
                    }
                }
            } catch (e: Exception) {
                if (isActive) SyncLogger.e("Announcer", "Discovery announcer stopped", e)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
