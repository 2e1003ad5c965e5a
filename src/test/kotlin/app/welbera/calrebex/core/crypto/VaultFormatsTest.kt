/*
 * Checks the vault's binary and crypto formats: container headers in two versions, symmetric and
 * hybrid container entries, the offset-based walk over a container, single-blob and streamed item
 * files, the passphrase KDF split, and Base64 field encryption. Two random AES-256 keys let each
 * test show that the matching key opens the data and the other one fails. A fixed salt and
 * verifier make header round-trips comparable byte for byte.
 */
package app.welbera.calrebex.core.crypto

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class VaultFormatsTest {
    private val key = VaultKeyFactory.createRandomAes256()
    private val otherKey = VaultKeyFactory.createRandomAes256()
    /**
     * The bytes 0..15. The KDF test feeds this same salt straight into PBKDF2, so both sides
     * derive from identical input.
     */
    private val salt = ByteArray(16) { it.toByte() }
    private val verifier = ByteArray(40) { 7 }

    /**
     * Tests compare headers with assertEquals, so two calls with the same name and size must
     * produce equal headers.
     */
    private fun header(name: String, size: Long) =
        VaultItemFile.Header("id-$name", name, "text/plain", "DOCUMENTS", "Docs", size, 42L)

    /**
     * Drops the 4-byte length prefix that starts each encoded entry, because the decode functions
     * take only the record body.
     */
    private fun body(record: ByteArray) = record.copyOfRange(4, record.size)

    @Test
    fun containerHeadersRoundTripV1AndV2AndRejectUnknownOrTruncatedInput() {
        val v1 = VaultContainerFile.encodeHeader(salt, 200_000, verifier)
        val h1 = VaultContainerFile.readHeader(v1.inputStream())!!
        // byteSize equals the length of the encoded header, which is where the first entry starts;
        // the walk test skips exactly head.size.
        assertEquals(listOf(1, 200_000, v1.size), listOf(h1.version, h1.iterations, h1.byteSize))
        assertContentEquals(salt, h1.salt)
        assertContentEquals(verifier, h1.verifier)
        assertNull(h1.publicIngestKey)

        val pair = AsymmetricIngestEngine.generateKeyPair()
        val pub = AsymmetricIngestEngine.encodePublicKey(pair.public)
        // The private key is sealed with the content key as IV followed by ciphertext. The header
        // stores those bytes and must return them unchanged.
        val sealedPriv = CryptoEngine.encrypt(AsymmetricIngestEngine.encodePrivateKey(pair.private), key).let { it.iv + it.cipherText }
        val v2 = VaultContainerFile.encodeHeader(salt, 1000, verifier, pub, sealedPriv, version = 2)
        val h2 = VaultContainerFile.readHeader(v2.inputStream())!!
        assertEquals(listOf(2, v2.size), listOf(h2.version, h2.byteSize))
        assertContentEquals(pub, h2.publicIngestKey)
        assertContentEquals(sealedPriv, h2.encryptedPrivateKey)

        // Version 2 without key material is written as VSC1.
        assertEquals(1, VaultContainerFile.versionFromMagic(VaultContainerFile.encodeHeader(salt, 1, verifier, version = 2).copyOf(4)))
        // An unknown magic, or a header one byte short, gives null rather than an exception.
        assertNull(VaultContainerFile.readHeader("VSC9xxxxxxxx".toByteArray().inputStream()))
        assertNull(VaultContainerFile.readHeader(v1.copyOf(v1.size - 1).inputStream()))
    }

    @Test
    fun symmetricAndHybridEntriesOpenOnlyWithTheirKeys() {
        val pair = AsymmetricIngestEngine.generateKeyPair()
        val publicKey = AsymmetricIngestEngine.decodePublicKey(AsymmetricIngestEngine.encodePublicKey(pair.public))
        val privateKey = AsymmetricIngestEngine.decodePrivateKey(AsymmetricIngestEngine.encodePrivateKey(pair.private))
        val sym = VaultContainerFile.encodeEntry(header("a.txt", 5), "alpha".toByteArray(), key)
        val hyb = VaultContainerFile.encodeAsymmetricEntry(header("b.txt", 4), "beta".toByteArray(), publicKey)
        // Each record's leading int, read big-endian by ByteBuffer, equals the length of the rest
        // of the record.
        assertEquals(sym.size - 4, ByteBuffer.wrap(sym).int)
        assertEquals(hyb.size - 4, ByteBuffer.wrap(hyb).int)

        assertEquals(header("a.txt", 5), VaultContainerFile.decodeEntryHeader(body(sym), key))
        assertEquals("alpha", String(VaultContainerFile.decodeEntryContent(body(sym), key)))
        // A hybrid entry needs the private key; the content key is passed as well, but the entry
        // was sealed to the public key alone.
        assertEquals(header("b.txt", 4), VaultContainerFile.decodeEntryHeader(body(hyb), key, privateKey))
        assertEquals("beta", String(VaultContainerFile.decodeEntryContent(body(hyb), key, privateKey)))

        // Only the missing-private-key case pins the exception type. A wrong private key or a
        // wrong symmetric key just has to fail somehow.
        assertFailsWith<IllegalStateException> { VaultContainerFile.decodeEntryContent(body(hyb), key) }
        assertFails { VaultContainerFile.decodeEntryContent(body(hyb), key, AsymmetricIngestEngine.generateKeyPair().private) }
        assertFails { VaultContainerFile.decodeEntryContent(body(sym), otherKey) }
    }

    @Test
    fun forEachEntryWalksBothEntryKindsWithTheirOffsetsAndStopsAtATruncatedRecord() = runBlocking {
        val pair = AsymmetricIngestEngine.generateKeyPair()
        val head = VaultContainerFile.encodeHeader(salt, 1000, verifier)
        val sym = VaultContainerFile.encodeEntry(header("a.txt", 5), "alpha".toByteArray(), key)
        val hyb = VaultContainerFile.encodeAsymmetricEntry(header("b.txt", 4), "beta".toByteArray(), pair.public)
        // Ten bytes of a third entry follow, so the walk meets a truncated record after two whole
        // ones.
        val file = head + sym + hyb + sym.copyOf(10)
        val seen = mutableListOf<Pair<Long, String>>()
        val input = file.inputStream().also { it.skip(head.size.toLong()) }
        // The stream is already past the header and the start offset matches it, so reported
        // offsets are absolute positions in the file.
        VaultContainerFile.forEachEntry(input, head.size.toLong()) { offset, bytes ->
            seen += offset to VaultContainerFile.decodeEntryHeader(bytes, key, pair.private).displayName
        }
        // Expected offsets are head.size and head.size + sym.size. The truncated tail produces no
        // callback and no error.
        assertEquals(listOf(head.size.toLong() to "a.txt", (head.size + sym.size).toLong() to "b.txt"), seen)

        // The offset is where the record's length prefix starts, so the whole entry can be read back there.
        val at = VaultContainerFile.parseEntryPath("vault.vseal#${seen[1].first}")!!.second.toInt()
        val record = file.copyOfRange(at + 4, at + 4 + ByteBuffer.wrap(file, at, 4).int)
        assertEquals("beta", String(VaultContainerFile.decodeEntryContent(record, key, pair.private)))
    }

    @Test
    fun itemFilesDecodeSingleBlobAndSegmentedContentAndRejectTruncation() {
        // The content IV is random and its first byte tells the decoder which shape follows, so
        // single-blob items must come back whatever IV they drew.
        repeat(2000) { i ->
            val encoded = VaultItemFile.encode(header("s$i", 1), byteArrayOf(i.toByte()), key)
            assertContentEquals(byteArrayOf(i.toByte()), VaultItemFile.decodeContent(encoded, key))
        }

        // 2 MiB plus 123 bytes, so the streamed content ends in a short final frame holding 123
        // bytes.
        val big = ByteArray(2 * 1024 * 1024 + 123) { (it % 251).toByte() }
        val out = ByteArrayOutputStream()
        val written = VaultItemFile.encodeStream(header("big.bin", big.size.toLong()), big.inputStream(), out, key)
        val bytes = out.toByteArray()
        assertEquals(bytes.size.toLong(), written)
        assertEquals(header("big.bin", big.size.toLong()), VaultItemFile.decodeHeader(bytes, key))
        assertContentEquals(big, VaultItemFile.decodeContent(bytes, key))

        // Dropping the last whole frame passes every tag; the authenticated size catches it.
        val lastFrame = 4 + 123 + 16
        // lastFrame counts 4 + 123 + 16 = 143 bytes, the whole short final frame.
        assertFailsWith<IllegalStateException> { VaultItemFile.decodeContent(bytes.copyOf(bytes.size - lastFrame), key) }
        // Cutting only 5 bytes leaves a partial frame, which also fails with
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { VaultItemFile.decodeContent(bytes.copyOf(bytes.size - 5), key) }
        assertFails { VaultItemFile.decodeContent(bytes, otherKey) }
        // The leading length is overwritten with Int.MAX_VALUE, and the header decoder must refuse
        // it with IllegalArgumentException.
        val badLength = bytes.copyOf().also { ByteBuffer.wrap(it).putInt(Int.MAX_VALUE) }
        assertFailsWith<IllegalArgumentException> { VaultItemFile.decodeHeader(badLength, key) }
    }

    @Test
    fun kdfSplitsOnePbkdf2OutputIntoVerifierAndContentKey() {
        val fresh = PassphraseKdf.randomSalt()
        assertEquals(16, fresh.size)
        assertFalse(fresh.contentEquals(PassphraseKdf.randomSalt()))
        // A 512-bit PBKDF2-HMAC-SHA256 output is 64 bytes. The verifier must be its first half and
        // the content key its second half, both from one derivation.
        val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec("pass".toCharArray(), salt, 1000, 512)).encoded
        assertContentEquals(raw.copyOfRange(0, 32), PassphraseKdf.deriveVerifier("pass".toCharArray(), salt, 1000))
        assertContentEquals(raw.copyOfRange(32, 64), PassphraseKdf.deriveContentKey("pass".toCharArray(), salt, 1000))
        // A different salt must give a different content key.
        assertFalse(raw.copyOfRange(32, 64).contentEquals(PassphraseKdf.deriveContentKey("pass".toCharArray(), fresh, 1000)))
    }

    @Test
    fun encryptedFieldsRoundTripWithFreshIvsAndRejectWrongKeyTamperingAndShortInput() {
        val first = EncryptedFieldCodec.encrypt("Zürich ✓", key)
        // Two encryptions of the same text differ, so a fresh IV is drawn each time.
        assertNotEquals(first, EncryptedFieldCodec.encrypt("Zürich ✓", key))
        assertEquals("Zürich ✓", EncryptedFieldCodec.decrypt(first, key))
        assertFails { EncryptedFieldCodec.decrypt(first, otherKey) }
        // Changing the last decoded byte must make decryption fail.
        val tampered = Base64.getDecoder().decode(first).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertFails { EncryptedFieldCodec.decrypt(Base64.getEncoder().encodeToString(tampered), key) }
        // "AAAA" decodes to only three bytes, too short for the format, so decryption must fail.
        assertFails { EncryptedFieldCodec.decrypt("AAAA", key) }
    }
}
