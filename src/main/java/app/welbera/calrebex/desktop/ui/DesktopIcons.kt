/*
 * Decodes image and video bytes into Compose bitmaps and loads the brand graphic from classpath
 * resources. Photo and video thumbnails share one concurrent map keyed by item id, so the first
 * successful decode for an id is returned on later calls, whatever bytes are passed. Video frames
 * come from an external ffmpeg process that works on temp files. The brand bitmap and its Painter
 * are cached together in getBrandBitmap, and getBrandPainter depends on that. The AWT icon is
 * cached on its own.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Image
import java.awt.Toolkit
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

object DesktopIcons {
    /**
     * Set, together with cachedPainter, only after a resource decodes. Null means either not
     * loaded yet or the last attempt failed, so the next call tries again.
     */
    private var cachedIcon: ImageBitmap? = null
    private var cachedPainter: Painter? = null
    private var cachedAwtImage: Image? = null

    /**
     * Failed decodes are never stored, so a later call for the same id retries the decode.
     */
    private val thumbnailCache = ConcurrentHashMap<Long, ImageBitmap>()

    fun getThumbnail(itemId: Long, plainBytes: ByteArray?): ImageBitmap? {
        // This returns before the cache lookup, so a null argument yields null even when a
        // thumbnail for this id is cached.
        if (plainBytes == null) return null
        thumbnailCache[itemId]?.let { return it }
        return try {
            // Skia throws on bytes it cannot decode, and that sends control to the ImageIO path.
            val skiaImg = org.jetbrains.skia.Image.makeFromEncoded(plainBytes)
            skiaImg.toComposeImageBitmap().also { thumbnailCache[itemId] = it }
        } catch (e: Throwable) {
            // Fallback: try AWT ImageIO to read various formats (e.g., BMP, etc.) and encode to PNG
            try {
                // ImageIO.read returns null when no registered reader recognises the bytes. That
                // case, like any exception, yields null without caching. A format ImageIO can read
                // is re-encoded to PNG so Skia can decode it.
                val bufferedImg = ImageIO.read(ByteArrayInputStream(plainBytes))
                if (bufferedImg != null) {
                    val baos = ByteArrayOutputStream()
                    ImageIO.write(bufferedImg, "png", baos)
                    val pngBytes = baos.toByteArray()
                    val skiaImg = org.jetbrains.skia.Image.makeFromEncoded(pngBytes)
                    skiaImg.toComposeImageBitmap().also { thumbnailCache[itemId] = it }
                } else {
                    null
                }
            } catch (err: Throwable) {
                null
            }
        }
    }

    fun getVideoThumbnail(itemId: Long, plainBytes: ByteArray?): ImageBitmap? {
        // Unlike getThumbnail, an empty array is rejected here as well.
        if (plainBytes == null || plainBytes.isEmpty()) return null
        thumbnailCache[itemId]?.let { return it }

        var videoFile: File? = null
        var thumbFile: File? = null
        try {
            // ffmpeg reads from a path, so the bytes go to a temp file. deleteOnExit only backs up
            // the delete in the finally block.
            videoFile = File.createTempFile("vs_thumb_in_", ".mp4")
            videoFile.deleteOnExit()
            videoFile.writeBytes(plainBytes)

            thumbFile = File.createTempFile("vs_thumb_out_", ".jpg")
            thumbFile.deleteOnExit()

            // Grab a single frame half a second in, scaled to fit within 320x320
            val ffmpeg = "ffmpeg"
            // -y lets ffmpeg overwrite the empty output file that createTempFile already made. The
            // scale filter keeps the aspect ratio, so a 1920x1080 frame becomes 320x180.
            val command = arrayOf(
                ffmpeg, "-y", "-hide_banner", "-loglevel", "error",
                "-ss", "00:00:00.500",
                "-i", videoFile.absolutePath,
                "-frames:v", "1",
                "-vf", "scale=320:320:force_original_aspect_ratio=decrease",
                thumbFile.absolutePath
            )

            val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Each attempt is limited to 10 seconds, so with the retry the call can block for
            // about 20 seconds.
            val finished = process.waitFor(10, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                return null
            }

            // A nonzero exit, or a missing or empty output, triggers a second run without -ss. An
            // example is a clip shorter than the 0.5 s seek.
            if (process.exitValue() != 0 || !thumbFile.exists() || thumbFile.length() == 0L) {
                // Try first frame again without seeking if video is too short
                val fallbackCommand = arrayOf(
                    ffmpeg, "-y", "-hide_banner", "-loglevel", "error",
                    "-i", videoFile.absolutePath,
                    "-frames:v", "1",
                    "-vf", "scale=320:320:force_original_aspect_ratio=decrease",
                    thumbFile.absolutePath
                )
                val fallbackProc = ProcessBuilder(*fallbackCommand).redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val fallbackFinished = fallbackProc.waitFor(10, TimeUnit.SECONDS)
                if (!fallbackFinished) {
                    fallbackProc.destroyForcibly()
                    return null
                }
                if (fallbackProc.exitValue() != 0 || !thumbFile.exists() || thumbFile.length() == 0L) {
                    return null
                }
            }

            // The result is cached only after Skia decodes the JPEG.
            val imgBytes = thumbFile.readBytes()
            val skiaImg = org.jetbrains.skia.Image.makeFromEncoded(imgBytes)
            val imgBitmap = skiaImg.toComposeImageBitmap()
            thumbnailCache[itemId] = imgBitmap
            return imgBitmap
        } catch (e: Exception) {
            return null
        } finally {
            // Runs on every return path, including timeouts, so the temp files do not outlive the
            // call.
            videoFile?.delete()
            thumbFile?.delete()
        }
    }

    /**
     * Loads the CalreBex brand graphic.
     * Result is cached on first load, together with a Painter wrapping it.
     */
    fun getBrandBitmap(): ImageBitmap? {
        cachedIcon?.let { return it }
        return try {
            // brand_icon.png is preferred and icon.png is the fallback. getAwtIconImage and
            // DesktopNotificationService use the same order.
            val url = DesktopIcons::class.java.getResource("/icons/brand_icon.png")
                ?: DesktopIcons::class.java.getResource("/icons/icon.png")
            if (url != null) {
                val bytes = url.readBytes()
                val skiaImg = org.jetbrains.skia.Image.makeFromEncoded(bytes)
                val imgBitmap = skiaImg.toComposeImageBitmap()
                cachedIcon = imgBitmap
                // getBrandPainter reads this field rather than building its own Painter.
                cachedPainter = BitmapPainter(imgBitmap)
                imgBitmap
            } else {
                System.err.println("[DesktopIcons] /icons/brand_icon.png resource URL was null!")
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the CalreBex brand graphic wrapped as a Compose Painter.
     */
    fun getBrandPainter(): Painter? {
        cachedPainter?.let { return it }
        // Called only for its side effect of filling cachedPainter. If the load fails, the field
        // stays null and null is returned.
        getBrandBitmap()
        return cachedPainter
    }

    /**
     * Returns the CalreBex brand icon as an AWT Image.
     */
    fun getAwtIconImage(): Image? {
        cachedAwtImage?.let { return it }
        return try {
            val url = DesktopIcons::class.java.getResource("/icons/brand_icon.png")
                ?: DesktopIcons::class.java.getResource("/icons/icon.png")
            if (url != null) {
                // Toolkit.getImage returns at once and loads the pixels lazily, so an unreadable
                // resource is not detected here and is still cached.
                val awtImg = Toolkit.getDefaultToolkit().getImage(url)
                cachedAwtImage = awtImg
                awtImg
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
