package app.welbera.calrebex.desktop.state

import app.welbera.calrebex.core.model.VaultCategory
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.core.sync.store.PersistentPeerStore
import app.welbera.calrebex.core.sync.store.SyncChangeJournal
import app.welbera.calrebex.desktop.DesktopAppPaths
import app.welbera.calrebex.desktop.model.DesktopImportLogEntry
import app.welbera.calrebex.desktop.ui.DesktopClipboard
import java.io.File
import java.util.UUID
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DesktopVaultState {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = false }

    private val _sealState = MutableStateFlow(CalreBexState.SEALED)
    val sealState: StateFlow<CalreBexState> = _sealState.asStateFlow()

    private val _vaultItems = MutableStateFlow<List<VaultItem>>(emptyList())
    val vaultItems: StateFlow<List<VaultItem>> = _vaultItems.asStateFlow()

    private val _importLogs = MutableStateFlow<List<DesktopImportLogEntry>>(emptyList())
    val importLogs: StateFlow<List<DesktopImportLogEntry>> = _importLogs.asStateFlow()

    private val _selectedCategory = MutableStateFlow<VaultCategory?>(null)
    val selectedCategory: StateFlow<VaultCategory?> = _selectedCategory.asStateFlow()

    private val _currentFolder = MutableStateFlow<String?>(null)
    val currentFolder: StateFlow<String?> = _currentFolder.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _createdFolders = MutableStateFlow<Set<String>>(emptySet())
    val createdFolders: StateFlow<Set<String>> = _createdFolders.asStateFlow()

    private var generatedItemId: Long = System.currentTimeMillis()

    private fun nextItemId(): Long {
        val currentMax = _vaultItems.value.maxOfOrNull { it.id } ?: 0L
        // Taking the largest of the three keeps ids strictly increasing and above both the clock
        // and every loaded id. For example, with a counter of 1000, a clock of 990 and a highest
        // item id of 1200, the result is 1201.
        generatedItemId = maxOf(generatedItemId + 1L, System.currentTimeMillis(), currentMax + 1L)
        return generatedItemId
    }

    // Gives every item after the first one with a repeated id a fresh id.
    private fun normalizeItemIds(items: List<VaultItem>): List<VaultItem> {
        // The counter is raised to this list's highest id first, because nextItemId only looks at
        // the currently loaded items. Without this, a fresh id could collide with a later item in
        // the list.
        generatedItemId = maxOf(generatedItemId, items.maxOfOrNull { it.id } ?: 0L)
        // add returns false for a repeat, so the first occurrence of an id keeps it.
        val usedIds = HashSet<Long>()
        return items.map { item ->
            if (usedIds.add(item.id)) item else item.copy(id = nextItemId())
        }
    }

    private val _clipboard = MutableStateFlow<DesktopClipboard?>(null)
    val clipboard: StateFlow<DesktopClipboard?> = _clipboard.asStateFlow()

    var activeVaultKey: SecretKey? = null
        private set
    var onSyncNeeded: (() -> Unit)? = null
    var onPropagatingDeletionSync: (() -> Unit)? = null

    val vaultStorageDir: File by lazy {
        // The directory is created on first access.
        val dir = File(DesktopAppPaths.storageRootDir(), "vault_default")
        dir.mkdirs()
        dir
    }

    val persistentDeviceId: String by lazy {
        val idFile = File(vaultStorageDir, ".vault_device_id")
        // An empty file counts as absent and gets a new id. trim drops a trailing newline.
        if (idFile.exists() && idFile.length() > 0) {
            idFile.readText().trim()
        } else {
            val newId = UUID.randomUUID().toString()
            idFile.writeText(newId)
            newId
        }
    }

    private val _defaultPropagateDeletion = MutableStateFlow(loadDefaultPropagateDeletion())
    val defaultPropagateDeletion: StateFlow<Boolean> = _defaultPropagateDeletion.asStateFlow()

    private val _tombstones: MutableMap<String, Long> = LinkedHashMap()
    private val _propagatingTombstones: MutableSet<String> = LinkedHashSet()

    private fun loadDefaultPropagateDeletion(): Boolean {
        val settingsFile = File(vaultStorageDir, ".vault_settings.json")
        // A missing or empty file, unreadable JSON, or a value other than exactly "true" or
        // "false" all fall back to true.
        if (!settingsFile.exists() || settingsFile.length() == 0L) return true
        return try {
            val jsonObj: Map<String, String> = json.decodeFromString(settingsFile.readText())
            jsonObj["defaultPropagateDeletion"]?.toBooleanStrictOrNull() ?: true
        } catch (e: Exception) {
            true
        }
    }

    fun setDefaultPropagateDeletion(value: Boolean) {
        // The flow changes even if the write below fails, so the new value holds for this session
        // only.
        _defaultPropagateDeletion.value = value
        try {
            val settingsFile = File(vaultStorageDir, ".vault_settings.json")
            // Other keys in the file are kept. An unreadable file is replaced by one holding just
            // this key.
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

    private val syncManifestCacheFile: File
        get() = File(vaultStorageDir, ".vault_manifest_cache.json")

    private val pendingSyncUnsealDir: File
        get() = File(vaultStorageDir, "pending_sync_unseal")

    val peerStore: PersistentPeerStore by lazy {
        PersistentPeerStore(File(vaultStorageDir, ".vault_trusted_peers.json"))
    }

    val changeJournal: SyncChangeJournal by lazy {
        SyncChangeJournal(File(vaultStorageDir, ".vault_change_journal.json"))
    }
}
