/*
 * Models each planned sync step as a sealed subtype holding the manifest entries it concerns, so a
 * `when` over SyncAction can cover every case without an else branch.
 */
package app.welbera.calrebex.core.sync.model

/** One planned sync action. */
sealed class SyncAction {
    data class Pull(val item: SyncManifestItem) : SyncAction()
    data class Push(val item: SyncManifestItem) : SyncAction()
    data class UpdateMetadata(val localItem: SyncManifestItem, val remoteItem: SyncManifestItem) : SyncAction()
    /**
     * Holds both versions, plus the display name, encrypted path and UUID given to the separate
     * conflict copy.
     */
    data class ForkConflict(
        val localItem: SyncManifestItem,
        val remoteItem: SyncManifestItem,
        val conflictCopyDisplayName: String,
        val conflictCopyEncryptedPath: String,
        val conflictCopyUuid: String,
    ) : SyncAction()
    data class DeleteLocal(val item: SyncManifestItem) : SyncAction()
    data class DeleteRemote(val item: SyncManifestItem) : SyncAction()
    data class NoOp(val itemUuid: String) : SyncAction()
}
