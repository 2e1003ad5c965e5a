/*
 * Starts the desktop vault app. A lock file first keeps a single instance running, and then a
 * Compose application wires one DesktopVaultState into an idle auto-seal timer, a background sync
 * daemon, a system tray, and one window with a native menu bar. The collected seal state picks
 * between the unseal screen and the vault browser, and it enables or disables most menu items.
 * Menus, the tray and incoming sync auth requests open dialogs by setting boolean flags. Closing
 * the window only hides it; the tray Quit, the menu Quit and a JVM shutdown hook each stop the
 * daemons and close the instance lock.
 */
package app.welbera.calrebex.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

import app.welbera.calrebex.core.model.VaultCategory
import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.desktop.i18n.AppLanguage
import app.welbera.calrebex.desktop.i18n.DesktopStrings
import app.welbera.calrebex.desktop.security.DesktopIdleManager
import app.welbera.calrebex.desktop.security.DesktopSingleInstance
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.desktop.state.DesktopWindowStateManager
import app.welbera.calrebex.desktop.sync.DesktopBackgroundSyncDaemon
import app.welbera.calrebex.desktop.ui.DesktopAboutDialog
import app.welbera.calrebex.desktop.ui.DesktopChangePasswordDialog
import app.welbera.calrebex.desktop.ui.DesktopHelpDialog
import app.welbera.calrebex.desktop.ui.DesktopIcons
import app.welbera.calrebex.desktop.ui.DesktopImportLogDialog
import app.welbera.calrebex.desktop.ui.DesktopNotificationService
import app.welbera.calrebex.desktop.ui.DesktopSettingsDialog
import app.welbera.calrebex.desktop.ui.DesktopSyncDialog
import app.welbera.calrebex.desktop.ui.DesktopTrayManager
import app.welbera.calrebex.desktop.ui.DesktopUnsealScreen
import app.welbera.calrebex.desktop.ui.DesktopVaultBrowser

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.io.InputStream
import java.io.Reader
import java.net.URI
import java.net.URL
import java.net.URLDecoder

import kotlin.io.readText
import kotlin.system.exitProcess

