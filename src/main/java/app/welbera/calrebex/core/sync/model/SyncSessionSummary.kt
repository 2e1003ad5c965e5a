/*
 * Serializable sync session tally whose defaults describe a successful session with zero counts.
 */
package app.welbera.calrebex.core.sync.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncSessionSummary(
    val appliedCount: Int = 0,
    val skippedCount: Int = 0,
    val conflictCount: Int = 0,
    val deletionCount: Int = 0,
    val success: Boolean = true,
)
