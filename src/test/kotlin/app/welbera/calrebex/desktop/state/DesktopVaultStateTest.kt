/*
 * Exercises DesktopVaultState against real vault homes: creation, sealing, ingest, passphrase
 * change, backup and restore, folder and item operations, and a persisted setting. The helpers
 * read state back in comparable form: items keyed by folder and name with their decrypted text,
 * the index parsed from the exported backup bytes, and journal change kinds per item uuid.
 * Durability is checked by opening a second DesktopVaultState on the same home and unsealing it,
 * so what it shows was read from disk.
 */
package app.welbera.calrebex.desktop.state

import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.core.model.VaultCategory
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.desktop.model.VaultIndex
import app.welbera.calrebex.testing.TEST_PASSPHRASE
import app.welbera.calrebex.testing.newTestHome
import app.welbera.calrebex.testing.sourceFile
import app.welbera.calrebex.testing.unsealedVault
import app.welbera.calrebex.testing.vaultStateIn
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

class DesktopVaultStateTest {

    /**
     * Throws unless exactly one item has this id, so a test also fails if an operation duplicated
     * or dropped it.
     */
    private fun DesktopVaultState.item(id: Long): VaultItem = vaultItems.value.single { it.id == id }

    /** "folder/name" to decrypted text for every item; the folder is "null" at the top level. */
    private fun DesktopVaultState.contents(): Map<String, String> =
        vaultItems.value.associate { "${it.userFolder}/${it.displayName}" to String(decryptItemToMemory(it)!!) }

    /**
     * The exported backup bytes are JSON for VaultIndex. Unknown fields are ignored, so only the
     * fields the tests read must match. The vault must be unsealed, because the key is forced
     * non-null.
     */
    private fun DesktopVaultState.index(): VaultIndex =
        Json { ignoreUnknownKeys = true }.decodeFromString(String(exportVaultBackupBytes(activeVaultKey!!)!!))

    /**
     * Change kinds for one item in journal order, for example UPSERT followed by one METADATA per
     * folder change.
     */
    private fun DesktopVaultState.journalKinds(uuid: String): List<String> =
        changeJournal.getAllEntries().filter { it.itemUuid == uuid }.map { it.changeKind }

    @Test
    fun createVaultWritesSaltCanaryAndEmptyIndexAndRefusesBlankPassphrase() {
        val state = vaultStateIn(newTestHome())
        assertFalse(state.initializeVault("   "))
        assertFalse(state.isVaultInitialized())
        assertTrue(state.initializeVault(TEST_PASSPHRASE))
        assertTrue(state.isVaultInitialized())
        assertEquals(CalreBexState.UNSEALED, state.sealState.value)
        // The salt must be exactly 16 bytes, while the verify file is only required to be longer
        // than 12 bytes.
        assertEquals(16L, File(state.vaultStorageDir, ".vault_salt").length())
        assertTrue(File(state.vaultStorageDir, ".vault_verify").length() > 12)
        // Reading the index needs the key that initializeVault set, so a new vault starts unsealed
        // with an empty item list.
        assertEquals(emptyList(), state.index().items)
    }

    @Test
    fun sealDropsKeyAndListsAndUnsealNeedsTheRightPassphrase() {
        val home = newTestHome()
        val state = unsealedVault(home)
        state.ingestFile(sourceFile("note.txt", "hello"))
        state.seal()
        assertNull(state.activeVaultKey)
        assertEquals(emptyList(), state.vaultItems.value)
        assertEquals(emptyList(), state.importLogs.value)
        assertEquals(CalreBexState.SEALED, state.sealState.value)

        // A second instance on the same home starts sealed. A wrong passphrase must leave it
        // sealed with no key, and the right one reloads both items and import logs from disk.
        val fresh = vaultStateIn(home)
        assertFalse(fresh.unseal("not the passphrase"))
        assertEquals(CalreBexState.SEALED, fresh.sealState.value)
        assertNull(fresh.activeVaultKey)
        assertTrue(fresh.unseal(TEST_PASSPHRASE))
        assertEquals(mapOf("null/note.txt" to "hello"), fresh.contents())
        assertEquals(listOf("note.txt"), fresh.importLogs.value.map { it.fileName })
    }

