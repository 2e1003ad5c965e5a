/*
 * Holds one file's source URI, display name, MIME type and vault category.
 */
package app.welbera.calrebex.core.model

data class IngestCandidate(
    val sourceUri: String,
    val displayName: String,
    val mimeType: String,
    val category: VaultCategory,
)
