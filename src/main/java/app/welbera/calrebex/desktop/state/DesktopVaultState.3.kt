package app.welbera.calrebex.desktop.state

import app.welbera.calrebex.core.crypto.CryptoEngine
import app.welbera.calrebex.core.crypto.EncryptedBlob
import app.welbera.calrebex.core.crypto.PassphraseKdf
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.core.sync.model.SyncPlan
import app.welbera.calrebex.core.sync.store.SyncChangeJournal
import app.welbera.calrebex.desktop.model.DesktopImportLogEntry
import java.io.File
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.MutableStateFlow

class DesktopVaultState {
    private val _sealState = MutableStateFlow(CalreBexState.SEALED)

    private val _vaultItems = MutableStateFlow<List<VaultItem>>(emptyList())

    private val _importLogs = MutableStateFlow<List<DesktopImportLogEntry>>(emptyList())

    private val _createdFolders = MutableStateFlow<Set<String>>(emptySet())

    private var activeVaultKey: SecretKey? = null

    private var onSyncNeeded: (() -> Unit)? = null

    private val _tombstones = mutableMapOf<String, Long>() // syncFileId -> DeletedAtEpochMs
    private val _propagatingTombstones = mutableSetOf<String>() // syncFileId of items that need tombstone propagation

    fun applySyncPlan(plan: SyncPlan) {
        val activeKey = activeVaultKey ?: return
        // The index is keyed by fileSyncId, falling back to encryptedPath minus ".enc" for items
        // without one, so "a1b2.enc" is keyed as "a1b2". Every later lookup in this method uses
        // itemUuid and must match this key.
        val currentItems = _vaultItems.value.associateBy { it.fileSyncId.ifBlank { it.encryptedPath.removeSuffix(".enc") } }.toMutableMap()

        // 1. Apply local deletions (tombstones)
        for (del in plan.localDeletions) {
            val syncId = del.item.itemUuid
            // Delete actual encrypted file from disk
            val encFile = vaultFile(del.item.relativeEncryptedPath)
            if (encFile != null && encFile.exists()) {
                encFile.delete()
            }
            // Remove from runtime index
            currentItems.remove(syncId)
            // Record tombstone locally
            _tombstones[syncId] = maxOf(_tombstones[syncId] ?: 0L, del.item.updatedAtEpochMs)
            // Flag this tombstone for propagation if marked in manifest
            if (del.item.propagateDeletion) {
                _propagatingTombstones.add(syncId)
            }
        }

        // 2. Apply pulls (inserts/updates)
        for (pt in plan.pulls) {
            val syncId = pt.item.itemUuid
            val category = categoryForManifestItem(pt.item.category, pt.item.mimeType, pt.item.displayName)
            val newItem = VaultItem(
                id = nextItemId(),
                vaultId = "default_vault",
                encryptedPath = pt.item.relativeEncryptedPath,
                displayName = pt.item.displayName,
                mimeType = pt.item.mimeType,
                category = category,
                userFolder = pt.item.userFolder,
                sizeBytes = pt.item.sizeBytes,
                isFavorite = pt.item.favorite,
                updatedAtEpochMs = pt.item.updatedAtEpochMs,
                createdAtEpochMs = System.currentTimeMillis(),
                thumbnailRelativePath = null,
                fileSyncId = syncId
            )
            // Deletions run before pulls, so an id present in both ends up in the index with its
            // tombstone and propagation flag cleared. A pull replaces any existing entry under the
            // same key with a fresh id and a createdAt of now.
            currentItems[syncId] = newItem
            // Ensure it isn't tombstoned if re-added
            _tombstones.remove(syncId)
            // Clear propagation flag because it's no longer deleted
            _propagatingTombstones.remove(syncId)
            // Add synthetic import log for visibility
            addImportLog(
                DesktopImportLogEntry(
                    originalName = pt.item.displayName,
                    sizeBytes = pt.item.sizeBytes,
                    category = category.name,
                    status = "SUCCESS",
                    errorMessage = "LAN_SYNC"
                )
            )
        }

        // 3. Log pushes
        for (pt in plan.pushes) {
            val category = categoryForManifestItem(pt.item.category, pt.item.mimeType, pt.item.displayName)
            addImportLog(
                DesktopImportLogEntry(
                    originalName = pt.item.displayName,
                    sizeBytes = pt.item.sizeBytes,
                    category = category.name,
                    status = "SUCCESS",
                    errorMessage = "LAN_SYNC"
                )
            )
        }

        // 4. Apply conflicts (add remote conflict copies to local runtime index)
        for (conf in plan.conflicts) {
            val category = categoryForManifestItem(conf.remoteItem.category, conf.remoteItem.mimeType, conf.conflictCopyDisplayName)
            val conflictEntry = VaultItem(
                id = nextItemId(),
                vaultId = "default_vault",
                encryptedPath = conf.conflictCopyEncryptedPath,
                displayName = conf.conflictCopyDisplayName,
                mimeType = conf.remoteItem.mimeType,
                category = category,
                userFolder = conf.remoteItem.userFolder,
                sizeBytes = conf.remoteItem.sizeBytes,
                isFavorite = false,
                updatedAtEpochMs = System.currentTimeMillis(),
                createdAtEpochMs = System.currentTimeMillis(),
                thumbnailRelativePath = null,
                fileSyncId = conf.conflictCopyUuid
            )
            // Conflict copies go under their own uuid, so the local item under the original key is
            // kept alongside the remote copy.
            currentItems[conf.conflictCopyUuid] = conflictEntry
            addImportLog(
                DesktopImportLogEntry(
                    originalName = conf.conflictCopyDisplayName,
                    sizeBytes = conf.remoteItem.sizeBytes,
                    category = category.name,
                    status = "SUCCESS",
                    errorMessage = "SYNC_CONFLICT"
                )
            )
        }

        // 5. Apply metadata updates (Folder move, favoritism, rename)
        for (mu in plan.metadataUpdates) {
            val syncId = mu.localItem.itemUuid
            val existing = currentItems[syncId]
            // Ids removed by the deletions above, or never indexed, are skipped and get no journal
            // entry.
            if (existing != null) {
                val newFolder = mu.remoteItem.userFolder
                if (newFolder != null && !_createdFolders.value.contains(newFolder)) {
                    // Assigns a new set rather than mutating the old one, so the StateFlow sees a
                    // changed value and emits.
                    _createdFolders.value = _createdFolders.value + newFolder
                }
                val updated = existing.copy(
                    displayName = mu.remoteItem.displayName,
                    userFolder = newFolder,
                    isFavorite = mu.remoteItem.favorite,
                    updatedAtEpochMs = mu.remoteItem.updatedAtEpochMs
                )
                currentItems[syncId] = updated

                // Also record in the Change Journal
                getChangeJournal().recordReceivedChange(
                    remoteChangeId = mu.remoteItem.changeId ?: "${mu.remoteItem.originDeviceId ?: "remote"}:${mu.remoteItem.originSequence}",
                    originDeviceId = mu.remoteItem.originDeviceId ?: "remote",
                    originSequence = mu.remoteItem.originSequence,
                    syncFileId = syncId,
                    operation = "METADATA",
                    payloadSha256 = mu.remoteItem.payloadSha256
                )
            }
        }

        // Record received remote changes in the journal
        for (pull in plan.pulls) {
            getChangeJournal().recordReceivedChange(
                remoteChangeId = pull.item.changeId ?: "${pull.item.originDeviceId ?: "remote"}:${pull.item.originSequence}",
                originDeviceId = pull.item.originDeviceId ?: "remote",
                originSequence = pull.item.originSequence,
                syncFileId = pull.item.itemUuid,
                operation = "UPSERT",
                payloadSha256 = pull.item.payloadSha256
            )
        }
        for (del in plan.localDeletions) {
            getChangeJournal().recordReceivedChange(
                remoteChangeId = del.item.changeId ?: "${del.item.originDeviceId ?: "remote"}:${del.item.originSequence}",
                originDeviceId = del.item.originDeviceId ?: "remote",
                originSequence = del.item.originSequence,
                syncFileId = del.item.itemUuid,
                operation = "DELETE",
                isTombstone = true
            )
        }

        val newList = currentItems.values.toList()
        _vaultItems.value = normalizeItemIds(newList)

        // Save updated runtime index to persistent storage
        saveIndexEncrypted(newList, activeKey)

        // Notify the sync callback if pulls, deletions or metadata updates were applied
        if (plan.pulls.isNotEmpty() || plan.localDeletions.isNotEmpty() || plan.metadataUpdates.isNotEmpty()) {
            try {
                // Errors from the callback are swallowed, so the caller sees no exception after
                // the index has already been saved.
                onSyncNeeded?.invoke()
            } catch (e: Exception) {
                // Fail gracefully
            }
        }
    }

