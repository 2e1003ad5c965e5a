package app.welbera.calrebex.core.sync.model

import kotlinx.serialization.Serializable

/**
 * Response sent during the sync handshake.
 */
@Serializable
data class SyncHandshakeResponse(
    val status: SyncAuthStatus,
    val deviceId: String,
    val deviceName: String,
    val certFingerprint: String,
    val sessionNonce: String,
    val authPin: String? = null,
    val errorMessage: String? = null,
    val protocolVersion: Int = 2
)
