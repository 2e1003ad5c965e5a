/*
 * Immutable vault record where only lastBackupEpochMs may be null and every other field is
 * required.
 */
package app.welbera.calrebex.core.model

data class VaultDescriptor(
    val vaultId: String,
    val displayName: String,
    val storageTreeUri: String,
    val createdAtEpochMs: Long,
    val isActive: Boolean,
    val lastBackupEpochMs: Long?,
)
