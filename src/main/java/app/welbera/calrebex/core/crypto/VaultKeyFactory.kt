/*
 * Makes AES keys, either a fresh random 32-byte one or one built from the given bytes used as they
 * are.
 */
package app.welbera.calrebex.core.crypto

import java.security.SecureRandom

import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object VaultKeyFactory {
    fun createRandomAes256(): SecretKey {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return SecretKeySpec(bytes, "AES")
    }

    fun fromRaw(raw: ByteArray): SecretKey = SecretKeySpec(raw, "AES")
}
