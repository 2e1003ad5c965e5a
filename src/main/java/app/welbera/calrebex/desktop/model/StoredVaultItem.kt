/*
 * Describes one stored vault item as an immutable record that kotlinx.serialization can encode and
 * decode; fields with defaults may be left out of decoded input.
 */
package app.welbera.calrebex.desktop.model

import kotlinx.serialization.Serializable

@Serializable
data class StoredVaultItem(
    val id: Long,
    val vaultId: String,
    val encryptedPath: String,
    val displayName: String,
    val mimeType: String,
    val category: String,
    val userFolder: String? = null,
    val folderId: Long? = null,
    val sizeBytes: Long,
    val favorite: Boolean = false,
    val createdAtEpochMs: Long,
    val lastAccessEpochMs: Long,
    val thumbnailPath: String? = null,
    val fileSyncId: String = ""
)
