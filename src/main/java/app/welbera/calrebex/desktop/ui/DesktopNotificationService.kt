/*
 * Shows native notifications for sync completion and failure events. The platform is worked out
 * once from os.name. Linux spawns notify-send, Windows uses the TrayIcon held by the optional
 * DesktopTrayManager, and other systems get nothing. A completion with all counts zero is not
 * shown. Failures are printed to stderr and never thrown to the caller.
 */
package app.welbera.calrebex.desktop.ui

import app.welbera.calrebex.core.sync.model.SyncProgressEvent
import java.awt.TrayIcon
import java.io.File

/**
 * Lightweight native desktop notification service for the JVM UI.
 *
 * Linux  -> notify-send
 * Windows -> AWT SystemTray TrayIcon.displayMessage
 */
class DesktopNotificationService(private val trayManager: DesktopTrayManager? = null) {
    /**
     * Checked before isWindows in both handlers, so Linux wins if both flags were ever true.
     */
    private val isLinux = System.getProperty("os.name").lowercase().let {
        it.contains("linux") || it.contains("nix") || it.contains("nux")
    }
    private val isWindows = System.getProperty("os.name").lowercase().contains("win")

    fun onSyncCompleted(event: SyncProgressEvent.Completed) {
        // For example, pulled=2, pushed=0, conflicts=1, deletions=0 gives a total of 3 and the
        // body "Synced with <peer>: 2 received, 1 conflicts".
        val total = event.pulled + event.pushed + event.conflicts + event.deletions
        if (total == 0) return

        val title = "CalreBex Sync"
        val body = buildCompletionMessage(event)
        if (isLinux) {
            showLinuxNotification(title, body)
        } else if (isWindows) {
            showWindowsNotification(title, body)
        }
    }

    fun onSyncFailed(event: SyncProgressEvent.Failed) {
        val title = "CalreBex Sync Error"
        val body = "Sync with ${event.peerName} failed: ${event.error}"
        if (isLinux) {
            showLinuxNotification(title, body)
        } else if (isWindows) {
            showWindowsNotification(title, body)
        }
    }

    private fun buildCompletionMessage(event: SyncProgressEvent.Completed): String {
        val parts = mutableListOf<String>()
        // Only positive counts are listed, in a fixed order: received, sent, conflicts, removed.
        if (event.pulled > 0) parts.add("${event.pulled} received")
        if (event.pushed > 0) parts.add("${event.pushed} sent")
        if (event.conflicts > 0) parts.add("${event.conflicts} conflicts")
        if (event.deletions > 0) parts.add("${event.deletions} removed")
        return "Synced with ${event.peerName}: " + parts.joinToString(", ")
    }

    private fun showLinuxNotification(title: String, body: String) {
        try {
            val iconPath = findLinuxIconPath()
            // Each argument is a separate list element with no shell involved, so a title or body
            // with spaces or quotes reaches notify-send unchanged.
            val cmd = mutableListOf("notify-send", "--app-name=CalreBex")
            if (iconPath != null) {
                cmd.add("--icon=$iconPath")
            }
            cmd.add(title)
            cmd.add(body)
            // Not awaited: the exit status of notify-send is never checked, and only a failure to
            // start the process is logged.
            ProcessBuilder(cmd)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
        } catch (e: Exception) {
            System.err.println("[DesktopNotification] notify-send failed: ${e.message}")
        }
    }

    private fun showWindowsNotification(title: String, body: String) {
        try {
            // With no tray manager, or while its trayIcon is null, Windows notifications are
            // skipped without a log line.
            val trayIcon = trayManager?.trayIcon
            if (trayIcon != null) {
                trayIcon.displayMessage(title, body, TrayIcon.MessageType.INFO)
            }
        } catch (e: Exception) {
            System.err.println("[DesktopNotification] TrayIcon notification failed: ${e.message}")
        }
    }

    /**
     * Tries common icon locations for the CalreBex logo on Linux.
     * Falls back to a temp file if not installed in system paths.
     */
    private fun findLinuxIconPath(): String? {
        val candidates = listOf(
            "/usr/share/icons/hicolor/128x128/apps/calrebex.png",
            "/usr/share/pixmaps/calrebex.png",
            "${System.getProperty("user.home")}/.local/share/icons/calrebex.png"
        )
        // The installed paths are checked in order, and the first existing file wins.
        for (path in candidates) {
            if (File(path).exists()) return path
        }
        // Fallback: extract from JAR resources if possible
        return try {
            val url = DesktopIcons::class.java.getResource("/icons/brand_icon.png") ?: DesktopIcons::class.java.getResource("/icons/icon.png")
            if (url != null) {
                // Since the path is not remembered, each call that reaches here writes a fresh
                // temp copy, removed only when the JVM exits.
                val tmp = File.createTempFile("calrebex_notif_", ".png")
                tmp.deleteOnExit()
                tmp.writeBytes(url.readBytes())
                tmp.absolutePath
            } else null
        } catch (e: Exception) {
            null
        }
    }
}
