/*
 * Serializable journal snapshot: a local sequence counter, a map of change ids to longs, and
 * entries, each defaulting to zero or empty.
 */
package app.welbera.calrebex.core.sync.store

import kotlinx.serialization.Serializable

@Serializable
data class JournalState(
    val currentLocalSequence: Long = 0,
    val seenChangeIds: Map<String, Long> = emptyMap(),
    val entries: List<JournalEntry> = emptyList()
)
