package app.welbera.calrebex.desktop.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.awt.image.BufferedImage

/**
 * Generates a QR code as a boolean matrix using the ZXing library.
 *
 * @param content The text to encode.
 * @param size Width / height passed to the encoder.
 * @return A `BooleanArray` of length `size * size`; `true` = black cell.
 */
object QrCodeGenerator {
    /**
     * Both the encode size and the returned array's side length equal size, so callers can rebuild
     * the grid from the array length alone.
     */
    fun generateQrMatrix(content: String, size: Int = 240): BooleanArray {
        val writer    = QRCodeWriter()
        val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size)
        val matrix    = BooleanArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // ZXing's get takes (x, y), column first. The array is row-major: with size 240,
                // cell x=5, y=2 goes to index 2*240+5 = 485.
                matrix[y * size + x] = bitMatrix[x, y]
            }
        }
        return matrix
    }

    /**
     * Generate a QR code as a [BufferedImage].
     *
     * @param content The text to encode.
     * @param size Width / height in pixels.
     * @return A [BufferedImage] of the QR code.
     */
    fun generateBufferedImage(content: String, size: Int = 240): BufferedImage {
        val writer = QRCodeWriter()
        val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size)
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until size) {
            for (x in 0 until size) {
                val isBlack = bitMatrix.get(x, y)
                // TYPE_INT_RGB ignores the alpha byte, so plain 24-bit black and white are enough.
                image.setRGB(x, y, if (isBlack) 0x000000 else 0xFFFFFF)
            }
        }
        return image
    }
}
