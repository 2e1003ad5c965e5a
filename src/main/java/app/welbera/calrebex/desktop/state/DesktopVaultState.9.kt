package app.welbera.calrebex.desktop.state

import app.welbera.calrebex.core.crypto.CryptoEngine
import app.welbera.calrebex.core.crypto.EncryptedBlob
import app.welbera.calrebex.core.model.VaultCategory
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.desktop.model.DesktopImportLogEntry
import app.welbera.calrebex.desktop.model.StoredVaultItem
import app.welbera.calrebex.desktop.model.VaultIndex
import java.io.File
import java.io.FileOutputStream
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// This file shows part of the DesktopVaultState class. This part holds the encrypted
// load and save of the vault index and import logs, and the helpers that map file
// names and manifest categories to vault categories and MIME types.
// Members of the class used here but declared elsewhere:
//   private val json: Json
//   private fun normalizeItemIds(items: List<VaultItem>): List<VaultItem>
//   val vaultStorageDir: File

/**
 * Desktop vault state, including encrypted on-disk persistence of the vault index and import logs.
 */
class DesktopVaultState {

    private val _vaultItems = MutableStateFlow<List<VaultItem>>(emptyList())

    private val _importLogs = MutableStateFlow<List<DesktopImportLogEntry>>(emptyList())

    /** User-created folder names, persisted in the vault index. */
    private val _createdFolders = MutableStateFlow<Set<String>>(emptySet())

    /** Tombstones, persisted in the vault index. */
    private val _tombstones = linkedMapOf<String, Long>()

    private val _propagatingTombstones = linkedSetOf<String>()

