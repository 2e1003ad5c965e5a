package app.welbera.calrebex.desktop.model

import kotlinx.serialization.Serializable

/**
 * The in-memory representation of the vault index.
 */
@Serializable
data class VaultIndex(
    val version: Int = 1,
    val items: List<StoredVaultItem> = emptyList(),
    /** Item IDs that are currently deleted. Maps itemId -> deletion timestamp. */
    val tombstones: Map<String, Long> = emptyMap(),
    /** Item IDs whose tombstones are being propagated. */
    val propagatingTombstoneIds: Set<String> = emptySet(),
    /** Folder paths that have been explicitly created. */
    val createdFolders: Set<String> = emptySet(),
)
