/*
 * Lets a holder of an EC private key receive an AES key from anyone who has the matching public
 * key. wrapKey and unwrapKey must derive the transport key the same way and agree on the blob
 * layout, so changing one side alone breaks every existing blob. The encode and decode helpers
 * move keys to and from X.509 and PKCS#8 bytes, the same encodings unwrapKey uses to rebuild the
 * ephemeral key.
 */
package app.welbera.calrebex.core.crypto

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * ECDH P-256 key wrap / unwrap engine.
 *
 * Wrapping flow (sender side):
 *   1. sender generates ephemeral P-256 pair
 *   2. ECDH(ephemeral_private, recipient_public) → shared secret
 *   3. SHA-256(shared_secret) → AES-256 transport key
 *   4. AES-256-GCM-encrypt(inbound vault key) with transport key
 *   5. pack ephemeral public key, IV and encrypted key into a byte array
 *
 * Unwrapping flow (recipient side):
 *   1. ECDH(recipient_private, ephemeral_public) → shared secret
 *   2. SHA-256(shared_secret) → AES-256 transport key
 *   3. AES-256-GCM-decrypt → inbound vault key
 */
object AsymmetricIngestEngine {

    private const val EC_ALGORITHM = "EC"
    private const val EC_KEY_SIZE = 256
    private const val AES_GCM = "AES/GCM/NoPadding"
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128

    fun generateKeyPair(): KeyPair {
        val kpg = KeyPairGenerator.getInstance(EC_ALGORITHM)
        // Size 256 selects a 256-bit curve, and ECDH in wrapKey only succeeds when the recipient's
        // key is on the same curve.
        kpg.initialize(EC_KEY_SIZE, SecureRandom())
        return kpg.generateKeyPair()
    }

    fun wrapKey(
        key: SecretKey,
        recipientPublicKey: PublicKey,
    ): ByteArray {
        // A fresh pair per call means two wraps of the same key for the same recipient give
        // different blobs; only its public half leaves this method.
        val ephemeralPair = generateKeyPair()

        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(ephemeralPair.private)
        agreement.doPhase(recipientPublicKey, true)
        val sharedSecret = agreement.generateSecret()

        val digest = MessageDigest.getInstance("SHA-256")
        // The 32-byte SHA-256 output gives an AES-256 key, so both sides turn the same shared
        // secret into the same key.
        val wrapKeyBytes = digest.digest(sharedSecret)
        val wrapKey: SecretKey = SecretKeySpec(wrapKeyBytes, "AES")

        // A new random IV per wrap; unwrapKey reads it back from the blob rather than deriving it.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(AES_GCM)
        cipher.init(Cipher.ENCRYPT_MODE, wrapKey, GCMParameterSpec(TAG_BITS, iv))
        // Output is the key bytes followed by the 16-byte tag that TAG_BITS of 128 gives, so a
        // 32-byte key becomes 48 bytes.
        val encryptedKey = cipher.doFinal(key.encoded)

        val ephemeralPubBytes = ephemeralPair.public.encoded

        // Pack: [2 bytes ephemeral pub len][ephemeral pub] [12 bytes iv] [rest: encrypted key]
        val buf = java.nio.ByteBuffer.allocate(2 + ephemeralPubBytes.size + IV_SIZE + encryptedKey.size)
        // Two bytes hold the length and unwrapKey reads them as unsigned, so up to 65535 fits; a
        // 91-byte encoded P-256 key with a 32-byte AES key gives 2 + 91 + 12 + 48 = 153 bytes.
        buf.putShort(ephemeralPubBytes.size.toShort())
        buf.put(ephemeralPubBytes)
        buf.put(iv)
        buf.put(encryptedKey)
        return buf.array()
    }

    fun unwrapKey(
        wrappedBlob: ByteArray,
        recipientPrivateKey: PrivateKey,
    ): SecretKey {
        val buf = java.nio.ByteBuffer.wrap(wrappedBlob)
        // Masking with 0xFFFF undoes sign extension, so lengths above 32767 read back as written.
        val ephemeralPubLen = buf.short.toInt() and 0xFFFF
        val ephemeralPubBytes = ByteArray(ephemeralPubLen).also { buf.get(it) }
        val iv = ByteArray(IV_SIZE).also { buf.get(it) }
        // All bytes after the IV are ciphertext plus tag; a blob shorter than its header makes
        // these reads throw BufferUnderflowException.
        val encryptedKey = ByteArray(buf.remaining()).also { buf.get(it) }

        val keyFactory = KeyFactory.getInstance(EC_ALGORITHM)
        val ephemeralPubKey = keyFactory.generatePublic(X509EncodedKeySpec(ephemeralPubBytes))

        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(recipientPrivateKey)
        agreement.doPhase(ephemeralPubKey, true)
        val sharedSecret = agreement.generateSecret()

        val digest = MessageDigest.getInstance("SHA-256")
        val wrapKeyBytes = digest.digest(sharedSecret)
        val wrapKey: SecretKey = SecretKeySpec(wrapKeyBytes, "AES")

        val cipher = Cipher.getInstance(AES_GCM)
        // doFinal checks the GCM tag, so a wrong private key or an altered blob throws
        // AEADBadTagException instead of returning wrong bytes.
        cipher.init(Cipher.DECRYPT_MODE, wrapKey, GCMParameterSpec(TAG_BITS, iv))
        val keyBytes = cipher.doFinal(encryptedKey)
        // Only key.encoded travels in the blob, so the result is always labelled AES, whatever key
        // was wrapped.
        return SecretKeySpec(keyBytes, "AES")
    }

    fun encodePublicKey(key: PublicKey): ByteArray = key.encoded

    /**
     * Expects X.509 bytes, the form encodePublicKey returns for EC keys.
     */
    fun decodePublicKey(bytes: ByteArray): PublicKey =
        KeyFactory.getInstance(EC_ALGORITHM).generatePublic(X509EncodedKeySpec(bytes))

    fun encodePrivateKey(key: PrivateKey): ByteArray = key.encoded

    /**
     * Expects PKCS#8 bytes, the form encodePrivateKey returns for EC keys.
     */
    fun decodePrivateKey(bytes: ByteArray): PrivateKey =
        KeyFactory.getInstance(EC_ALGORITHM).generatePrivate(PKCS8EncodedKeySpec(bytes))
}
