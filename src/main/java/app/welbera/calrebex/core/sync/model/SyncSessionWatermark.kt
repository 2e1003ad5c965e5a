package app.welbera.calrebex.core.sync.model

import kotlinx.serialization.Serializable

/**
 * Sent as JSON by both sides at the end of a sync session: the highest local sequence the sender
 * has shared, and the highest sequence of the receiver it has taken in.
 */
@Serializable
data class SyncSessionWatermark(
    val peerDeviceId: String,
    val acknowledgedSeqFromPeer: Long,
    val requestedSinceSeq: Long,
)
