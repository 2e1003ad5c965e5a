/*
 * Checks that preview support is decided by file extension regardless of letter case, or by
 * text-like MIME types even with parameters or an xml suffix, and is refused for images and for an
 * empty type. Decoding must drop a leading byte-order mark, return an empty string for empty
 * input, and return null for binary bytes.
 */
package app.welbera.calrebex.core.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TextFilePreviewTest {
    @Test
    fun supportsTextByNameOrMimeAndDecodeRefusesBinary() {
        assertTrue(TextFilePreview.supports("notes.MD", "application/octet-stream"))
        assertTrue(TextFilePreview.supports("data", "Text/Plain; charset=utf-8"))
        assertTrue(TextFilePreview.supports("feed", "application/atom+xml"))
        assertFalse(TextFilePreview.supports("photo.png", "image/png"))
        assertFalse(TextFilePreview.supports("README", ""))

        assertEquals("héllo\r\n\tok", TextFilePreview.decode("\uFEFFhéllo\r\n\tok".toByteArray()))
        assertEquals("", TextFilePreview.decode(ByteArray(0)))
        assertNull(TextFilePreview.decode(byteArrayOf(0x50, 0x4B, 0x03, 0x04, 0x00, 0x00)))
    }
}
