/*
 * Serializable record of a peer's device identity, certificate fingerprint, session nonce and
 * protocol version.
 */
package app.welbera.calrebex.core.sync.model

import kotlinx.serialization.Serializable

/**
 * When decoded input omits protocolVersion, kotlinx.serialization fills in the default of 2.
 */
@Serializable
data class SyncHandshakeHello(
    val deviceId: String,
    val deviceName: String,
    val platform: PeerPlatform,
    val certFingerprint: String,
    val sessionNonce: String,
    val protocolVersion: Int = 2,
)