    fun isVaultInitialized(): Boolean {
        val saltFile = File(getVaultStorageDir(), ".vault_salt")
        val canaryFile = File(getVaultStorageDir(), ".vault_verify")
        // Both files must exist. If either is missing, unseal treats the vault as new and writes a
        // fresh salt and canary.
        return saltFile.exists() && canaryFile.exists()
    }

    fun initializeVault(passphrase: String): Boolean {
        if (passphrase.isBlank()) return false
        // Stays UNSEALING while the key is derived and files are written. Any exception falls back
        // to SEALED and returns false.
        _sealState.value = CalreBexState.UNSEALING
        return try {
            val salt = PassphraseKdf.randomSalt()
            val saltFile = File(getVaultStorageDir(), ".vault_salt")
            saltFile.writeBytes(salt)

            // The iteration count must match in initializeVault, unseal and changePassphrase, or a
            // key derived elsewhere will not open this vault.
            val keyBytes = PassphraseKdf.deriveContentKey(passphrase.toCharArray(), salt, 200000)
            val key = SecretKeySpec(keyBytes, "AES")
            activeVaultKey = key

            val canary = "CALREBEX_CANARY_OK".toByteArray(Charsets.UTF_8)
            val encryptedCanary = CryptoEngine.encrypt(canary, key)
            val canaryFile = File(getVaultStorageDir(), ".vault_verify")
            // Canary layout is a 12-byte IV followed by the ciphertext. unseal and
            // changePassphrase split the file at byte 12.
            canaryFile.outputStream().use {
                it.write(encryptedCanary.iv)
                it.write(encryptedCanary.cipherText)
            }

            saveIndexEncrypted(emptyList(), key)
            saveLogsEncrypted(emptyList(), key)
            _vaultItems.value = emptyList()
            _importLogs.value = emptyList()
            _sealState.value = CalreBexState.UNSEALED
            true
        } catch (e: Exception) {
            _sealState.value = CalreBexState.SEALED
            false
        }
    }

