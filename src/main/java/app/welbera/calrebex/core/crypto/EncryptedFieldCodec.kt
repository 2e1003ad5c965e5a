/*
 * Turns a string into a single Base64 text of IV followed by AES-GCM ciphertext, and back again.
 */
package app.welbera.calrebex.core.crypto

import javax.crypto.SecretKey

object EncryptedFieldCodec {
    fun encrypt(
        plain: String,
        key: SecretKey,
    ): String {
        val blob = CryptoEngine.encrypt(plain.toByteArray(Charsets.UTF_8), key)
        val payload = blob.iv + blob.cipherText
        return KeyMaterialCodec.toBase64(payload)
    }

    fun decrypt(
        encoded: String,
        key: SecretKey,
    ): String {
        val payload = KeyMaterialCodec.fromBase64(encoded)
        // The first 12 bytes are the IV because CryptoEngine uses a 12-byte IV; a shorter payload
        // makes copyOfRange throw.
        val iv = payload.copyOfRange(0, 12)
        val cipherText = payload.copyOfRange(12, payload.size)
        val plain = CryptoEngine.decrypt(EncryptedBlob(iv = iv, cipherText = cipherText), key)
        return plain.toString(Charsets.UTF_8)
    }
}
