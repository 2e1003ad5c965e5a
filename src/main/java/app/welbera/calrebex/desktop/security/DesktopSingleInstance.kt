/*
 * Keeps a single instance running by holding an exclusive OS lock on a file, which lasts as long
 * as the returned object stays open. A process that fails to acquire the lock can call requestShow
 * to drop a sibling .show file, which the lock holder checks and clears with consumeShowRequest.
 */
package app.welbera.calrebex.desktop.security

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException

class DesktopSingleInstance private constructor(
    private val file: RandomAccessFile,
    private val channel: FileChannel
) : AutoCloseable {
    override fun close() {
        runCatching { channel.close() }
        runCatching { file.close() }
    }

    companion object {
        private fun showRequestFile(lockFile: File): File =
            File(lockFile.parentFile, "${lockFile.name}.show")

        /**
         * Returns null when another process holds the lock, or when this JVM already holds it
         * (overlapping lock); both paths close the channel and file first.
         */
        fun acquire(lockFile: File): DesktopSingleInstance? {
            lockFile.parentFile?.mkdirs()
            val raf = RandomAccessFile(lockFile, "rw")
            val channel = raf.channel
            return try {
                val lock = channel.tryLock() ?: run {
                    channel.close()
                    raf.close()
                    return null
                }
                DesktopSingleInstance(raf, channel)
            } catch (_: OverlappingFileLockException) {
                channel.close()
                raf.close()
                null
            }
        }

        fun requestShow(lockFile: File) {
            runCatching {
                val token = System.currentTimeMillis().toString()
                val requestFile = showRequestFile(lockFile)
                requestFile.parentFile?.mkdirs()
                requestFile.writeText(token)
            }
        }

        /**
         * True only if the request file existed and was deleted, so each request is reported once.
         */
        fun consumeShowRequest(lockFile: File): Boolean {
            val requestFile = showRequestFile(lockFile)
            if (!requestFile.exists()) return false
            return runCatching { requestFile.delete() }.getOrDefault(false)
        }
    }
}
