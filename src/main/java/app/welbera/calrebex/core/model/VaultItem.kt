package app.welbera.calrebex.core.model

/**
 * Arguments after folderId must be passed by name whenever folderId is left at its default, since
 * sizeBytes onward are required.
 */
data class VaultItem(
    val id: Long,
    val vaultId: String,
    val encryptedPath: String,
    val displayName: String,
    val mimeType: String,
    val category: VaultCategory,
    val userFolder: String?,
    /** Folder link; null when the item is not bound to a folder. */
    val folderId: Long? = null,
    val sizeBytes: Long,
    val favorite: Boolean,
    val createdAtEpochMs: Long,
    val lastAccessEpochMs: Long,
    /** Thumbnail path (null when none). */
    val thumbnailPath: String?,
    /** Sync id; empty by default. */
    val fileSyncId: String = "",
)
