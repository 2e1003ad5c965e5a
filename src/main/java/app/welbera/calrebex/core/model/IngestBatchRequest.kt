/*
 * A batch of ingest candidates with an origin; the target vault and user folder are optional.
 */
package app.welbera.calrebex.core.model

data class IngestBatchRequest(
    val targetVaultId: String? = null,
    val origin: VaultOrigin,
    val userFolder: String? = null,
    val items: List<IngestCandidate>
)
