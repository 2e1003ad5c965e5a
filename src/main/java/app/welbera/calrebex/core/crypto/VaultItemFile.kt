package app.welbera.calrebex.core.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Binary item file format:
 *
 * ```
 * [4 bytes BE header length][header section: iv + ciphertext(JSON header)]
 *   [content section]
 * ```
 *
 * The content section has one of two shapes:
 * - **Single blob**: `iv + ciphertext`, one AES/GCM operation over the whole content.
 * - **Segmented**: a 12-byte base IV whose first byte is `0xFF`, followed by frames of
 *   `[4 bytes BE ciphertext length][ciphertext]`. The content is split into 1 MiB segments,
 *   each encrypted as an independent AES/GCM operation whose nonce is the base IV with
 *   bytes 1..4 replaced by the zero-based segment index (big-endian).
 */
object VaultItemFile {

    data class Header(
        val fileSyncId: String?,
        val displayName: String,
        val mimeType: String,
        val category: String,
        val userFolder: String?,
        val sizeBytes: Long,
        val createdAtEpochMs: Long
    )

    /**
     * The defaults let headers without fileSyncId or userFolder decode as null.
     */
    @Serializable
    private data class HeaderDto(
        val fileSyncId: String? = null,
        val displayName: String,
        val mimeType: String,
        val category: String,
        val userFolder: String? = null,
        val sizeBytes: Long,
        val createdAtEpochMs: Long
    )

    private const val MAX_HEADER_BYTES = 1 shl 20 // 1 MiB header section
    /** Upper bound for a single encrypted segment frame. */
    private const val MAX_FRAME_BYTES = 1 shl 27
    private const val GCM_TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128
    private const val SEGMENT_SIZE = 1 shl 20

