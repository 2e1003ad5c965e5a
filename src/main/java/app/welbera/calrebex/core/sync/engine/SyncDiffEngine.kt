package app.welbera.calrebex.core.sync.engine

import app.welbera.calrebex.core.sync.model.SyncAction
import app.welbera.calrebex.core.sync.model.SyncManifest
import app.welbera.calrebex.core.sync.model.SyncManifestItem
import app.welbera.calrebex.core.sync.model.SyncPlan
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object SyncDiffEngine {

    /**
     * Computes a deterministic synchronization plan between local and remote manifests.
     *
     * @param localManifest The local snapshot of vault state.
     * @param remoteManifest The remote snapshot of peer vault state.
     * @param remotePeerName Human-readable name of the remote device (for generating conflict display names).
     */
    fun computeSyncPlan(
        localManifest: SyncManifest,
        remoteManifest: SyncManifest,
        remotePeerName: String = "Remote Device"
    ): SyncPlan {
        // This throws IllegalArgumentException before any action is built.
        require(localManifest.vaultId == remoteManifest.vaultId) {
            "Cannot synchronize different vaults: local=${localManifest.vaultId}, remote=${remoteManifest.vaultId}"
        }

        val actions = mutableListOf<SyncAction>()

        // Build lookup maps by UUID
        val localMap = localManifest.items.associateBy { it.itemUuid }
        val remoteMap = remoteManifest.items.associateBy { it.itemUuid }

        // Track which local and remote items have been handled in pairs
        val handledLocalUuids = mutableSetOf<String>()
        val handledRemoteUuids = mutableSetOf<String>()

        // Process paired items (present in both local and remote)
        val pairedUuids = localMap.keys.intersect(remoteMap.keys)
        for (uuid in pairedUuids) {
            // The UUID comes from the intersection of both key sets, so both lookups find an item.
            val localItem = localMap[uuid]!!
            val remoteItem = remoteMap[uuid]!!

            handledLocalUuids.add(uuid)
            handledRemoteUuids.add(uuid)

            // 1. Both deleted
            if (localItem.deleted && remoteItem.deleted) {
                actions.add(SyncAction.NoOp(uuid))
                continue
            }

            // 2. Local deleted, Remote exists
            if (localItem.deleted && !remoteItem.deleted) {
                if (localItem.propagateDeletion) {
                    actions.add(SyncAction.DeleteRemote(localItem))
                } else {
                    actions.add(SyncAction.NoOp(uuid))
                }
                continue
            }

            // 3. Remote deleted, Local exists
            if (!localItem.deleted && remoteItem.deleted) {
                if (remoteItem.propagateDeletion) {
                    actions.add(SyncAction.DeleteLocal(remoteItem))
                } else {
                    actions.add(SyncAction.NoOp(uuid))
                }
                continue
            }

            // 4. Both exist. Compare payload hashes
            val localSha = localItem.payloadSha256
            val remoteSha = remoteItem.payloadSha256

            // A blank hash on either side never counts as a conflict. The pair then falls through
            // to the metadata comparison below.
            if (localSha.isNotBlank() && remoteSha.isNotBlank() && !localSha.equals(remoteSha, ignoreCase = true)) {
                // Conflict detected!
                // Fork remote copy as a conflict fork if not already forked.
                val timeFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US)
                val timeStr = timeFormat.format(Date(remoteItem.updatedAtEpochMs))
                val originalName = remoteItem.displayName

                val conflictDisplayName = generateConflictDisplayName(originalName, remotePeerName, timeStr)
                val conflictItemUuid = generateConflictCopyUuid(uuid, localSha, remoteSha)

                // Avoid duplicate conflict copies if either manifest already contains this conflict copy UUID
                if (!localMap.containsKey(conflictItemUuid) && !remoteMap.containsKey(conflictItemUuid)) {
                    val remoteEncPath = remoteItem.relativeEncryptedPath
                    val conflictEncPath = generateConflictEncryptedPath(remoteEncPath, conflictItemUuid)

                    actions.add(
                        SyncAction.ForkConflict(
                            localItem = localItem,
                            remoteItem = remoteItem,
                            conflictCopyDisplayName = conflictDisplayName,
                            conflictCopyEncryptedPath = conflictEncPath,
                            conflictCopyUuid = conflictItemUuid
                        )
                    )
                }
                continue
            }

            // Check metadata divergence
            val isMetadataDiverged = localItem.userFolder != remoteItem.userFolder ||
                                     localItem.favorite != remoteItem.favorite ||
                                     localItem.displayName != remoteItem.displayName

            // Remote wins if its edit is newer
            // Compare:
            // 1. originDeviceId + originSequence if same origin
            // 2. updatedAtEpochMs
            // 3. changeKind
            // 4. canonical ordering by originDeviceId string

            val remoteWins = run {
                // Sequence numbers are compared only when the remote origin is non-blank and equal
                // to the local one. A null origin on both sides never counts as the same origin.
                val sameOrigin = !remoteItem.originDeviceId.isNullOrBlank() &&
                                 remoteItem.originDeviceId == localItem.originDeviceId

                if (sameOrigin) {
                    if (remoteItem.originSequence > localItem.originSequence) return@run true
                    if (remoteItem.originSequence < localItem.originSequence) return@run false
                }

                if (remoteItem.updatedAtEpochMs > localItem.updatedAtEpochMs) return@run true
                if (remoteItem.updatedAtEpochMs < localItem.updatedAtEpochMs) return@run false

                // A metadata-only change wins over a change of another kind
                if (remoteItem.changeKind == "METADATA" && localItem.changeKind != "METADATA") return@run true
                if (remoteItem.changeKind != "METADATA" && localItem.changeKind == "METADATA") return@run false

                (remoteItem.originDeviceId ?: "") > (localItem.originDeviceId ?: "")
            }

            // A remote win with identical metadata needs no work, so it also becomes a NoOp.
            if (remoteWins && isMetadataDiverged) {
                actions.add(SyncAction.UpdateMetadata(localItem = localItem, remoteItem = remoteItem))
            } else {
                // Local wins or metadata already matches
                actions.add(SyncAction.NoOp(uuid))
            }
        }

        // Process Push actions (present only locally)
        for (localItem in localManifest.items) {
            // Adding the UUID here means that, if a manifest lists the same UUID twice, only the
            // first occurrence produces a Push. The paired loop instead sees the last occurrence,
            // because associateBy keeps the last one.
            if (!handledLocalUuids.contains(localItem.itemUuid)) {
                handledLocalUuids.add(localItem.itemUuid)
                // A deleted item known to only one side produces no action, so its tombstone is
                // not sent to the peer.
                if (!localItem.deleted) {
                    actions.add(SyncAction.Push(localItem))
                }
            }
        }

        // Process Pull actions (present only remotely)
        for (remoteItem in remoteManifest.items) {
            if (!handledRemoteUuids.contains(remoteItem.itemUuid)) {
                handledRemoteUuids.add(remoteItem.itemUuid)
                if (!remoteItem.deleted) {
                    actions.add(SyncAction.Pull(remoteItem))
                }
            }
        }

        return SyncPlan(actions = actions)
    }

    /**
     * Generates conflict fork display names of the form:
     * `OriginalName (Conflict from Peer yyyy-MM-dd_HH-mm).png`
     */
    private fun generateConflictDisplayName(originalName: String, peerName: String, timestamp: String): String {
        val dotIndex = originalName.lastIndexOf('.')
        // Every character outside [a-zA-Z0-9_-] becomes "_". For example, "My Tab 2" becomes
        // "My_Tab_2".
        val safePeerName = peerName.replace(Regex("[^a-zA-Z0-9_-]"), "_")

        // The dotIndex > 0 check means a leading-dot name like ".notes" is treated as having no
        // extension. "photo.png" becomes "photo (Conflict from X t).png".
        return if (dotIndex > 0) {
            val namePart = originalName.substring(0, dotIndex)
            val extPart = originalName.substring(dotIndex)
            "$namePart (Conflict from $safePeerName $timestamp)$extPart"
        } else {
            "$originalName (Conflict from $safePeerName $timestamp)"
        }
    }

    /**
     * Generates a deterministic conflict copy UUID based on:
     * - original item UUID
     * - sorted, lowercased hashes of the two conflicting payloads
     * - app-specific prefix
     *
     * UUID.nameUUIDFromBytes makes the result deterministic.
     */
    private fun generateConflictCopyUuid(
        originalUuid: String,
        localHash: String,
        remoteHash: String
    ): String {
        // Sorting makes the UUID the same whichever side is local, so both peers derive the same
        // fork id. Lowercasing matches the case-insensitive hash comparison used to detect the
        // conflict.
        val sortedHashes = listOf(localHash.lowercase(), remoteHash.lowercase()).sorted()
        val rawInput = "CalreBexConflictV1|$originalUuid|${sortedHashes[0]}|${sortedHashes[1]}"
        // nameUUIDFromBytes gives a name-based (MD5, version 3) UUID, so the same input string
        // always yields the same conflict copy UUID on every device.
        return UUID.nameUUIDFromBytes(rawInput.toByteArray(Charsets.UTF_8)).toString()
    }

    /**
     * Computes the relative encrypted file path for a conflict copy by keeping
     * the parent directory of the original path and naming the file after newUuid.
     */
    private fun generateConflictEncryptedPath(originalRelativePath: String, newUuid: String): String {
        val lastSlash = originalRelativePath.lastIndexOf('/')
        // Only '/' is treated as a separator. For example, "a/b/c.enc" becomes "a/b/<uuid>.enc",
        // and a path with no slash gives "<uuid>.enc".
        return if (lastSlash >= 0) {
            val parentDir = originalRelativePath.substring(0, lastSlash)
            "$parentDir/$newUuid.enc"
        } else {
            "$newUuid.enc"
        }
    }
}
