package app.welbera.calrebex.desktop.state

import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.desktop.model.DesktopImportLogEntry
import app.welbera.calrebex.desktop.ui.DesktopClipboard
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow

class DesktopVaultState {
    private val _vaultItems = MutableStateFlow<List<VaultItem>>(emptyList())
    private val _createdFolders = MutableStateFlow<Set<String>>(emptySet())
    private val _clipboard = MutableStateFlow<DesktopClipboard?>(null)

    /** Currently active vault key; null while no key is set. */
    private var activeVaultKey: SecretKey? = null

    /** Callback invoked after sync-relevant local mutations. */
    private var onSyncNeeded: (() -> Unit)? = null

    /** Callback invoked after deletions that are propagated to peers. */
    private var onPropagatingDeletionSync: (() -> Unit)? = null

    /**
     * Move a batch of vault items to a target folder.
     */
    fun moveItemsToFolder(items: List<VaultItem>, targetFolder: String?) {
        // Without an active key nothing is changed, saved or journaled.
        val key = activeVaultKey ?: return
        // Trims spaces, then slashes, so " /Photos/Trips/ " becomes "Photos/Trips"; a blank or
        // "/"-only target becomes null, which is stored as the item's folder.
        val folder = targetFolder?.trim()?.trim('/')?.takeIf { it.isNotBlank() }
        val idsToMove = items.map { it.id }.toSet()
        
        // Ensure folder is in our tracked list of folders
        if (folder != null && !_createdFolders.value.contains(folder)) {
            _createdFolders.value = _createdFolders.value + folder
        }
        
        val updatedList = _vaultItems.value.map { item ->
            if (item.id in idsToMove) item.copy(folder = folder) else item
        }
        
        _vaultItems.value = normalizeItemIds(updatedList)
        saveIndexEncrypted(updatedList, key)
        
        // Log move operations to the change journal to propagate them to sync peers
        for (item in items) {
            // Items with no fileSyncId fall back to the encrypted file name without ".enc"; copies
            // set both from the same UUID, so the two forms agree.
            val itemUuid = item.fileSyncId.ifBlank { 
                item.encryptedPath.removeSuffix(".enc") 
            }
            // Hashes come from the items as passed in; a move changes only metadata, so the
            // payload hash still matches the stored file.
            changeJournal.nextLocalChange(
                deviceId = persistentDeviceId,
                itemUuid = itemUuid,
                operation = "METADATA",
                payloadSha256 = computePayloadSha256(item)
            )
        }
        
        // A failing sync callback is ignored so the local move, already saved and journaled, is
        // kept.
        try {
            onSyncNeeded?.invoke()
        } catch (_: Exception) {
        }
    }

    /**
     * Duplicate items to a new target folder and generate physical encrypted file duplicates.
     */
    fun copyItemsToFolder(items: List<VaultItem>, targetFolder: String?): List<VaultItem> {
        val key = activeVaultKey ?: return emptyList()
        val folder = targetFolder?.trim()?.trim('/')?.takeIf { it.isNotBlank() }
        
        if (folder != null && !_createdFolders.value.contains(folder)) {
            _createdFolders.value = _createdFolders.value + folder
        }
        
        val newItems = mutableListOf<VaultItem>()
        for (item in items) {
            try {
                // 1. Decrypt current file
                val plainBytes = decryptItemToMemory(item) ?: continue
                
                // 2. Generate secure filename and File
                val newUuid = java.util.UUID.randomUUID().toString()
                val newEncFileName = "$newUuid.enc"
                val targetEncFile = java.io.File(vaultStorageDir, newEncFileName)
                
                // 3. Encrypt to new file
                val encryptedBlob = app.welbera.calrebex.core.crypto.CryptoEngine.encrypt(plainBytes, key)
                // File layout is IV then ciphertext; decryptItemToMemory reads the first 12 bytes
                // back as the IV, so both sides must keep this order and length.
                java.io.FileOutputStream(targetEncFile).use { os ->
                    os.write(encryptedBlob.iv)
                    os.write(encryptedBlob.cipherText)
                }
                
                // 4. Create new VaultItem copy
                val newItem = VaultItem(
                    id = nextItemId(),
                    vaultId = "default_vault",
                    encryptedPath = newEncFileName,
                    displayName = item.displayName,
                    mimeType = item.mimeType,
                    category = item.category,
                    folder = folder,
                    fileSize = plainBytes.size.toLong(),
                    favorite = false,
                    dateAdded = System.currentTimeMillis(),
                    lastModified = System.currentTimeMillis(),
                    duration = null,
                    fileSyncId = newUuid
                )
                
                // 5. Journal new item
                val sha256 = java.security.MessageDigest.getInstance("SHA-256").digest(plainBytes).joinToString("") { "%02x".format(it) }
                // Lowercase hex of the plaintext hash, the same format computePayloadSha256
                // returns, so both sides compare equal for equal content.
                changeJournal.nextLocalChange(
                    deviceId = persistentDeviceId,
                    itemUuid = newUuid,
                    operation = "UPSERT",
                    payloadSha256 = sha256
                )
                
                newItems.add(newItem)
                addImportLog(
                    DesktopImportLogEntry(
                        displayName = item.displayName,
                        fileSize = plainBytes.size,
                        category = item.category.name,
                        status = "SUCCESS",
                        dedupStatus = "COPY_DUPLICATE"
                    )
                )
            } catch (e: Exception) {
                // A failure affects only this item; the remaining items are still copied.
                e.printStackTrace()
            }
        }
        
        // The index is saved and sync is requested only when at least one copy succeeded.
        if (newItems.isNotEmpty()) {
            val updatedList = _vaultItems.value + newItems
            _vaultItems.value = normalizeItemIds(updatedList)
            saveIndexEncrypted(updatedList, key)
            try {
                onSyncNeeded?.invoke()
            } catch (_: Exception) {
            }
        }
        return newItems
    }

