package app.welbera.calrebex.desktop.state

import app.welbera.calrebex.core.crypto.CryptoEngine
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.desktop.ui.DesktopClipboard
import kotlinx.coroutines.flow.MutableStateFlow
import javax.crypto.SecretKey

class DesktopVaultState {

    private val _createdFolders = MutableStateFlow<Set<String>>(emptySet())
    private val _clipboard = MutableStateFlow<DesktopClipboard?>(null)
    private val _vaultItems = MutableStateFlow<List<VaultItem>>(emptyList())

    private var activeVaultKey: SecretKey? = null
    private var onSyncNeeded: (() -> Unit)? = null

    fun moveFolder(folderPath: String, targetFolder: String?) {
        val oldTrimmed = folderPath.trim().trim('/')
        if (oldTrimmed.isBlank()) return
        val key = activeVaultKey ?: return

        val folderName = oldTrimmed.substringAfterLast('/')
        val targetParent = targetFolder?.trim()?.trim('/')?.takeIf { it.isNotBlank() }
        val newPath = if (targetParent == null) folderName else "$targetParent/$folderName"
        // Moving a folder onto its own current path does nothing, which also avoids journaling
        // unchanged items.
        if (oldTrimmed == newPath) return

        val updatedFolders = _createdFolders.value.map { f ->
            when {
                f == oldTrimmed -> newPath
                // The trailing slash keeps a sibling such as "ab" from matching when "a" is moved,
                // and removePrefix keeps the rest of the path, so moving "a/b" under "c" turns
                // "a/b/d" into "c/b/d".
                f.startsWith("$oldTrimmed/") -> newPath + f.removePrefix(oldTrimmed)
                else -> f
            }
        }.toSet() + newPath

        _createdFolders.value = updatedFolders

        val updatedList = _vaultItems.value.map { item ->
            val f = item.userFolder ?: ""
            when {
                f == oldTrimmed -> item.copy(userFolder = newPath)
                f.startsWith("$oldTrimmed/") -> item.copy(userFolder = newPath + f.removePrefix(oldTrimmed))
                else -> item
            }
        }
        _vaultItems.value = normalizeItemIds(updatedList)
        saveIndexEncrypted(updatedList, key)

        // Notify sync engine for each changed item
        updatedList.filter { item ->
            val f = item.userFolder ?: ""
            // Items that already sat under the new path before the move are journaled too.
            f == newPath || f.startsWith("$newPath/")
        }.forEach { item ->
            val syncId = item.fileSyncId.ifBlank { item.encryptedPath.removeSuffix(".enc") }
            changeJournal.nextLocalChange(
                deviceId = persistentDeviceId,
                fileSyncId = syncId,
                changeType = "METADATA",
                contentHashSha256 = computePayloadSha256(item)
            )
        }
        // A failing sync callback is ignored, because the index is already saved and the move must
        // not be reported as failed.
        try { onSyncNeeded?.invoke() } catch (_: Exception) {}
    }