    private fun saveIndexEncrypted(items: List<VaultItem>, key: SecretKey) {
        try {
            val stored = items.map {
                StoredVaultItem(
                    id = it.id,
                    vaultId = it.vaultId,
                    encryptedPath = it.encryptedPath,
                    displayName = it.displayName,
                    mimeType = it.mimeType,
                    category = it.category.name,
                    userFolder = it.userFolder,
                    folderId = it.folderId,
                    sizeBytes = it.sizeBytes,
                    favorite = it.favorite,
                    createdAtEpochMs = it.createdAtEpochMs,
                    lastAccessEpochMs = it.lastAccessEpochMs,
                    thumbnailPath = it.thumbnailPath,
                    fileSyncId = it.fileSyncId
                )
            }
            val indexObj = VaultIndex(
                items = stored,
                tombstones = _tombstones.toMap(),
                propagatingTombstoneIds = _propagatingTombstones.toSet(),
                createdFolders = _createdFolders.value
            )
            val jsonString = json.encodeToString(indexObj)
            val blob = CryptoEngine.encrypt(jsonString.toByteArray(Charsets.UTF_8), key)
            val indexFile = File(vaultStorageDir, ".vault_index")
            // FileOutputStream truncates any existing file, and the IV is written before the
            // ciphertext so the loaders can split at byte 12.
            FileOutputStream(indexFile).use {
                it.write(blob.iv)
                it.write(blob.cipherText)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadIndexEncrypted(key: SecretKey) {
        val indexFile = File(vaultStorageDir, ".vault_index")
        // The file layout is the first 12 bytes as the IV, then the ciphertext, matching the order
        // saveIndexEncrypted writes them. A file shorter than that is treated like a missing one,
        // and all index state is reset to empty.
        if (!indexFile.exists() || indexFile.length() < 12) {
            _vaultItems.value = emptyList()
            _tombstones.clear()
            _propagatingTombstones.clear()
            _createdFolders.value = emptySet()
            return
        }
        try {
            val allBytes = indexFile.readBytes()
            val iv = allBytes.copyOfRange(0, 12)
            val cipherText = allBytes.copyOfRange(12, allBytes.size)
            val decryptedBytes = CryptoEngine.decrypt(EncryptedBlob(iv, cipherText), key)
            val jsonString = String(decryptedBytes, Charsets.UTF_8)
            val indexObj = json.decodeFromString<VaultIndex>(jsonString)
            // State is replaced only after decryption and decoding have both succeeded; an earlier
            // failure jumps to the catch, which resets it.
            _tombstones.clear()
            _tombstones.putAll(indexObj.tombstones)
            _propagatingTombstones.clear()
            _propagatingTombstones.addAll(indexObj.propagatingTombstoneIds)
            _createdFolders.value = indexObj.createdFolders
            // Stored category names go through categoryForManifestItem, so a name outside its
            // aliases, such as "GENERAL", is re-derived from the MIME type or extension on each
            // load. An empty fileSyncId falls back to the encrypted path minus ".enc", so
            // "ab12.enc" becomes "ab12".
            val loadedItems = indexObj.items.map {
                VaultItem(
                    id = it.id,
                    vaultId = it.vaultId,
                    encryptedPath = it.encryptedPath,
                    displayName = it.displayName,
                    mimeType = it.mimeType,
                    category = categoryForManifestItem(it.category, it.mimeType, it.displayName),
                    userFolder = it.userFolder,
                    folderId = it.folderId,
                    sizeBytes = it.sizeBytes,
                    favorite = it.favorite,
                    createdAtEpochMs = it.createdAtEpochMs,
                    lastAccessEpochMs = it.lastAccessEpochMs,
                    thumbnailPath = it.thumbnailPath,
                    fileSyncId = it.fileSyncId.ifBlank { it.encryptedPath.removeSuffix(".enc") }
                )
            }
            // Re-save the index when normalizing the item ids changed the items.
            val normalizedItems = normalizeItemIds(loadedItems)
            _vaultItems.value = normalizedItems
            // The index is written back only when normalizeItemIds returned a list that differs
            // from the loaded one, so an unchanged vault is not rewritten on every load.
            if (normalizedItems != loadedItems) {
                saveIndexEncrypted(normalizedItems, key)
            }
        } catch (e: Exception) {
            // Any failure here, such as a wrong key, a corrupt file or undecodable JSON, clears
            // every piece of index state, the same as a missing file. The file itself is left on
            // disk.
            e.printStackTrace()
            _vaultItems.value = emptyList()
            _tombstones.clear()
            _propagatingTombstones.clear()
            _createdFolders.value = emptySet()
        }
    }

    private fun saveLogsEncrypted(logs: List<DesktopImportLogEntry>, key: SecretKey) {
        try {
            val jsonString = json.encodeToString(logs)
            val blob = CryptoEngine.encrypt(jsonString.toByteArray(Charsets.UTF_8), key)
            val logsFile = File(vaultStorageDir, ".vault_import_logs")
            FileOutputStream(logsFile).use {
                it.write(blob.iv)
                it.write(blob.cipherText)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadLogsEncrypted(key: SecretKey) {
        val logsFile = File(vaultStorageDir, ".vault_import_logs")
        if (!logsFile.exists() || logsFile.length() < 12) {
            _importLogs.value = emptyList()
            return
        }
        try {
            val allBytes = logsFile.readBytes()
            val iv = allBytes.copyOfRange(0, 12)
            val cipherText = allBytes.copyOfRange(12, allBytes.size)
            val decryptedBytes = CryptoEngine.decrypt(EncryptedBlob(iv, cipherText), key)
            val jsonString = String(decryptedBytes, Charsets.UTF_8)
            _importLogs.value = json.decodeFromString<List<DesktopImportLogEntry>>(jsonString)
        } catch (e: Exception) {
            // Log load failures reset the logs to empty without printing anything.
            _importLogs.value = emptyList()
        }
    }

    fun categorizeFile(name: String): VaultCategory {
        // The extension is the text after the last dot, lowercased: "A.TAR.GZ" gives "gz",
        // ".bashrc" gives "bashrc", and a name with no dot gives "" and so GENERAL.
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "svg", "jfif", "avif", "heic", "heif", "ico", "tif", "tiff" -> VaultCategory.PICTURES
            "mp4", "avi", "mkv", "mov", "wmv", "flv", "webm", "m4v" -> VaultCategory.VIDEOS
            "mp3", "wav", "ogg", "flac", "aac", "m4a", "wma", "opus" -> VaultCategory.AUDIO
            "pdf", "doc", "docx", "txt", "rtf", "odt", "xls", "xlsx", "pptx", "csv", "xml", "json", "md" -> VaultCategory.DOCUMENTS
            else -> VaultCategory.GENERAL
        }
    }

    private fun categoryForManifestItem(category: String, mimeType: String, displayName: String): VaultCategory {
        // Category names are matched case-insensitively. For an unrecognised name, the MIME prefix
        // is checked first and the file extension last.
        return when (category.uppercase()) {
            "IMAGES", "PICTURES", "IMAGE", "PICTURE" -> VaultCategory.PICTURES
            "VIDEOS", "VIDEO" -> VaultCategory.VIDEOS
            "DOCUMENTS", "DOCUMENT" -> VaultCategory.DOCUMENTS
            "AUDIO" -> VaultCategory.AUDIO
            else -> when {
                mimeType.startsWith("image/", ignoreCase = true) -> VaultCategory.PICTURES
                mimeType.startsWith("video/", ignoreCase = true) -> VaultCategory.VIDEOS
                mimeType.startsWith("audio/", ignoreCase = true) -> VaultCategory.AUDIO
                else -> categorizeFile(displayName)
            }
        }
    }

    private fun guessMimeType(name: String): String {
        // Extension parsing matches categorizeFile. Some extensions that categorizeFile maps to a
        // category, such as "mkv" or "docx", still fall to "application/octet-stream" here.
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "jpg", "jpeg", "jfif" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "bmp" -> "image/bmp"
            "mp4" -> "video/mp4"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "pdf" -> "application/pdf"
            "txt" -> "text/plain"
            "json" -> "application/json"
            "svg" -> "image/svg+xml"
            "avif" -> "image/avif"
            "heic" -> "image/heic"
            "heif" -> "image/heif"
            "ico" -> "image/x-icon"
            "tif", "tiff" -> "image/tiff"
            else -> "application/octet-stream"
        }
    }
}
