/*
 * Defines the sync protocol's messages as a sealed, serializable hierarchy, so
 * kotlinx.serialization can encode any subclass and decode it back to its own type.
 */
package app.welbera.calrebex.core.sync.net

import kotlinx.serialization.Serializable

/**
 * Serializable messages of the sync protocol.
 */
@Serializable
sealed class SyncProtocolMessage {

    @Serializable
    data class AuthChallenge(
        val clientDeviceId: String,
        val clientDeviceName: String,
        val clientCertFingerprint: String,
        val vaultId: String,
        val vaultVerifierHash: String
    ) : SyncProtocolMessage()

    /**
     * The reason field defaults to null, so an encoded response that leaves it out still decodes.
     */
    @Serializable
    data class AuthResponse(
        val accepted: Boolean,
        val reason: String? = null
    ) : SyncProtocolMessage()

    @Serializable
    data class ManifestExchange(
        val manifestJson: String
    ) : SyncProtocolMessage()

    /**
     * The sizeBytes field is a Long, so payload sizes beyond the Int range still fit.
     */
    @Serializable
    data class FileTransferHeader(
        val itemUuid: String,
        val relativeEncryptedPath: String,
        val sizeBytes: Long,
        val payloadSha256: String
    ) : SyncProtocolMessage()

    @Serializable
    data class SyncComplete(
        val totalTransferred: Int,
        val message: String
    ) : SyncProtocolMessage()
}
