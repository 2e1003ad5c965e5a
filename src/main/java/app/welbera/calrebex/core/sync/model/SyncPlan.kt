/*
 * Holds one list of sync actions and exposes typed views that split it by action kind.
 */
package app.welbera.calrebex.core.sync.model

data class SyncPlan(
    val actions: List<SyncAction>,
) {
    /**
     * Each view is a getter, so it refilters the whole list on every access; items keep their
     * order from actions.
     */
    val pulls get() = actions.filterIsInstance<SyncAction.Pull>()
    val pushes get() = actions.filterIsInstance<SyncAction.Push>()
    val conflicts get() = actions.filterIsInstance<SyncAction.ForkConflict>()
    val metadataUpdates get() = actions.filterIsInstance<SyncAction.UpdateMetadata>()
    val localDeletions get() = actions.filterIsInstance<SyncAction.DeleteLocal>()
    val remoteDeletions get() = actions.filterIsInstance<SyncAction.DeleteRemote>()
}
