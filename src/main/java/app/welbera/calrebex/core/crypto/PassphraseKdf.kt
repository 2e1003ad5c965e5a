package app.welbera.calrebex.core.crypto

import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PBKDF2WithHmacSHA256-based key derivation for passphrase-protected vaults.
 *
 * A single derivation produces 64 bytes (512 bits): the first 32 bytes form the
 * verifier; the remaining 32 bytes form the AES-256 content key.
 */
object PassphraseKdf {
    /**
     * The salt and iteration count must be stored with the vault. Changing either yields a
     * different verifier and key.
     */
    const val DEFAULT_ITERATIONS = 200_000
    /**
     * 64 bytes are two 32-byte HMAC-SHA256 blocks. Each block runs the full iteration count, so
     * each call costs 400,000 iterations at the default.
     */
    private const val DERIVED_LENGTH_BITS = 512 // 64 bytes total
    private const val SALT_LENGTH_BYTES = 16
    private const val ALGORITHM = "PBKDF2WithHmacSHA256"

    fun randomSalt(): ByteArray = ByteArray(SALT_LENGTH_BYTES).also { SecureRandom().nextBytes(it) }

    /**
     * Returns the 64-byte raw derived key (verifier prefix | content key suffix).
     * [deriveVerifier] and [deriveContentKey] extract either half.
     */
    private fun deriveRaw(
        passphrase: CharArray,
        salt: ByteArray,
        iterations: Int,
    ): ByteArray {
        // PBEKeySpec keeps its own copy of the passphrase. The caller's array is not cleared here.
        val spec = PBEKeySpec(passphrase, salt, iterations, DERIVED_LENGTH_BITS)
        return try {
            SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).encoded
        } finally {
            // Runs even if the factory throws, so the spec's copy is always wiped.
            spec.clearPassword()
        }
    }

    /**
     * 32-byte verifier used to check passphrase correctness without exposing the content key.
     */
    fun deriveVerifier(
        passphrase: CharArray,
        salt: ByteArray,
        iterations: Int,
    ): ByteArray = deriveRaw(passphrase, salt, iterations).copyOfRange(0, 32)

    /**
     * 32-byte AES-256 content key.
     */
    fun deriveContentKey(
        passphrase: CharArray,
        salt: ByteArray,
        iterations: Int,
    ): ByteArray = deriveRaw(passphrase, salt, iterations).copyOfRange(32, 64)
}
