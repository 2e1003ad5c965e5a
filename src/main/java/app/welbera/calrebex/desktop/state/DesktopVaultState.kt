/*
 * Holds the desktop vault's runtime state and keeps it on disk: a passphrase-derived key, one
 * encrypted file per item, an encrypted index and import log, tombstones and a set of user
 * folders, all exposed to the UI through StateFlows. Unsealing reads the salt, derives the key,
 * checks it against an encrypted canary and then loads the index and logs; sealing drops the key,
 * items and logs from memory. Each item mutation replaces the whole `_vaultItems` list, rewrites
 * the index, records a change journal entry and calls `onSyncNeeded` or
 * `onPropagatingDeletionSync`. The sync side builds manifests from decrypted content and the
 * journal, folds a `SyncPlan` into the index, and stages payloads that arrive while sealed until
 * `processPendingSyncUponUnseal` imports them. Each encrypted file holds the IV followed by the
 * cipher text, and is read back by splitting off the first 12 bytes.
 */
package app.welbera.calrebex.desktop.state

import app.welbera.calrebex.core.crypto.CryptoEngine
import app.welbera.calrebex.core.crypto.EncryptedBlob
import app.welbera.calrebex.core.crypto.PassphraseKdf
import app.welbera.calrebex.core.crypto.VaultContainerFile
import app.welbera.calrebex.core.crypto.VaultItemFile
import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.core.model.VaultCategory
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.core.sync.model.SyncManifest
import app.welbera.calrebex.core.sync.model.SyncManifestItem
import app.welbera.calrebex.core.sync.model.SyncPlan
import app.welbera.calrebex.core.sync.store.PersistentPeerStore
import app.welbera.calrebex.core.sync.store.SyncChangeJournal
import app.welbera.calrebex.core.sync.util.SyncLogger
import app.welbera.calrebex.desktop.DesktopAppPaths
import app.welbera.calrebex.desktop.model.DesktopImportLogEntry
import app.welbera.calrebex.desktop.model.StoredVaultItem
import app.welbera.calrebex.desktop.model.VaultIndex
import app.welbera.calrebex.desktop.ui.DesktopClipboard
import java.awt.Desktop
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DesktopVaultState {
    /**
     * `ignoreUnknownKeys` lets the index, the settings map and the cached manifest decode even
     * when the stored JSON has fields the current models lack. `prettyPrint` is off, so the index
     * and log files are written as one compact line before encryption.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = false }

    /**
     * Starts as SEALED. `initializeVault` and `unseal` move it to UNSEALING while the key is
     * derived, then to UNSEALED on success or back to SEALED on any failure. `seal` sets it to
     * SEALED directly.
     */
    private val _sealState = MutableStateFlow(CalreBexState.SEALED)
    val sealState: StateFlow<CalreBexState> = _sealState.asStateFlow()

    /**
     * The in-memory index. Every mutation assigns a new list rather than editing one in place, so
     * collectors always see a fresh value. Almost every assignment passes through
     * `normalizeItemIds`, which keeps the `id` values unique.
     */
    private val _vaultItems = MutableStateFlow<List<VaultItem>>(emptyList())
    val vaultItems: StateFlow<List<VaultItem>> = _vaultItems.asStateFlow()

    /**
     * Newest entry first. `addImportLog` caps the list at 100 entries. The list is emptied on seal
     * and reloaded from `.vault_import_logs` on unseal.
     */
    private val _importLogs = MutableStateFlow<List<DesktopImportLogEntry>>(emptyList())
    val importLogs: StateFlow<List<DesktopImportLogEntry>> = _importLogs.asStateFlow()

    /**
     * UI filter state. `selectCategory`, `setCurrentFolder` and `setSearchQuery` only set these
     * three flows, and nothing here persists them, so they survive a seal but not a restart.
     */
    private val _selectedCategory = MutableStateFlow<VaultCategory?>(null)
    val selectedCategory: StateFlow<VaultCategory?> = _selectedCategory.asStateFlow()

    /**
     * Besides filtering the view, the current value is the default `targetFolder` of `ingestFile`.
     * That default is read at call time, so imports land in whatever folder is open when the call
     * is made.
     */
    private val _currentFolder = MutableStateFlow<String?>(null)
    val currentFolder: StateFlow<String?> = _currentFolder.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /** User-created folder names, persisted in the vault index. */
    private val _createdFolders = MutableStateFlow<Set<String>>(emptySet())
    val createdFolders: StateFlow<Set<String>> = _createdFolders.asStateFlow()

    /**
     * The last id handed out. It is seeded with the launch time in milliseconds, so fresh ids
     * start at or above that clock value.
     */
    private var generatedItemId: Long = System.currentTimeMillis()

    /**
     * The result is the largest of three values: last id + 1, the current time, and the highest id
     * in `_vaultItems` + 1. It is therefore above every id this instance has issued and every id
     * currently listed. Example: after returning T, a second call in the same millisecond returns
     * max(T+1, T, …) = T+1. Loops such as `applySyncPlan` call this before the new items reach
     * `_vaultItems`, and they still get distinct ids because the counter itself advances.
     */
    private fun nextItemId(): Long {
        val currentMax = _vaultItems.value.maxOfOrNull { it.id } ?: 0L
        generatedItemId = maxOf(generatedItemId + 1L, System.currentTimeMillis(), currentMax + 1L)
        return generatedItemId
    }

    // Gives every item after the first one with a repeated id a fresh id.
    private fun normalizeItemIds(items: List<VaultItem>): List<VaultItem> {
        // The counter is raised to the highest incoming id before any renumbering. A replacement
        // id therefore cannot collide with an id that appears later in the list and has not been
        // visited yet. Example: ids [5, 5, 9] with the counter at 3 → the counter becomes 9 → the
        // second 5 becomes at least 10, giving [5, ≥10, 9].
        generatedItemId = maxOf(generatedItemId, items.maxOfOrNull { it.id } ?: 0L)
        // `HashSet.add` returns false for an id already seen. The first holder of an id keeps it,
        // later holders get a new one, and list order is unchanged.
        val usedIds = HashSet<Long>()
        return items.map { item ->
            if (usedIds.add(item.id)) item else item.copy(id = nextItemId())
        }
    }

    /**
     * Holds either item ids (from `copySelected`/`cutSelected`) or one folder path (from
     * `copyFolder`/`cutFolder`). `isCut` makes `pasteIntoFolder` move instead of copy, and clear
     * the clipboard afterwards.
     */
    private val _clipboard = MutableStateFlow<DesktopClipboard?>(null)
    val clipboard: StateFlow<DesktopClipboard?> = _clipboard.asStateFlow()

    /** Currently active vault key; null while no key is set. */
    var activeVaultKey: SecretKey? = null
        /**
         * Assigned only by `initializeVault`, `unseal`, `changePassphrase` and `seal`. Most
         * methods treat a null key as "sealed" and return early.
         */
        private set
    /** Callback invoked after sync-relevant local mutations. */
    var onSyncNeeded: (() -> Unit)? = null
    /** Callback invoked after deletions that are propagated to peers. */
    var onPropagatingDeletionSync: (() -> Unit)? = null

    /**
     * Created on first access under the app's storage root; every other vault file is resolved
     * against this directory. `lazy` means `DesktopAppPaths.storageRootDir()` is consulted once
     * per instance.
     */
    val vaultStorageDir: File by lazy {
        val dir = File(DesktopAppPaths.storageRootDir(), "vault_default")
        dir.mkdirs()
        dir
    }

    /**
     * This install's origin id for journal entries and for manifest fields that have no journal
     * entry. It is read from `.vault_device_id` and trimmed of surrounding whitespace. If that
     * file is missing or empty, a random UUID is written to it and used instead.
     */
    val persistentDeviceId: String by lazy {
        val idFile = File(vaultStorageDir, ".vault_device_id")
        if (idFile.exists() && idFile.length() > 0) {
            idFile.readText().trim()
        } else {
            val newId = UUID.randomUUID().toString()
            idFile.writeText(newId)
            newId
        }
    }

    /**
     * Evaluated during construction, so building the state already touches `vaultStorageDir` and
     * creates it. It relies on `json` (declared above) already being initialised, because Kotlin
     * runs property initialisers in declaration order.
     */
    private val _defaultPropagateDeletion = MutableStateFlow(loadDefaultPropagateDeletion())
    val defaultPropagateDeletion: StateFlow<Boolean> = _defaultPropagateDeletion.asStateFlow()

    /** Tombstones, persisted in the vault index. */
    private val _tombstones: MutableMap<String, Long> = LinkedHashMap() // syncFileId -> DeletedAtEpochMs
    /**
     * A subset of the tombstone keys: the ids whose DELETE entries carry `propagateDeletion =
     * true` in the manifest. Both collections are insertion-ordered plain collections, not flows.
     * `saveIndexEncrypted` snapshots them, and `seal` leaves them in memory.
     */
    private val _propagatingTombstones: MutableSet<String> = LinkedHashSet() // syncFileId of items that need tombstone propagation

    /**
     * Defaults to true when the settings file is missing, empty or unparseable, when the key is
     * absent, or when the stored value is not exactly "true" or "false". `toBooleanStrictOrNull`
     * is case-sensitive, so a stored "TRUE" also yields true here.
     */
    private fun loadDefaultPropagateDeletion(): Boolean {
        val settingsFile = File(vaultStorageDir, ".vault_settings.json")
        if (!settingsFile.exists() || settingsFile.length() == 0L) return true
        return try {
            val jsonObj: Map<String, String> = json.decodeFromString(settingsFile.readText())
            jsonObj["defaultPropagateDeletion"]?.toBooleanStrictOrNull() ?: true
        } catch (e: Exception) {
            true
        }
    }

    /**
     * The flow is updated before the write, so the UI reflects the choice even if the file cannot
     * be written. The read-modify-write keeps other keys already in the settings map. An
     * unreadable existing file is replaced by a map holding only this key. Write errors are
     * printed, not thrown.
     */
    fun setDefaultPropagateDeletion(value: Boolean) {
        _defaultPropagateDeletion.value = value
        try {
            val settingsFile = File(vaultStorageDir, ".vault_settings.json")
            val existing = if (settingsFile.exists() && settingsFile.length() > 0) {
                try {
                    json.decodeFromString<Map<String, String>>(settingsFile.readText()).toMutableMap()
                } catch (e: Exception) { mutableMapOf() }
            } else mutableMapOf()
            existing["defaultPropagateDeletion"] = value.toString()
            settingsFile.writeText(json.encodeToString(existing))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Written by every `buildSyncManifest` call and read by `buildSealedSyncManifest`, which has
     * no key and so cannot rebuild a manifest itself.
     */
    private val syncManifestCacheFile: File
        get() = File(vaultStorageDir, ".vault_manifest_cache.json")

    /**
     * Staging area used while sealed. For each item uuid it holds `<uuid>.payload` with the bytes
     * as received and `<uuid>.meta` with the manifest entry as JSON.
     */
    private val pendingSyncUnsealDir: File
        get() = File(vaultStorageDir, "pending_sync_unseal")

    /**
     * Built on first use from `.vault_trusted_peers.json` in the vault directory.
     */
    val peerStore: PersistentPeerStore by lazy {
        PersistentPeerStore(File(vaultStorageDir, ".vault_trusted_peers.json"))
    }

    /**
     * Built on first use. Local edits call `nextLocalChange` and received edits call
     * `recordReceivedChange`. `getAllEntries` is scanned here for the newest entry of an item, to
     * recover its change id, origin, sequence and payload hash.
     */
    val changeJournal: SyncChangeJournal by lazy {
        SyncChangeJournal(File(vaultStorageDir, ".vault_change_journal.json"))
    }

    /**
     * Every live item is decrypted so its plaintext SHA-256 can be listed. The work therefore
     * grows with vault size, and the method needs the active key: while sealed,
     * `decryptItemToMemory` returns null and every hash is empty. Tombstones are appended as
     * DELETE entries. The result is cached to disk for `buildSealedSyncManifest`.
     */
    fun buildSyncManifest(): SyncManifest {
        val activeManifestItems = _vaultItems.value.map { item ->
            // Hash of the decrypted content
            val encFile = File(vaultStorageDir, item.encryptedPath)
            // The hash is the empty string both when the encrypted file is missing and when
            // decryption fails.
            val sha256 = if (encFile.exists()) {
                val md = MessageDigest.getInstance("SHA-256")
                val decrypted = decryptItemToMemory(item)
                if (decrypted != null) {
                    val hashBytes = md.digest(decrypted)
                    hashBytes.joinToString("") { "%02x".format(it) }
                } else ""
            } else ""

            // Items without a `fileSyncId` are identified by their encrypted file name minus
            // ".enc"; e.g. "ab12.enc" → "ab12". The same fallback appears in `applySyncPlan`,
            // `processPendingSyncUponUnseal`, the folder operations and `deleteItemInternal`, so
            // the rule must stay the same everywhere.
            val fileSyncId = item.fileSyncId.ifBlank { item.encryptedPath.removeSuffix(".enc") }
            // Version fields come from the newest non-deleted journal entry for this id. An older
            // DELETE entry for a re-added id is ignored.
            val lastEntry = changeJournal.getAllEntries().lastOrNull { it.itemUuid == fileSyncId && !it.deleted }
            
            // When no journal entry exists, the item is presented as change 1 from this device:
            // changeId "<deviceId>:1", sequence 1, kind UPSERT, with `updatedAtEpochMs` equal to
            // the creation time.
            SyncManifestItem(
                itemUuid = fileSyncId,
                relativeEncryptedPath = item.encryptedPath,
                displayName = item.displayName,
                mimeType = item.mimeType,
                category = item.category.name,
                userFolder = item.userFolder,
                sizeBytes = item.sizeBytes,
                payloadSha256 = sha256,
                favorite = item.favorite,
                updatedAtEpochMs = lastEntry?.appliedAtEpochMs ?: item.createdAtEpochMs,
                deleted = false,
                changeId = lastEntry?.changeId ?: (lastEntry?.originDeviceId ?: persistentDeviceId) + ":" + (lastEntry?.originSequence ?: 1L),
                originDeviceId = lastEntry?.originDeviceId ?: persistentDeviceId,
                originSequence = lastEntry?.originSequence ?: 1L,
                changeKind = lastEntry?.changeKind ?: "UPSERT"
            )
        }

        // Each tombstone becomes a DELETE entry with placeholder metadata and a path rebuilt as
        // "<uuid>.enc". The hash comes from the newest deleted journal entry for the id, or is
        // empty. The propagation flag is true only for ids in `_propagatingTombstones`.
        val tombstoneItems = _tombstones.map { (uuid, timestamp) ->
            val entry = changeJournal.getAllEntries().lastOrNull { it.itemUuid == uuid && it.deleted }
            SyncManifestItem(
                itemUuid = uuid,
                relativeEncryptedPath = "$uuid.enc",
                displayName = "",
                mimeType = "application/octet-stream",
                category = "GENERAL",
                userFolder = null,
                sizeBytes = 0,
                payloadSha256 = entry?.payloadSha256 ?: "",
                favorite = false,
                updatedAtEpochMs = timestamp,
                deleted = true,
                propagateDeletion = _propagatingTombstones.contains(uuid),
                changeId = entry?.changeId ?: (entry?.originDeviceId ?: persistentDeviceId) + ":" + (entry?.originSequence ?: 1L),
                originDeviceId = entry?.originDeviceId ?: persistentDeviceId,
                originSequence = entry?.originSequence ?: 1L,
                changeKind = "DELETE"
            )
        }

        // The vault id is the fixed "default_vault", the same value every `VaultItem` built here
        // receives.
        val manifest = SyncManifest(
            vaultId = "default_vault",
            generatedAtEpochMs = System.currentTimeMillis(),
            items = activeManifestItems + tombstoneItems
        )
        // A failed cache write is ignored, and the freshly built manifest is still returned. The
        // cache holds the full manifest, including live item metadata.
        runCatching { 
            syncManifestCacheFile.writeText(json.encodeToString(SyncManifest.serializer(), manifest))
        }
        return manifest
    }

    /**
     * While sealed, this reads the cached manifest and keeps only its deleted entries. It
     * therefore reports tombstones with their recorded change ids and propagation flags, but no
     * live items.
     */
    fun buildSealedSyncManifest(): SyncManifest {
        return try {
            val text = syncManifestCacheFile.readText()
            val cached = json.decodeFromString(SyncManifest.serializer(), text)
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
                    payloadSha256 = "",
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

    /**
     * Matches the local item by encrypted path, not by sync id. Returns null when no item has that
     * path, while sealed, or when decryption fails.
     */
    suspend fun readSyncPayload(item: SyncManifestItem): ByteArray? {
        val localItem = _vaultItems.value.firstOrNull { it.encryptedPath == item.relativeEncryptedPath } ?: return null
        return decryptItemToMemory(localItem)
    }

    /**
     * Returns without writing while sealed or when the path resolves outside the vault directory.
     * Any existing file at the path is replaced. `_vaultItems` is not touched; index entries for
     * pulled items are added by `applySyncPlan`.
     */
    suspend fun writeSyncPayload(item: SyncManifestItem, payload: ByteArray) {
        val key = activeVaultKey ?: return
        val file = resolveInside(vaultStorageDir, item.relativeEncryptedPath) ?: return
        val encrypted = CryptoEngine.encrypt(payload, key)
        
        file.parentFile?.mkdirs()
        // The layout matches what `decryptItemToMemory` reads back: IV first, then cipher text.
        FileOutputStream(file).use { fos ->
            fos.write(encrypted.iv)
            fos.write(encrypted.cipherText)
        }
    }

    /**
     * Used while sealed, when there is no key to encrypt with. The payload is written before its
     * `.meta` file, and `processPendingSyncUponUnseal` iterates `.meta` files, so it only sees an
     * entry once the payload exists. An item uuid that resolves outside the staging directory is
     * dropped.
     */
    suspend fun writeSealedSyncPayload(item: SyncManifestItem, payload: ByteArray) {
        val unsealDir = pendingSyncUnsealDir
        unsealDir.mkdirs()
        val targetFile = resolveInside(unsealDir, "${item.itemUuid}.payload") ?: return
        val metaFile = resolveInside(unsealDir, "${item.itemUuid}.meta") ?: return
        targetFile.writeBytes(payload)
        metaFile.writeText(json.encodeToString(SyncManifestItem.serializer(), item))
    }

    // Imports payloads that were staged while the vault was sealed
    suspend fun processPendingSyncUponUnseal() {
        val key = activeVaultKey ?: return
        val unsealDir = pendingSyncUnsealDir
        // Nothing has been staged, so there is nothing to import.
        if (!unsealDir.isDirectory) return

        // Keyed by sync id, with the same ".enc" fallback used elsewhere. The map both detects ids
        // that are already present and collects the imported items. Entries are only ever added to
        // it.
        val currentMap = _vaultItems.value.associateBy { 
            if (it.fileSyncId.isNotBlank()) it.fileSyncId else it.encryptedPath.removeSuffix(".enc")
        }.toMutableMap()

        // Each `.meta` file is handled inside its own `runCatching`, so one corrupt or failing
        // entry is logged and skipped without stopping the rest. Staged files stay on disk after
        // import. On later runs, the `containsKey` check skips ids that are already in the index.
        unsealDir.listFiles { f -> f.extension == "meta" }?.forEach { meta ->
            runCatching {
                val item = json.decodeFromString(SyncManifestItem.serializer(), meta.readText())
                // Staged deletions, and ids that already exist locally, are not imported.
                if (!item.deleted && !currentMap.containsKey(item.itemUuid)) {
                    val payloadFile = resolveInside(unsealDir, "${item.itemUuid}.payload") ?: return@runCatching
                    if (payloadFile.exists()) {
                        // The staged plaintext is encrypted with the now-active key and written at
                        // the manifest's relative path. A path that resolves outside the vault
                        // directory skips the entry.
                        val targetFile = resolveInside(vaultStorageDir, item.relativeEncryptedPath) ?: return@runCatching
                        val encrypted = CryptoEngine.encrypt(payloadFile.readBytes(), key)
                        targetFile.parentFile?.mkdirs()
                        FileOutputStream(targetFile).use { fos ->
                            fos.write(encrypted.iv)
                            fos.write(encrypted.cipherText)
                        }
                        val category = categoryForManifestItem(item.category, item.mimeType, item.displayName)
                        // `createdAtEpochMs` is the import time, while `lastAccessEpochMs` takes
                        // the remote `updatedAtEpochMs`.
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
                            lastAccessEpochMs = item.updatedAtEpochMs,
                            thumbnailPath = null,
                            createdAtEpochMs = System.currentTimeMillis()
                        )
                        currentMap[item.itemUuid] = newItem
                    }
                }
            }.onFailure { e ->
                SyncLogger.w("DesktopVaultState", "Failed to process staged sync payload ${meta.name}", e)
            }
        }

        // The map only grows, so an unchanged size means nothing was imported and no save is
        // needed. Example: 10 items plus 2 new staged ids → 12 entries → the list is replaced and
        // the index saved.
        if (currentMap.size != _vaultItems.value.size) {
            _vaultItems.value = normalizeItemIds(currentMap.values.toList())
            saveIndexEncrypted(_vaultItems.value, key)
        }
    }

    /**
     * Both paths are canonicalised, which resolves "..", "." and symlinks, before the prefix
     * check. The base itself is rejected. Examples with base /v: "sub/f.enc" → /v/sub/f.enc;
     * "a/../../x" → /x → null; "." → /v → null.
     */
    private fun resolveInside(baseDir: File, relativePath: String): File? {
        val base = baseDir.canonicalFile
        val target = File(base, relativePath).canonicalFile
        return if (target != base && target.toPath().startsWith(base.toPath())) target else null
    }

    /**
     * Steps run in a fixed order: local deletions, pulls, push logging, conflict copies, metadata
     * updates, journal entries for pulls and deletions, replacing the list, saving, notifying.
     * Because pulls come after deletions, a pull for an id deleted in the same plan re-adds it and
     * clears its tombstone. Only index entries are created here; payload files are written by
     * `writeSyncPayload`. Nothing happens while sealed.
     */
    fun applySyncPlan(plan: SyncPlan) {
        val activeKey = activeVaultKey ?: return
        // Keyed by sync id, with the ".enc" fallback, so plan entries (which carry `itemUuid`) can
        // replace or remove local items directly.
        val currentItems = _vaultItems.value.associateBy { it.fileSyncId.ifBlank { it.encryptedPath.removeSuffix(".enc") } }.toMutableMap()

        // Apply local deletions (tombstones)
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

        // Apply pulls (inserts/updates)
        for (pt in plan.pulls) {
            // A pulled item replaces any local entry with the same sync id. The replacement is a
            // new `VaultItem` with a fresh local id, so an updated item's `id` changes.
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
                favorite = pt.item.favorite,
                lastAccessEpochMs = pt.item.updatedAtEpochMs,
                createdAtEpochMs = System.currentTimeMillis(),
                thumbnailPath = null,
                fileSyncId = syncId
            )
            currentItems[syncId] = newItem
            // Ensure it isn't tombstoned if re-added
            _tombstones.remove(syncId)
            // Clear propagation flag because it's no longer deleted
            _propagatingTombstones.remove(syncId)
            // Add synthetic import log for visibility
            addImportLog(
                DesktopImportLogEntry(
                    fileName = pt.item.displayName,
                    sizeBytes = pt.item.sizeBytes,
                    category = category.name,
                    status = "SUCCESS",
                    errorMessage = "LAN_SYNC"
                )
            )
        }

        // Log pushes
        for (pt in plan.pushes) {
            // Pushes do not change the local index; they only add a log entry marked "LAN_SYNC".
            val category = categoryForManifestItem(pt.item.category, pt.item.mimeType, pt.item.displayName)
            addImportLog(
                DesktopImportLogEntry(
                    fileName = pt.item.displayName,
                    sizeBytes = pt.item.sizeBytes,
                    category = category.name,
                    status = "SUCCESS",
                    errorMessage = "LAN_SYNC"
                )
            )
        }

        // Apply conflicts (add remote conflict copies to local runtime index)
        for (conf in plan.conflicts) {
            // A conflict copy gets its own sync id and encrypted path from the plan, so it sits
            // beside the local item rather than replacing it. It starts as not favourite.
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
                favorite = false,
                lastAccessEpochMs = System.currentTimeMillis(),
                createdAtEpochMs = System.currentTimeMillis(),
                thumbnailPath = null,
                fileSyncId = conf.conflictCopyUuid
            )
            currentItems[conf.conflictCopyUuid] = conflictEntry
            addImportLog(
                DesktopImportLogEntry(
                    fileName = conf.conflictCopyDisplayName,
                    sizeBytes = conf.remoteItem.sizeBytes,
                    category = category.name,
                    status = "SUCCESS",
                    errorMessage = "SYNC_CONFLICT"
                )
            )
        }

        // Apply metadata updates (Folder move, favoritism, rename)
        for (mu in plan.metadataUpdates) {
            // Looked up by the local item's sync id. If that item is no longer in the index, the
            // update is ignored and no journal entry is recorded.
            val syncId = mu.localItem.itemUuid
            val existing = currentItems[syncId]
            if (existing != null) {
                val newFolder = mu.remoteItem.userFolder
                // A folder named by a remote update is added to the created-folder set, so it is
                // listed locally even though it was never created here.
                if (newFolder != null && !_createdFolders.value.contains(newFolder)) {
                    _createdFolders.value = _createdFolders.value + newFolder
                }
                val updated = existing.copy(
                    displayName = mu.remoteItem.displayName,
                    userFolder = newFolder,
                    favorite = mu.remoteItem.favorite,
                    lastAccessEpochMs = mu.remoteItem.updatedAtEpochMs
                )
                currentItems[syncId] = updated

                // Also record in the Change Journal
                changeJournal.recordReceivedChange(
                    changeId = mu.remoteItem.changeId ?: "${mu.remoteItem.originDeviceId ?: "remote"}:${mu.remoteItem.originSequence}",
                    originDeviceId = mu.remoteItem.originDeviceId ?: "remote",
                    originSequence = mu.remoteItem.originSequence,
                    itemUuid = syncId,
                    changeKind = "METADATA",
                    payloadSha256 = mu.remoteItem.payloadSha256
                )
            }
        }

        // Record received remote changes in the journal
        for (pull in plan.pulls) {
            // Recorded only after every pull has been applied to the map, one UPSERT per pull,
            // carrying the remote payload hash.
            changeJournal.recordReceivedChange(
                changeId = pull.item.changeId ?: "${pull.item.originDeviceId ?: "remote"}:${pull.item.originSequence}",
                originDeviceId = pull.item.originDeviceId ?: "remote",
                originSequence = pull.item.originSequence,
                itemUuid = pull.item.itemUuid,
                changeKind = "UPSERT",
                payloadSha256 = pull.item.payloadSha256
            )
        }
        for (del in plan.localDeletions) {
            // Recorded with `deleted = true` and no payload hash.
            changeJournal.recordReceivedChange(
                changeId = del.item.changeId ?: "${del.item.originDeviceId ?: "remote"}:${del.item.originSequence}",
                originDeviceId = del.item.originDeviceId ?: "remote",
                originSequence = del.item.originSequence,
                itemUuid = del.item.itemUuid,
                changeKind = "DELETE",
                deleted = true
            )
        }

        // Everything collected in the map (kept, pulled, conflict and updated items) becomes the
        // new list.
        val newList = currentItems.values.toList()
        _vaultItems.value = normalizeItemIds(newList)

        // Save updated runtime index to persistent storage
        saveIndexEncrypted(newList, activeKey)

        // Notify the sync callback if pulls, deletions or metadata updates were applied
        if (plan.pulls.isNotEmpty() || plan.localDeletions.isNotEmpty() || plan.metadataUpdates.isNotEmpty()) {
            try {
                onSyncNeeded?.invoke()
            } catch (e: Exception) {
                // Fail gracefully
            }
        }
    }

    /**
     * The vault counts as initialised only when both the salt and the canary exist. If either one
     * is missing, `unseal` calls `initializeVault`, which writes a new salt and canary.
     */
    fun isVaultInitialized(): Boolean {
        val saltFile = File(vaultStorageDir, ".vault_salt")
        val canaryFile = File(vaultStorageDir, ".vault_verify")
        return saltFile.exists() && canaryFile.exists()
    }

    /**
     * Runs in order: salt → key → canary → empty index and logs → UNSEALED. The index written here
     * also includes whatever tombstones and created folders are currently in memory, since
     * `saveIndexEncrypted` always reads them. Any exception returns the state to SEALED and yields
     * false.
     */
    fun initializeVault(passphrase: String): Boolean {
        if (passphrase.isBlank()) return false
        _sealState.value = CalreBexState.UNSEALING
        return try {
            val salt = PassphraseKdf.randomSalt()
            val saltFile = File(vaultStorageDir, ".vault_salt")
            saltFile.writeBytes(salt)

            // `DEFAULT_ITERATIONS` is used here, in `unseal` and in `changePassphrase`, so all
            // three derive the same key for the same passphrase and salt. `exportVaultBackup`
            // writes the same count into the backup header.
            val keyBytes = PassphraseKdf.deriveContentKey(passphrase.toCharArray(), salt, PassphraseKdf.DEFAULT_ITERATIONS)
            val key = SecretKeySpec(keyBytes, "AES")
            activeVaultKey = key

            // A known plaintext is encrypted with the new key. `unseal`, `changePassphrase` and
            // `restoreVaultBackup` decrypt it and compare it with this text to check a key.
            val canary = "CALREBEX_CANARY_OK".toByteArray(Charsets.UTF_8)
            val encryptedCanary = CryptoEngine.encrypt(canary, key)
            val canaryFile = File(vaultStorageDir, ".vault_verify")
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

    /**
     * A blank passphrase is rejected before any file is read. On a vault that has not been
     * initialised, the first passphrase given creates it.
     */
    fun unseal(passphrase: String): Boolean {
        if (passphrase.isBlank()) return false
        if (!isVaultInitialized()) {
            return initializeVault(passphrase)
        }

        _sealState.value = CalreBexState.UNSEALING
        return try {
            val saltFile = File(vaultStorageDir, ".vault_salt")
            val salt = saltFile.readBytes()
            val keyBytes = PassphraseKdf.deriveContentKey(passphrase.toCharArray(), salt, PassphraseKdf.DEFAULT_ITERATIONS)
            val key = SecretKeySpec(keyBytes, "AES")

            val canaryFile = File(vaultStorageDir, ".vault_verify")
            // The first 12 bytes are the IV, matching how the canary is written. A wrong key leads
            // either to an exception (caught below, giving SEALED and false) or to a text mismatch
            // (the same result).
            if (canaryFile.exists() && canaryFile.length() >= 12) {
                val allBytes = canaryFile.readBytes()
                val iv = allBytes.copyOfRange(0, 12)
                val cipherText = allBytes.copyOfRange(12, allBytes.size)
                val encBlob = EncryptedBlob(iv, cipherText)
                val decryptedCanary = CryptoEngine.decrypt(encBlob, key)
                val result = String(decryptedCanary, Charsets.UTF_8)
                if (result != "CALREBEX_CANARY_OK") {
                    _sealState.value = CalreBexState.SEALED
                    return false
                }
            }

            // The key is stored only after the canary check, so the index and logs are loaded with
            // a verified key.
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
        // The vault must be unsealed. Item files are decrypted with the active key, but the typed
        // current passphrase is still checked independently against the canary. The new passphrase
        // needs at least 6 characters; `initializeVault` and `unseal` only reject blank ones.
        val currentKey: SecretKey = activeVaultKey ?: return Pair(false, "Vault is sealed")

        if (newPassphrase.length < 6) {
            return Pair(false, "New passphrase must be at least 6 characters")
        }

        return try {
            val saltFile = File(vaultStorageDir, ".vault_salt")
            // The current salt is needed to derive a candidate key from the typed passphrase.
            val currentSalt = saltFile.readBytes()

            // ── Verify old passphrase ──────────────────────────────────────
            val oldKeyBytes = PassphraseKdf.deriveContentKey(currentPassphrase.toCharArray(), currentSalt, PassphraseKdf.DEFAULT_ITERATIONS)
            val testCurrentKey: SecretKey = SecretKeySpec(oldKeyBytes, "AES")

            val canaryFile = File(vaultStorageDir, ".vault_verify")
            val canaryBytes = canaryFile.readBytes()
            // A canary file shorter than 12 bytes makes `copyOfRange` throw. The catch below turns
            // that into a failure result carrying the exception message.
            val canaryIv = canaryBytes.copyOfRange(0, 12)
            val canaryCipher = canaryBytes.copyOfRange(12, canaryBytes.size)
            // A wrong key fails GCM's tag check and throws; that counts as a mismatch below.
            val verifiedCanary = runCatching { String(
                CryptoEngine.decrypt(
                    EncryptedBlob(canaryIv, canaryCipher),
                    testCurrentKey
                ),
                Charsets.UTF_8
            ) }.getOrNull()
            // Both a decryption failure (null) and a different plaintext report "Current
            // passphrase is incorrect". Nothing has been written at this point.
            if (verifiedCanary != "CALREBEX_CANARY_OK") {
                return Pair(false, "Current passphrase is incorrect")
            }

            // ── Generate new salt + key ────────────────────────────────────
            val newSalt = PassphraseKdf.randomSalt()
            val newKeyBytes = PassphraseKdf.deriveContentKey(newPassphrase.toCharArray(), newSalt, PassphraseKdf.DEFAULT_ITERATIONS)
            val newKey: SecretKey = SecretKeySpec(newKeyBytes, "AES")

            // ── Re-encrypt each vault item file individually ───────────────
            val items = _vaultItems.value
            // Each file is decrypted with the active key and overwritten in place with the new
            // key's IV and cipher text. Files that are outside the vault directory, missing, or
            // shorter than 12 bytes are skipped.
            for (item in items) {
                val encFile = vaultFile(item.encryptedPath) ?: continue
                if (!encFile.exists() || encFile.length() < 12) continue
                val rawBytes = encFile.readBytes()
                val fileIv = rawBytes.copyOfRange(0, 12)
                val fileCipher = rawBytes.copyOfRange(12, rawBytes.size)
                val plain = CryptoEngine.decrypt(
                    EncryptedBlob(fileIv, fileCipher),
                    currentKey
                )
                // `encrypt` returns a new IV for each call, and the file is rewritten in the same
                // IV-then-cipher-text layout.
                val reEncrypted = CryptoEngine.encrypt(plain, newKey)
                encFile.outputStream().use {
                    it.write(reEncrypted.iv)
                    it.write(reEncrypted.cipherText)
                }
            }

            // ── Write new verify canary with the new key ───────────────────
            val newCanary = "CALREBEX_CANARY_OK".toByteArray(Charsets.UTF_8)
            val newCanaryEnc = CryptoEngine.encrypt(newCanary, newKey)
            canaryFile.outputStream().use {
                it.write(newCanaryEnc.iv)
                it.write(newCanaryEnc.cipherText)
            }

            // ── Persist new salt ───────────────────────────────────────────
            saltFile.writeBytes(newSalt)

            // ── Re-encrypt index and logs with the new key ────────────────
            saveIndexEncrypted(_vaultItems.value, newKey)
            // The logs file must be re-encrypted too, otherwise `loadLogsEncrypted` with the new
            // key would fail and show an empty list.
            saveLogsEncrypted(_importLogs.value, newKey)

            // ── Swap active key ────────────────────────────────────────────
            activeVaultKey = newKey

            // After the key swap just above, later saves use the new key, matching the salt and
            // canary now on disk.
            Pair(true, "Passphrase successfully changed")
        } catch (e: Exception) {
            Pair(false, e.message ?: "Failed to change passphrase")
        }
    }

    /**
     * Canonicalises like `resolveInside`, but also accepts the vault directory itself. Used by
     * `applySyncPlan` and `changePassphrase`.
     */
    private fun vaultFile(relativePath: String): File? {
        val baseDir = File(vaultStorageDir.toString()).canonicalFile
        val target = File(baseDir, relativePath).canonicalFile
        return if (target.toPath().startsWith(baseDir.toPath())) target else null
    }

    /**
     * Only the key, items and logs are cleared, and nothing is written to disk. Tombstones, the
     * propagation set, created folders, the clipboard and the UI filters remain in memory until
     * the next unseal reloads them from the index.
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
     * A fresh UUID serves both as the encrypted file name and as the `fileSyncId`. The whole
     * source file is read into memory. Order: write the encrypted file → journal an UPSERT with
     * the plaintext hash → update the list → save the index → log → notify. Any exception produces
     * a FAILED log entry and null. Returns null without logging while sealed.
     */
    fun ingestFile(file: File, requestedCategory: VaultCategory? = null, targetFolder: String? = _currentFolder.value): VaultItem? {
        val key = activeVaultKey ?: return null
        // Falls back to extension-based categorisation when no category is requested.
        val category = requestedCategory ?: categorizeFile(file.name)
        val startTime = System.currentTimeMillis()

        return try {
            val itemId = UUID.randomUUID().toString()
            val encryptedFileName = "$itemId.enc"
            val targetEncFile = File(vaultStorageDir, encryptedFileName)

            // Encrypt the file contents and write IV followed by cipher text
            val rawBytes = file.readBytes()
            val encryptedBlob = CryptoEngine.encrypt(rawBytes, key)
            FileOutputStream(targetEncFile).use { fos ->
                fos.write(encryptedBlob.iv)
                fos.write(encryptedBlob.cipherText)
            }

            val vaultItem = VaultItem(
                id = nextItemId(),
                vaultId = "default_vault",
                encryptedPath = encryptedFileName,
                displayName = file.name,
                mimeType = guessMimeType(file.name),
                category = category,
                userFolder = if (targetFolder.isNullOrBlank()) null else targetFolder,
                thumbnailPath = null,
                sizeBytes = rawBytes.size.toLong(),
                favorite = false,
                createdAtEpochMs = System.currentTimeMillis(),
                lastAccessEpochMs = System.currentTimeMillis(),
                fileSyncId = itemId
            )

            // The hash is over the plaintext, not the encrypted file, so peers holding the same
            // content under a different key or IV compute the same value.
            val payloadSha256 = MessageDigest.getInstance("SHA-256")
                .digest(rawBytes)
                .joinToString("") { "%02x".format(it) }
            // The entry this writes is what `buildSyncManifest` later reads as the newest
            // non-deleted entry for this id.
            changeJournal.nextLocalChange(
                localDeviceId = persistentDeviceId,
                itemUuid = itemId,
                changeKind = "UPSERT",
                payloadSha256 = payloadSha256
            )

            val currentList = _vaultItems.value + vaultItem
            _vaultItems.value = normalizeItemIds(currentList)

            // Immediately save the index encrypted after this modification
            saveIndexEncrypted(currentList, key)

            // The SUCCESS entry is logged only after the index is saved.
            addImportLog(DesktopImportLogEntry(
                fileName = file.name,
                sizeBytes = vaultItem.sizeBytes,
                category = category.name,
                status = "SUCCESS"
            ))

            // Notify that a sync is needed
            try {
                // Callback exceptions are swallowed, so a failing sync hook still returns the
                // imported item.
                onSyncNeeded?.invoke()
            } catch (e: Exception) {
                // Ignore errors from the sync notification
            }

            vaultItem
        } catch (e: Exception) {
            // The failure entry takes its size from the source file on disk and uses "Encryption
            // error" when the exception has no message.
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

    /**
     * Leading and trailing whitespace and slashes are stripped: " /a/b/ " → "a/b". Parent folders
     * are not added, so creating "a/b" does not add "a". The key is required because the folder
     * set is persisted only by saving the index. No journal entry or sync callback is produced.
     */
    fun createFolder(folderPath: String) {
        val normalized = folderPath.trim().trim('/')
        if (normalized.isBlank()) return
        val key = activeVaultKey ?: return
        val newFolders = _createdFolders.value + normalized
        _createdFolders.value = newFolders
        saveIndexEncrypted(_vaultItems.value, key)
    }

    /**
     * Folder matching uses "<folder>/" as the prefix, so deleting "a" also removes "a/x" but
     * leaves "ab". With `deleteContents`, matching items go through `deleteItems`, which saves,
     * journals and notifies. Without it, the items are lifted one level and journaled as METADATA
     * changes.
     */
    fun deleteFolder(folderPath: String, deleteContents: Boolean = true, propagateToPeers: Boolean = false) {
        val normalized = folderPath.trim().trim('/')
        if (normalized.isBlank()) return
        val key = activeVaultKey ?: return

        _createdFolders.value = _createdFolders.value
            .filterNot { it == normalized || it.startsWith("$normalized/") }
            .toSet()

        if (deleteContents) {
            // The same prefix rule as for the folder set. Items at the vault root have a null
            // folder, compared here as "".
            val items = _vaultItems.value.filter { (it.userFolder ?: "") == normalized || (it.userFolder ?: "").startsWith("$normalized/") }
            if (items.isNotEmpty()) {
                // Each deletion saves the index, and the save includes the reduced folder set.
                deleteItems(items, propagateToPeers)
            } else {
                // With no items to delete, the folder change still has to be saved, and peers are
                // told through whichever callback matches `propagateToPeers`.
                saveIndexEncrypted(_vaultItems.value, key)
                try {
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
            // The encrypted paths are captured before the items are moved, because `userFolder` is
            // about to change; they identify the moved items for journaling afterwards.
            val affectedPaths = _vaultItems.value
                .filter { (it.userFolder ?: "") == normalized || (it.userFolder ?: "").startsWith("$normalized/") }
                .map { it.encryptedPath }
                .toSet()
            // Keep the contents: move items of the deleted folder up to its parent
            val currentList = _vaultItems.value.map {
                val itemFolder = it.userFolder ?: ""
                // Items directly in the deleted folder move to its parent, or to the root when
                // there is none. "a/b" → "a"; "a" → "" → null.
                if (itemFolder == normalized) {
                    it.copy(userFolder = normalized.substringBeforeLast('/', "").ifEmpty { null })
                } else if (itemFolder.startsWith("$normalized/")) {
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
            // One METADATA entry per moved item. Its hash comes from `computePayloadSha256`, which
            // prefers the hash already in the journal over decrypting the file.
            _vaultItems.value
                .filter { it.encryptedPath in affectedPaths }
                .forEach { updatedItem ->
                    val syncId = updatedItem.fileSyncId.ifBlank { updatedItem.encryptedPath.removeSuffix(".enc") }
                    changeJournal.nextLocalChange(
                        localDeviceId = persistentDeviceId,
                        itemUuid = syncId,
                        changeKind = "METADATA",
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
     * Replaces the whole clipboard, including any item selection, with a single folder path; blank
     * input is ignored.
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

    /**
     * Same as `copyFolder`, but marked as a cut, so pasting moves the folder and then clears the
     * clipboard.
     */
    fun cutFolder(folderPath: String) {
        val normalized = folderPath.trim().trim('/')
        if (normalized.isNotBlank()) {
            _clipboard.value = DesktopClipboard(
                folderPaths = setOf(normalized),
                isCut = true
            )
        }
    }

    /**
     * The new path is the target folder plus the moved folder's last segment. Moving "docs/2023"
     * into "archive" gives "archive/2023"; a null or blank target gives "2023". When the result
     * equals the old path, nothing changes. Folders and items under the old path are remapped by
     * prefix. If the new path already exists, its contents are merged with the moved ones.
     */
    fun moveFolder(folderPath: String, targetFolder: String?) {
        val oldTrimmed = folderPath.trim().trim('/')
        if (oldTrimmed.isBlank()) return
        val key = activeVaultKey ?: return

        val folderName = oldTrimmed.substringAfterLast('/')
        val targetParent = targetFolder?.trim()?.trim('/')?.takeIf { it.isNotBlank() }
        val newPath = if (targetParent == null) folderName else "$targetParent/$folderName"
        if (oldTrimmed == newPath) return

        val updatedFolders = _createdFolders.value.map { f ->
            when {
                f == oldTrimmed -> newPath
                // Only the leading old path is swapped, keeping the remainder with its leading
                // slash: "docs/2023/q1" → "archive/2023" + "/q1".
                f.startsWith("$oldTrimmed/") -> newPath + f.removePrefix(oldTrimmed)
                else -> f
            }
        }.toSet() + newPath

        // `newPath` was added to the set explicitly, so the destination is listed even when the
        // old folder was never in the created set.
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
            // Journal entries are made for every item that now sits under the new path.
            f == newPath || f.startsWith("$newPath/")
        }.forEach { item ->
            val syncId = item.fileSyncId.ifBlank { item.encryptedPath.removeSuffix(".enc") }
            changeJournal.nextLocalChange(
                localDeviceId = persistentDeviceId,
                itemUuid = syncId,
                changeKind = "METADATA",
                payloadSha256 = computePayloadSha256(item)
            )
        }
        try { onSyncNeeded?.invoke() } catch (_: Exception) {}
    }

    /**
     * Copies every item under the folder into new encrypted files with new UUIDs, remapping
     * folders the same way as `moveFolder`. Favourites reset, and each copy gets an UPSERT with
     * its plaintext hash. Items that cannot be decrypted are skipped, and a failing item is
     * printed and skipped. The folder set is updated in memory even when no item is copied, but
     * the index is saved only when at least one is.
     */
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
        _createdFolders.value = _createdFolders.value + newFolders

        // Duplicate items
        val matchingItems = _vaultItems.value.filter { item ->
            val f = item.userFolder ?: ""
            f == oldTrimmed || f.startsWith("$oldTrimmed/")
        }

        val newItems = mutableListOf<VaultItem>()
        matchingItems.forEach { item ->
            try {
                // A null from decryption (sealed, missing file, or failed decrypt) skips this item
                // without adding it.
                val plainBytes = decryptItemToMemory(item) ?: return@forEach
                val newUuid = java.util.UUID.randomUUID().toString()
                val newEncFileName = "$newUuid.enc"
                val targetEncFile = java.io.File(vaultStorageDir, newEncFileName)

                val encryptedBlob = CryptoEngine.encrypt(plainBytes, key)
                java.io.FileOutputStream(targetEncFile).use { out ->
                    out.write(encryptedBlob.iv)
                    out.write(encryptedBlob.cipherText)
                }

                val oldF = item.userFolder ?: ""
                // An item directly in the source lands in `newPath`; "src/sub" becomes
                // "<newPath>/sub".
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
                    favorite = false,
                    createdAtEpochMs = System.currentTimeMillis(),
                    lastAccessEpochMs = System.currentTimeMillis(),
                    thumbnailPath = null,
                    fileSyncId = newUuid
                )

                val sha256 = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(plainBytes).joinToString("") { "%02x".format(it) }
                changeJournal.nextLocalChange(
                    localDeviceId = persistentDeviceId,
                    itemUuid = newUuid,
                    changeKind = "UPSERT",
                    payloadSha256 = sha256
                )
                newItems.add(newItem)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (newItems.isNotEmpty()) {
            val mergedList = _vaultItems.value + newItems
            _vaultItems.value = normalizeItemIds(mergedList)
            saveIndexEncrypted(mergedList, key)
            try { onSyncNeeded?.invoke() } catch (_: Exception) {}
        }
    }

    /**
     * Keeps the parent and replaces the last segment: "a/b" renamed to "c" → "a/c". A new name
     * that contains slashes adds levels: "x/y" → "a/x/y". Folders and items are remapped by
     * prefix, as in `moveFolder`.
     */
    fun renameFolder(oldPath: String, newName: String) {
        val oldTrimmed = oldPath.trim().trim('/')
        val newTrimmedName = newName.trim().trim('/')
        if (oldTrimmed.isBlank() || newTrimmedName.isBlank()) return
        val key = activeVaultKey ?: return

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
                localDeviceId = persistentDeviceId,
                itemUuid = syncId,
                changeKind = "METADATA",
                payloadSha256 = computePayloadSha256(item)
            )
        }
        try { onSyncNeeded?.invoke() } catch (_: Exception) {}
    }

    /**
     * An empty selection is ignored and does not clear an existing clipboard. A non-empty one
     * replaces any folder path held before.
     */
    fun copySelected(itemIds: Set<Long>) {
        if (itemIds.isEmpty()) return
        _clipboard.value = DesktopClipboard(itemIds = itemIds, isCut = false)
    }

    /**
     * Same as `copySelected`, but marked as a cut, so pasting moves the items and then clears the
     * clipboard.
     */
    fun cutSelected(itemIds: Set<Long>) {
        if (itemIds.isEmpty()) return
        _clipboard.value = DesktopClipboard(itemIds = itemIds, isCut = true)
    }

    fun clearClipboard() {
        _clipboard.value = null
    }

    /**
     * Move a batch of vault items to a target folder.
     */
    fun moveItemsToFolder(items: List<VaultItem>, targetFolder: String?) {
        // Items are matched by local id against the current list, so passed items that are no
        // longer present change nothing in the list. A METADATA entry is still journaled for every
        // passed item, using its sync id, which a move does not change.
        val key = activeVaultKey ?: return
        // A null, blank or slash-only target means the vault root, stored as a null folder.
        val folder = targetFolder?.trim()?.trim('/')?.takeIf { it.isNotBlank() }
        val idsToMove = items.map { it.id }.toSet()
        
        // Ensure folder is in our tracked list of folders
        if (folder != null && !_createdFolders.value.contains(folder)) {
            _createdFolders.value = _createdFolders.value + folder
        }
        
        val updatedList = _vaultItems.value.map { item ->
            if (item.id in idsToMove) item.copy(userFolder = folder) else item
        }
        
        _vaultItems.value = normalizeItemIds(updatedList)
        saveIndexEncrypted(updatedList, key)
        
        // Log move operations to the change journal to propagate them to sync peers
        for (item in items) {
            // The sync id is taken from the passed item, with the ".enc" fallback.
            val itemUuid = item.fileSyncId.ifBlank { 
                item.encryptedPath.removeSuffix(".enc") 
            }
            changeJournal.nextLocalChange(
                localDeviceId = persistentDeviceId,
                itemUuid = itemUuid,
                changeKind = "METADATA",
                payloadSha256 = computePayloadSha256(item)
            )
        }
        
        try {
            onSyncNeeded?.invoke()
        } catch (_: Exception) {
        }
    }

    /**
     * Duplicate items to a new target folder and generate physical encrypted file duplicates.
     */
    fun copyItemsToFolder(items: List<VaultItem>, targetFolder: String?): List<VaultItem> {
        // Returns only the copies actually created. Items that cannot be decrypted, or whose copy
        // throws, are left out, and the method returns an empty list while sealed. Each copy has a
        // new UUID, a new encrypted file, no favourite flag and an UPSERT entry. Copies made from
        // the same source share content but not identity.
        val key = activeVaultKey ?: return emptyList()
        val folder = targetFolder?.trim()?.trim('/')?.takeIf { it.isNotBlank() }
        
        if (folder != null && !_createdFolders.value.contains(folder)) {
            _createdFolders.value = _createdFolders.value + folder
        }
        
        val newItems = mutableListOf<VaultItem>()
        for (item in items) {
            try {
                // Decrypt current file
                val plainBytes = decryptItemToMemory(item) ?: continue
                
                // Generate secure filename and File
                val newUuid = java.util.UUID.randomUUID().toString()
                val newEncFileName = "$newUuid.enc"
                val targetEncFile = java.io.File(vaultStorageDir, newEncFileName)
                
                // Encrypt to new file
                val encryptedBlob = app.welbera.calrebex.core.crypto.CryptoEngine.encrypt(plainBytes, key)
                java.io.FileOutputStream(targetEncFile).use { os ->
                    os.write(encryptedBlob.iv)
                    os.write(encryptedBlob.cipherText)
                }
                
                // Create new VaultItem copy
                val newItem = VaultItem(
                    id = nextItemId(),
                    vaultId = "default_vault",
                    encryptedPath = newEncFileName,
                    displayName = item.displayName,
                    mimeType = item.mimeType,
                    category = item.category,
                    userFolder = folder,
                    sizeBytes = plainBytes.size.toLong(),
                    favorite = false,
                    createdAtEpochMs = System.currentTimeMillis(),
                    lastAccessEpochMs = System.currentTimeMillis(),
                    thumbnailPath = null,
                    fileSyncId = newUuid
                )
                
                // Journal new item
                val sha256 = java.security.MessageDigest.getInstance("SHA-256").digest(plainBytes).joinToString("") { "%02x".format(it) }
                changeJournal.nextLocalChange(
                    localDeviceId = persistentDeviceId,
                    itemUuid = newUuid,
                    changeKind = "UPSERT",
                    payloadSha256 = sha256
                )
                
                newItems.add(newItem)
                // The "COPY_DUPLICATE" marker goes in the `errorMessage` field of a SUCCESS entry,
                // the same way sync entries use "LAN_SYNC".
                addImportLog(
                    DesktopImportLogEntry(
                        fileName = item.displayName,
                        sizeBytes = plainBytes.size.toLong(),
                        category = item.category.name,
                        status = "SUCCESS",
                        errorMessage = "COPY_DUPLICATE"
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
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
        // The clipboard item ids are re-read against the current list, so items deleted since
        // copying are ignored. Folder paste counts as performed whenever paths are present, even
        // if each move or copy returned early. A cut clipboard is cleared after pasting; a copy
        // clipboard stays, so it can be pasted again. Returns false only when nothing was pasted.
        val clip = _clipboard.value ?: return false
        val folder = targetFolder?.trim()?.trim('/')?.takeIf { it.isNotBlank() }

        var performed = false

        // Paste files / items
        if (clip.itemIds.isNotEmpty()) {
            val itemsToPaste = _vaultItems.value.filter { it.id in clip.itemIds }
            if (itemsToPaste.isNotEmpty()) {
                if (clip.isCut) {
                    moveItemsToFolder(itemsToPaste, folder)
                } else {
                    copyItemsToFolder(itemsToPaste, folder)
                }
                performed = true
            }
        }

        // Paste folders
        if (clip.folderPaths.isNotEmpty()) {
            for (srcFolder in clip.folderPaths) {
                if (clip.isCut) {
                    moveFolder(srcFolder, folder)
                } else {
                    copyFolderTo(srcFolder, folder)
                }
            }
            performed = true
        }

        // Reset clipboard if it was a "Cut" operation
        if (performed && clip.isCut) {
            _clipboard.value = null
        }

        return performed
    }

    /** Toggle the favorite flag for a vault item. */
    fun toggleFavorite(item: VaultItem) {
        // The item is matched by id. Its payload is unchanged, so the METADATA entry reuses the
        // item's known hash via `computePayloadSha256`.
        val key = activeVaultKey ?: return
        val updated = item.copy(favorite = !item.favorite)
        val updatedList = _vaultItems.value.map { if (it.id == item.id) updated else it }
        _vaultItems.value = normalizeItemIds(updatedList)

        saveIndexEncrypted(updatedList, key)
        val itemUuid = item.fileSyncId.ifBlank {
            item.encryptedPath.removeSuffix(".enc")
        }
        changeJournal.nextLocalChange(
            localDeviceId = persistentDeviceId,
            itemUuid = itemUuid,
            changeKind = "METADATA",
            payloadSha256 = computePayloadSha256(item)
        )
        try {
            onSyncNeeded?.invoke()
        } catch (_: Exception) {
        }
    }

    /** Decrypt a vault item's encrypted file into memory as a byte array. */
    fun decryptItemToMemory(item: VaultItem): ByteArray? {
        // Returns null while sealed, when the file is missing or shorter than the 12-byte IV, or
        // when decryption throws. Callers cannot tell these cases apart.
        val key = activeVaultKey ?: return null
        val encFile = java.io.File(vaultStorageDir, item.encryptedPath)
        if (!encFile.exists() || encFile.length() < 12) return null
        return try {
            val data = encFile.readBytes()
            val iv = data.copyOfRange(0, 12)
            val cipherText = data.copyOfRange(12, data.size)
            val blob = app.welbera.calrebex.core.crypto.EncryptedBlob(iv, cipherText)
            app.welbera.calrebex.core.crypto.CryptoEngine.decrypt(blob, key)
        } catch (_: Exception) {
            null
        }
    }

    /** Compute the SHA-256 hex string of the item's decrypted payload. */
    fun computePayloadSha256(item: VaultItem): String {
        // Prefers the newest journal entry for the id that has a non-blank hash; this may be a
        // DELETE entry, which carries the last known hash. Only when the journal has none is the
        // file decrypted and hashed. Returns "" when neither works.
        val itemUuid = item.fileSyncId.ifBlank {
            item.encryptedPath.removeSuffix(".enc")
        }
        // First check the local change journal for an existing hash
        val journalHash = changeJournal.getAllEntries()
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
        // Items are deleted one by one. Each deletion saves the index, and without propagation
        // each also calls `onSyncNeeded`. With propagation, a single `onPropagatingDeletionSync`
        // is called after the whole batch.
        for (item in items) deleteItemInternal(item, propagateToPeers)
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

    /**
     * Does not require the key. While sealed, the file, tombstone and journal entry are still
     * written, but the index is not saved. Order: delete the file → resolve the sync id → find the
     * last hash → record the tombstone and flag → journal DELETE → drop the item from the list by
     * id → save.
     */
    private fun deleteItemInternal(item: VaultItem, propagateToPeers: Boolean) {
        val key = activeVaultKey

        val filePath = File(vaultStorageDir, item.encryptedPath)
        if (filePath.exists()) filePath.delete()

        val uuid = item.fileSyncId.takeIf { it.isNotBlank() } ?: item.encryptedPath.removeSuffix(".enc")

        // The DELETE entry carries the last known payload hash, so peers can match the deletion to
        // the content they hold.
        val lastSha256 = changeJournal.getAllEntries()
            .lastOrNull { it.itemUuid == uuid && !it.payloadSha256.isNullOrBlank() }
            ?.payloadSha256.orEmpty()

        // The tombstone time is the local deletion time. `applySyncPlan` later keeps whichever of
        // this and a remote time is larger.
        _tombstones[uuid] = System.currentTimeMillis()
        // Deleting again without propagation clears a flag left by an earlier propagating
        // deletion.
        if (propagateToPeers) _propagatingTombstones.add(uuid)
        else _propagatingTombstones.remove(uuid)

        changeJournal.nextLocalChange(
            persistentDeviceId,
            uuid,
            "DELETE",
            lastSha256,
            true
        )

        val updatedItems = _vaultItems.value.filter { it.id != item.id }
        _vaultItems.value = normalizeItemIds(updatedItems)
        if (key != null) saveIndexEncrypted(updatedItems, key)

        if (!propagateToPeers) {
            try { onSyncNeeded?.invoke() } catch (_: Exception) {}
        }
    }


    /**
     * Decrypts the item into a temporary file so an external program can open it; the file is
     * removed at JVM exit. The extension is kept only if it is 1–16 letters or digits:
     * "report.PDF" → ".pdf", "a.tar.gz" → ".gz", "notes" or "x.p!f" → ".bin". Returns true once a
     * launch command starts, not when the file is actually shown.
     */
    fun openWithDefaultApp(item: VaultItem): Boolean {
        val bytes = decryptItemToMemory(item) ?: return false
        return try {
            val rawExt  = item.displayName.substringAfterLast('.', "")
            val safeExt = rawExt.takeIf { it.length in 1..16 && it.all { c -> c.isLetterOrDigit() } }
            val ext     = if (safeExt != null) ".${safeExt.lowercase()}" else ".bin"

            val tmp = File.createTempFile("calrebex_open_", ext)
            tmp.deleteOnExit()
            tmp.writeBytes(bytes)

            val osName = System.getProperty("os.name").lowercase()

            // On Linux, the AWT `Desktop` path is never tried. For the five text extensions
            // listed, the default handler is looked up through `gio mime`. If that handler is
            // Kate, Kate is started with `--new`; otherwise `xdg-open` is tried first, then `gio
            // open`.
            if (osName.contains("linux")) {
                val mimeType = when (ext) {
                    ".txt"  -> "text/plain"
                    ".md"   -> "text/markdown"
                    ".csv"  -> "text/csv"
                    ".json" -> "application/json"
                    ".xml"  -> "application/xml"
                    else    -> null
                }

                // Ask gio which desktop entry handles this MIME type
                val defaultApp = mimeType?.let { mime ->
                    runCatching {
                        // Reads the first line that starts with "Default application:" and takes
                        // its last space-separated token. Any failure, or no such line, gives
                        // null, and the generic openers are used instead.
                        ProcessBuilder("gio", "mime", mime)
                            .start().inputStream.bufferedReader()
                            .useLines { lines ->
                                lines.firstOrNull { it.startsWith("Default application:") }
                                    ?.substringAfterLast(' ')?.trim()
                            }
                    }.getOrNull()
                }

                if (defaultApp == "org.kde.kate.desktop") {
                    return runCatching {
                        ProcessBuilder("kate", "--new", tmp.absolutePath).start()
                        true
                    }.getOrDefault(false)
                }

                val linuxFallbacks = listOf(
                    listOf("xdg-open", tmp.absolutePath),
                    listOf("gio", "open", tmp.absolutePath),
                )
                // `any` stops at the first command that starts without throwing, so `gio open`
                // runs only when `xdg-open` cannot be launched.
                return linuxFallbacks.any { cmd ->
                    runCatching {
                        ProcessBuilder(cmd)
                            .redirectError(ProcessBuilder.Redirect.DISCARD)
                            .start()
                        true
                    }.getOrDefault(false)
                }
            }

            // On other systems, `Desktop.open` is tried first when AWT supports it. Otherwise
            // macOS falls back to `open`, and Windows to `cmd /c start`, where the empty argument
            // fills start's window-title slot so the path is not taken as the title. Any other
            // system with no `Desktop` support returns false.
            val desktopHandled = if (Desktop.isDesktopSupported() &&
                Desktop.getDesktop().isSupported(Desktop.Action.OPEN)
            ) {
                runCatching { Desktop.getDesktop().open(tmp); true }.getOrDefault(false)
            } else false

            if (desktopHandled) return true

            val commands = when {
                osName.contains("mac") -> listOf(listOf("open", tmp.absolutePath))
                osName.contains("win") -> listOf(listOf("cmd", "/c", "start", "", tmp.absolutePath))
                else -> emptyList()
            }
            // The result of this `any` is the last expression of the try block and therefore the
            // method's return value.
            commands.any { cmd ->
                runCatching {
                    ProcessBuilder(cmd)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start()
                    true
                }.getOrDefault(false)
            }

        } catch (_: Exception) { false }
    }

    /**
     * Writes the decrypted bytes to the destination, creating parent directories and overwriting
     * any existing file. Returns false while sealed or when decryption or the write fails.
     */
    fun exportItem(item: VaultItem, destinationFile: File): Boolean {
        val bytes = decryptItemToMemory(item) ?: return false
        return try {
            destinationFile.parentFile?.mkdirs()
            destinationFile.writeBytes(bytes)
            true
        } catch (_: Exception) { false }
    }

    /**
     * A backup container is a header holding salt, iteration count, canary and version, followed
     * by one encoded entry per item, each keyed with the active key. A name without ".vseal" gets
     * it appended in the same directory: "backup" → "backup.vseal", while "x.VSEAL" is kept as is.
     * Items that cannot be decrypted are left out.
     */
    fun exportVaultBackup(destinationFile: File): Boolean {
        val key = activeVaultKey ?: return false
        return try {
            val outFile = if (destinationFile.name.endsWith(".vseal", ignoreCase = true)) {
                destinationFile
            } else {
                File(destinationFile.parentFile ?: vaultStorageDir, "${destinationFile.name}.vseal")
            }
            outFile.parentFile?.mkdirs()

            val saltFile   = File(vaultStorageDir, ".vault_salt")
            val verifyFile = File(vaultStorageDir, ".vault_verify")

            // A missing salt file produces a random salt that goes only into the header and is not
            // saved to the vault.
            val salt   = if (saltFile.exists() && saltFile.length() > 0) saltFile.readBytes()
            else PassphraseKdf.randomSalt()

            // A missing canary is replaced by one freshly encrypted with the active key, so
            // `restoreVaultBackup` can still check the key.
            val verify = if (verifyFile.exists() && verifyFile.length() > 0) verifyFile.readBytes()
            else {
                val canaryBlob = CryptoEngine.encrypt("CALREBEX_CANARY_OK".toByteArray(), key)
                canaryBlob.iv + canaryBlob.cipherText
            }

            val headerBytes = VaultContainerFile.encodeHeader(
                salt = salt,
                iterations = PassphraseKdf.DEFAULT_ITERATIONS,
                verifier = verify,
                version = 1
            )

            // The container is built in a temporary file inside the vault directory and copied to
            // the destination only after it is complete. The temporary file is deleted whether or
            // not the copy succeeds.
            val tmp = File.createTempFile("vseal_export_", ".tmp", vaultStorageDir)
            try {
                tmp.outputStream().buffered().use { raw ->
                    raw.write(headerBytes)
                    _vaultItems.value.forEach { item ->
                        val plain      = decryptItemToMemory(item) ?: return@forEach
                        // Items without a sync id get a random one in the backup only. The index
                        // keeps its blank `fileSyncId`.
                        val syncId     = item.fileSyncId.ifBlank { UUID.randomUUID().toString() }
                        val itemHeader = VaultItemFile.Header(
                            fileSyncId    = syncId,
                            displayName   = item.displayName,
                            mimeType      = item.mimeType,
                            category      = item.category.name,
                            userFolder    = item.userFolder,
                            sizeBytes     = item.sizeBytes,
                            createdAtEpochMs = item.createdAtEpochMs
                        )
                        raw.write(VaultContainerFile.encodeEntry(itemHeader, plain, key))
                    }
                    raw.flush()
                }
                tmp.copyTo(outFile, overwrite = true)
            } finally {
                tmp.delete()
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Expects the plain JSON of a `VaultIndex`, as returned by `exportVaultBackupBytes`. Items
     * keep their ids and encrypted paths; the encrypted item files themselves are not touched. The
     * key is only used to encrypt the saved index and is not checked against a canary. Any parse
     * failure returns false and leaves the state unchanged.
     */
    fun restoreVaultBackupBytes(backupBytes: ByteArray, key: SecretKey): Boolean {
        return try {
            val jsonString = String(backupBytes, Charsets.UTF_8)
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
            // This first save still writes the tombstones already in memory; the second save
            // below, after they are replaced, writes the restored ones.
            _vaultItems.value = normalizeItemIds(items)
            saveIndexEncrypted(_vaultItems.value, key)
            
            // Tombstones and propagation flags are replaced wholesale from the backup, not merged.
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

    /**
     * Needs the key because the emptied log is re-encrypted to disk.
     */
    fun clearImportLogs() {
        val key = activeVaultKey ?: return
        _importLogs.value = emptyList()
        saveLogsEncrypted(emptyList(), key)
    }

    /**
     * Prepends the entry and keeps at most 99 older ones, for 100 in total. While sealed, the
     * entry is dropped, since the log file cannot be written.
     */
    private fun addImportLog(entry: DesktopImportLogEntry) {
        val key = activeVaultKey ?: return
        val updated = listOf(entry) + _importLogs.value.take(99)
        _importLogs.value = updated
        saveLogsEncrypted(updated, key)
    }

    /**
     * The format is detected by content. Four leading bytes that `versionFromMagic` recognises
     * mean a container; otherwise the file is tried as a ZIP archive; if it cannot be opened as
     * one, it is parsed as raw index JSON. Every path uses the active key, and an empty or missing
     * file or a sealed vault gives false.
     */
    fun restoreVaultBackup(sourceFile: File): Boolean {
        if (!sourceFile.exists() || sourceFile.length() == 0L) return false
        val key = activeVaultKey ?: return false

        return try {
            val isCanonical = sourceFile.inputStream().buffered().use { input ->
                val magic = ByteArray(4)
                // A `read` that returns fewer than 4 bytes, or an unrecognised magic, makes the
                // file be treated as non-container.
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
                    
                    val saltFile = File(vaultStorageDir, ".vault_salt")
                    // The backup's salt and canary replace the vault's own. Because the backup was
                    // checked against the active key, both describe that same key.
                    saltFile.writeBytes(header.salt)
                    
                    val verifyFile = File(vaultStorageDir, ".vault_verify")
                    verifyFile.writeBytes(header.verifier)
                    
                    val restoredItems = mutableListOf<VaultItem>()
                    
                    // Entries are length-prefixed with a 4-byte big-endian int (the `ByteBuffer`
                    // default). Reading stops quietly at end of stream, at a short read, or at a
                    // length outside 1..MAX_ENTRY_BYTES; the entries read before that point are
                    // kept.
                    while (true) {
                        val lenBuf = ByteArray(4)
                        var read = 0
                        while (read < 4) {
                            val r = input.read(lenBuf, read, 4 - read)
                            if (r < 0) break
                            read += r
                        }
                        if (read < 4) break
                        val len = java.nio.ByteBuffer.wrap(lenBuf).getInt()
                        if (len <= 0 || len > VaultContainerFile.MAX_ENTRY_BYTES) break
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
                        
                        // A missing sync id gets a random UUID. The item file is named
                        // "<syncId>.enc", overwriting any existing file of that name, and is
                        // re-encrypted with the active key.
                        val syncId = itemHeader.fileSyncId?.takeIf { it.isNotBlank() } ?: java.util.UUID.randomUUID().toString()
                        val encFileName = "$syncId.enc"
                        val encFile = File(vaultStorageDir, encFileName)
                        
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
                    
                    // The restored entries replace the whole index, so items that are not in the
                    // backup disappear from the list. Tombstones and created folders are kept as
                    // they were.
                    _vaultItems.value = normalizeItemIds(restoredItems)
                    saveIndexEncrypted(restoredItems, key)
                    true
                }
            } else {
            // Each archive entry is flattened to its base name and written into the vault
            // directory, overwriting files of the same name; directory entries are skipped.
            // `isZip` becomes true as soon as the archive opens. An error during extraction is
            // therefore swallowed and the index reload still runs, while an error opening it falls
            // through to the raw-JSON path.
            var isZip = false
            try {
                java.util.zip.ZipFile(sourceFile).use { zip ->
                    isZip = true
                    val entries = Collections.list(zip.entries())
                    for (entry in entries) {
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
            // The index is reloaded with the active key after extraction. Unlike
            // `loadIndexEncrypted`, this replaces only the items, not the tombstones or created
            // folders. The method returns true even when no index file was present.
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
     * Returns the decrypted index JSON, the counterpart of `restoreVaultBackupBytes`; item files
     * are not included. Returns null when the index is missing or cannot be decrypted with the
     * given key.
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

    /**
     * Every save writes the given items together with the current tombstones, propagation flags
     * and created folders. Callers change those in memory and then call this to persist them. The
     * file is rewritten in full each time. Errors are printed and not rethrown, so callers cannot
     * tell whether the save succeeded.
     */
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
            // The set and map copies are taken at save time, so later changes to the live
            // collections do not alter what this call encodes.
            val indexObj = VaultIndex(
                items = stored,
                tombstones = _tombstones.toMap(),
                propagatingTombstoneIds = _propagatingTombstones.toSet(),
                createdFolders = _createdFolders.value
            )
            val jsonString = json.encodeToString(indexObj)
            val blob = CryptoEngine.encrypt(jsonString.toByteArray(Charsets.UTF_8), key)
            val indexFile = File(vaultStorageDir, ".vault_index")
            FileOutputStream(indexFile).use {
                it.write(blob.iv)
                it.write(blob.cipherText)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A missing or too-short index resets items, tombstones, flags and folders to empty.
     * Decryption or parse errors do the same after printing. On success, blank sync ids are filled
     * from the file name before normalising. Since both compared lists already carry that fill,
     * the re-save happens only when duplicate ids were renumbered.
     */
    private fun loadIndexEncrypted(key: SecretKey) {
        val indexFile = File(vaultStorageDir, ".vault_index")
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
            _tombstones.clear()
            _tombstones.putAll(indexObj.tombstones)
            _propagatingTombstones.clear()
            _propagatingTombstones.addAll(indexObj.propagatingTombstoneIds)
            _createdFolders.value = indexObj.createdFolders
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
            if (normalizedItems != loadedItems) {
                saveIndexEncrypted(normalizedItems, key)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            _vaultItems.value = emptyList()
            _tombstones.clear()
            _propagatingTombstones.clear()
            _createdFolders.value = emptySet()
        }
    }

    /**
     * The log list is JSON-encoded and encrypted in the same IV-then-cipher-text layout as the
     * index. Errors are printed only.
     */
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

    /**
     * Any read, decryption or parse failure shows an empty log rather than failing the unseal.
     */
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
            _importLogs.value = emptyList()
        }
    }

    /**
     * Uses the text after the last dot, lowercased: "photo.JPG" → PICTURES, "a.tar.gz" → GENERAL,
     * and a name without a dot → "" → GENERAL.
     */
    fun categorizeFile(name: String): VaultCategory {
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "svg", "jfif", "avif", "heic", "heif", "ico", "tif", "tiff" -> VaultCategory.PICTURES
            "mp4", "avi", "mkv", "mov", "wmv", "flv", "webm", "m4v" -> VaultCategory.VIDEOS
            "mp3", "wav", "ogg", "flac", "aac", "m4a", "wma", "opus" -> VaultCategory.AUDIO
            "pdf", "doc", "docx", "txt", "rtf", "odt", "xls", "xlsx", "pptx", "csv", "xml", "json", "md" -> VaultCategory.DOCUMENTS
            else -> VaultCategory.GENERAL
        }
    }

    /**
     * Known category names match case-insensitively, including singular and plural forms. Any
     * other name, "GENERAL" included, falls back to the MIME type prefix and then to the file
     * extension. Example: "GENERAL", "application/pdf", "x.pdf" → no MIME match → extension "pdf"
     * → DOCUMENTS.
     */
    private fun categoryForManifestItem(category: String, mimeType: String, displayName: String): VaultCategory {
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

    /**
     * Covers fewer extensions than `categorizeFile`. Example: "report.docx" gets
     * "application/octet-stream", so `categoryForManifestItem` on a peer falls through to the
     * extension to find DOCUMENTS.
     */
    private fun guessMimeType(name: String): String {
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
