package app.welbera.calrebex.desktop.state

import app.welbera.calrebex.core.crypto.CryptoEngine
import app.welbera.calrebex.core.model.VaultCategory
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.desktop.model.DesktopImportLogEntry
import app.welbera.calrebex.desktop.ui.DesktopClipboard
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the desktop vault's observable state. activeVaultKey is null while sealed, and every
 * operation that needs it returns early.
 */
class DesktopVaultState {
    private val _sealState = MutableStateFlow(CalreBexState.SEALED)
    private val _vaultItems = MutableStateFlow<List<VaultItem>>(emptyList())
    private val _importLogs = MutableStateFlow<List<DesktopImportLogEntry>>(emptyList())

    private val _selectedCategory = MutableStateFlow<VaultCategory?>(null)
    private val _currentFolder = MutableStateFlow<String?>(null)
    private val _searchQuery = MutableStateFlow("")

    private val _createdFolders = MutableStateFlow<Set<String>>(emptySet())
    private val _clipboard = MutableStateFlow<DesktopClipboard?>(null)

    private var activeVaultKey: SecretKey? = null

    private var onSyncNeeded: (() -> Unit)? = null
    private var onPropagatingDeletionSync: (() -> Unit)? = null

    /**
     * Drops the key and the decrypted lists. Until a key is set again, ingestFile returns null and
     * folder create/delete do nothing.
     */
    fun seal() {
        activeVaultKey = null
        _vaultItems.value = emptyList()
        _importLogs.value = emptyList()
        _sealState.value = CalreBexState.SEALED
    }

    fun selectCategory(category: VaultCategory?) {
        _selectedCategory.value = category
    }

