package app.welbera.calrebex.core.model

/**
 * enqueueEpochMs is set at construction, so copy() keeps the original enqueue time.
 */
data class IngestPayload(
    /**
     * If set, the target vault to write into.
     */
    val targetVaultId: String? = null,
    val sourceUri: String,
    val displayName: String,
    val mimeType: String,
    val category: VaultCategory,
    val userFolder: String?,
    val origin: VaultOrigin,
    val enqueueEpochMs: Long = System.currentTimeMillis(),
    val fileSyncId: String? = null,
)