    fun unseal(passphrase: String): Boolean {
        if (passphrase.isBlank()) return false
        if (!isVaultInitialized()) {
            return initializeVault(passphrase)
        }

        _sealState.value = CalreBexState.UNSEALING
        return try {
            val saltFile = File(getVaultStorageDir(), ".vault_salt")
            val salt = saltFile.readBytes()
            val keyBytes = PassphraseKdf.deriveContentKey(passphrase.toCharArray(), salt, 200000)
            val key = SecretKeySpec(keyBytes, "AES")

            val canaryFile = File(getVaultStorageDir(), ".vault_verify")
            // The canary is decrypted only when the file holds at least the 12 IV bytes.
            if (canaryFile.exists() && canaryFile.length() >= 12) {
                val allBytes = canaryFile.readBytes()
                val iv = allBytes.copyOfRange(0, 12)
                val cipherText = allBytes.copyOfRange(12, allBytes.size)
                val encBlob = EncryptedBlob(iv, cipherText)
                // With a wrong key, decrypt may throw rather than return other bytes. The catch
                // below then seals and returns false, the same as a mismatch.
                val decryptedCanary = CryptoEngine.decrypt(encBlob, key)
                val result = String(decryptedCanary, Charsets.UTF_8)
                if (result != "CALREBEX_CANARY_OK") {
                    _sealState.value = CalreBexState.SEALED
                    return false
                }
            }

            // The key is stored only after the canary check, so a rejected passphrase never
            // becomes the active key.
            activeVaultKey = key
            loadIndexEncrypted(key)
            loadLogsEncrypted(key)
            _sealState.value = CalreBexState.UNSEALED
            true
        } catch (e: Exception) {
            _sealState.value = CalreBexState.SEALED
            false
        }
    }

    /**
     * Re-reads the encrypted index and logs from disk into the runtime fields
     * using the active vault key. Does nothing while the vault is sealed.
     */
    fun reloadFromDisk() {
        val key = activeVaultKey ?: return
        loadIndexEncrypted(key)
        loadLogsEncrypted(key)
    }

