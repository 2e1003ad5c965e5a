package app.welbera.calrebex.core.sync.store

import app.welbera.calrebex.core.sync.util.SyncLogger
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json

/**
 * Persistent journal of item changes for incremental sync.
 */
class SyncChangeJournal(
    private val journalFile: File
) {
    /**
     * Unknown keys are ignored so a journal file with extra fields still loads instead of falling
     * into the catch and starting empty.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
    }

    private val sequenceCounter = AtomicLong(0L)
    private val seenChanges = ConcurrentHashMap<String, Long>()
    private val journalEntries = mutableListOf<JournalEntry>()

    init {
        loadJournal()
    }

    private fun loadJournal() {
        // A missing or empty file leaves the counter at 0 and the journal empty.
        if (!journalFile.exists() || journalFile.length() == 0L) return
        try {
            val content = journalFile.readText(Charsets.UTF_8)
            val loadedState = json.decodeFromString(JournalState.serializer(), content)
            sequenceCounter.set(loadedState.currentLocalSequence)
            seenChanges.putAll(loadedState.seenChangeIds)
            synchronized(journalEntries) {
                journalEntries.clear()
                journalEntries.addAll(loadedState.entries)
            }
        } catch (e: Exception) {
            // The issued sequence is lost with the journal, so numbering goes on from the clock in
            // ms, above any count it reached, and new change ids never repeat issued ones.
            SyncLogger.e("Journal", "Unreadable change journal ${journalFile.name}", e)
            sequenceCounter.set(System.currentTimeMillis())
        }
    }

    private fun persist() = synchronized(journalEntries) {
        // Snapshot and write under one lock, so an older snapshot never overwrites a newer one.
        // Only the newest 1000 entries are saved, but every seen id is kept, so duplicates are
        // still rejected after a reload.
        val stateToSave = JournalState(
            currentLocalSequence = sequenceCounter.get(),
            seenChangeIds = seenChanges.toMap(),
            entries = journalEntries.takeLast(1000)
        )
        try {
            // parentFile is null for a bare file name, so no directory is created then.
            journalFile.parentFile?.mkdirs()
            journalFile.writeText(json.encodeToString(JournalState.serializer(), stateToSave), Charsets.UTF_8)
        } catch (_: Exception) {
            // Persistence failed; stay functional in memory
        }
    }

    /**
     * Record a locally-originated change. Returns the journal entry.
     */
    fun nextLocalChange(
        localDeviceId: String,
        itemUuid: String,
        changeKind: String,
        payloadSha256: String = "",
        deleted: Boolean = false
    ): JournalEntry {
        val seq = sequenceCounter.incrementAndGet()
        // Ids are device plus sequence, e.g. device "A" at sequence 42 gives "A:42". The counter
        // is restored on load, so ids continue after a restart.
        val changeId = "$localDeviceId:$seq"
        val entry = JournalEntry(
            changeId,
            localDeviceId,
            seq,
            itemUuid,
            changeKind,
            System.currentTimeMillis(),
            payloadSha256,
            deleted
        )
        seenChanges[changeId] = entry.appliedAtEpochMs
        synchronized(journalEntries) {
            journalEntries.add(entry)
        }
        persist()
        return entry
    }

    /**
     * Record a remotely-originated change.
     * Returns true if the change was new.
     */
    fun recordReceivedChange(
        changeId: String,
        originDeviceId: String,
        originSequence: Long,
        itemUuid: String,
        changeKind: String,
        payloadSha256: String = "",
        deleted: Boolean = false
    ): Boolean {
        // Blank or null ids never count as seen, so they are always recorded as new.
        if (hasSeenChange(changeId)) return false
        val entry = JournalEntry(
            changeId,
            originDeviceId,
            originSequence,
            itemUuid,
            changeKind,
            System.currentTimeMillis(),
            payloadSha256,
            deleted
        )
        // Claiming the id with putIfAbsent makes check and record one step, so a change delivered
        // on two threads at once is recorded once and only one caller gets true.
        if (seenChanges.putIfAbsent(changeId, entry.appliedAtEpochMs) != null && changeId.isNotBlank()) return false
        synchronized(journalEntries) {
            journalEntries.add(entry)
        }
        persist()
        return true
    }

    /**
     * Check if a change has already been processed.
     */
    fun hasSeenChange(changeId: String?): Boolean {
        if (changeId.isNullOrBlank()) return false
        return seenChanges.containsKey(changeId)
    }

    /**
     * Get the current local sequence number.
     */
    fun getLocalSequence(): Long = sequenceCounter.get()

    /**
     * Get all journal entries.
     */
    fun getAllEntries(): List<JournalEntry> {
        return synchronized(journalEntries) {
            // Returns a copy so callers can iterate without holding the lock.
            journalEntries.toList()
        }
    }
}