/**
 * The opt-in covers onPointerEvent, which the root Box uses to report mouse activity to the idle
 * timer.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun main(args: Array<String> = emptyArray()) {
    // The flag may appear at any position in args; when it is present the window starts hidden and
    // the app is reached only through the tray.
    val startMinimized = "--minimized" in args
    // The lock lives in the storage root, so a second launch computes the same file and meets the
    // first launch's lock there.
    val singleInstanceLockFile = File(DesktopAppPaths.storageRootDir(), ".desktop.lock")
    // A null result from acquire is treated as another instance already holding the lock: this
    // launch asks it to show its window, then leaves main before any UI or daemon is created.
    val singleInstance = DesktopSingleInstance.acquire(singleInstanceLockFile) ?: run {
        DesktopSingleInstance.requestShow(singleInstanceLockFile)
        System.err.println("CalreBex is already running.")
        return
    }

    // Everything below runs as one composition; exitApplication disposes it, which runs the
    // onDispose cleanup registered further down.
    application {
        val vaultState = remember { DesktopVaultState() }
        // Window size and position are restored from the vault storage directory before the Window
        // is built, and the same directory receives every later save.
        val windowState = remember { DesktopWindowStateManager.loadWindowState(vaultState.vaultStorageDir) }
        // The State object itself is kept as well as its delegated value, so updateTrayStatus can
        // read the current seal state rather than a value captured at launch.
        val sealStateHolder = vaultState.sealState.collectAsState()
        val sealState by sealStateHolder
        val isUnsealed = sealState == CalreBexState.UNSEALED
        val searchQuery by vaultState.searchQuery.collectAsState()
        
        // Local states for navigation & dialogs
        var selectedLanguage by remember { mutableStateOf(AppLanguage.EN) }
        var idleTimeoutMinutes by remember { mutableStateOf(5) }
        // The strings are looked up again on every recomposition, so choosing a language in
        // Settings relabels the menus at once.
        val strings = DesktopStrings.get(selectedLanguage)
        
        var syncDialogOpen by remember { mutableStateOf(false) }
        var changePasswordDialogOpen by remember { mutableStateOf(false) }
        var importLogDialogOpen by remember { mutableStateOf(false) }
        var settingsDialogOpen by remember { mutableStateOf(false) }
        var helpDialogOpen by remember { mutableStateOf(false) }
        var aboutDialogOpen by remember { mutableStateOf(false) }
        // Shared as a MutableState rather than only as a delegate, because showMainWindow and the
        // tray callbacks write to it from outside this scope.
        val windowVisibleState = remember { mutableStateOf(!startMinimized) }
        var windowVisible by windowVisibleState
        // Starts at 0, and the raise effect ignores 0, so the first composition never forces the
        // window to the front.
        val showRequestState = remember { mutableIntStateOf(0) }
        var showRequest by showRequestState
        // This flag also feeds alwaysOnTop, so the window stays above others from the moment a
        // show is requested until the raise effect clears the flag.
        val raiseWindowState = remember { mutableStateOf(false) }
        var raiseWindowOnNextShow by raiseWindowState
        // The browser's item selection, held here so Edit > Cut / Copy act on it.
        val browserSelection = remember { mutableStateOf(emptySet<Long>()) }
        // This scope lives as long as the application composition; the idle timer and the sync
        // daemon run in it.
        val coroutineScope = rememberCoroutineScope()

        // Initialize Auto-Seal Idle Timer
        val idleManager = remember(idleTimeoutMinutes) {
            // Keyed on the minutes, so a timeout chosen in Settings builds a new manager, which the
            // effect below starts in place of the old one. The default 5 minutes gives
            // 5 * 60 * 1000 = 300000 ms. Zero or a negative value maps to Long.MAX_VALUE, so the
            // vault never seals on idle.
            DesktopIdleManager(
                idleTimeoutMs = if (idleTimeoutMinutes > 0) idleTimeoutMinutes * 60 * 1000L else Long.MAX_VALUE,
                onIdleTimeout = {
                    vaultState.seal()
                }
            )
        }

        // Synchronization engine daemon
        val backgroundSyncDaemon = remember { DesktopBackgroundSyncDaemon(vaultState) }

        // Initialize OS system tray component
        val trayManager = remember {
            // Built once, so its callbacks capture this composition's state holders; setting
            // aboutDialogOpen from the tray works because the delegate writes through to
            // remembered state.
            DesktopTrayManager(
                vaultState = vaultState,
                syncDaemon = backgroundSyncDaemon,
                onShowWindow = { showMainWindow(windowVisibleState, raiseWindowState, showRequestState) },
                onAbout = { 
                    showMainWindow(windowVisibleState, raiseWindowState, showRequestState)
                    aboutDialogOpen = true 
                },
                onQuit = {
                    DesktopWindowStateManager.saveWindowState(vaultState.vaultStorageDir, windowState)
                    idleManager.stop()
                    backgroundSyncDaemon.stop()
                    singleInstance.close()
                    exitProcess(0)
                }
            )
        }

        // System notifications shown through the tray
        val notificationService = remember { DesktopNotificationService(trayManager) }

        // Pending sync auth requests
        val pendingAuthRequest by backgroundSyncDaemon.pendingAuthRequest.collectAsState()
        // Created but not yet registered; the DisposableEffect below registers it. It covers exits
        // that skip composition disposal, such as the exitProcess call in the tray's onQuit, which
        // runs registered hooks.
        val shutdownHook = remember {
            Thread {
                trayManager.remove()
                backgroundSyncDaemon.stop()
                singleInstance.close()
            }.also { it.name = "calrebex-shutdown" }
        }

        // Keyed on the request, so each new non-null request opens the sync dialog; a request
        // going back to null leaves an open dialog as it is.
        LaunchedEffect(pendingAuthRequest) {
            if (pendingAuthRequest != null) {
                syncDialogOpen = true
            }
        }

        // Keyed on Unit, so this runs once. The hook and the tray are installed together, and the
        // cleanup saves the window state, removes the tray, stops both timers and releases the
        // lock when the composition ends, for example after the menu Quit.
        DisposableEffect(Unit) {
            Runtime.getRuntime().addShutdownHook(shutdownHook)
            trayManager.install()
            onDispose {
                DesktopWindowStateManager.saveWindowState(vaultState.vaultStorageDir, windowState)
                trayManager.remove()
                idleManager.stop()
                backgroundSyncDaemon.stop()
                singleInstance.close()
                // removeShutdownHook throws IllegalStateException once the JVM is already shutting
                // down, which is ignored here so the rest of disposal is not affected.
                try { Runtime.getRuntime().removeShutdownHook(shutdownHook) } catch (_: Exception) {}
            }
        }

        // Starts the idle timer, and restarts it with the new timeout whenever Settings changes the
        // minutes: the old manager is stopped as its key leaves.
        DisposableEffect(idleManager) {
            // Runs in the application scope, so the timer keeps counting while the window is
            // hidden.
            idleManager.start(coroutineScope)
            onDispose { idleManager.stop() }
        }

        // snapshotFlow emits the current pair at once and then again on each resize or move, so
        // the layout is saved at startup and after every change, not only on close.
        LaunchedEffect(windowState) {
            snapshotFlow { windowState.size to windowState.position }.collect {
                DesktopWindowStateManager.saveWindowState(vaultState.vaultStorageDir, windowState)
            }
        }

        // Bind background LAN synchronization engine
        LaunchedEffect(Unit) {
            // Started once; it is stopped only in the quit paths and the cleanup, never when the
            // vault is sealed.
            backgroundSyncDaemon.start(coroutineScope)
        }

        // Each long-running loop has its own LaunchedEffect, because a poll or a collect that
        // suspends would hold back any work placed after it in the same coroutine.
        LaunchedEffect(Unit) {
            // A second launch reaches this poller through requestShow on the shared lock file,
            // and each request it consumes goes through showMainWindow.
            pollShowRequests(singleInstanceLockFile, windowVisibleState, raiseWindowState, showRequestState)
        }

        // Forward sync events to desktop notifications
        LaunchedEffect(Unit) {
            // This runs for the life of the application in its own coroutine, next to the
            // show-request poller.
            observeSyncEvents(backgroundSyncDaemon, trayManager, notificationService)
        }

        // Update local OS system tray states dynamically
        LaunchedEffect(sealState) {
            // The tray is refreshed only when sealState changes; an unseal also runs pending sync.
            updateTrayStatus(trayManager, vaultState, sealStateHolder)
        }

        // Dark theme colors
        val darkThemeColors = darkColorScheme(
            primary = Color(0xFF38BDF8),
            onPrimary = Color(0xFF0F172A),
            primaryContainer = Color(0xFF0369A1),
            onPrimaryContainer = Color(0xFFE0F2FE),
            background = Color(0xFF0B1120),
            onBackground = Color(0xFFF8FAFC),
            surface = Color(0xFF1E293B),
            onSurface = Color(0xFFF8FAFC)
        )

        // Remembered, so the painter is built once and not again on every recomposition.
        val windowIcon = remember {
            DesktopIcons.getBrandPainter()
        }

        // The close button hides the window and keeps the process, tray and sync running; only the
        // Quit actions end the application.
        Window(
            onCloseRequest = {
                DesktopWindowStateManager.saveWindowState(vaultState.vaultStorageDir, windowState)
                windowVisible = false
            },
            visible = windowVisible,
            state = windowState,
            title = "CalreBex - Zero-Knowledge Encrypted Vault",
            icon = windowIcon,
            alwaysOnTop = raiseWindowOnNextShow,
        ) {
            // Bring the window to the front when a show is requested
            LaunchedEffect(showRequest) {
                // Each call to showMainWindow raises the count, and this effect restarts on every
                // new value; for example the counts 1, 2 and 3 each run it once, while the initial
                // 0 is skipped.
                if (showRequest > 0) {
                    // The visibility state alone may not have reached the AWT frame yet, so it is
                    // forced visible here as well.
                    if (!window.isVisible) window.isVisible = true
                    // extendedState is a bitmask: ANDing with the inverse of ICONIFIED clears only
                    // the minimized bit, which keeps any maximized bits when a minimized window is
                    // restored.
                    if (raiseWindowOnNextShow && window.extendedState and Frame.ICONIFIED != 0) {
                        window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
                    }
                    // Once the window is raised the flag is cleared, which also turns alwaysOnTop
                    // off again, so the window does not stay pinned above others.
                    if (raiseWindowOnNextShow) {
                        window.toFront()
                        window.requestFocus()
                        raiseWindowOnNextShow = false
                    }
                }
            }
            // Installed once the AWT window exists, so files dropped on it are ingested.
            LaunchedEffect(Unit) {
                // Receives the window scope, so the drop handler attaches to this window's own AWT
                // frame.
                setUpWindowDrop(this@Window, vaultState)
            }

            // Application Menu Bar (Native Desktop Experience)
            MenuBar {
                // Most File items need an unsealed vault; Quit stays enabled in every state.
                Menu("File", mnemonic = 'F') {
                    Item(
                        text = "${strings.addFile}...",
                        enabled = isUnsealed,
                        shortcut = KeyShortcut(Key.O, ctrl = true),
                        onClick = {
                            val dialog = FileDialog(null as Frame?, "Select File to Encrypt & Ingest", FileDialog.LOAD)
                            dialog.isMultipleMode = true
                            dialog.isVisible = true
                            val files = dialog.files
                            val dir = dialog.directory
                            val targetFolder = vaultState.currentFolder.value
                            if (files != null && files.isNotEmpty()) {
                                // In multiple mode dialog.files holds every chosen file. The
                                // target folder is read once after the dialog closes, so all files
                                // go to the same folder and category even if navigation changes
                                // during ingestion.
                                files.forEach { vaultState.ingestFile(it, vaultState.selectedCategory.value, targetFolder) }
                            } else if (dialog.file != null && dir != null) {
                                // Covers the case where the dialog reports no file array but does
                                // report a single file and directory.
                                vaultState.ingestFile(File(dir, dialog.file), vaultState.selectedCategory.value, targetFolder)
                            }
                        }
                    )
                    Item(
                        text = "${strings.lanSync}...",
                        enabled = isUnsealed,
                        shortcut = KeyShortcut(Key.S, ctrl = true),
                        onClick = { syncDialogOpen = true }
                    )
                    Separator()
                    // The proposed name carries System.currentTimeMillis, so two exports do not
                    // propose the same file name.
                    Item(
                        text = "${strings.exportBackup}...",
                        enabled = isUnsealed,
                        onClick = {
                            val dialog = FileDialog(null as Frame?, "Save Vault Backup (.vseal)", FileDialog.SAVE)
                            dialog.file = "vault_backup_${System.currentTimeMillis()}.vseal"
                            dialog.isVisible = true
                            val file = dialog.file
                            val dir = dialog.directory
                            if (file != null && dir != null) {
                                // AWT returns a null file when the user cancels, so nothing is
                                // exported then.
                                vaultState.exportVaultBackup(File(dir, file))
                            }
                        }
                    )
                    Item(
                        text = "${strings.restoreBackup}...",
                        enabled = isUnsealed,
                        onClick = {
                            val dialog = FileDialog(null as Frame?, "Restore Vault Backup (.vseal)", FileDialog.LOAD)
                            dialog.isVisible = true
                            val file = dialog.file
                            val dir = dialog.directory
                            if (file != null && dir != null) {
                                // As with export, a cancelled dialog leaves file null and nothing
                                // is restored.
                                vaultState.restoreVaultBackup(File(dir, file))
                            }
                        }
                    )
                    Separator()
                    // Sealing changes sealState, which turns the content back to the unseal screen
                    // and disables these vault items on the next recomposition.
                    Item(
                        text = strings.lockVault,
                        enabled = isUnsealed,
                        shortcut = KeyShortcut(Key.L, ctrl = true),
                        onClick = { 
                            vaultState.seal() 
                        }
                    )
                    // Unlike the tray's onQuit, this ends through exitApplication, so composition
                    // disposal does the daemon shutdown and lock release instead of exitProcess.
                    Item(
                        text = "Quit",
                        shortcut = KeyShortcut(Key.Q, ctrl = true),
                        onClick = { 
                            DesktopWindowStateManager.saveWindowState(vaultState.vaultStorageDir, windowState)
                            exitApplication() 
                        }
                    )
                }
                // Cut and Copy act on the selection that DesktopVaultBrowser writes into
                // browserSelection, so they take effect only after an item is selected there.
                Menu("Edit", mnemonic = 'E') {
                    Item(
                        text = "${strings.changePassword}...",
                        enabled = isUnsealed,
                        onClick = { changePasswordDialogOpen = true }
                    )
                    Item(
                        text = "${strings.activityQueue}...",
                        enabled = isUnsealed,
                        onClick = { importLogDialogOpen = true }
                    )
                    Item(
                        text = "${strings.settings}...",
                        onClick = { settingsDialogOpen = true }
                    )
                    Separator()
                    Item(
                        text = "Cut",
                        enabled = isUnsealed,
                        shortcut = KeyShortcut(Key.X, ctrl = true),
                        onClick = { vaultState.cutSelected(browserSelection.value) }
                    )
                    Item(
                        text = "Copy",
                        enabled = isUnsealed,
                        shortcut = KeyShortcut(Key.C, ctrl = true),
                        onClick = { vaultState.copySelected(browserSelection.value) }
                    )
                    // Uses the default target folder, so pasted files land in the folder the
                    // browser shows at the moment the item is clicked.
                    Item(
                        text = "Paste Files to Vault",
                        enabled = isUnsealed,
                        shortcut = KeyShortcut(Key.V, ctrl = true),
                        onClick = {
                            pasteFilesFromClipboard(vaultState)
                        }
                    )
                    // searchQuery is collected as state, so typing a query recomposes the menu and
                    // enables this item.
                    Item(
                        text = "Clear Search Query",
                        enabled = isUnsealed && searchQuery.isNotBlank(),
                        onClick = { vaultState.setSearchQuery("") }
                    )
                }
                // Passing null to selectCategory selects all files; each other item picks one
                // VaultCategory.
                Menu("View", mnemonic = 'V') {
                    Item(
                        text = strings.allFiles,
                        enabled = isUnsealed,
                        onClick = { vaultState.selectCategory(null) }
                    )
                    Item(
                        text = strings.photos,
                        enabled = isUnsealed,
                        onClick = { vaultState.selectCategory(VaultCategory.PICTURES) }
                    )
                    Item(
                        text = strings.videos,
                        enabled = isUnsealed,
                        onClick = { vaultState.selectCategory(VaultCategory.VIDEOS) }
                    )
                    Item(
                        text = strings.documents,
                        enabled = isUnsealed,
                        onClick = { vaultState.selectCategory(VaultCategory.DOCUMENTS) }
                    )
                    Item(
                        text = strings.audio,
                        enabled = isUnsealed,
                        onClick = { vaultState.selectCategory(VaultCategory.AUDIO) }
                    )
                    Item(
                        text = strings.general,
                        enabled = isUnsealed,
                        onClick = { vaultState.selectCategory(VaultCategory.GENERAL) }
                    )
                }
                Menu("Help", mnemonic = 'H') {
                    Item(
                        text = "${strings.helpAndDocs}...",
                        onClick = { helpDialogOpen = true }
                    )
                    Item(
                        text = "${strings.about}...",
                        onClick = { aboutDialogOpen = true }
                    )
                }
            }

            // Apply the dark Material theme
            MaterialTheme(colorScheme = darkThemeColors) {
                // Only mouse moves and presses inside this window count as activity, so the idle
                // timer keeps running while the window is hidden or idle.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .onPointerEvent(PointerEventType.Move) {
                            idleManager.reportUserActivity()
                        }
                        .onPointerEvent(PointerEventType.Press) {
                            idleManager.reportUserActivity()
                        }
                ) {
                    // UNSEALING shows the unseal screen as well, so the browser appears only after
                    // unsealing finishes.
                    when (sealState) {
                        CalreBexState.SEALED, CalreBexState.UNSEALING -> {
                            DesktopUnsealScreen(vaultState)
                        }
                        CalreBexState.UNSEALED -> {
                            DesktopVaultBrowser(
                                vaultState = vaultState,
                                onOpenSyncDialog = { syncDialogOpen = true },
                                syncDaemon = backgroundSyncDaemon,
                                onScanNow = {
                                    backgroundSyncDaemon.triggerSyncNow(manual = true)
                                },
                                onOpenSettings = { settingsDialogOpen = true },
                                onOpenHelp = { helpDialogOpen = true },
                                selectedItemIds = browserSelection
                            )
                        }
                    }

                    // Dialogs
                    if (syncDialogOpen) {
                        // Each dialog is composed only while its flag is true, and dismissing it
                        // clears the flag; the sync dialog can also be opened by a pending auth
                        // request.
                        DesktopSyncDialog(
                            vaultState = vaultState,
                            syncDaemon = backgroundSyncDaemon,
                            onDismiss = { syncDialogOpen = false }
                        )
                    }
                    if (changePasswordDialogOpen) {
                        DesktopChangePasswordDialog(
                            vaultState = vaultState,
                            onDismiss = { changePasswordDialogOpen = false }
                        )
                    }
                    if (importLogDialogOpen) {
                        DesktopImportLogDialog(
                            vaultState = vaultState,
                            syncDaemon = backgroundSyncDaemon,
                            onDismiss = { importLogDialogOpen = false }
                        )
                    }
                    if (settingsDialogOpen) {
                        // A timeout change here writes idleTimeoutMinutes, which rebuilds the idle
                        // manager through its remember key and restarts the timer with the new
                        // value.
                        DesktopSettingsDialog(
                            vaultState = vaultState,
                            currentLanguage = selectedLanguage,
                            onLanguageChange = { lang -> selectedLanguage = lang },
                            currentTimeoutMinutes = idleTimeoutMinutes,
                            onTimeoutMinutesChange = { mins -> idleTimeoutMinutes = mins },
                            onDismiss = { settingsDialogOpen = false }
                        )
                    }
                    if (helpDialogOpen) {
                        DesktopHelpDialog(
                            currentLanguage = selectedLanguage,
                            onDismiss = { helpDialogOpen = false }
                        )
                    }
                    if (aboutDialogOpen) {
                        DesktopAboutDialog(onDismiss = { aboutDialogOpen = false })
                    }
                }
            }
        }
    }
}

/**
 * Incrementing the request count, rather than only setting the visible flag, is what re-triggers
 * the raise effect when the window is already shown but hidden behind others.
 */
