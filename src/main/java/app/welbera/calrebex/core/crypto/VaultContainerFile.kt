package app.welbera.calrebex.core.crypto

import java.io.InputStream
import java.nio.ByteBuffer
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.SecretKey

/**
 * ## VaultContainerFile — Container Format v1 / v2
 *
 * **v1 (magic VSC1)** — symmetric only:
 * ```
 * [4 bytes "VSC1"]  magic / version
 * [1 byte]          salt length
 * [N bytes]         salt
 * [4 bytes]         iterations (big-endian Int)
 * [1 byte]          verifier length
 * [M bytes]         verifier
 * -- entries --
 * [4 bytes]         entry length (big-endian Int)
 * [L bytes]         entry bytes  (VaultItemFile encoded)
 * ```
 *
 * **v2 (magic VSC2)** — symmetric + hybrid asymmetric ingest:
 * ```
 * [4 bytes "VSC2"]  magic / version
 * [1 byte]          salt length
 * [N bytes]         salt
 * [4 bytes]         iterations (big-endian Int)
 * [1 byte]          verifier length
 * [M bytes]         verifier
 * [2 bytes]         public key length (big-endian Short)
 * [P bytes]         public key bytes
 * [2 bytes]         encrypted private key length (big-endian Short)
 * [Q bytes]         encrypted private key bytes
 * -- entries --
 * symmetric entry (first entry byte is not 0x02):
 * [4 bytes]         entry length
 * [L bytes]         VaultItemFile encoded (with masterKey)
 * hybrid entry:
 * [4 bytes]         entry length
 * [1 byte]          0x02  (entry flag)
 * [2 bytes]         wrapped key length
 * [W bytes]         per-entry AES key wrapped with the public key
 * [E bytes]         VaultItemFile encoded (with the per-entry key)
 * ```
 *
 * Version detection is by magic bytes only.
 *
 * Use [forEachEntry] to stream entries without loading whole entry bodies into memory.
 */
object VaultContainerFile {

    /** Name of the container file. */
    const val FILE_NAME = "vault.vseal"

    /**
     * Because this is 1, encodeHeader writes a VSC1 header unless version 2 is passed explicitly.
     */
    const val CURRENT_VERSION = 1
    const val MAX_ENTRY_BYTES = 128 * 1024 * 1024

    private val MAGIC_V1 = byteArrayOf('V'.code.toByte(), 'S'.code.toByte(), 'C'.code.toByte(), '1'.code.toByte())
    private val MAGIC_V2 = byteArrayOf('V'.code.toByte(), 'S'.code.toByte(), 'C'.code.toByte(), '2'.code.toByte())

    /** Entry flag byte for a v2 asymmetrically-wrapped entry. */
    const val ENTRY_FLAG_HYBRID: Byte = 0x02

    /** Detect container version from the four magic bytes. Returns null for unknown magic. */
    fun versionFromMagic(magic: ByteArray): Int? = when {
        // A magic array of any length other than 4 matches neither and gives null.
        magic.contentEquals(MAGIC_V1) -> 1
        magic.contentEquals(MAGIC_V2) -> 2
        else                          -> null
    }

    /** Canonical magic bytes for a given version. */
    fun magicForVersion(version: Int): ByteArray = when (version) {
        1    -> MAGIC_V1
        2    -> MAGIC_V2
        else -> MAGIC_V1
    }

    /**
     * Header fields stored at the start of the container.
     *
     * [version] is pre-populated by [readHeader] for convenient dispatch.
     * [publicIngestKey] and [encryptedPrivateKey] are null for v1 containers.
     */
    data class Header(
        val version: Int = 1,
        val salt: ByteArray,
        val iterations: Int,
        val verifier: ByteArray,
        /** Public key bytes for the asymmetric ingest key pair (v2 only). */
        val publicIngestKey: ByteArray? = null,
        /** Encrypted private key bytes (v2 only). */
        val encryptedPrivateKey: ByteArray? = null,
    ) {
        /** Exact byte size of this header when encoded to disk. */
        val byteSize: Int
            get() {
                var size = 4 + 1 + salt.size + 4 + 1 + verifier.size
                // Key blocks are counted only when both keys are present, matching what
                // encodeHeader writes.
                if (version >= 2 && publicIngestKey != null && encryptedPrivateKey != null) {
                    size += 2 + publicIngestKey.size + 2 + encryptedPrivateKey.size
                }
                return size
            }
    }

