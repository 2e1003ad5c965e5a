package app.welbera.calrebex.desktop.state

import app.welbera.calrebex.core.crypto.CryptoEngine
import app.welbera.calrebex.core.crypto.EncryptedBlob
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.desktop.model.DesktopImportLogEntry
import app.welbera.calrebex.desktop.model.VaultIndex
import java.io.File
import java.util.Collections
import javax.crypto.SecretKey
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows one section of the DesktopVaultState class: the routines that restore
// and export vault backups and maintain the import log. The listed members below are
// declared in other sections of the class and are used here.
//   private val json: Json
//   private fun nextItemId(): Long
//   private fun normalizeItemIds(items: List<VaultItem>): List<VaultItem>
//   val vaultStorageDir: File
//   private fun saveIndexEncrypted(items: List<VaultItem>, key: SecretKey)
//   private fun saveLogsEncrypted(logs: List<DesktopImportLogEntry>, key: SecretKey)
//   private fun categoryForManifestItem(category: String, mimeType: String, displayName: String): VaultCategory
class DesktopVaultState {
    private val _vaultItems = MutableStateFlow<List<VaultItem>>(emptyList())
    private val _importLogs = MutableStateFlow<List<DesktopImportLogEntry>>(emptyList())
    private var activeVaultKey: SecretKey? = null
    private val _tombstones = mutableMapOf<String, Long>()
    private val _propagatingTombstones = mutableSetOf<String>()

