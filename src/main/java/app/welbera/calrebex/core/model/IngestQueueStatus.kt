/*
 * Snapshot of one queued item's state; origin defaults to "UNKNOWN" when not supplied.
 */
package app.welbera.calrebex.core.model

data class IngestQueueStatus(
    val id: Long,
    val displayName: String,
    val mimeType: String,
    val processed: Boolean,
    val error: String?,
    val enqueueEpochMs: Long,
    val origin: String = "UNKNOWN",
)