    /**
     * Encode a vault container header to bytes.
     *
     * When [version] == 2 and asymmetric key material is supplied, the encoded output
     * uses magic "VSC2" and appends the key material blocks. Otherwise "VSC1".
     */
    fun encodeHeader(
        salt: ByteArray,
        iterations: Int,
        verifier: ByteArray,
        publicIngestKey: ByteArray? = null,
        encryptedPrivateKey: ByteArray? = null,
        version: Int = CURRENT_VERSION,
    ): ByteArray {
        val pubSize = publicIngestKey?.size ?: 0
        val privSize = encryptedPrivateKey?.size ?: 0
        // Version 2 is written only with both keys present. Otherwise the header is VSC1 even when
        // version 2 is requested.
        val isV2 = version == 2 && publicIngestKey != null && encryptedPrivateKey != null
        val extraSize = if (isV2) 2 + pubSize + 2 + privSize else 0

        return ByteBuffer.allocate(4 + 1 + salt.size + 4 + 1 + verifier.size + extraSize).apply {
            put(if (isV2) MAGIC_V2 else MAGIC_V1)
            // The reader takes this byte as unsigned 0..255, so salt and verifier sizes must stay
            // within 255 to round-trip.
            put(salt.size.toByte())
            put(salt)
            putInt(iterations)
            put(verifier.size.toByte())
            put(verifier)
            if (isV2) {
                // readHeader accepts only 1..2048 public key bytes and 1..4096 private key bytes.
                // Other sizes are written but dropped on read.
                putShort(pubSize.toShort())
                put(publicIngestKey)
                putShort(privSize.toShort())
                put(encryptedPrivateKey)
            }
        }.array()
    }

    /**
     * One entry's record as walked from disk: its [offset] in the file and the
     * [recordBytes] of the record including the 4-byte length prefix.
     */
    data class EntryRecord(
        val offset: Long,
        val recordBytes: ByteArray,
    ) {
        /** The record without its 4-byte length prefix. */
        val entryBytes: ByteArray
            get() = recordBytes.copyOfRange(4, recordBytes.size)
    }

    /**
     * Read and parse the header from [input] (positioned at file start).
     * Returns null if the magic bytes are unrecognised or the file is truncated before
     * the end of the verifier.
     */
    fun readHeader(input: InputStream): Header? {
        val magic = ByteArray(4)
        if (magic.readFully(input) < 4) return null
        val version = versionFromMagic(magic) ?: return null

        // read returns -1 at EOF, otherwise 0..255. A length of 0 yields an empty salt.
        val saltLen = input.read().takeIf { it >= 0 } ?: return null
        val salt = ByteArray(saltLen).also { if (it.readFully(input) < saltLen) return null }
        // Big-endian, matching putInt in encodeHeader.
        val iterations = input.readInt() ?: return null
        val verifLen = input.read().takeIf { it >= 0 } ?: return null
        val verifier = ByteArray(verifLen).also { if (it.readFully(input) < verifLen) return null }

        var publicIngestKey: ByteArray? = null
        var encryptedPrivateKey: ByteArray? = null

        if (version == 2) {
            // A truncated or malformed key block leaves both keys null.
            run {
                // public key
                val pubLenBuf = ByteArray(2)
                if (pubLenBuf.readFully(input) < 2) return@run
                // Masking reads the length as unsigned, so 0xFFFF is 65535 rather than -1.
                val pubLen = ByteBuffer.wrap(pubLenBuf).short.toInt() and 0xFFFF
                // Out-of-range lengths abandon the key block. The header is still returned as
                // version 2, with both keys null.
                if (pubLen !in 1..2048) return@run
                val pubBytes = ByteArray(pubLen)
                if (pubBytes.readFully(input) < pubLen) return@run

                // encrypted private key
                val privLenBuf = ByteArray(2)
                if (privLenBuf.readFully(input) < 2) return@run
                val privLen = ByteBuffer.wrap(privLenBuf).short.toInt() and 0xFFFF
                if (privLen !in 1..4096) return@run
                val privBytes = ByteArray(privLen)
                if (privBytes.readFully(input) < privLen) return@run

                // Both keys are assigned together, so a v2 header has either both key blocks or
                // neither.
                publicIngestKey = pubBytes
                encryptedPrivateKey = privBytes
            }
        }

        return Header(version, salt, iterations, verifier, publicIngestKey, encryptedPrivateKey)
    }