    /**
     * ignoreUnknownKeys lets headers with extra fields still decode. explicitNulls writes null
     * fields out instead of omitting them.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = true
    }

    fun encodeHeaderBytes(header: Header, key: SecretKey): ByteArray {
        val dto = HeaderDto(
            fileSyncId = header.fileSyncId,
            displayName = header.displayName,
            mimeType = header.mimeType,
            category = header.category,
            userFolder = header.userFolder,
            sizeBytes = header.sizeBytes,
            createdAtEpochMs = header.createdAtEpochMs
        )
        val headerJson = json.encodeToString(HeaderDto.serializer(), dto).toByteArray(Charsets.UTF_8)
        val headerBlob = CryptoEngine.encrypt(headerJson, key)
        val headerSection = headerBlob.iv + headerBlob.cipherText
        return ByteBuffer.allocate(Int.SIZE_BYTES + headerSection.size)
            .putInt(headerSection.size)
            .put(headerSection)
            .array()
    }

    fun encode(header: Header, plainContent: ByteArray, key: SecretKey): ByteArray {
        val headerBytes = encodeHeaderBytes(header, key)
        // This non-streaming path writes the single-blob form, not the segmented one.
        var contentBlob = CryptoEngine.encrypt(plainContent, key)
        // An IV starting with 0xFF would read back as the segmented marker, so draw another.
        while (contentBlob.iv[0] == 0xFF.toByte()) contentBlob = CryptoEngine.encrypt(plainContent, key)
        val contentSection = contentBlob.iv + contentBlob.cipherText
        return ByteBuffer.allocate(headerBytes.size + contentSection.size)
            .put(headerBytes)
            .put(contentSection)
            .array()
    }

    /**
     * Streams an item to [output] in segmented form, never holding more than one segment
     * of plaintext. [onBytesWritten] receives the running count of content bytes written
     * (frames including their length prefixes). Returns total bytes written.
     */
    fun encodeStream(
        header: Header,
        input: InputStream,
        output: OutputStream,
        key: SecretKey,
        onBytesWritten: (Long) -> Unit = {}
    ): Long {
        val headerBytes = encodeHeaderBytes(header, key)
        output.write(headerBytes)
        // A fresh random base per stream keeps nonces from repeating across items that share the
        // key.
        val streamIv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        // A leading 0xFF marks the content as segmented.
        streamIv[0] = 0xFF.toByte()
        output.write(streamIv)
        var totalPayloadWritten = 0L
        val segment = ByteArray(SEGMENT_SIZE)
        var segIdx = 0
        while (true) {
            var off = 0
            // Fill the whole segment despite short reads, so every frame but the last holds
            // exactly SEGMENT_SIZE bytes.
            while (off < SEGMENT_SIZE) {
                val n = input.read(segment, off, SEGMENT_SIZE - off)
                if (n == -1) break
                off += n
            }
            // Zero bytes read means EOF. Empty input writes no frames, and decoding then expects
            // sizeBytes to be 0.
            if (off == 0) break
            // Each segment nonce is the base IV with bytes 1..4 holding the segment index, e.g.
            // index 258 gives bytes 00 00 01 02. Byte 0 stays 0xFF and bytes 5..11 stay random, so
            // nonces are distinct within a stream, and a reordered frame fails its tag.
            val segIv = streamIv.copyOf(streamIv.size)
            segIv[1] = (segIdx shr 24).toByte()
            segIv[2] = (segIdx shr 16).toByte()
            segIv[3] = (segIdx shr 8).toByte()
            segIv[4] = segIdx.toByte()
            val cipher = Cipher.getInstance(GCM_TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, segIv))
            }
            val encryptedChunk = cipher.doFinal(segment, 0, off)
            val chunkLenBuf = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(encryptedChunk.size).array()
            output.write(chunkLenBuf)
            output.write(encryptedChunk)
            // A full segment costs 1,048,576 plaintext + 16 tag + 4 length = 1,048,596 bytes.
            totalPayloadWritten += (Int.SIZE_BYTES + encryptedChunk.size).toLong()
            onBytesWritten(totalPayloadWritten)
            segIdx++
        }
        output.flush()
        // The total covers the header bytes, the 12-byte base IV and all frames, but
        // onBytesWritten only counted the frames.
        return headerBytes.size.toLong() + streamIv.size + totalPayloadWritten
    }

    fun decodeHeader(fileBytes: ByteArray, key: SecretKey): Header {
        val len = ByteBuffer.wrap(fileBytes, 0, Int.SIZE_BYTES).int
        // Check the length range and that the section fits inside the file before copying.
        require(len in 1..MAX_HEADER_BYTES && Int.SIZE_BYTES + len <= fileBytes.size) { "Invalid item header length: $len" }
        val headerSection = fileBytes.copyOfRange(Int.SIZE_BYTES, Int.SIZE_BYTES + len)
        val headerJson = decryptSection(headerSection, key)
        val dto = json.decodeFromString(HeaderDto.serializer(), headerJson.toString(Charsets.UTF_8))
        return Header(
            fileSyncId = dto.fileSyncId,
            displayName = dto.displayName,
            mimeType = dto.mimeType,
            category = dto.category,
            userFolder = dto.userFolder,
            sizeBytes = dto.sizeBytes,
            createdAtEpochMs = dto.createdAtEpochMs
        )
    }

    fun decodeContent(fileBytes: ByteArray, key: SecretKey): ByteArray {
        val len = ByteBuffer.wrap(fileBytes, 0, Int.SIZE_BYTES).int
        // Validates the prefix up front. decodeContentStream repeats the same checks while
        // reading.
        require(len in 1..MAX_HEADER_BYTES && Int.SIZE_BYTES + len <= fileBytes.size) { "Invalid item header length: $len" }
        val out = ByteArrayOutputStream()
        ByteArrayInputStream(fileBytes).use { decodeContentStream(it, out, key) }
        return out.toByteArray()
    }

    /**
     * Streaming counterpart of [encodeStream]/[decodeContent]: skips the header section and
     * writes the decrypted content to [output]. Segmented content is decrypted frame by frame;
     * single-blob content is fed through one AES/GCM operation.
     */
    fun decodeContentStream(input: InputStream, output: OutputStream, key: SecretKey) {
        val lenBuf = ByteArray(Int.SIZE_BYTES)
        check(readFully(input, lenBuf) >= Int.SIZE_BYTES) { "Invalid entry header length" }
        val hlen = ByteBuffer.wrap(lenBuf).int
        check(hlen in 1..MAX_HEADER_BYTES) { "Invalid entry header length: $hlen" }
        val headerSection = ByteArray(hlen)
        check(readFully(input, headerSection) >= hlen) { "Incomplete entry header" }
        val contentIv = ByteArray(IV_SIZE)
        check(readFully(input, contentIv) >= IV_SIZE) { "Incomplete content IV" }
        // The first content byte selects the decoder: 0xFF means segmented frames, anything else
        // means one GCM blob whose IV starts here.
        if (contentIv[0] == 0xFF.toByte()) {
            // Segmented content: one length-prefixed GCM frame per segment. The authenticated
            // header carries the plaintext size, which the frames must add up to.
            val expectedSize = json.decodeFromString(
                HeaderDto.serializer(),
                decryptSection(headerSection, key).toString(Charsets.UTF_8)
            ).sizeBytes
            var decodedSize = 0L
            var chunkIndex = 0
            val chunkLenBuf = ByteArray(Int.SIZE_BYTES)
            while (true) {
                val r = readFully(input, chunkLenBuf)
                // Zero bytes here is the only clean end, at a frame boundary. A partial length
                // prefix is a truncated file.
                if (r == 0) break
                check(r == Int.SIZE_BYTES) { "Incomplete segmented frame length" }
                val chunkEncLen = ByteBuffer.wrap(chunkLenBuf).int
                // Bound the length before allocating, so a corrupt prefix cannot request a huge
                // buffer.
                check(chunkEncLen in 1..MAX_FRAME_BYTES) { "Invalid encrypted frame length: $chunkEncLen" }
                val encChunk = ByteArray(chunkEncLen)
                check(readFully(input, encChunk) >= chunkEncLen) { "Incomplete segmented frame" }
                val segIv = contentIv.copyOf(contentIv.size)
                segIv[1] = (chunkIndex shr 24).toByte()
                segIv[2] = (chunkIndex shr 16).toByte()
                segIv[3] = (chunkIndex shr 8).toByte()
                segIv[4] = chunkIndex.toByte()
                val cipher = Cipher.getInstance(GCM_TRANSFORMATION).apply {
                    init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, segIv))
                }
                val decChunk = cipher.doFinal(encChunk)
                output.write(decChunk)
                decodedSize += decChunk.size.toLong()
                chunkIndex++
            }
            // Each frame authenticates on its own, so dropping whole trailing frames passes every
            // tag. Comparing against the authenticated sizeBytes catches that truncation.
            check(decodedSize == expectedSize) { "Segmented content length mismatch" }
        } else {
            // Single-blob content: the IV just read belongs to one GCM operation over the rest.
            val cipher = Cipher.getInstance(GCM_TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, contentIv))
            }
            val buffer = ByteArray(65536)
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                val chunk = cipher.update(buffer, 0, read)
                // update may return null or an empty array, so only real output is written.
                if (chunk != null && chunk.isNotEmpty()) {
                    output.write(chunk)
                }
            }
            // doFinal verifies the GCM tag and throws on mismatch. Bytes already written by update
            // are then unauthenticated.
            val finalBytes = cipher.doFinal()
            if (finalBytes != null && finalBytes.isNotEmpty()) {
                output.write(finalBytes)
            }
        }
        output.flush()
    }

    /** Read as much as fits, stopping at EOF. On return the count equals [b].size unless EOF was hit
     *  first. A single InputStream.read() may return fewer bytes than requested even mid-stream, so
     *  fixed-length reads loop on this instead of relying on one read. */
    private fun readFully(input: InputStream, b: ByteArray): Int {
        var off = 0
        while (off < b.size) {
            val n = input.read(b, off, b.size - off)
            if (n < 0) break
            off += n
        }
        return off
    }

    private fun decryptSection(section: ByteArray, key: SecretKey): ByteArray {
        // The first IV_SIZE bytes of a section must be the IV, matching the iv + cipherText order
        // written by encodeHeaderBytes.
        val iv = section.copyOfRange(0, IV_SIZE)
        val cipherText = section.copyOfRange(IV_SIZE, section.size)
        return CryptoEngine.decrypt(EncryptedBlob(iv, cipherText), key)
    }
}
