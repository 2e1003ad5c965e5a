package app.welbera.calrebex.desktop.model

import kotlinx.serialization.Serializable

/**
 * One row of the activity log, kept newest first in the encrypted `.vault_import_logs` file.
 * errorMessage also carries the notes "LAN_SYNC", "SYNC_CONFLICT" and "COPY_DUPLICATE".
 */
@Serializable
data class DesktopImportLogEntry(
    val fileName: String,
    val sizeBytes: Long,
    val category: String,
    val status: String,
    val errorMessage: String? = null,
    val timestampEpochMs: Long = System.currentTimeMillis(),
)
