/*
 * One previewed clipboard entry: source URI, display name, MIME type, category, kind and optional
 * excerpt.
 */
package app.welbera.calrebex.core.model

data class ClipboardPreviewItem(
    val sourceUri: String,
    val displayName: String,
    val mimeType: String,
    val category: VaultCategory,
    val kind: ClipboardContentKind,
    val excerpt: String? = null
)