    /**
     * Paste copied or cut items and folders into the target folder.
     * @return true if pasting actions were initiated or processed. Returns false if the clipboard was empty.
     */
    fun pasteIntoFolder(targetFolder: String?): Boolean {
        val clip = _clipboard.value ?: return false
        val folder = targetFolder?.trim()?.trim('/')?.takeIf { it.isNotBlank() }

        var performed = false

        // 1. Paste files / items
        if (clip.itemIds.isNotEmpty()) {
            // Clipboard ids no longer in the vault are dropped; if none remain, no item paste
            // happens.
            val itemsToPaste = _vaultItems.value.filter { it.id in clip.itemIds }
            if (itemsToPaste.isNotEmpty()) {
                if (clip.isCut) {
                    moveItemsToFolder(itemsToPaste, folder)
                } else {
                    copyItemsToFolder(itemsToPaste, folder)
                }
                // Counts as performed even if every copy failed and returned nothing.
                performed = true
            }
        }

        // 2. Paste folders
        if (clip.folderPaths.isNotEmpty()) {
            for (srcFolder in clip.folderPaths) {
                if (clip.isCut) {
                    moveFolder(srcFolder, folder)
                } else {
                    copyFolderTo(srcFolder, folder)
                }
            }
            // Any folder entry marks the paste as performed, whatever moveFolder or copyFolderTo
            // did.
            performed = true
        }

        // Reset clipboard if it was a "Cut" operation
        if (performed && clip.isCut) {
            // A copy clipboard is kept for repeated pastes; a cut is cleared because its sources
            // have moved.
            _clipboard.value = null
        }

        return performed
    }

    /** Toggle the favorite flag for a vault item. */
    fun toggleFavorite(item: VaultItem) {
        val key = activeVaultKey ?: return
        val updated = item.copy(favorite = !item.favorite)
        val updatedList = _vaultItems.value.map { if (it.id == item.id) updated else it }
        _vaultItems.value = normalizeItemIds(updatedList)

        saveIndexEncrypted(updatedList, key)
        val itemUuid = item.fileSyncId.ifBlank {
            item.encryptedPath.removeSuffix(".enc")
        }
        changeJournal.nextLocalChange(
            deviceId = persistentDeviceId,
            itemUuid = itemUuid,
            operation = "METADATA",
            payloadSha256 = computePayloadSha256(item)
        )
        try {
            onSyncNeeded?.invoke()
        } catch (_: Exception) {
        }
    }

    /** Decrypt a vault item's encrypted file into memory as a byte array. */
    fun decryptItemToMemory(item: VaultItem): ByteArray? {
        val key = activeVaultKey ?: return null
        val encFile = java.io.File(vaultStorageDir, item.encryptedPath)
        // A file shorter than 12 bytes cannot hold the IV, so it is treated like a missing file.
        if (!encFile.exists() || encFile.length() < 12) return null
        return try {
            val data = encFile.readBytes()
            val iv = data.copyOfRange(0, 12)
            val cipherText = data.copyOfRange(12, data.size)
            val blob = app.welbera.calrebex.core.crypto.EncryptedBlob(iv, cipherText)
            app.welbera.calrebex.core.crypto.CryptoEngine.decrypt(blob, key)
        } catch (_: Exception) {
            // Wrong key, corrupt data and read errors all give null, the same result as a missing
            // file.
            null
        }
    }

    /** Compute the SHA-256 hex string of the item's decrypted payload. */
    fun computePayloadSha256(item: VaultItem): String {
        val itemUuid = item.fileSyncId.ifBlank {
            item.encryptedPath.removeSuffix(".enc")
        }
        // First check the local change journal for an existing hash
        val journalHash = changeJournal.allEntries
            .lastOrNull {
                it.itemUuid == itemUuid &&
                    it.payloadSha256.isNotBlank()
            }
            ?.payloadSha256
        if (!journalHash.isNullOrBlank()) return journalHash
        // Compute from decrypted payload
        val bytes = decryptItemToMemory(item) ?: return ""
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Delete one or more vault items.
     *
     * @param items the items to delete
     * @param propagateToPeers if `true`, the deletion is propagated to peers and the
     *        propagating deletion sync is triggered afterwards. Default is `false`.
     */
    fun deleteItems(
        items: List<VaultItem>,
        propagateToPeers: Boolean = false
    ) {
        for (item in items) deleteItemInternal(item, propagateToPeers)
        // The propagating sync runs once after the whole batch, not once per item.
        if (propagateToPeers) onPropagatingDeletionSync?.invoke()
    }

    /** Delete a single vault item. */
    fun deleteItem(
        item: VaultItem,
        propagateToPeers: Boolean = false
    ) {
        deleteItemInternal(item, propagateToPeers)
        if (propagateToPeers) onPropagatingDeletionSync?.invoke()
    }
}
