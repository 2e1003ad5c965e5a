/*
 * Converts bytes to standard Base64 text and back; decode throws on invalid input.
 */
package app.welbera.calrebex.core.crypto

import java.util.Base64

object KeyMaterialCodec {
    fun toBase64(raw: ByteArray): String = Base64.getEncoder().encodeToString(raw)

    fun fromBase64(value: String): ByteArray = Base64.getDecoder().decode(value)
}