fun showMainWindow(
    isWindowVisible: MutableState<Boolean>,
    shouldRaiseWindow: MutableState<Boolean>,
    showWindowRequest: MutableIntState,
) {
    // Called from tray callbacks outside composition; these snapshot writes schedule a
    // recomposition that shows and raises the window.
    isWindowVisible.value = true
    shouldRaiseWindow.value = true
    showWindowRequest.intValue++
}

fun pasteFilesFromClipboard(
    vaultState: DesktopVaultState,
    targetFolder: String? = vaultState.currentFolder.value
) {
    // Pasting happens only while the vault is unsealed, whichever path calls this function.
    if (vaultState.sealState.value != CalreBexState.UNSEALED) return
    // A true result from pasteIntoFolder ends here, so the system clipboard is read only when that
    // call reports that it pasted nothing.
    if (vaultState.pasteIntoFolder(targetFolder)) return
    // Any failure in the outer block, such as an unavailable clipboard throwing from getContents,
    // is swallowed, and nothing is ingested.
    try {
        val clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard
        // An empty clipboard gives a null transferable and ends the paste quietly.
        val transferable: Transferable = clipboard.getContents(null) ?: return
        val flavors = transferable.transferDataFlavors
        val fileListFlavor = DataFlavor.javaFileListFlavor
        val extractedFiles = mutableListOf<File>()

        // 1) Try direct file list flavor first
        if (transferable.isDataFlavorSupported(fileListFlavor)) {
            try {
                val data = transferable.getTransferData(fileListFlavor)
                if (data is List<*> && data.isNotEmpty()) {
                    // The cast is unchecked; items are checked only later, through exists() on the
                    // filtered list.
                    extractedFiles.addAll(data as List<File>)
                }
            } catch (e: Exception) {
            }
        }

        // 2) Fallback: parse paths or file:// URIs from text flavors
        if (extractedFiles.isEmpty()) {
            // Flavors are tried in the order the transferable lists them, and the first one that
            // yields any file ends the search.
            for (flavor in flavors) {
                try {
                    val mime = flavor.mimeType.lowercase()
                    // Accepts URI lists, Java URLs, any text flavor, and any flavor delivered as a
                    // String, so paths copied as plain text can be found too.
                    if (mime.contains("text/uri-list") ||
                        mime.contains("application/x-java-url") ||
                        flavor.isFlavorTextType ||
                        flavor.representationClass == String::class.java) {

                        val data = transferable.getTransferData(flavor)
                        // Normalises each delivery form to one string; readers and streams are
                        // closed by use after they are read in full.
                        val rawText = when (data) {
                            is String -> data
                            is Reader -> data.use { it.readText() }
                            is InputStream -> data.bufferedReader().use { it.readText() }
                            is URL -> data.toExternalForm()
                            null -> null
                            else -> data.toString()
                        }

                        if (!rawText.isNullOrBlank()) {
                            // Parsed one line at a time, so a URI list with one path per line
                            // gives one File per usable line, and blank or unrelated lines drop
                            // out as null.
                            val files = rawText.lines().mapNotNull { line ->
                                val trimmed = line.trim()
                                val parsedUri = trimmed.takeIf { it.startsWith("file://") }
                                if (parsedUri != null) {
                                    try {
                                        File(URI(parsedUri))
                                    } catch (_: Exception) {
                                        try {
                                            // Without the scheme and any host part, as for a drop.
                                            File(URLDecoder.decode(parsedUri.removePrefix("file://").let { it.substring(it.indexOf('/')) }, "UTF-8"))
                                        } catch (_: Exception) { null }
                                    }
                                } else if (trimmed.startsWith("/") && File(trimmed).exists()) {
                                    // Plain lines count only as absolute paths that start with a
                                    // slash and already exist; other forms are skipped.
                                    File(trimmed)
                                } else null
                            }

                            // The loop stops only on a non-empty result, so a flavor whose text
                            // holds no usable paths moves the search on to the next flavor.
                            if (files.isNotEmpty()) {
                                extractedFiles.addAll(files)
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        // Files from URIs were never checked for existence, so this filter drops paths that point
        // nowhere before ingestion.
        val validFiles = extractedFiles.filter { it.exists() }
        if (validFiles.isNotEmpty()) {
            // Each file is ingested with the category selected at this moment and the target
            // folder fixed when the function was called.
            validFiles.forEach { file ->
                vaultState.ingestFile(file, vaultState.selectedCategory.value, targetFolder)
            }
        }
    } catch (e: Exception) {
    }
}
