/*
 * Four serializable authorization states, encoded by their enum names by default.
 */
package app.welbera.calrebex.core.sync.model

import kotlinx.serialization.Serializable

@Serializable
enum class SyncAuthStatus {
    AUTHORIZED,
    PENDING_APPROVAL,
    REJECTED,
    MISMATCHED_FINGERPRINT,
}
