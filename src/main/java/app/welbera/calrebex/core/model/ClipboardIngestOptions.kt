/*
 * Clipboard ingest settings; defaults clear the clipboard after 15 seconds, with no folder set.
 */
package app.welbera.calrebex.core.model

data class ClipboardIngestOptions(
    val userFolder: String? = null,
    val autoClearClipboard: Boolean = true,
    val autoClearDelaySeconds: Long = 15L
)
