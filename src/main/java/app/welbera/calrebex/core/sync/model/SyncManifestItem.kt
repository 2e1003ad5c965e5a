/*
 * Holds one sync manifest entry as a serializable record: an encrypted file's path, display
 * metadata, payload checksum, deletion flags and change-origin fields.
 */
package app.welbera.calrebex.core.sync.model

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing field that has a default takes that default, so changeKind becomes
 * "UPSERT". The fields without defaults must be present, or decoding fails.
 */
@Serializable
data class SyncManifestItem(
    val itemUuid: String,
    val relativeEncryptedPath: String,
    val displayName: String,
    val mimeType: String,
    val category: String,
    val userFolder: String? = null,
    val sizeBytes: Long,
    val payloadSha256: String,
    val favorite: Boolean = false,
    val updatedAtEpochMs: Long = 0L,
    val deleted: Boolean = false,
    val propagateDeletion: Boolean = true,
    val changeId: String? = null,
    val originDeviceId: String? = null,
    val originSequence: Long = 0L,
    val changeKind: String = "UPSERT",
)
