/*
 * Sealed set of states reported while syncing with a named peer: started, per-item progress,
 * completed with counts, failed with a message, or idle.
 */
package app.welbera.calrebex.core.sync.model

sealed class SyncProgressEvent {
    data class Started(val peerName: String, val peerDeviceId: String) : SyncProgressEvent()

    data class Progress(
        val peerName: String,
        val currentItem: Int,
        val totalItems: Int,
        val currentFileName: String
    ) : SyncProgressEvent()

    data class Completed(
        val peerName: String,
        val pulled: Int,
        val pushed: Int,
        val conflicts: Int,
        val deletions: Int
    ) : SyncProgressEvent()

    data class Failed(val peerName: String, val error: String) : SyncProgressEvent()

    /**
     * A single shared instance that carries no peer data.
     */
    object Idle : SyncProgressEvent()
}