    fun restoreVaultBackupBytes(backupBytes: ByteArray, key: SecretKey): Boolean {
        // Any decode or storage exception makes the restore report false.
        return try {
            val jsonString = String(backupBytes, Charsets.UTF_8)
            val indexObj = json.decodeFromString<VaultIndex>(jsonString)
            
            val items = indexObj.items.map { 
                // Older indexes may lack a sync id, so one is derived from the file name, e.g.
                // "abc.enc" becomes "abc".
                val syncId = if (it.fileSyncId.isBlank()) it.encryptedPath.removeSuffix(".enc") else it.fileSyncId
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
                    fileSyncId = syncId
                )
            }
            _vaultItems.value = normalizeItemIds(items)
            saveIndexEncrypted(_vaultItems.value, key)
            
            // Tombstones are replaced wholesale by the backup's set, not merged.
            _tombstones.clear()
            _tombstones.putAll(indexObj.tombstones)
            
            _propagatingTombstones.clear()
            _propagatingTombstones.addAll(indexObj.propagatingTombstoneIds)
            
            saveIndexEncrypted(_vaultItems.value, key)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun clearImportLogs() {
        // Without an active key this does nothing, and the in-memory logs are not cleared either.
        val key = activeVaultKey ?: return
        _importLogs.value = emptyList()
        saveLogsEncrypted(emptyList(), key)
    }

    private fun addImportLog(entry: DesktopImportLogEntry) {
        val key = activeVaultKey ?: return
        // Logs are kept newest first and capped at 100 entries: the new entry plus 99 older ones.
        val updated = listOf(entry) + _importLogs.value.take(99)
        _importLogs.value = updated
        saveLogsEncrypted(updated, key)
    }

    fun restoreVaultBackup(sourceFile: File): Boolean {
        // An empty or missing file is rejected before the key is checked.
        if (!sourceFile.exists() || sourceFile.length() == 0L) return false
        val key = activeVaultKey ?: return false

        return try {
            // Only the first 4 bytes are checked here. The stream is then closed and reopened so
            // that readHeader starts at offset 0.
            val isCanonical = sourceFile.inputStream().buffered().use { input ->
                val magic = ByteArray(4)
                input.read(magic) == 4 && app.welbera.calrebex.core.crypto.VaultContainerFile.versionFromMagic(magic) != null
            }
            if (isCanonical) {
                sourceFile.inputStream().buffered().use { input ->
                    val header = app.welbera.calrebex.core.crypto.VaultContainerFile.readHeader(input) ?: return false
                    
                    // Verify the key against the stored canary
                    if (header.verifier.size >= 12) {
                        val iv = header.verifier.copyOfRange(0, 12)
                        val cipherText = header.verifier.copyOfRange(12, header.verifier.size)
                        val canary = CryptoEngine.decrypt(EncryptedBlob(iv, cipherText), key)
                        if (canary == null || String(canary, Charsets.UTF_8) != "CALREBEX_CANARY_OK") {
                            return false // Incorrect password
                        }
                    }
                    
                    // The salt and verifier are only written once the canary check has passed or
                    // been skipped, so a wrong key leaves the stored ones untouched.
                    val saltFile = File(vaultStorageDir, ".vault_salt")
                    saltFile.writeBytes(header.salt)
                    
                    val verifyFile = File(vaultStorageDir, ".vault_verify")
                    verifyFile.writeBytes(header.verifier)
                    
                    val restoredItems = mutableListOf<VaultItem>()
                    
                    while (true) {
                        val lenBuf = ByteArray(4)
                        var read = 0
                        // InputStream.read may return fewer bytes than asked, so it loops until 4
                        // bytes arrive. Hitting end of stream first means there are no more
                        // entries.
                        while (read < 4) {
                            val r = input.read(lenBuf, read, 4 - read)
                            if (r < 0) break
                            read += r
                        }
                        if (read < 4) break
                        val len = java.nio.ByteBuffer.wrap(lenBuf).getInt()
                        // The length prefix is read as a big-endian int. A zero, negative or
                        // over-128 MiB (134,217,728 bytes) value ends the loop, keeping the
                        // entries already restored and ignoring any remaining bytes.
                        if (len <= 0 || len > 128 * 1024 * 1024) break
                        val entryBytes = ByteArray(len)
                        var entryRead = 0
                        while (entryRead < len) {
                            val r = input.read(entryBytes, entryRead, len - entryRead)
                            if (r < 0) break
                            entryRead += r
                        }
                        if (entryRead < len) break
                        
                        val itemHeader = app.welbera.calrebex.core.crypto.VaultContainerFile.decodeEntryHeader(entryBytes, key)
                        val plainContent = app.welbera.calrebex.core.crypto.VaultContainerFile.decodeEntryContent(entryBytes, key)
                        
                        // A missing or blank sync id gets a fresh random UUID, which also names
                        // the file, e.g. "<uuid>.enc".
                        val syncId = itemHeader.fileSyncId?.takeIf { it.isNotBlank() } ?: java.util.UUID.randomUUID().toString()
                        val encFileName = "$syncId.enc"
                        val encFile = File(vaultStorageDir, encFileName)
                        
                        // Content is re-encrypted under the current key and written as IV then
                        // ciphertext, the same layout the index loader splits at byte 12.
                        val encryptedBlob = CryptoEngine.encrypt(plainContent, key)
                        encFile.outputStream().use { os ->
                            os.write(encryptedBlob.iv)
                            os.write(encryptedBlob.cipherText)
                        }
                        
                        val restoredItem = VaultItem(
                            id = nextItemId(),
                            vaultId = "default_vault",
                            encryptedPath = encFileName,
                            displayName = itemHeader.displayName,
                            mimeType = itemHeader.mimeType,
                            category = categoryForManifestItem(itemHeader.category, itemHeader.mimeType, itemHeader.displayName),
                            userFolder = itemHeader.userFolder,
                            folderId = null,
                            sizeBytes = itemHeader.sizeBytes,
                            favorite = false,
                            createdAtEpochMs = itemHeader.createdAtEpochMs,
                            lastAccessEpochMs = System.currentTimeMillis(),
                            thumbnailPath = null,
                            fileSyncId = syncId
                        )
                        restoredItems.add(restoredItem)
                    }
                    
                    // The restored list replaces all current items rather than merging with them.
                    _vaultItems.value = normalizeItemIds(restoredItems)
                    saveIndexEncrypted(restoredItems, key)
                    true
                }
            } else {
            // isZip only becomes true once ZipFile has opened the file. A failure before that
            // sends the file to the raw-index path. A failure during extraction is swallowed, and
            // the index reload below still runs.
            var isZip = false
            try {
                java.util.zip.ZipFile(sourceFile).use { zip ->
                    isZip = true
                    val entries = Collections.list(zip.entries())
                    for (entry in entries) {
                        // Only the last path segment is kept, so every entry lands directly in
                        // vaultStorageDir. Entries that share a final name overwrite each other,
                        // and the later one wins.
                        val entryName = File(entry.name).name
                        if (entryName.isBlank() || entry.isDirectory) continue
                        
                        val targetFile = File(vaultStorageDir, entryName)
                        zip.getInputStream(entry).use { input ->
                            targetFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                if (!isZip) {
                    // Not a zip archive: treat the file as raw index bytes.
                    val bytes = sourceFile.readBytes()
                    return restoreVaultBackupBytes(bytes, key)
                }
            }
            
            // Reload index from storage
            val indexFile = File(vaultStorageDir, ".vault_index")
            // If the index is missing, shorter than 12 bytes or fails to decrypt, items stay
            // unchanged and the method still returns true.
            if (indexFile.exists()) {
                val allBytes = indexFile.readBytes()
                if (allBytes.size >= 12) {
                    val iv = allBytes.copyOfRange(0, 12)
                    val cipherText = allBytes.copyOfRange(12, allBytes.size)
                    val decrypted = CryptoEngine.decrypt(EncryptedBlob(iv, cipherText), key)
                    if (decrypted != null) {
                        val jsonString = String(decrypted, Charsets.UTF_8)
                        val indexObj = json.decodeFromString<VaultIndex>(jsonString)
                        val items = indexObj.items.map {
                            val syncId = if (it.fileSyncId.isBlank()) it.encryptedPath.removeSuffix(".enc") else it.fileSyncId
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
                                fileSyncId = syncId
                            )
                        }
                        _vaultItems.value = normalizeItemIds(items)
                        saveIndexEncrypted(_vaultItems.value, key)
                    }
                }
            }
            true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns the decrypted index JSON, the same format restoreVaultBackupBytes reads. The result
     * is null for a missing file, a wrong key, or a file shorter than 12 bytes, because
     * copyOfRange throws and the exception is caught.
     */
    fun exportVaultBackupBytes(key: SecretKey): ByteArray? {
        val indexFile = File(vaultStorageDir, ".vault_index")
        if (!indexFile.exists()) return null
        return try {
            val allBytes = indexFile.readBytes()
            val iv = allBytes.copyOfRange(0, 12)
            val cipherText = allBytes.copyOfRange(12, allBytes.size)
            CryptoEngine.decrypt(EncryptedBlob(iv, cipherText), key)
        } catch (e: Exception) {
            null
        }
    }
}