    fun setCurrentFolder(folder: String?) {
        _currentFolder.value = folder
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /**
     * targetFolder defaults to the current folder at call time. Returns null when sealed or when
     * any step throws; a throw is logged as a FAILED import.
     */
    fun ingestFile(file: File, requestedCategory: VaultCategory? = null, targetFolder: String? = _currentFolder.value): VaultItem? {
        val key = activeVaultKey ?: return null
        val category = requestedCategory ?: categorizeFile(file.name)
        val startTime = System.currentTimeMillis()

        return try {
            val itemId = UUID.randomUUID().toString()
            // The stored name comes from a random UUID, never the source name. The same UUID is
            // the item's fileSyncId.
            val encryptedFileName = "$itemId.enc"
            val targetEncFile = File(vaultStorageDir, encryptedFileName)

            // Encrypt the file contents and write IV followed by cipher text
            val rawBytes = file.readBytes()
            val encryptedBlob = CryptoEngine.encrypt(rawBytes, key)
            // The IV comes first, then the cipher text, so a reader must split the file at the IV
            // length.
            FileOutputStream(targetEncFile).use { fos ->
                fos.write(encryptedBlob.iv)
                fos.write(encryptedBlob.cipherText)
            }

            // Assign an ID
            val assignedId = nextItemId()
            val vaultItem = VaultItem(
                id = assignedId,
                vaultId = "default_vault",
                encryptedPath = encryptedFileName,
                originalNameEncrypted = file.name,
                mimeType = guessMimeType(file.name),
                category = category,
                userFolder = if (targetFolder.isNullOrBlank()) null else targetFolder,
                previewPath = null,
                sizeBytes = rawBytes.size.toLong(),
                isFavorite = false,
                addedAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis(),
                fileSyncId = itemId
            )

            // Lowercase hex of the plaintext digest, two characters per byte, 64 characters in
            // all.
            val payloadSha256 = MessageDigest.getInstance("SHA-256")
                .digest(rawBytes)
                .joinToString("") { "%02x".format(it) }
            changeJournal.nextLocalChange(
                deviceId = persistentDeviceId,
                fileSyncId = itemId,
                operation = "UPSERT",
                payloadSha256 = payloadSha256
            )

            val currentList = _vaultItems.value + vaultItem
            _vaultItems.value = normalizeItemIds(currentList)

            // Immediately save the index encrypted after this modification
            saveIndexEncrypted(currentList, key)

            val logs = DesktopImportLogEntry(
                fileName = file.name,
                sizeBytes = vaultItem.sizeBytes,
                category = category.name,
                status = "SUCCESS"
            )
            addImportLog(logs)

            // Notify that a sync is needed
            try {
                onSyncNeeded?.invoke()
            } catch (e: Exception) {
                // Ignore errors from the sync notification
            }

            vaultItem
        } catch (e: Exception) {
            addImportLog(
                DesktopImportLogEntry(
                    fileName = file.name,
                    sizeBytes = file.length(),
                    category = category.name,
                    status = "FAILED",
                    errorMessage = e.message ?: "Encryption error"
                )
            )
            null
        }
    }

    fun createFolder(folderPath: String) {
        // For example, " /docs/tax/ " becomes "docs/tax". The set ignores duplicates.
        val normalized = folderPath.trim().trim('/')
        if (normalized.isBlank()) return
        val key = activeVaultKey ?: return
        val newFolders = _createdFolders.value + normalized
        _createdFolders.value = newFolders
        saveIndexEncrypted(_vaultItems.value, key)
    }

    fun deleteFolder(folderPath: String, deleteContents: Boolean = true, propagateToPeers: Boolean = false) {
        val normalized = folderPath.trim().trim('/')
        if (normalized.isBlank()) return
        val key = activeVaultKey ?: return

        // Matching on the trailing slash removes "a/b" when deleting "a", but leaves "ab".
        _createdFolders.value = _createdFolders.value
            .filterNot { it == normalized || it.startsWith("$normalized/") }
            .toSet()

        if (deleteContents) {
            val items = _vaultItems.value.filter { (it.userFolder ?: "") == normalized || (it.userFolder ?: "").startsWith("$normalized/") }
            if (items.isNotEmpty()) {
                deleteItems(items, propagateToPeers)
            } else {
                saveIndexEncrypted(_vaultItems.value, key)
                try {
                    // A propagating delete uses its own callback so peers remove the folder too;
                    // otherwise it is a plain sync.
                    if (propagateToPeers) {
                        onPropagatingDeletionSync?.invoke()
                    } else {
                        onSyncNeeded?.invoke()
                    }
                } catch (e: Exception) {
                    // Ignore
                }
            }
        } else {
            // The items are captured by encryptedPath before remapping. The copy below leaves that
            // path unchanged, so it still finds the same items afterwards.
            val affectedPaths = _vaultItems.value
                .filter { (it.userFolder ?: "") == normalized || (it.userFolder ?: "").startsWith("$normalized/") }
                .map { it.encryptedPath }
                .toSet()
            // Keep the contents: move items of the deleted folder up to its parent
            val currentList = _vaultItems.value.map {
                val itemFolder = it.userFolder ?: ""
                if (itemFolder == normalized) {
                    it.copy(userFolder = null)
                } else if (itemFolder.startsWith("$normalized/")) {
                    // Subfolders move up one level. Deleting "a/b" turns "a/b/c/d" into "a/c/d";
                    // deleting "a" turns "a/c" into "c".
                    val subPath = itemFolder.removePrefix("$normalized/")
                    val parentPath = normalized.substringBeforeLast('/', "")
                    val newPath = if (parentPath.isEmpty()) subPath else "$parentPath/$subPath"
                    it.copy(userFolder = newPath.ifEmpty { null })
                } else {
                    it
                }
            }
            _vaultItems.value = normalizeItemIds(currentList)
            saveIndexEncrypted(currentList, key)
            _vaultItems.value
                .filter { it.encryptedPath in affectedPaths }
                .forEach { updatedItem ->
                    val syncId = updatedItem.fileSyncId.ifBlank { updatedItem.encryptedPath.removeSuffix(".enc") }
                    changeJournal.nextLocalChange(
                        deviceId = persistentDeviceId,
                        fileSyncId = syncId,
                        operation = "METADATA",
                        payloadSha256 = computePayloadSha256(updatedItem)
                    )
                }
            try {
                onSyncNeeded?.invoke()
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * This only records the path on the clipboard; no items change. A blank path leaves the
     * clipboard as it was.
     */
    fun copyFolder(folderPath: String) {
        val normalized = folderPath.trim().trim('/')
        if (normalized.isNotBlank()) {
            _clipboard.value = DesktopClipboard(
                folderPaths = setOf(normalized),
                isCut = false
            )
        }
    }

    fun cutFolder(folderPath: String) {
        val normalized = folderPath.trim().trim('/')
        if (normalized.isNotBlank()) {
            _clipboard.value = DesktopClipboard(
                folderPaths = setOf(normalized),
                isCut = true
            )
        }
    }

}
