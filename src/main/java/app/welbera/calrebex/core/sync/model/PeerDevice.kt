package app.welbera.calrebex.core.sync.model

import kotlinx.serialization.Serializable

/**
 * A sync peer.
 */
@Serializable
data class PeerDevice(
    val deviceId: String,
    val deviceName: String,
    val platform: PeerPlatform,
    val hostAddress: String,
    val port: Int,
    /** Fingerprint of the peer's certificate. */
    val certFingerprint: String,
    /** Version of the sync protocol the peer speaks. */
    val protocolVersion: Int = 1,
)
