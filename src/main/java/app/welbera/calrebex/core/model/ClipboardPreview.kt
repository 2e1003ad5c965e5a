/*
 * Holds preview items, stamped by default with the wall-clock milliseconds when constructed.
 */
package app.welbera.calrebex.core.model

data class ClipboardPreview(
    val items: List<ClipboardPreviewItem>,
    val detectedAtEpochMs: Long = System.currentTimeMillis()
)
