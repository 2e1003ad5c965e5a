package app.welbera.calrebex.desktop.state

import app.welbera.calrebex.core.crypto.CryptoEngine
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.core.sync.model.SyncManifest
import app.welbera.calrebex.core.sync.model.SyncManifestItem
import app.welbera.calrebex.core.sync.util.SyncLogger
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow

class DesktopVaultState {
    private val _vaultItems = MutableStateFlow<List<VaultItem>>(emptyList())
    private var activeVaultKey: SecretKey? = null
    private val _tombstones = mutableMapOf<String, Long>()
    private val _propagatingTombstones = mutableSetOf<String>()

    fun buildSyncManifest(): SyncManifest {
        val activeManifestItems = _vaultItems.value.map { item ->
            // Hash of the decrypted content
            val encFile = File(getVaultStorageDir(), item.encryptedPath)
            // The hash is empty when the file is missing or decryption returns null. Otherwise it
            // is 64 lowercase hex chars, two per SHA-256 byte.
            val sha256 = if (encFile.exists()) {
                val md = MessageDigest.getInstance("SHA-256")
                val decrypted = decryptItemToMemory(item)
                if (decrypted != null) {
                    val hashBytes = md.digest(decrypted)
                    hashBytes.joinToString("") { "%02x".format(it) }
                } else ""
            } else ""

            // For example, "abc.enc" with a blank fileSyncId gives the id "abc".
            val fileSyncId = item.fileSyncId.ifBlank { item.encryptedPath.removeSuffix(".enc") }
            val lastEntry = getChangeJournal().getAllEntries().lastOrNull { it.itemUuid == fileSyncId && !it.deleted }
            
            SyncManifestItem(
                itemUuid = fileSyncId,
                relativeEncryptedPath = item.encryptedPath,
                displayName = item.displayName,
                mimeType = item.mimeType,
                category = item.category.name,
                userFolder = item.userFolder,
                sizeBytes = item.sizeBytes,
                sha256 = sha256,
                favorite = item.favorite,
                updatedAtEpochMs = lastEntry?.appliedAtEpochMs ?: item.createdAtEpochMs,
                deleted = false,
                changeId = lastEntry?.changeId ?: (lastEntry?.originDeviceId ?: getPersistentDeviceId()) + ":" + (lastEntry?.originSequence ?: 1L),
                originDeviceId = lastEntry?.originDeviceId ?: getPersistentDeviceId(),
                originSequence = lastEntry?.originSequence ?: 1L,
                changeKind = lastEntry?.changeKind ?: "UPSERT"
            )
        }

        val tombstoneItems = _tombstones.map { (uuid, timestamp) ->
            val entry = getChangeJournal().getAllEntries().lastOrNull { it.itemUuid == uuid && it.deleted }
            SyncManifestItem(
                itemUuid = uuid,
                relativeEncryptedPath = "$uuid.enc",
                displayName = "",
                mimeType = "application/octet-stream",
                category = "GENERAL",
                userFolder = null,
                sizeBytes = 0,
                sha256 = entry?.payloadSha256 ?: "",
                favorite = false,
                updatedAtEpochMs = timestamp,
                deleted = true,
                propagating = _propagatingTombstones.contains(uuid),
                changeId = entry?.changeId ?: (entry?.originDeviceId ?: getPersistentDeviceId()) + ":" + (entry?.originSequence ?: 1L),
                originDeviceId = entry?.originDeviceId ?: getPersistentDeviceId(),
                originSequence = entry?.originSequence ?: 1L,
                changeKind = "DELETE"
            )
        }

        val manifest = SyncManifest(
            vaultId = "default_vault",
            generatedAtEpochMs = System.currentTimeMillis(),
            items = activeManifestItems + tombstoneItems
        )
        // A failed cache write is ignored. The sealed manifest then falls back to the in-memory
        // tombstones.
        runCatching { 
            getSyncManifestCacheFile().writeText(json.encodeToString(SyncManifest.serializer(), manifest))
        }
        return manifest
    }

    fun buildSealedSyncManifest(): SyncManifest {
        return try {
            val text = getSyncManifestCacheFile().readText()
            val cached = json.decodeFromString(SyncManifest.serializer(), text)
            // Only tombstones from the last manifest written by buildSyncManifest are kept.
            // Catching Throwable also covers a missing file and bad JSON.
            cached.copy(items = cached.items.filter { it.deleted })
        } catch (e: Throwable) {
            // No readable cache: fall back to the in-memory tombstones
            val items = _tombstones.map { (uuid, timestamp) ->
                SyncManifestItem(
                    itemUuid = uuid,
                    relativeEncryptedPath = "$uuid.enc",
                    displayName = "",
                    mimeType = "application/octet-stream",
                    category = "GENERAL",
                    sizeBytes = 0,
                    sha256 = "",
                    updatedAtEpochMs = timestamp,
                    deleted = true
                )
            }
            SyncManifest(
                vaultId = "default_vault",
                generatedAtEpochMs = System.currentTimeMillis(),
                items = items
            )
        }
    }

