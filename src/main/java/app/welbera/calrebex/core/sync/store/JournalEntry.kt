package app.welbera.calrebex.core.sync.store

import kotlinx.serialization.Serializable

// A single applied change, identified by its change id and by (origin device, origin sequence).
@Serializable
data class JournalEntry(
    val changeId: String,
    val originDeviceId: String,
    val originSequence: Long,
    val itemUuid: String,
    val changeKind: String,
    val appliedAtEpochMs: Long,
    // SHA-256 of the change payload; empty when not recorded.
    val payloadSha256: String = "",
    // Whether the change was a delete.
    val deleted: Boolean = false,
)
