/*
 * Shows the app in the desktop system tray with a status-coloured icon and routes menu choices to
 * the vault, the sync daemon and the window callbacks. On Linux, install copies a Python helper
 * script and a rendered PNG to temp files, starts python3 on them and reads command words from its
 * stdout on a daemon thread. On other platforms it adds an AWT TrayIcon with a popup menu. Sync
 * events and seal-state changes rebuild normalImage and then syncImage, and push the result to
 * whichever tray is live. On Linux each new image becomes a fresh temp file that is announced to
 * the helper with an ICON line. remove tears down both paths and deletes every temp file written.
 */
package app.welbera.calrebex.desktop.ui

import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.core.sync.model.SyncProgressEvent
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.desktop.sync.DesktopBackgroundSyncDaemon
import java.awt.Color
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * System tray manager.
 *
 * Icon: the app brand icon with a coloured status dot:
 *   - Blue  (#2563EB) — vault sealed or unsealing
 *   - Green (#22C55E) — vault unsealed
 *   - Red   (#DC2626) — last sync failed
 * While syncing, a green sync badge is drawn over the icon.
 *
 * Right-click context menu:
 *   Open CalreBex
 *   ────────────────
 *   Lock Vault
 *   Sync Now
 *   ────────────────
 *   About
 *   ────────────────
 *   Quit
 *
 * Clicking the icon opens the main window (single click on Linux, double click elsewhere).
 * On Linux, the tray is provided by a Python helper process that reports menu commands on stdout.
 */
class DesktopTrayManager(
    private val vaultState: DesktopVaultState,
    private val syncDaemon: DesktopBackgroundSyncDaemon,
    private val onShowWindow: () -> Unit,
    private val onAbout: () -> Unit,
    private val onQuit: () -> Unit,
) {
    // AWT TrayIcon — available on all platforms when SystemTray is supported
    var trayIcon: TrayIcon? = null
        /**
         * Only this class assigns the icon, and the Linux path never creates one, so it stays null
         * there.
         */
        private set
    /**
     * syncImage is drawn on top of normalImage, so every place that reloads normalImage rebuilds
     * syncImage after it.
     */
    private var normalImage: Image? = null
    private var syncImage: Image? = null
    /**
     * While set, updateVaultStatus skips its image and tooltip changes so the sync badge is not
     * replaced mid-sync.
     */
    private var isSyncing = false
    /**
     * Forces the red dot in dotColorForState whatever the seal state; only a Completed event
     * clears it.
     */
    private var hasSyncError = false
    private var linuxTrayProcess: Process? = null
    private var linuxTrayScript: File? = null
    private var linuxTrayIcon: File? = null
    /**
     * Holds every PNG handed to the helper so remove can delete them all; linuxTrayIcon points
     * only at the newest one.
     */
    private val linuxTrayIconFiles = mutableListOf<File>()
    private val isLinux = System.getProperty("os.name").lowercase().contains("linux")

    /**
     * Install the tray icon. Returns true if the tray was successfully installed.
     */
    fun install(): Boolean {
        // Linux returns before the SystemTray check, so its result depends only on whether the
        // helper starts.
        if (isLinux) return installLinuxTray()
        if (!SystemTray.isSupported()) {
            System.err.println("[TrayManager] System tray is not supported on this platform")
            return false
        }

        val tray = SystemTray.getSystemTray()
        normalImage = loadTrayIcon(dotColorForState(vaultState.sealState.value))
        syncImage = createSyncIcon()

        // Only normalImage is checked, because createSyncIcon always returns an image, even when
        // there is no base to draw.
        if (normalImage == null) {
            System.err.println("[TrayManager] Failed to load tray icon")
            return false
        }

        val popup = createContextMenu()

        // The tooltip keeps the sealed text until updateVaultStatus or a sync event replaces it.
        trayIcon = TrayIcon(normalImage, "CalreBex — Vault Sealed", popup).apply {
            isImageAutoSize = true
            // Left-click / double-click: open main window
            addActionListener { onShowWindow() }
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent?) {
                    if (e == null) return
                    // Linux opens the window on a single left click; other platforms open it on
                    // any click with a count of two or more.
                    if (isLinux && e.button == java.awt.event.MouseEvent.BUTTON1 && e.clickCount == 1) {
                        onShowWindow() // Linux: single click
                    } else if (!isLinux && e.clickCount >= 2) {
                        onShowWindow() // macOS/Windows: double click
                    }
                }
            })
        }

        // If the add throws, the error is printed and install reports false.
        return try {
            tray.add(trayIcon)
            true
        } catch (e: Exception) {
            System.err.println("[TrayManager] Failed to add tray icon: ${e.message}")
            false
        }
    }

    fun remove() {
        // Every step tolerates null fields, so remove works after a partial Linux install, after a
        // failed install and on a repeated call.
        linuxTrayProcess?.destroy()
        linuxTrayProcess = null
        linuxTrayScript?.delete()
        linuxTrayScript = null
        linuxTrayIconFiles.forEach { it.delete() }
        linuxTrayIconFiles.clear()
        linuxTrayIcon = null
        trayIcon?.let {
            // Exceptions are swallowed, for example when getSystemTray throws because the tray is
            // unsupported.
            try { SystemTray.getSystemTray().remove(it) } catch (_: Exception) {}
        }
        trayIcon = null
    }

    /** Updates the tray icon and tooltip from a sync progress event. */
    fun onSyncProgressEvent(event: SyncProgressEvent) {
        when (event) {
            is SyncProgressEvent.Started -> {
                isSyncing = true
                trayIcon?.toolTip = "CalreBex — Syncing with ${event.peerName}…"
                // The AWT icon changes only if a sync image exists; the Linux helper gets
                // syncImage as an explicit override.
                syncImage?.let { trayIcon?.image = it }
                updateLinuxTrayIcon(syncImage)
            }
            is SyncProgressEvent.Progress -> {
                // Only the tooltip changes here, giving text such as "Syncing: 3/10 (notes.md)".
                trayIcon?.toolTip = "CalreBex — Syncing: ${event.currentItem}/${event.totalItems} (${event.currentFileName})"
            }
            is SyncProgressEvent.Completed -> {
                isSyncing = false
                hasSyncError = false
                trayIcon?.image = normalImage
                updateLinuxTrayIcon()
                // Rebuilds the icon with the error cleared, replacing the image just pushed above
                // and setting the tooltip.
                updateVaultStatus(vaultState.sealState.value)
            }
            is SyncProgressEvent.Failed -> {
                isSyncing = false
                hasSyncError = true
                // Uses the same red that dotColorForState returns while hasSyncError is set.
                normalImage = loadTrayIcon(Color(0xDC, 0x26, 0x26))
                syncImage = createSyncIcon()
                updateLinuxTrayIcon()
                trayIcon?.image = normalImage
                // hasSyncError is now true, so this rebuild keeps the red dot and refreshes the
                // tooltip.
                updateVaultStatus(vaultState.sealState.value)
            }
            is SyncProgressEvent.Idle -> {
                // hasSyncError is left unchanged, so a prior failure keeps the red dot after going
                // idle.
                isSyncing = false
                trayIcon?.image = normalImage
                updateLinuxTrayIcon()
                updateVaultStatus(vaultState.sealState.value)
            }
        }
    }

    fun updateVaultStatus(sealState: CalreBexState) {
        // A status change that arrives during a sync is dropped until a Completed, Failed or Idle
        // event calls this again.
        val tooltip = when (sealState) {
            CalreBexState.SEALED   -> "CalreBex — Vault Sealed"
            CalreBexState.UNSEALING -> "CalreBex — Unsealing…"
            CalreBexState.UNSEALED -> "CalreBex — Vault Unsealed"
        }
        if (!isSyncing) {
            normalImage = loadTrayIcon(dotColorForState(sealState))
            syncImage = createSyncIcon()
            updateLinuxTrayIcon()
            trayIcon?.image = normalImage
            trayIcon?.toolTip = tooltip
        }
    }

    // ━━━ Context menu ━━━

    private fun createContextMenu(): PopupMenu {
        // Lock Vault seals the vault, and Sync Now passes true to triggerSyncNow, the same value
        // the Linux SYNC command sends.
        return PopupMenu().apply {
            add(MenuItem("Open CalreBex").apply { addActionListener { onShowWindow() } })
            addSeparator()
            add(MenuItem("Lock Vault").apply { addActionListener { vaultState.seal() } })
            add(MenuItem("Sync Now").apply { addActionListener { syncDaemon.triggerSyncNow(true) } })
            addSeparator()
            add(MenuItem("About").apply { addActionListener { onAbout() } })
            addSeparator()
            add(MenuItem("Quit").apply { addActionListener { onQuit() } })
        }
    }

    // ━━━ Icon creation ━━━

    private fun loadTrayIcon(dotColor: Color): Image? {
        // Any exception, or finding neither resource, makes this return null.
        return try {
            val iconUrl = DesktopIcons::class.java.getResource("/icons/brand_icon.png")
                ?: DesktopIcons::class.java.getResource("/icons/icon.png")
            if (iconUrl == null) return null
            val base: BufferedImage? = ImageIO.read(iconUrl)

            val size = getTrayIconSize()
            val output = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g2 = output.createGraphics().apply {
                composite = java.awt.AlphaComposite.Src
                clearRect(0, 0, size, size)
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            }

            g2.drawImage(base, 0, 0, size, size, null)

            // Draw status dot at bottom-left
            val dotSize = (size / 4).coerceAtLeast(4)
            // The dot is a quarter of the icon size, at least 4 px, inset 1 px from the left and
            // bottom edges: 22 gives 5, 16 gives 4, 48 gives 12.
            g2.color = dotColor
            g2.fillOval(1, size - dotSize - 1, dotSize, dotSize)

            g2.dispose()
            output
        } catch (_: Exception) { null }
    }

    private fun installLinuxTray(): Boolean {
        return try {
            // Both resources are required; error throws, and the catch below runs remove and
            // returns false.
            val scriptUrl = DesktopTrayManager::class.java.getResource("/tray/calrebex_tray.py")
                ?: error("Missing Linux tray helper")
            val iconUrl = DesktopIcons::class.java.getResource("/icons/brand_icon.png")
                ?: error("Missing tray icon")

            // python3 is given a filesystem path, so the bundled script is copied out to a temp
            // file; deleteOnExit backs up remove.
            val script = File.createTempFile("calrebex_tray_", ".py").also {
                it.deleteOnExit()
                it.writeBytes(scriptUrl.readBytes())
            }
            linuxTrayScript = script
            val icon = File.createTempFile("calrebex_tray_icon_", ".png").also {
                it.deleteOnExit()
                // If normalImage is not a BufferedImage, such as null after a failed load, the raw
                // brand PNG is written without a dot.
                normalImage = loadTrayIcon(dotColorForState(vaultState.sealState.value))
                syncImage = createSyncIcon()
                val image = normalImage
                if (image is BufferedImage) {
                    ImageIO.write(image, "png", it)
                } else {
                    it.writeBytes(iconUrl.readBytes())
                }
            }
            linuxTrayIcon = icon
            linuxTrayIconFiles.add(icon)

            // -u keeps the helper's output unbuffered so commands arrive promptly; its stderr
            // joins this process's stderr, its stdout carries commands and its stdin receives ICON
            // lines.
            linuxTrayProcess = ProcessBuilder(
                "python3",
                "-u",
                script.absolutePath,
                icon.absolutePath,
            ).redirectError(ProcessBuilder.Redirect.INHERIT).start()

            // Reads menu commands reported by the helper process
            Thread {
                // Reads one trimmed word per line until the helper closes stdout; unknown words
                // are ignored, and callbacks run on this thread rather than the AWT event thread.
                linuxTrayProcess?.inputStream?.bufferedReader()?.useLines { lines ->
                    lines.forEach { line ->
                        when (line.trim()) {
                            "OPEN" -> onShowWindow()
                            "LOCK" -> vaultState.seal()
                            "SYNC" -> syncDaemon.triggerSyncNow(true)
                            "ABOUT" -> onAbout()
                            "QUIT" -> {
                                // remove runs first so the helper is destroyed and the temp files
                                // are deleted before the app quits.
                                remove()
                                onQuit()
                            }
                        }
                    }
                }
            }.apply {
                name = "calrebex-linux-tray"
                // As a daemon, this reader does not keep the JVM alive after the app quits.
                isDaemon = true
            }.start()

            true
        } catch (ex: Exception) {
            System.err.println("[TrayManager] Failed to start Linux tray: ${ex.message}")
            // Clears partial state, for example a script file that was written when the process
            // then failed to start.
            remove()
            false
        }
    }

    /**
     * The default is read at call time, so it is the current normalImage; null or
     * non-BufferedImage images return without doing anything.
     */
    private fun updateLinuxTrayIcon(imageOverride: Image? = normalImage) {
        val image = imageOverride as? BufferedImage ?: return
        // I/O failures are swallowed, for example a broken pipe after the helper exits. The PNG is
        // written and tracked before the process check.
        runCatching {
            val icon = File.createTempFile("calrebex_tray_icon_", ".png")
            javax.imageio.ImageIO.write(image, "png", icon)
            linuxTrayIconFiles.add(icon)
            linuxTrayIcon = icon
            // Wraps the same stdin in a new writer on each call; flush pushes the line at once
            // because the helper reads line by line.
            linuxTrayProcess?.outputStream?.bufferedWriter()?.apply {
                write("ICON ${icon.absolutePath}")
                newLine()
                flush()
            }
        }
    }

    private fun dotColorForState(sealState: CalreBexState): Color {
        return when {
            // An error colour takes priority over any seal state.
            hasSyncError -> Color(220, 38, 38)
            else -> when (sealState) {
                CalreBexState.SEALED, CalreBexState.UNSEALING -> Color(37, 99, 235)
                CalreBexState.UNSEALED -> Color(34, 197, 94)
            }
        }
    }

    private fun createSyncIcon(): Image {
        val size = getTrayIconSize()
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g2d = image.createGraphics()
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        // Draw base brand icon as foundation
        normalImage?.let { g2d.drawImage(it, 0, 0, size, size, null) }

        // Add a small "syncing" badge (a green circle with an arc)
        val badgeSize = size / 3
        // The badge is a third of the icon, 1 px from the bottom-right corner; for size 22,
        // badgeSize is 7, badgeX and badgeY are 14, the centre is 17 and r is 1.
        val badgeX = size - badgeSize - 1
        val badgeY = size - badgeSize - 1

        g2d.color = Color(0x22, 0xC5, 0x5E) // Green sync badge
        g2d.fillOval(badgeX, badgeY, badgeSize, badgeSize)

        g2d.color = Color.WHITE
        g2d.stroke = java.awt.BasicStroke(1.2f)
        val cx = badgeX + badgeSize / 2
        val cy = badgeY + badgeSize / 2
        val r = badgeSize / 4
        // The arc starts at 30° and sweeps 240°, leaving a gap where the arrow-head line is drawn.
        g2d.drawArc(cx - r, cy - r, r * 2, r * 2, 30, 240)

        // Arrow head
        g2d.drawLine(cx + r - 1, cy - r + 1, cx + r + 1, cy - r - 1)

        g2d.dispose()
        return image
    }

    /**
     * Clamps the platform tray width to 16..48, so 64 becomes 48; any failure, such as an
     * unsupported tray, falls back to 22.
     */
    private fun getTrayIconSize(): Int = try {
        val tray = SystemTray.getSystemTray()
        tray.trayIconSize.width.coerceIn(16, 48)
    } catch (_: Exception) { 22 }
}
