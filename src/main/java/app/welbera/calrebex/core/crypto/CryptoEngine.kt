/*
 * Encrypts and decrypts byte arrays with AES-GCM, keeping IV and ciphertext apart in an
 * EncryptedBlob; decrypt needs the same key and the IV that encrypt produced.
 */
package app.welbera.calrebex.core.crypto

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object CryptoEngine {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_SIZE = 12
    private const val TAG_BITS = 128

    fun encrypt(
        plain: ByteArray,
        key: SecretKey,
    ): EncryptedBlob {
        // A new random IV per call keeps GCM from reusing an IV under one key.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val cipherText = cipher.doFinal(plain)
        return EncryptedBlob(iv = iv, cipherText = cipherText)
    }

    fun decrypt(
        blob: EncryptedBlob,
        key: SecretKey,
    ): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, blob.iv))
        // Throws if the tag fails to verify.
        return cipher.doFinal(blob.cipherText)
    }
}