    /** Encode a single entry: [len(4)] + [VaultItemFile bytes]. */
    fun encodeEntry(header: VaultItemFile.Header, plainContent: ByteArray, key: SecretKey): ByteArray {
        val entry = VaultItemFile.encode(header, plainContent, key)
        return ByteBuffer.allocate(4 + entry.size).apply {
            putInt(entry.size)
            put(entry)
        }.array()
    }

    /**
     * Encode a v2 hybrid asymmetric entry:
     * [entryLen(4)] + ENTRY_FLAG_HYBRID(1) + [wrappedKeyLen(2)] + [wrappedKey] + [VaultItemFile]
     *
     * A fresh random AES-256 key encrypts the content; it is wrapped with [publicKey] via
     * [AsymmetricIngestEngine.wrapKey] and stored alongside the VaultItemFile blob.
     */
    fun encodeAsymmetricEntry(
        header: VaultItemFile.Header,
        plainContent: ByteArray,
        publicKey: PublicKey,
    ): ByteArray {
        // A fresh key per entry means the master key cannot decrypt this entry; only the matching
        // private key can.
        val entryKey = VaultKeyFactory.createRandomAes256()
        val wrappedKey = AsymmetricIngestEngine.wrapKey(entryKey, publicKey)
        val entryPayload = VaultItemFile.encode(header, plainContent, entryKey)

        val hybridBytes = ByteBuffer.allocate(1 + 2 + wrappedKey.size + entryPayload.size).apply {
            put(ENTRY_FLAG_HYBRID)
            // Readers accept a wrapped key of 1..4096 bytes only.
            putShort(wrappedKey.size.toShort())
            put(wrappedKey)
            put(entryPayload)
        }.array()

        return ByteBuffer.allocate(4 + hybridBytes.size).apply {
            // The outer length includes the flag byte and the wrapped-key block, not just the
            // VaultItemFile bytes.
            putInt(hybridBytes.size)
            put(hybridBytes)
        }.array()
    }

    /**
     * Decode the header from a single raw entry block (4-byte length prefix already stripped).
     *
     * Handles both v1 symmetric entries (no flag byte) and v2 hybrid entries (flag byte 0x02).
     *
     * For hybrid entries:
     * - When [privateKey] is non-null: unwraps the per-entry AES key then decrypts.
     * - When [privateKey] is null: throws [IllegalStateException].
     */
    fun decodeEntryHeader(
        entryBytes: ByteArray,
        masterKey: SecretKey,
        privateKey: PrivateKey? = null,
    ): VaultItemFile.Header {
        val (effectiveKey, payload) = resolveEntryKeyAndPayload(entryBytes, masterKey, privateKey)
        return VaultItemFile.decodeHeader(payload, effectiveKey)
    }

    /**
     * Decode decrypted plaintext content from a single raw entry block.
     *
     * Handles both v1 symmetric and v2 hybrid entries — same flag-byte dispatch as [decodeEntryHeader].
     */
    fun decodeEntryContent(
        entryBytes: ByteArray,
        masterKey: SecretKey,
        privateKey: PrivateKey? = null,
    ): ByteArray {
        val (effectiveKey, payload) = resolveEntryKeyAndPayload(entryBytes, masterKey, privateKey)
        return VaultItemFile.decodeContent(payload, effectiveKey)
    }

