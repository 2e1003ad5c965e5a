/*
 * Holds the IV and the ciphertext with tag from CryptoEngine.encrypt.
 */
package app.welbera.calrebex.core.crypto

data class EncryptedBlob(
    val iv: ByteArray,
    val cipherText: ByteArray,
)
