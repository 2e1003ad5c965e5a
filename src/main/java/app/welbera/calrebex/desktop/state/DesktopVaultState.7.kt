package app.welbera.calrebex.desktop.state

import app.welbera.calrebex.core.crypto.CryptoEngine
import app.welbera.calrebex.core.crypto.PassphraseKdf
import app.welbera.calrebex.core.crypto.VaultContainerFile
import app.welbera.calrebex.core.crypto.VaultItemFile
import app.welbera.calrebex.core.model.VaultItem
import java.awt.Desktop
import java.io.File
import java.util.UUID
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow

class DesktopVaultState {

    private val _vaultItems = MutableStateFlow<List<VaultItem>>(emptyList())
    private var activeVaultKey: SecretKey? = null
    private var onSyncNeeded: (() -> Unit)? = null

    private val _tombstones = LinkedHashMap<String, Long>()
    private val _propagatingTombstones = mutableSetOf<String>()

    private fun deleteItemInternal(item: VaultItem, propagateToPeers: Boolean) {
        val key = activeVaultKey

        val filePath = File(vaultStorageDir, item.encryptedPath)
        if (filePath.exists()) filePath.delete()

        // Items with a blank fileSyncId fall back to the stored file name minus ".enc", so
        // "3f2a.enc" becomes "3f2a".
        val uuid = item.fileSyncId.takeIf { it.isNotBlank() } ?: item.encryptedPath.removeSuffix(".enc")

        // Uses the newest journal entry for this uuid that carries a hash, or an empty string if
        // there is none.
        val lastSha256 = changeJournal.allEntries
            .lastOrNull { it.itemUuid == uuid && !it.payloadSha256.isNullOrBlank() }
            ?.payloadSha256.orEmpty()

        _tombstones[uuid] = System.currentTimeMillis()
        // The same uuid can be deleted again, so the flag resets its membership in the propagating
        // set either way.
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
        // The key was read at entry, and the index is rewritten only while a vault key is held.
        if (key != null) saveIndexEncrypted(updatedItems, key)

        // The sync callback runs only for non-propagating deletes, and its exceptions are
        // swallowed so the delete still completes.
        if (!propagateToPeers) {
            try { onSyncNeeded?.invoke() } catch (_: Exception) {}
        }
    }


    fun openWithDefaultApp(item: VaultItem): Boolean {
        val bytes = decryptItemToMemory(item) ?: return false
        return try {
            val rawExt  = item.displayName.substringAfterLast('.', "")
            // Only 1 to 16 letters or digits are kept: "Report.PDF" gives ".pdf", while "notes" or
            // "a.tar-gz" give ".bin".
            val safeExt = rawExt.takeIf { it.length in 1..16 && it.all { c -> c.isLetterOrDigit() } }
            val ext     = if (safeExt != null) ".${safeExt.lowercase()}" else ".bin"

            // The decrypted plaintext stays on disk until the JVM exits.
            val tmp = File.createTempFile("calrebex_open_", ext)
            tmp.deleteOnExit()
            tmp.writeBytes(bytes)

            val osName = System.getProperty("os.name").lowercase()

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
                        // Takes the last space-separated word of the "Default application:" line,
                        // and any failure yields null.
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
                // The first command that starts wins. A started process does not mean the file
                // actually opened. Linux never reaches the Desktop API below.
                return linuxFallbacks.any { cmd ->
                    runCatching {
                        ProcessBuilder(cmd)
                            .redirectError(ProcessBuilder.Redirect.DISCARD)
                            .start()
                        true
                    }.getOrDefault(false)
                }
            }

            val desktopHandled = if (Desktop.isDesktopSupported() &&
                Desktop.getDesktop().isSupported(Desktop.Action.OPEN)
            ) {
                runCatching { Desktop.getDesktop().open(tmp); true }.getOrDefault(false)
            } else false

            if (desktopHandled) return true

            val commands = when {
                osName.contains("mac") -> listOf(listOf("open", tmp.absolutePath))
                // The empty argument fills start's window-title slot, so the path is treated as
                // the file to open.
                osName.contains("win") -> listOf(listOf("cmd", "/c", "start", "", tmp.absolutePath))
                else -> emptyList()
            }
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

    fun exportItem(item: VaultItem, destinationFile: File): Boolean {
        val bytes = decryptItemToMemory(item) ?: return false
        return try {
            destinationFile.parentFile?.mkdirs()
            destinationFile.writeBytes(bytes)
            true
        } catch (_: Exception) { false }
    }

    fun exportVaultBackup(destinationFile: File): Boolean {
        val key = activeVaultKey ?: return false
        return try {
            // A bare "backup" becomes "backup.vseal" in vaultStorageDir.
            val outFile = if (destinationFile.name.endsWith(".vseal", ignoreCase = true)) {
                destinationFile
            } else {
                File(destinationFile.parentFile ?: vaultStorageDir, "${destinationFile.name}.vseal")
            }
            outFile.parentFile?.mkdirs()

            val saltFile   = File(vaultStorageDir, ".vault_salt")
            val verifyFile = File(vaultStorageDir, ".vault_verify")

            // A missing or empty salt file gets a fresh random salt, which is not saved here.
            val salt   = if (saltFile.exists() && saltFile.length() > 0) saltFile.readBytes()
            else PassphraseKdf.randomSalt()

            val verify = if (verifyFile.exists() && verifyFile.length() > 0) verifyFile.readBytes()
            else {
                // The verification blob is the IV followed by the ciphertext of a fixed canary.
                val canaryBlob = CryptoEngine.encrypt("CALREBEX_CANARY_OK".toByteArray(), key)
                canaryBlob.iv + canaryBlob.cipherText
            }

            val headerBytes = VaultContainerFile.encodeHeader(
                salt = salt,
                kdfIterations = 200000,
                verificationBlob = verify,
                version = 1
            )

            // outFile is touched only after every entry has been written, and the temp copy is
            // always deleted.
            val tmp = File.createTempFile("vseal_export_", ".tmp", vaultStorageDir)
            try {
                tmp.outputStream().buffered().use { raw ->
                    raw.write(headerBytes)
                    _vaultItems.value.forEach { item ->
                        val plain      = decryptItemToMemory(item) ?: return@forEach
                        // A blank sync id gets a new random UUID on every export.
                        val syncId     = item.fileSyncId.ifBlank { UUID.randomUUID().toString() }
                        val itemHeader = VaultItemFile.Header(
                            syncId        = syncId,
                            displayName   = item.displayName,
                            mimeType      = item.mimeType,
                            category      = item.category.name,
                            userFolder    = item.userFolder,
                            originalSize  = item.sizeBytes,
                            importedAtMs  = item.createdAtEpochMs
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

}