    /**
     * Parse the flag byte of an entry and return the decryption key and remaining payload bytes.
     *
     * - Byte[0] == 0x02 (v2 hybrid): reads wrappedKey, unwraps it with [privateKey], returns
     *   the per-entry key and the VaultItemFile bytes that follow.
     * - Byte[0] != 0x02 (v1 symmetric): returns [masterKey] and [entryBytes] unchanged.
     */
    fun resolveEntryKeyAndPayload(
        entryBytes: ByteArray,
        masterKey: SecretKey,
        privateKey: PrivateKey?,
    ): Pair<SecretKey, ByteArray> {
        // Empty entries and non-flagged entries are returned unchanged with the master key.
        if (entryBytes.isEmpty() || entryBytes[0] != ENTRY_FLAG_HYBRID) {
            return masterKey to entryBytes
        }

        val buf = ByteBuffer.wrap(entryBytes)
        buf.get() // consume flag

        val wrappedLen = buf.short.toInt() and 0xFFFF
        // Mirrors the 1..4096 bound used by forEachEntry. A short buffer makes the following get
        // throw BufferUnderflowException.
        require(wrappedLen in 1..4096) { "Invalid wrapped key length: $wrappedLen" }
        val wrappedKeyBytes = ByteArray(wrappedLen)
        buf.get(wrappedKeyBytes)

        // Remaining bytes are the VaultItemFile blob encrypted with the per-entry key.
        val payload = ByteArray(buf.remaining())
        buf.get(payload)

        // The private key is checked only after parsing, so a malformed wrapped-key length is
        // reported before a missing key.
        val pk = privateKey
            ?: throw IllegalStateException("Private key required to decrypt hybrid asymmetric entry")

        val entryKey = AsymmetricIngestEngine.unwrapKey(wrappedKeyBytes, pk)
        return entryKey to payload
    }

    /**
     * Stream entries one at a time without loading the entire body into memory.
     *
     * - v1 symmetric entries: only the header section is read into a heap byte array;
     *   the inline content section is skipped in-stream.
     * - v2 hybrid entries: the wrapped key is read in full; then the inner VaultItemFile
     *   header section is read; the record passed to [onEntry] is rebuilt from these so
     *   that [decodeEntryHeader] can parse it.
     *
     * Stops at truncation or an invalid record; a symmetric entry with an invalid header
     * length is skipped.
     */
    suspend fun forEachEntry(
        input: InputStream,
        startOffset: Long,
        onEntry: suspend (offset: Long, entryBytes: ByteArray) -> Unit,
    ) {
        var pos = startOffset
        val lenBuf = ByteArray(4)

        while (true) {
            if (lenBuf.readFully(input) < 4) break
            val len = ByteBuffer.wrap(lenBuf).int
            // A zero length, or a negative one from a set high bit, ends the walk rather than
            // being skipped.
            if (len <= 0) break

            val firstByte = input.read()
            if (firstByte < 0) break

            // Entry kind is decided by this one byte only. For a symmetric entry it is the high
            // byte of the VaultItemFile header length, so any byte other than 0x02 takes the
            // symmetric branch.
            if (firstByte.toByte() == ENTRY_FLAG_HYBRID) {
                val shortBuf = ByteArray(2)
                if (shortBuf.readFully(input) < 2) break
                val wrappedLen = ByteBuffer.wrap(shortBuf).short.toInt() and 0xFFFF
                // The flag, the 2-byte length, the wrapped key and the 4-byte inner header length
                // must all fit inside the record. For example, len 300 with wrappedLen 256 needs 3
                // + 256 + 4 = 263 bytes.
                if (wrappedLen !in 1..4096 || (3 + wrappedLen + 4) > len) break
                val wrappedKeyBytes = ByteArray(wrappedLen)
                if (wrappedKeyBytes.readFully(input) < wrappedLen) break

                val innerHeaderLenBuf = ByteArray(4)
                if (innerHeaderLenBuf.readFully(input) < 4) break
                val innerHeaderLen = ByteBuffer.wrap(innerHeaderLenBuf).int
                if (innerHeaderLen <= 0 || innerHeaderLen > len || innerHeaderLen > MAX_ENTRY_BYTES) break

                val innerHeaderSection = ByteArray(innerHeaderLen)
                if (innerHeaderSection.readFully(input) < innerHeaderLen) break

                // Skip inline content to get past this entry.
                val consumed = 1 + 2 + wrappedLen + 4 + innerHeaderLen
                val remainingToSkip = len - consumed
                if (remainingToSkip > 0) skipFully(input, remainingToSkip.toLong())

                // Record layout handed to onEntry:
                //   [FLAG(1)] [wrappedLen(2)] [wrappedKey] [innerHeaderLen(4)] [innerHeader...]
                val headerOnlyBytes = ByteBuffer.allocate(1 + 2 + wrappedLen + 4 + innerHeaderLen).apply {
                    put(ENTRY_FLAG_HYBRID)
                    putShort(wrappedLen.toShort())
                    put(wrappedKeyBytes)
                    putInt(innerHeaderLen)
                    put(innerHeaderSection)
                }.array()

                // onEntry gets the record without the container's 4-byte length prefix, matching
                // what decodeEntryHeader expects.
                onEntry(pos, headerOnlyBytes)
            } else {
                // V1 symmetric: firstByte is the high byte of the 4-byte header length.
                val restOfHeaderLen = ByteArray(3)
                if (restOfHeaderLen.readFully(input) < 3) break
                // Rebuilds the 4-byte header length from the byte already consumed plus the next
                // three.
                val fullHeaderLenBuf = ByteArray(4).also {
                    it[0] = firstByte.toByte()
                    restOfHeaderLen.copyInto(it, 1)
                }
                val headerLen = ByteBuffer.wrap(fullHeaderLenBuf).int
                if (headerLen <= 0 || headerLen > len || headerLen > MAX_ENTRY_BYTES) {
                    // Corrupt entry — skip without buffering and continue.
                    val remainingToSkip = len - 4
                    if (remainingToSkip > 0) skipFully(input, remainingToSkip.toLong())
                    // continue bypasses the shared advance at the bottom of the loop, so the
                    // offset must move here.
                    pos += 4 + len
                    continue
                }

                // Read only the header section; skip the inline content without buffering it.
                val headerSection = ByteArray(headerLen)
                if (headerSection.readFully(input) < headerLen) break

                val consumed = 4 + headerLen
                val remainingToSkip = len - consumed
                if (remainingToSkip > 0) skipFully(input, remainingToSkip.toLong())

                val headerOnlyBytes = ByteBuffer.allocate(4 + headerLen).apply {
                    putInt(headerLen)
                    put(headerSection)
                }.array()
                onEntry(pos, headerOnlyBytes)
            }

            // pos is the offset of each record's 4-byte length prefix. A record with len 100 moves
            // it by 104.
            pos += 4 + len
        }
    }