    @Test
    fun ingestEncryptsIndexesJournalsAndLogs() {
        val home = newTestHome()
        val state = unsealedVault(home)
        state.setCurrentFolder("Trips")
        val item = assertNotNull(state.ingestFile(sourceFile("beach.PNG", "pixels")))
        // The encrypted file is named after the item's 36-character sync id plus .enc, and its
        // bytes must not contain the plain text.
        assertEquals("${item.fileSyncId}.enc", item.encryptedPath)
        assertTrue(Regex("[0-9a-f-]{36}\\.enc").matches(item.encryptedPath))
        assertFalse(String(File(state.vaultStorageDir, item.encryptedPath).readBytes()).contains("pixels"))
        // Category and MIME type follow the extension even in upper case: beach.PNG gives PICTURES
        // and image/png.
        assertEquals(VaultCategory.PICTURES, item.category)
        assertEquals("image/png", item.mimeType)
        assertEquals("Trips", item.userFolder)
        val last = state.changeJournal.getAllEntries().last()
        assertEquals(listOf(item.fileSyncId, "UPSERT"), listOf(last.itemUuid, last.changeKind))
        // The journal records the SHA-256 of the plain payload as lowercase hex, not a hash of the
        // encrypted file.
        val sha = MessageDigest.getInstance("SHA-256").digest("pixels".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha, last.payloadSha256)
        assertEquals(listOf("beach.PNG", "SUCCESS"), state.importLogs.value.first().let { listOf(it.fileName, it.status) })

        // A missing source returns null and puts a FAILED log at the head of the list without
        // adding an item.
        assertNull(state.ingestFile(File(home, "gone.txt")))
        assertEquals(listOf("gone.txt", "FAILED"), state.importLogs.value.first().let { listOf(it.fileName, it.status) })
        assertEquals(1, state.vaultItems.value.size)
        val reopened = vaultStateIn(home).also { assertTrue(it.unseal(TEST_PASSPHRASE)) }
        assertEquals(mapOf("Trips/beach.PNG" to "pixels"), reopened.contents())
    }

    @Test
    fun changePassphraseReencryptsEverythingAndRefusesBadInput() {
        val home = newTestHome()
        val state = unsealedVault(home)
        val item = state.ingestFile(sourceFile("a.txt", "alpha"))!!
        val encFile = File(state.vaultStorageDir, item.encryptedPath)
        val before = encFile.readBytes()
        // A wrong old passphrase and a too-short new one ("short", five characters) both return
        // false in first and leave the encrypted file unchanged byte for byte.
        assertFalse(state.changePassphrase("wrong passphrase", "brand new").first)
        assertFalse(state.changePassphrase(TEST_PASSPHRASE, "short").first)
        assertTrue(before.contentEquals(encFile.readBytes()))

        // On success the payload is rewritten under the new key, and the old passphrase no longer
        // unseals a fresh instance.
        assertTrue(state.changePassphrase(TEST_PASSPHRASE, "brand new").first)
        assertFalse(before.contentEquals(encFile.readBytes()))
        assertEquals(mapOf("null/a.txt" to "alpha"), state.contents())
        val reopened = vaultStateIn(home)
        assertFalse(reopened.unseal(TEST_PASSPHRASE))
        assertTrue(reopened.unseal("brand new"))
        assertEquals(mapOf("null/a.txt" to "alpha"), reopened.contents())
        assertEquals(listOf("a.txt"), reopened.importLogs.value.map { it.fileName })
    }

