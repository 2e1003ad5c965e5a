/*
 * Serializable list of one vault's sync items, stamped with generation time in epoch milliseconds.
 */
package app.welbera.calrebex.core.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncManifest(
    val vaultId: String,
    val generatedAtEpochMs: Long,
    val items: List<SyncManifestItem>,
)