    /**
     * Parse the container-encoded path format `"<path>#<offset>"`.
     * Returns (path, offset) or null if the format is not recognised.
     */
    fun parseEntryPath(encryptedPath: String): Pair<String, Long>? {
        // The last '#' is used, so the path itself may contain '#'. For example, "a#b#120" gives
        // ("a#b", 120).
        val hash = encryptedPath.lastIndexOf('#')
        if (hash < 0) return null
        val path = encryptedPath.substring(0, hash)
        // A non-numeric suffix, or a missing one as in "a#", returns null.
        val offset = encryptedPath.substring(hash + 1).toLongOrNull() ?: return null
        return path to offset
    }

    // ── Stream helpers ────────────────────────────────────────────────────────

    private fun InputStream.readInt(): Int? {
        val b = ByteArray(4)
        return if (b.readFully(this) == 4) ByteBuffer.wrap(b).int else null
    }

    /** Fill [b] completely; return bytes read (< b.size on EOF). */
    private fun ByteArray.readFully(input: InputStream): Int {
        var n = 0
        while (n < size) {
            // read may return fewer bytes than asked, so it is repeated until the array is full or
            // EOF (-1).
            val count = input.read(this, n, size - n).takeIf { it >= 0 } ?: break
            n += count
        }
        return n
    }

    /** Skip exactly [bytesToSkip] bytes; falls back to read-discard for streams that return 0 from skip. */
    fun skipFully(input: InputStream, bytesToSkip: Long) {
        var remaining = bytesToSkip
        val buf = ByteArray(8192)
        while (remaining > 0) {
            // skip may return 0 before EOF, so a single read decides between progress and end of
            // stream.
            val skipped = input.skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
            } else {
                val read = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                // At EOF the loop stops with fewer bytes skipped, and no error is raised.
                if (read < 0) break
                remaining -= read
            }
        }
    }
}