    @Test
    fun backupRestoresFromVsealZipAndIndexJsonButNotFromAnotherVault() {
        val state = unsealedVault()
        state.ingestFile(sourceFile("a.txt", "alpha"), targetFolder = "Docs")
        state.ingestFile(sourceFile("b.jpg", "beta"))
        val expected = state.contents()
        val out = newTestHome()
        // The path is given without an extension, and the backup is written next to it as
        // backup.vseal.
        assertTrue(state.exportVaultBackup(File(out, "backup")))
        val vseal = File(out, "backup.vseal")
        state.deleteItems(state.vaultItems.value)
        assertEquals(emptyMap(), state.contents())
        assertTrue(state.restoreVaultBackup(vseal))
        assertEquals(expected, state.contents())

        // A zip of the storage files under vault_default/ is also accepted as a backup.
        val zip = File(out, "vault.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            state.vaultStorageDir.listFiles()!!.filter { it.isFile }.forEach {
                z.putNextEntry(ZipEntry("vault_default/${it.name}")); z.write(it.readBytes()); z.closeEntry()
            }
        }
        state.deleteItems(state.vaultItems.value)
        assertTrue(state.restoreVaultBackup(zip))
        assertEquals(expected, state.contents())

        // A bare index JSON restores placement: after every item moves to Elsewhere, restoring it
        // brings back the original folders.
        val indexJson = File(out, "index.json").apply { writeBytes(state.exportVaultBackupBytes(state.activeVaultKey!!)!!) }
        state.moveItemsToFolder(state.vaultItems.value, "Elsewhere")
        assertTrue(state.restoreVaultBackup(indexJson))
        assertEquals(expected, state.contents())