    suspend fun readSyncPayload(item: SyncManifestItem): ByteArray? {
        // Matching is by encrypted path, and the result is null when no local item has that path.
        val localItem = _vaultItems.value.firstOrNull { it.encryptedPath == item.relativeEncryptedPath } ?: return null
        return decryptItemToMemory(localItem)
    }

    suspend fun writeSyncPayload(item: SyncManifestItem, payload: ByteArray) {
        // While the vault is sealed there is no key, so the call returns without writing.
        val key = activeVaultKey ?: return
        val file = resolveInside(getVaultStorageDir(), item.relativeEncryptedPath) ?: return
        val encrypted = CryptoEngine.encrypt(payload, key)
        
        file.parentFile?.mkdirs()
        // The layout is the IV followed directly by the ciphertext, and readers of this file
        // depend on that order.
        FileOutputStream(file).use { fos ->
            fos.write(encrypted.iv)
            fos.write(encrypted.cipherText)
        }
    }

    suspend fun writeSealedSyncPayload(item: SyncManifestItem, payload: ByteArray) {
        val unsealDir = getPendingSyncUnsealDir()
        unsealDir.mkdirs()
        val targetFile = resolveInside(unsealDir, "${item.itemUuid}.payload") ?: return
        val metaFile = resolveInside(unsealDir, "${item.itemUuid}.meta") ?: return
        // The payload is written before its .meta file, and import only walks .meta files, so a
        // failed payload write leaves nothing to import.
        targetFile.writeBytes(payload)
        metaFile.writeText(json.encodeToString(SyncManifestItem.serializer(), item))
    }

    // Imports payloads that were staged while the vault was sealed
    suspend fun processPendingSyncUponUnseal() {
        val key = activeVaultKey ?: return
        val unsealDir = getPendingSyncUnsealDir()
        if (!unsealDir.isDirectory) return

        // The key must match the manifest itemUuid rule in buildSyncManifest: fileSyncId, else the
        // path without ".enc".
        val currentMap = _vaultItems.value.associateBy { 
            if (it.fileSyncId.isNotBlank()) it.fileSyncId else it.encryptedPath.removeSuffix(".enc")
        }.toMutableMap()

        unsealDir.listFiles { f -> f.extension == "meta" }?.forEach { meta ->
            runCatching {
                val item = json.decodeFromString(SyncManifestItem.serializer(), meta.readText())
                // Deleted entries and ids that already exist locally are skipped, so a staged
                // payload never overwrites an item present at unseal time.
                if (!item.deleted && !currentMap.containsKey(item.itemUuid)) {
                    val payloadFile = resolveInside(unsealDir, "${item.itemUuid}.payload") ?: return@runCatching
                    if (payloadFile.exists()) {
                        val targetFile = resolveInside(getVaultStorageDir(), item.relativeEncryptedPath) ?: return@runCatching
                        val encrypted = CryptoEngine.encrypt(payloadFile.readBytes(), key)
                        targetFile.parentFile?.mkdirs()
                        FileOutputStream(targetFile).use { fos ->
                            fos.write(encrypted.iv)
                            fos.write(encrypted.cipherText)
                        }
                        val category = categoryForManifestItem(item.category, item.mimeType, item.displayName)
                        val newItem = VaultItem(
                            id = nextItemId(),
                            vaultId = "default_vault",
                            encryptedPath = item.relativeEncryptedPath,
                            displayName = item.displayName,
                            mimeType = item.mimeType,
                            category = category,
                            userFolder = item.userFolder,
                            fileSyncId = item.itemUuid,
                            sizeBytes = item.sizeBytes,
                            favorite = item.favorite,
                            syncVersion = item.updatedAtEpochMs,
                            createdAtEpochMs = System.currentTimeMillis()
                        )
                        currentMap[item.itemUuid] = newItem
                    }
                }
            }.onFailure { e ->
                SyncLogger.w("DesktopVaultState", "Failed to process staged sync payload ${meta.name}", e)
            }
        }

        // Keys are only ever added when absent, so the size differs when at least one staged item
        // was imported, or when existing items shared a key and associateBy kept only the last.
        if (currentMap.size != _vaultItems.value.size) {
            _vaultItems.value = normalizeItemIds(currentMap.values.toList())
            saveIndexEncrypted(_vaultItems.value, key)
        }
    }

    /**
     * Both paths are canonicalized first, so ".." and symlinks are resolved before the check.
     * Path.startsWith compares whole components, so a sibling like "vault2" does not count as
     * inside "vault". A path that escapes, such as "../x.enc", or that resolves to the base
     * itself, yields null.
     */
    private fun resolveInside(baseDir: File, relativePath: String): File? {
        val base = baseDir.canonicalFile
        val target = File(base, relativePath).canonicalFile
        return if (target != base && target.toPath().startsWith(base.toPath())) target else null
    }
}
