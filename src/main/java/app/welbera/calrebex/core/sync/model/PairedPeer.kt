package app.welbera.calrebex.core.sync.model

import kotlinx.serialization.Serializable

/**
 * A peer the local device has paired with.
 */
@Serializable
data class PairedPeer(
    val deviceId: String,
    val deviceName: String,
    val platform: PeerPlatform,
    val certFingerprint: String,
    val pairedAtEpochMs: Long,
    /** When this peer was last seen. */
    val lastSeenEpochMs: Long? = null,
    /** Outbound-change cursor: the last local change seq this peer is known to have acknowledged. */
    val lastAcknowledgedOutboundSeq: Long = 0,
    /** Inbound cursor: the highest remote change seq received from this peer. */
    val lastReceivedInboundSeq: Long = 0,
    val lastSyncSuccessEpochMs: Long? = null,
    val revoked: Boolean = false,
    /**
     * A manually entered host address and port.
     */
    val manualHostAddress: String? = null,
    val manualPort: Int? = null,
)