        // A backup from a vault with a different key must be refused and leave this vault's
        // contents as they were.
        val other = unsealedVault()
        other.ingestFile(sourceFile("x.txt", "foreign"))
        assertTrue(other.exportVaultBackup(File(out, "other.vseal")))
        assertFalse(state.restoreVaultBackup(File(out, "other.vseal")))
        assertEquals(expected, state.contents())
    }

    @Test
    fun folderOperationsMoveItemsAndJournalThem() {
        val state = unsealedVault()
        // The padded name must end up as Work, since the rename below leaves no Work entry and
        // adds Job.
        state.createFolder(" /Work/ ")
        val a = state.ingestFile(sourceFile("a.txt", "alpha"), targetFolder = "Work/Sub")!!
        // Renaming rewrites the prefix of nested folders too: Work/Sub becomes Job/Sub.
        state.renameFolder("Work", "Job")
        assertEquals("Job/Sub", state.item(a.id).userFolder)
        assertTrue("Job" in state.createdFolders.value && "Work" !in state.createdFolders.value)

        state.createFolder("Archive")
        state.moveFolder("Job", "Archive")
        assertEquals("Archive/Job/Sub", state.item(a.id).userFolder)
        assertTrue("Archive/Job" in state.createdFolders.value)

        // Copying a folder keeps its last segment under the target, so Archive/Job/Sub becomes
        // Other/Job/Sub. The copy is a new item with a new sync id but the same plain text.
        state.copyFolderTo("Archive/Job", "Other")
        val copy = state.vaultItems.value.single { it.id != a.id }
        assertEquals("Other/Job/Sub", copy.userFolder)
        assertTrue(copy.fileSyncId != a.fileSyncId)
        assertEquals("alpha", String(state.decryptItemToMemory(copy)!!))

        // Deleting Archive without its contents strips that prefix, so Archive/Job/Sub returns to
        // Job/Sub, and no Archive folders remain.
        state.deleteFolder("Archive", deleteContents = false)
        assertEquals("Job/Sub", state.item(a.id).userFolder)
        assertFalse(state.createdFolders.value.any { it.startsWith("Archive") })
        // Items directly in a nested folder go up to its parent, those of a top-level folder to the root.
        state.deleteFolder("Job/Sub", deleteContents = false)
        // Sealing and unsealing make the next check read the folder from disk.
        state.seal()
        assertTrue(state.unseal(TEST_PASSPHRASE))
        assertEquals("Job", state.item(a.id).userFolder)
        state.deleteFolder("Job", deleteContents = false)
        assertNull(state.item(a.id).userFolder)

        // Deleting with contents removes the copy's item and encrypted file and journals a DELETE
        // for it, while the original stays.
        state.deleteFolder("Other", deleteContents = true)
        assertEquals(listOf(a.id), state.vaultItems.value.map { it.id })
        assertFalse(File(state.vaultStorageDir, copy.encryptedPath).exists())
        // The five METADATA entries are the rename, the folder move and the three folder
        // deletions, one per change of the original's folder.
        assertEquals(listOf("UPSERT", "METADATA", "METADATA", "METADATA", "METADATA", "METADATA"), state.journalKinds(a.fileSyncId))
        assertEquals(listOf("UPSERT", "DELETE"), state.journalKinds(copy.fileSyncId))
    }

    @Test
    fun itemOperationsMoveCopyFavouriteExportPasteAndDelete() {
        val state = unsealedVault()
        val a = state.ingestFile(sourceFile("a.txt", "alpha"))!!
        state.moveItemsToFolder(listOf(a), "Docs")
        assertEquals("Docs", state.item(a.id).userFolder)
        assertTrue("Docs" in state.createdFolders.value)
        val copy = state.copyItemsToFolder(listOf(state.item(a.id)), "Copies").single()
        assertEquals(listOf("Copies", "alpha"), listOf(copy.userFolder, String(state.decryptItemToMemory(copy)!!)))
        assertEquals("COPY_DUPLICATE", state.importLogs.value.first().errorMessage)
        state.toggleFavorite(state.item(a.id))
        assertTrue(state.item(a.id).favorite)
        // The move and the favourite toggle add one METADATA entry each. The copy has its own
        // uuid, so it adds nothing here.
        assertEquals(listOf("UPSERT", "METADATA", "METADATA"), state.journalKinds(a.fileSyncId))
        val exported = File(newTestHome(), "out/a.txt")
        assertTrue(state.exportItem(state.item(a.id), exported))
        assertEquals("alpha", exported.readText())

        // After a copy-paste the clipboard stays set. After a cut-paste it is cleared, so the
        // third paste has nothing to paste and returns false.
        state.copySelected(setOf(a.id))
        assertTrue(state.pasteIntoFolder("Pasted"))
        assertNotNull(state.clipboard.value)
        assertEquals(1, state.vaultItems.value.count { it.userFolder == "Pasted" })
        state.cutSelected(setOf(a.id))
        assertTrue(state.pasteIntoFolder("Moved"))
        assertNull(state.clipboard.value)
        assertEquals("Moved", state.item(a.id).userFolder)
        assertFalse(state.pasteIntoFolder("Again"))

        // Only the deletion with propagateToPeers = true fires the hook. deleteItem without the
        // flag leaves the count at one.
        var propagatingSyncs = 0
        state.onPropagatingDeletionSync = { propagatingSyncs++ }
        state.deleteItem(state.item(a.id), propagateToPeers = true)
        state.deleteItem(copy)
        assertEquals(1, propagatingSyncs)
        assertFalse(File(state.vaultStorageDir, a.encryptedPath).exists())
        // Both deletions leave tombstones, but only the propagated one is listed for peers, and
        // its last journal entry is marked deleted.
        val index = state.index()
        assertEquals(setOf(a.fileSyncId, copy.fileSyncId), index.tombstones.keys)
        assertEquals(setOf(a.fileSyncId), index.propagatingTombstoneIds)
        assertTrue(state.changeJournal.getAllEntries().last { it.itemUuid == a.fileSyncId }.deleted)
    }

    @Test
    fun defaultPropagateDeletionPersistsAcrossInstances() {
        // The setting defaults to true. Once it is turned off, a fresh instance on the same home
        // reads false without being unsealed.
        val home = newTestHome()
        val state = vaultStateIn(home)
        assertTrue(state.defaultPropagateDeletion.value)
        state.setDefaultPropagateDeletion(false)
        assertFalse(vaultStateIn(home).defaultPropagateDeletion.value)
    }
}