    /**
     * Changes the vault passphrase.
     *
     * 1. Verifies [currentPassphrase] against the stored canary.
     * 2. Generates a fresh salt and derives a new content key from [newPassphrase].
     * 3. Re-encrypts every vault file individually with the new key.
     * 4. Rewrites `.vault_verify` and `.vault_salt`.
     *
     * @return Pair(success, message) describing the outcome.
     */
    fun changePassphrase(currentPassphrase: String, newPassphrase: String): Pair<Boolean, String> {
        // Files are decrypted with the active key, while currentPassphrase is checked separately
        // against the canary with the stored salt.
        val currentKey: SecretKey = activeVaultKey ?: return Pair(false, "Vault is sealed")

        // Only this method enforces a minimum length. initializeVault and unseal accept any
        // non-blank passphrase.
        if (newPassphrase.length < 6) {
            return Pair(false, "New passphrase must be at least 6 characters")
        }

        return try {
            val saltFile = File(getVaultStorageDir(), ".vault_salt")
            val currentSalt = saltFile.readBytes()

            // ── 1. Verify old passphrase ──────────────────────────────────────
            val oldKeyBytes = PassphraseKdf.deriveContentKey(currentPassphrase.toCharArray(), currentSalt, 200000)
            val testCurrentKey: SecretKey = SecretKeySpec(oldKeyBytes, "AES")

            val canaryFile = File(getVaultStorageDir(), ".vault_verify")
            val canaryBytes = canaryFile.readBytes()
            val canaryIv = canaryBytes.copyOfRange(0, 12)
            val canaryCipher = canaryBytes.copyOfRange(12, canaryBytes.size)
            val verifiedCanary = String(
                CryptoEngine.decrypt(
                    EncryptedBlob(canaryIv, canaryCipher),
                    testCurrentKey
                ),
                Charsets.UTF_8
            )
            if (verifiedCanary != "CALREBEX_CANARY_OK") {
                return Pair(false, "Current passphrase is incorrect")
            }

            // ── 2. Generate new salt + key ────────────────────────────────────
            val newSalt = PassphraseKdf.randomSalt()
            val newKeyBytes = PassphraseKdf.deriveContentKey(newPassphrase.toCharArray(), newSalt, 200000)
            val newKey: SecretKey = SecretKeySpec(newKeyBytes, "AES")

            // ── 3. Re-encrypt each vault item file individually ───────────────
            val items = _vaultItems.value
            for (item in items) {
                // Paths that resolve outside the vault directory, missing files and files shorter
                // than the 12 IV bytes are skipped.
                val encFile = vaultFile(item.encryptedPath) ?: continue
                if (!encFile.exists() || encFile.length() < 12) continue
                val rawBytes = encFile.readBytes()
                val fileIv = rawBytes.copyOfRange(0, 12)
                val fileCipher = rawBytes.copyOfRange(12, rawBytes.size)
                val plain = CryptoEngine.decrypt(
                    EncryptedBlob(fileIv, fileCipher),
                    currentKey
                )
                val reEncrypted = CryptoEngine.encrypt(plain, newKey)
                // Each file is overwritten in place with a fresh IV plus its ciphertext under the
                // new key.
                encFile.outputStream().use {
                    it.write(reEncrypted.iv)
                    it.write(reEncrypted.cipherText)
                }
            }

            // ── 4. Write new verify canary with the new key ───────────────────
            val newCanary = "CALREBEX_CANARY_OK".toByteArray(Charsets.UTF_8)
            val newCanaryEnc = CryptoEngine.encrypt(newCanary, newKey)
            canaryFile.outputStream().use {
                it.write(newCanaryEnc.iv)
                it.write(newCanaryEnc.cipherText)
            }

            // ── 5. Persist new salt ───────────────────────────────────────────
            saltFile.writeBytes(newSalt)

            // ── 6. Re-encrypt index and logs with the new key ────────────────
            saveIndexEncrypted(_vaultItems.value, newKey)
            saveLogsEncrypted(_importLogs.value, newKey)

            // ── 7. Swap active key ────────────────────────────────────────────
            activeVaultKey = newKey

            Pair(true, "Passphrase successfully changed")
        } catch (e: Exception) {
            Pair(false, e.message ?: "Failed to change passphrase")
        }
    }

    private fun vaultFile(relativePath: String): File? {
        // Canonical paths resolve ".." and symlinks before the check, so "../x.enc" resolves
        // outside baseDir and yields null.
        val baseDir = File(getVaultStorageDir().toString()).canonicalFile
        val target = File(baseDir, relativePath).canonicalFile
        // Path.startsWith compares whole name components, so a sibling such as "/vault2" does not
        // count as inside "/vault".
        return if (target.toPath().startsWith(baseDir.toPath())) target else null
    }

}