    fun copyFolderTo(folderPath: String, targetFolder: String?) {
        val oldTrimmed = folderPath.trim().trim('/')
        if (oldTrimmed.isBlank()) return
        val key = activeVaultKey ?: return

        val folderName = oldTrimmed.substringAfterLast('/')
        val targetParent = targetFolder?.trim()?.trim('/')?.takeIf { it.isNotBlank() }
        val newPath = if (targetParent == null) folderName else "$targetParent/$folderName"

        // Duplicate subfolders
        val matchingFolders = _createdFolders.value.filter { it == oldTrimmed || it.startsWith("$oldTrimmed/") }
        val newFolders = matchingFolders.map { f ->
            if (f == oldTrimmed) newPath else newPath + f.removePrefix(oldTrimmed)
        }.toSet() + newPath
        // New folder paths are merged into the existing set; folders are added even when no item
        // is copied.
        _createdFolders.value = _createdFolders.value + newFolders

        // Duplicate items
        val matchingItems = _vaultItems.value.filter { item ->
            val f = item.userFolder ?: ""
            f == oldTrimmed || f.startsWith("$oldTrimmed/")
        }

        val newItems = mutableListOf<VaultItem>()
        // Each item is copied on its own, so an item that fails to decrypt or write is skipped and
        // the rest still go through.
        matchingItems.forEach { item ->
            try {
                val plainBytes = decryptItemToMemory(item) ?: return@forEach
                // One UUID names both the new .enc file and its fileSyncId, so the copy syncs as a
                // separate file from its source.
                val newUuid = java.util.UUID.randomUUID().toString()
                val newEncFileName = "$newUuid.enc"
                val targetEncFile = java.io.File(vaultStorageDir, newEncFileName)

                val encryptedBlob = CryptoEngine.encrypt(plainBytes, key)
                // The file holds the IV followed directly by the ciphertext.
                java.io.FileOutputStream(targetEncFile).use { out ->
                    out.write(encryptedBlob.iv)
                    out.write(encryptedBlob.cipherText)
                }

                val oldF = item.userFolder ?: ""
                val destF = if (oldF == oldTrimmed) newPath else newPath + oldF.removePrefix(oldTrimmed)

                val newItem = VaultItem(
                    id = nextItemId(),
                    vaultId = "default_vault",
                    encryptedPath = newEncFileName,
                    displayName = item.displayName,
                    mimeType = item.mimeType,
                    category = item.category,
                    userFolder = destF,
                    sizeBytes = plainBytes.size.toLong(),
                    isFavorite = false,
                    importedAt = System.currentTimeMillis(),
                    modifiedAt = System.currentTimeMillis(),
                    plaintextDecoyPath = null,
                    fileSyncId = newUuid
                )

                // Lowercase hex SHA-256 of the plaintext, 64 characters long.
                val sha256 = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(plainBytes).joinToString("") { "%02x".format(it) }
                changeJournal.nextLocalChange(
                    deviceId = persistentDeviceId,
                    fileSyncId = newUuid,
                    changeType = "UPSERT",
                    contentHashSha256 = sha256
                )
                newItems.add(newItem)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The index is only saved and sync only triggered when at least one item was copied.
        if (newItems.isNotEmpty()) {
            val mergedList = _vaultItems.value + newItems
            _vaultItems.value = normalizeItemIds(mergedList)
            saveIndexEncrypted(mergedList, key)
            try { onSyncNeeded?.invoke() } catch (_: Exception) {}
        }
    }

    fun renameFolder(oldPath: String, newName: String) {
        val oldTrimmed = oldPath.trim().trim('/')
        val newTrimmedName = newName.trim().trim('/')
        if (oldTrimmed.isBlank() || newTrimmedName.isBlank()) return
        val key = activeVaultKey ?: return

        // A top-level folder has no '/', so its parent is "" and "a" renamed to "c" becomes "c",
        // while "a/b" becomes "a/c".
        val parent = oldTrimmed.substringBeforeLast('/', "")
        val newPath = if (parent.isEmpty()) newTrimmedName else "$parent/$newTrimmedName"

        val updatedFolders = _createdFolders.value.map { f ->
            when {
                f == oldTrimmed -> newPath
                f.startsWith("$oldTrimmed/") -> newPath + f.removePrefix(oldTrimmed)
                else -> f
            }
        }.toSet()
        _createdFolders.value = updatedFolders

        val updatedList = _vaultItems.value.map { item ->
            val f = item.userFolder ?: ""
            when {
                f == oldTrimmed -> item.copy(userFolder = newPath)
                f.startsWith("$oldTrimmed/") -> item.copy(userFolder = newPath + f.removePrefix(oldTrimmed))
                else -> item
            }
        }
        _vaultItems.value = normalizeItemIds(updatedList)
        saveIndexEncrypted(updatedList, key)

        // Notify sync engine for each changed item
        updatedList.filter { item ->
            val f = item.userFolder ?: ""
            f == newPath || f.startsWith("$newPath/")
        }.forEach { item ->
            val syncId = item.fileSyncId.ifBlank { item.encryptedPath.removeSuffix(".enc") }
            changeJournal.nextLocalChange(
                deviceId = persistentDeviceId,
                fileSyncId = syncId,
                changeType = "METADATA",
                contentHashSha256 = computePayloadSha256(item)
            )
        }
        try { onSyncNeeded?.invoke() } catch (_: Exception) {}
    }

    fun copySelected(itemIds: Set<Long>) {
        // An empty selection leaves the current clipboard untouched.
        if (itemIds.isEmpty()) return
        _clipboard.value = DesktopClipboard(sourceItemIds = itemIds, isCut = false)
    }

    fun cutSelected(itemIds: Set<Long>) {
        if (itemIds.isEmpty()) return
        _clipboard.value = DesktopClipboard(sourceItemIds = itemIds, isCut = true)
    }

    fun clearClipboard() {
        _clipboard.value = null
    }

}
