/*
 * Installs AWT drag-and-drop on the window and, before that, sets the window icon. One
 * DropTargetListener, shared by the window and every component found under it, accepts drags using
 * the user's chosen action. On a drop it pulls files from the Transferable, trying the native file
 * list first and then text or URI flavors, and passes existing regular files to the vault's ingest
 * call with the selected category and current folder. Two captured locals remember the last drop
 * so that the same file set repeated is skipped. Each step swallows its own exceptions, so a
 * failure leaves drop support partial or absent instead of breaking window setup.
 */
package app.welbera.calrebex.desktop

import androidx.compose.ui.window.FrameWindowScope

import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.desktop.ui.DesktopIcons

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.awt.dnd.DropTargetEvent
import java.awt.dnd.DropTargetListener
import java.io.File
import java.net.URI

fun setUpWindowDrop(
    windowScope: FrameWindowScope,
    vaultState: DesktopVaultState
) {
    // Setting the icon is best effort: a null image or any exception leaves the default window
    // icon.
    try {
        val awtIcon = DesktopIcons.getAwtIconImage()
        if (awtIcon != null) {
            windowScope.window.iconImage = awtIcon
        }
    } catch (_: Exception) {
    }

    try {
        // These locals are captured by handleDropFiles, so they outlive this call and hold the
        // time and canonical path set of the last accepted drop.
        var lastDropTime = 0L
        var lastDropPaths = emptySet<String>()

        fun handleDropFiles(files: List<File>) {
            // Canonical paths merge aliases of one file, such as a relative and an absolute path
            // to it, before folders and vanished entries are filtered out.
            val validFiles = files.distinctBy { it.canonicalPath }.filter { it.exists() && it.isFile }
            if (validFiles.isEmpty()) return

            val now = System.currentTimeMillis()
            val paths = validFiles.map { it.canonicalPath }.toSet()
            // Ignore the same set of files dropped again within a second
            if (now - lastDropTime < 1000L && paths == lastDropPaths) return
            // The time and set are recorded before the seal check. A drop made while sealed,
            // repeated 500 ms later after unsealing, is still skipped as a repeat.
            lastDropTime = now
            lastDropPaths = paths

            // While the vault is not unsealed the files are discarded here, yet drop still reports
            // success because it only checks that files were found.
            if (vaultState.sealState.value == CalreBexState.UNSEALED) {
                // The folder is read once, so the whole batch lands in one folder. The category is
                // read again for each file.
                val targetFolder = vaultState.currentFolder.value
                validFiles.forEach { f ->
                    vaultState.ingestFile(f, vaultState.selectedCategory.value, targetFolder)
                }
            }
        }

        // The native file list flavor is preferred, and text flavors are tried only when it yields
        // nothing.
        fun parseTransferableFiles(transferable: Transferable): List<File> {
            val extractedFiles = mutableListOf<File>()
            val flavors = transferable.transferDataFlavors ?: emptyArray()

            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val list = transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<File>
                    if (!list.isNullOrEmpty()) extractedFiles.addAll(list)
                } catch (_: Exception) {
                }
            }

            // This is the fallback for sources that offer paths as text. Flavors are tried in
            // order, and the loop stops at the first flavor that yields at least one parsed file.
            if (extractedFiles.isEmpty()) {
                for (flavor in flavors) {
                    try {
                        val mime = flavor.mimeType.lowercase()
                        if (mime.contains("text/uri-list") ||
                            mime.contains("application/x-java-url") ||
                            flavor.isFlavorTextType ||
                            flavor.representationClass == String::class.java
                        ) {
                            val data = transferable.getTransferData(flavor)
                            // The data's type follows the flavor's representation class. Readers
                            // and streams are closed after reading.
                            val rawText = when (data) {
                                is String -> data
                                is java.io.Reader -> data.use { it.readText() }
                                is java.io.InputStream -> data.bufferedReader().use { it.readText() }
                                is java.net.URL -> data.toExternalForm()
                                else -> data?.toString()
                            }

                            if (!rawText.isNullOrBlank()) {
                                val files = rawText.lines()
                                    .mapNotNull { line ->
                                        val cleanLine = line.trim()
                                        // Lines starting with # are comments in the text/uri-list
                                        // format.
                                        if (cleanLine.isNotEmpty() && !cleanLine.startsWith("#")) {
                                            if (cleanLine.startsWith("file://")) {
                                                try {
                                                    // File(URI) rejects some forms, such as a URI with a
                                                    // host part. The fallback strips the scheme and any
                                                    // host, and percent-decodes the path instead.
                                                    File(URI(cleanLine))
                                                } catch (_: Exception) {
                                                    try {
                                                        File(java.net.URLDecoder.decode(cleanLine.removePrefix("file://").let { it.substring(it.indexOf('/')) }, "UTF-8"))
                                                    } catch (_: Exception) {
                                                        null
                                                    }
                                                }
                                            } else if (cleanLine.startsWith("/") && File(cleanLine).exists()) {
                                                // A bare absolute path counts only if it exists, so
                                                // ordinary dragged text is not taken as a file.
                                                File(cleanLine)
                                            } else {
                                                null
                                            }
                                        } else {
                                            null
                                        }
                                    }
                                if (files.isNotEmpty()) {
                                    extractedFiles.addAll(files)
                                    break
                                }
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
            }

            // Both paths are deduplicated and filtered again here, so file lines naming missing
            // files or folders drop out.
            return extractedFiles.distinctBy { it.canonicalPath }.filter { it.exists() && it.isFile }
        }

        val dropListener = object : DropTargetListener {
            override fun dragEnter(dtde: DropTargetDragEvent) {
                try {
                    // The user's action is taken as offered. When none is set, copy-or-move is
                    // offered so that the drag still shows as allowed. If that accept throws, a
                    // plain copy-or-move accept is tried.
                    dtde.acceptDrag(if (dtde.dropAction != DnDConstants.ACTION_NONE) dtde.dropAction else DnDConstants.ACTION_COPY_OR_MOVE)
                } catch (_: Exception) {
                    try {
                        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE)
                    } catch (_: Exception) {
                    }
                }
            }

            override fun dragOver(dtde: DropTargetDragEvent) {
                try {
                    // The same acceptance is repeated on every move over the component.
                    dtde.acceptDrag(if (dtde.dropAction != DnDConstants.ACTION_NONE) dtde.dropAction else DnDConstants.ACTION_COPY_OR_MOVE)
                } catch (_: Exception) {
                    try {
                        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE)
                    } catch (_: Exception) {
                    }
                }
            }

            override fun dropActionChanged(dtde: DropTargetDragEvent) {
                try {
                    dtde.acceptDrag(if (dtde.dropAction != DnDConstants.ACTION_NONE) dtde.dropAction else DnDConstants.ACTION_COPY_OR_MOVE)
                } catch (_: Exception) {
                }
            }

            override fun dragExit(dte: DropTargetEvent) {}

            override fun drop(dtde: DropTargetDropEvent) {
                try {
                    // The drop is accepted before the transferable is read, as AWT expects.
                    dtde.acceptDrop(if (dtde.dropAction != DnDConstants.ACTION_NONE) dtde.dropAction else DnDConstants.ACTION_COPY_OR_MOVE)
                    val transferable = dtde.transferable
                    val files = parseTransferableFiles(transferable)
                    handleDropFiles(files)
                    // Success means only that files were found, even when handleDropFiles skipped
                    // them as a repeat or because the vault was sealed.
                    dtde.dropComplete(files.isNotEmpty())
                } catch (_: Exception) {
                    try {
                        // Any failure while reading or ingesting ends the drop as unsuccessful.
                        dtde.dropComplete(false)
                    } catch (_: Exception) {
                    }
                }
            }
        }

        fun attachDropTarget(comp: java.awt.Component) {
            try {
                // Each component gets its own active DropTarget sharing the one listener, so a
                // drop lands whichever child is under the cursor. Only components that exist now
                // are covered.
                comp.dropTarget = DropTarget(comp, DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true)
            } catch (_: Exception) {
            }
            if (comp is java.awt.Container) {
                comp.components?.forEach { child -> attachDropTarget(child) }
            }
        }

        attachDropTarget(windowScope.window)
        // The panes are attached explicitly as well. Assigning dropTarget again to an already
        // visited component replaces its earlier target.
        windowScope.window.rootPane?.let { attachDropTarget(it) }
        windowScope.window.contentPane?.let { attachDropTarget(it) }
        windowScope.window.layeredPane?.let { attachDropTarget(it) }
    } catch (_: Exception) {
    }
}
