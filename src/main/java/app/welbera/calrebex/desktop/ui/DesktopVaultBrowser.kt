/*
 * Builds the main browser of the unsealed vault as one large composable, plus helpers for click
 * selection, folder path lists and small menu widgets. Vault and sync flows are collected as
 * Compose state. On each recomposition they are filtered and sorted into folders and groups for
 * the active tab, and shownItems flattens the groups into the display order that Shift ranges use.
 * Tiles and folder cells record their bounds in canvas coordinates into shared maps, which the
 * canvas drag-selection and right-click gestures and the canvas menu check read. Menus and cells
 * set nullable dialog holders, and a dialog is shown after the main column while its holder is
 * non-null or, for the move list, non-empty.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.sp
import app.welbera.calrebex.core.model.VaultCategory
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.desktop.sync.DesktopBackgroundSyncDaemon
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** English default of the empty-view text; Main hands the browser no strings. */
internal const val NO_FILES_TEXT = "No encrypted files found in this view"

/** The Recent tab shows this many of the newest items, newest first. */
private const val RECENT_COUNT = 30

private val Muted = Color(0xFF94A3B8)
private val Primary = Color(0xFF38BDF8)

/**
 * What Main shows once the vault is unsealed: folders and files of the shown folder, the tabs,
 * search, sort and view mode, the item viewer and the item and folder dialogs. The shown folder is
 * mirrored into vaultState.currentFolder, so Add File, drops and pastes land in it.
 */
@Composable
fun DesktopVaultBrowser(
    vaultState: DesktopVaultState,
    onOpenSyncDialog: () -> Unit,
    syncDaemon: DesktopBackgroundSyncDaemon,
    onScanNow: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHelp: () -> Unit,
    selectedItemIds: MutableState<Set<Long>> = remember { mutableStateOf(emptySet()) },
) {
    // Collected as state, so any change to these flows recomposes the browser and reruns all
    // filtering below.
    val allItems by vaultState.vaultItems.collectAsState()
    val createdFolders by vaultState.createdFolders.collectAsState()
    val searchQuery by vaultState.searchQuery.collectAsState()
    val category by vaultState.selectedCategory.collectAsState()
    val clipboard by vaultState.clipboard.collectAsState()
    val syncStatus by syncDaemon.syncStatus.collectAsState()
    val isSyncing by syncDaemon.isSyncing.collectAsState()
    val scope = rememberCoroutineScope()

    // The empty string stands for the vault root; a null folder in vaultState is read as "".
    val currentFolderPath = remember { mutableStateOf(vaultState.currentFolder.value ?: "") }
    // Kept as a MutableState object, not a delegated var, because it is handed to the folder cell
    // builder.
    val viewMode = remember { mutableStateOf(DesktopViewMode.ICONS) }
    var sortMode by remember { mutableStateOf(DesktopSortMode.NAME_ASC) }
    var tab by remember { mutableStateOf(DesktopBrowserTab.FILES) }
    // An empty string means no folder filter on the Media tab.
    val selectedMediaFolder = remember { mutableStateOf("") }
    // Anchor for Shift ranges, as an index into shownItems, not an item id.
    val lastSelectedIndex = remember { mutableStateOf<Int?>(null) }
    val viewingItem = remember { mutableStateOf<VaultItem?>(null) }
    val itemProperties = remember { mutableStateOf<VaultItem?>(null) }
    val itemToDelete = remember { mutableStateOf<VaultItem?>(null) }
    // Shared by the item and folder delete dialogs, so the last choice in either carries over to
    // the other.
    val propagateDeletion = remember { mutableStateOf(false) }
    val moveItems = remember { mutableStateOf<List<VaultItem>>(emptyList()) }
    val folderToRename = remember { mutableStateOf<String?>(null) }
    val renameFolderInput = remember { mutableStateOf("") }
    val folderToDelete = remember { mutableStateOf<String?>(null) }
    // Folder deletion starts with contents included.
    val deleteFolderContents = remember { mutableStateOf(true) }
    var newFolderOpen by remember { mutableStateOf(false) }
    val showCanvasMenu = remember { mutableStateOf(false) }
    val canvasMenuOffset = remember { mutableStateOf(Offset.Zero) }
    // Start and end of the rubber-band box in canvas pixels; the overlay further down is drawn
    // only while both are set.
    val selectionBoxStart = remember { mutableStateOf<Offset?>(null) }
    val selectionBoxEnd = remember { mutableStateOf<Offset?>(null) }
    val initialSelection = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Bounds in canvas coordinates, where the canvas gestures read their pointer positions.
    val itemBounds = remember { mutableMapOf<Long, Rect>() }
    // Keyed by folder path, so a folder cell's rectangle can be found or dropped by its path.
    val folderBounds = remember { mutableMapOf<String, Rect>() }
    // A one-element array, not state, so updating it from every layout pass never triggers a
    // recomposition.
    val canvasOrigin = remember { arrayOf(Offset.Zero) }
    // Moves root bounds into canvas space; a tile at root (300, 200) with the canvas at (0, 96)
    // gives (300, 104).
    fun toCanvas(c: LayoutCoordinates): Rect = c.boundsInRoot().translate(-canvasOrigin[0])

    val path = currentFolderPath.value
    // Reruns whenever the shown folder changes; the root goes to vaultState as null.
    LaunchedEffect(path) { vaultState.setCurrentFolder(path.ifEmpty { null }) }
    // Another folder or tab starts with nothing selected, so Edit > Cut/Copy never act on hidden items.
    LaunchedEffect(path, tab) {
        selectedItemIds.value = emptySet()
        lastSelectedIndex.value = null
    }
    // Closes the viewer once its item's id no longer appears in the vault list.
    LaunchedEffect(allItems) {
        if (allItems.none { it.id == viewingItem.value?.id }) viewingItem.value = null
    }

    // Trimmed, so a query of only spaces counts as no search.
    val query = searchQuery.trim()
    // Example: with no category set, the query "rep" matches "Quarterly Report.pdf" because case
    // is ignored.
    fun matches(item: VaultItem) = (category == null || item.category == category) &&
        (query.isEmpty() || item.displayName.contains(query, ignoreCase = true))
    fun isMedia(item: VaultItem) = item.category == VaultCategory.PICTURES || item.category == VaultCategory.VIDEOS
    // Remembered on items, created folders and path, so it is rebuilt only when one of those
    // changes, while the filtering below reruns on every recomposition.
    val listing = remember(allItems, createdFolders, path) { allItems.desktopFolderListing(path, createdFolders) }
    // A search looks through the whole vault, so the Files tab then lists the matches without folders.
    val folders = if (tab == DesktopBrowserTab.FILES && query.isEmpty()) listing.subfolders else emptyList()
    // Only CATEGORIES yields several groups with non-null keys; every other tab gives one group
    // keyed null, which draws no header.
    val groups: List<Pair<VaultCategory?, List<VaultItem>>> = when (tab) {
        // With a search the Files tab scans allItems instead of the folder listing, so matches
        // from every folder appear.
        DesktopBrowserTab.FILES -> listOf(null to (if (query.isEmpty()) listing.files else allItems).filter(::matches).sortedWith(sortMode))
        DesktopBrowserTab.MEDIA -> listOf(null to allItems.filter {
            // The folder test is exact equality on userFolder, so media in subfolders of the
            // chosen folder are left out.
            isMedia(it) && matches(it) && (selectedMediaFolder.value.isEmpty() || it.userFolder == selectedMediaFolder.value)
        }.sortedWith(sortMode))
        DesktopBrowserTab.FAVORITES -> listOf(null to allItems.filter { it.favorite && matches(it) }.sortedWith(sortMode))
        // Ignores sortMode: newest by createdAtEpochMs first, cut to RECENT_COUNT.
        DesktopBrowserTab.RECENT -> listOf(null to allItems.filter(::matches).sortedByDescending { it.createdAtEpochMs }.take(RECENT_COUNT))
        // groupBy keeps the sorted order inside each group, and the groups themselves follow the
        // VaultCategory ordinal.
        DesktopBrowserTab.CATEGORIES -> allItems.filter(::matches).sortedWith(sortMode).groupBy { it.category }
            .toList().sortedBy { it.first.ordinal }
    }
    // Display order, which Shift+click ranges follow.
    val shownItems = groups.flatMap { it.second }

    // Runs the block on Dispatchers.IO in the composition's scope, which is cancelled when the
    // browser leaves the composition.
    fun io(block: () -> Unit) { scope.launch(Dispatchers.IO) { block() } }
    fun addFiles() {
        // An AWT FileDialog is modal, so setting it visible blocks this click until the user
        // closes it; a cancel leaves files empty and nothing is ingested.
        val dialog = FileDialog(null as Frame?, "Add File to Vault", FileDialog.LOAD)
        dialog.isMultipleMode = true
        dialog.isVisible = true
        val files = dialog.files.toList()
        // The target folder is taken when the dialog closes, before the IO work starts.
        val folder = path.ifEmpty { null }
        io { files.forEach { vaultState.ingestFile(it, targetFolder = folder) } }
    }
    fun exportItem(item: VaultItem) {
        val dialog = FileDialog(null as Frame?, "Export File", FileDialog.SAVE)
        dialog.file = item.displayName
        dialog.isVisible = true
        // In SAVE mode file and directory come back null on cancel, so nothing is exported then.
        val name = dialog.file
        val dir = dialog.directory
        if (name != null && dir != null) io { vaultState.exportItem(item, File(dir, name)) }
    }
    // Copy and Cut act on the whole selection when the clicked item is part of it.
    fun idsFor(item: VaultItem) = selectedItemIds.value.takeIf { item.id in it } ?: setOf(item.id)

    // One menu lambda shared by every tile; each MenuEntry calls close before its action.
    val itemMenu: @Composable ColumnScope.(VaultItem, () -> Unit) -> Unit = { item, close ->
        MenuEntry("Open with Default App", close) { io { vaultState.openWithDefaultApp(item) } }
        MenuEntry("Export File...", close) { exportItem(item) }
        MenuEntry(if (item.favorite) "Remove from Favorites" else "Add to Favorites", close) { vaultState.toggleFavorite(item) }
        MenuEntry("Move to Folder...", close) { MoveItemsSelector(moveItems)(item) }
        MenuEntry("Copy", close) { vaultState.copySelected(idsFor(item)) }
        MenuEntry("Cut", close) { vaultState.cutSelected(idsFor(item)) }
        MenuEntry("Properties", close) { ItemPropertiesSelector(itemProperties)(item) }
        MenuEntry("Delete Item", close) { ItemDeleteSelector(vaultState, itemToDelete, propagateDeletion)(item) }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFF0B1120))) {
        // Toolbar
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF0F172A)).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Goes up one level: "a/b" becomes "a" and "a" becomes "" (the root); disabled at the
            // root.
            IconButton(onClick = { currentFolderPath.value = path.substringBeforeLast('/', "") }, enabled = path.isNotEmpty()) {
                Icon(Icons.Default.ArrowUpward, contentDescription = "Up", tint = if (path.isNotEmpty()) Color.White else Color(0xFF64748B))
            }
            Text(
                // Deeper folders show only their own name, so it stays in sight.
                text = when {
                    path.isEmpty() -> "Vault"
                    '/' in path -> "… / ${path.substringAfterLast('/')}"
                    else -> "Vault / $path"
                },
                color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // Shows the raw query from vaultState; only the copy used for filtering is trimmed.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = vaultState::setSearchQuery,
                placeholder = { Text("Search encrypted items...", fontSize = 13.sp) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.width(260.dp).testTag("browserSearch")
            )
            Box {
                // Remembered inside this Box, so the open state belongs to the sort menu alone.
                var sortOpen by remember { mutableStateOf(false) }
                TextButton(onClick = { sortOpen = true }) { Text(sortMode.label, color = Primary) }
                DropdownMenu(expanded = sortOpen, onDismissRequest = { sortOpen = false }) {
                    DesktopSortMode.entries.forEach { mode ->
                        MenuEntry(mode.label, { sortOpen = false }) { sortMode = mode }
                    }
                }
            }
            // One icon per view mode, drawn in Primary when it is the active mode.
            DesktopViewMode.entries.forEach { mode ->
                val icon = when (mode) {
                    DesktopViewMode.ICONS -> Icons.Default.GridView
                    DesktopViewMode.LARGE_ICONS -> Icons.Default.ViewModule
                    DesktopViewMode.LIST -> Icons.AutoMirrored.Filled.ViewList
                }
                ToolbarIcon(icon, mode.label, if (viewMode.value == mode) Primary else Muted) { viewMode.value = mode }
            }
            // Runs on the click's own thread, so the modal dialog blocks there; only the ingest
            // moves to IO.
            Button(onClick = ::addFiles) {
                Icon(Icons.Default.UploadFile, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Add File")
            }
            ToolbarIcon(Icons.Default.CloudSync, "LAN Sync", Muted, onOpenSyncDialog)
            ToolbarIcon(Icons.Default.Refresh, "Scan Now", Muted, onScanNow)
            ToolbarIcon(Icons.Default.Settings, "Settings", Muted, onOpenSettings)
            ToolbarIcon(Icons.AutoMirrored.Filled.HelpOutline, "Help", Muted, onOpenHelp)
        }

        // selectedTabIndex uses the enum ordinal, so the tab order matches
        // DesktopBrowserTab.entries.
        PrimaryTabRow(selectedTabIndex = tab.ordinal, containerColor = Color(0xFF0F172A), contentColor = Color.White) {
            DesktopBrowserTab.entries.forEach { t ->
                Tab(selected = tab == t, onClick = { tab = t }, text = { Text(t.label, fontSize = 13.sp) })
            }
        }

        // The filter bar appears when a category is selected or the Media tab is open.
        if (category != null || tab == DesktopBrowserTab.MEDIA) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (category != null) {
                    // Example: PICTURES is shown as "Pictures".
                    Text("Category: ${category!!.name.lowercase().replaceFirstChar { it.uppercase() }}", color = Primary, fontSize = 13.sp)
                    TextButton(onClick = { vaultState.selectCategory(null) }) { Text("Show All", fontSize = 12.sp) }
                }
                if (tab == DesktopBrowserTab.MEDIA) {
                    MediaFolderChip("All Media", "", selectedMediaFolder, null)
                    // One chip per distinct folder holding media, sorted by path; opening one
                    // switches to the Files tab at that folder.
                    allItems.filter(::isMedia).mapNotNull { it.userFolder }.distinct().sorted().forEach { folder ->
                        MediaFolderChip(folder, folder, selectedMediaFolder) {
                            currentFolderPath.value = folder
                            tab = DesktopBrowserTab.FILES
                        }
                    }
                }
            }
        }

        Row(Modifier.weight(1f).fillMaxWidth()) {
            // The canvas: both gesture handlers are keyed on Unit, so each is started once and
            // reads the state holders it captured rather than snapshot values.
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .onGloballyPositioned { canvasOrigin[0] = it.positionInRoot() }
                    .pointerInput(Unit) { awaitPointerEventScope { canvasContextMenuGesture(canvasMenuOffset, showCanvasMenu) } }
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            selectionBoxDragGesture(itemBounds, selectedItemIds, initialSelection, selectionBoxStart, selectionBoxEnd, lastSelectedIndex)
                        }
                    }
                    .testTag("browserCanvas")
            ) {
                val isList = viewMode.value == DesktopViewMode.LIST
                // Tile heights in the three view modes, handed to tiles and folder cells.
                val cardHeight = when (viewMode.value) {
                    DesktopViewMode.ICONS -> 110f
                    DesktopViewMode.LARGE_ICONS -> 200f
                    DesktopViewMode.LIST -> 44f
                }
                // In the list view every entry takes a whole line.
                val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan =
                    { s, _, _ -> GridItemSpan(if (isList) s.maxLineSpan else 1) }
                // The empty text is shown only when there are neither folders nor items in this
                // view.
                if (folders.isEmpty() && shownItems.isEmpty()) {
                    Text(NO_FILES_TEXT, color = Muted, modifier = Modifier.align(Alignment.Center))
                } else {
                    val folderCell = DesktopVaultBrowserFolderCell(
                        folders, cardHeight, vaultState, currentFolderPath, viewMode, folderToRename,
                        renameFolderInput, folderToDelete, deleteFolderContents, propagateDeletion
                    )
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(if (viewMode.value == DesktopViewMode.LARGE_ICONS) 200.dp else 120.dp),
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Folders come first, with keys prefixed "folder:" so they cannot clash
                        // with the Long ids used as item keys.
                        items(
                            folders.size, DesktopVaultBrowserKeyLambda({ _, f -> "folder:$f" }, folders),
                            DesktopVaultBrowserSpanLambda(span, folders), DesktopVaultBrowserNullContentType(folders)
                        ) { i ->
                            val cellScope = this
                            val folder = folders[i]
                            // Drops the rectangle when the cell leaves the composition, so a cell
                            // scrolled away or removed stops catching presses.
                            DisposableEffect(folder) { onDispose { folderBounds.remove(folder) } }
                            Box(Modifier.onGloballyPositioned { folderBounds[folder] = toCanvas(it) }) { folderCell(cellScope, i) }
                        }
                        // Running offset of each group's first item in shownItems.
                        var start = 0
                        for ((groupCategory, list) in groups) {
                            // Example: groups of 4 and 3 items give the second group offset 4, so
                            // its item at i = 1 has global index 5.
                            val offset = start
                            start += list.size
                            if (groupCategory != null) {
                                // Header keys carry a "category:" prefix, so they stay apart from
                                // item and folder keys.
                                item(key = "category:$groupCategory", span = { GridItemSpan(maxLineSpan) }) {
                                    Text("${groupCategory.name} (${list.size})", color = Primary, fontWeight = FontWeight.Bold)
                                }
                            }
                            items(
                                list.size, DesktopVaultBrowserKeyLambda({ _, it -> (it as VaultItem).id }, list),
                                DesktopVaultBrowserSpanLambda(span, list), DesktopVaultBrowserNullContentType(list)
                            ) { i ->
                                val item = list[i]
                                val recorder = ItemBoundsRecorder(itemBounds, item)
                                // Same cleanup as for folders, keyed on the item id.
                                DisposableEffect(item.id) { onDispose { itemBounds.remove(item.id) } }
                                VaultItemTile(
                                    item, viewMode.value, cardHeight, item.id in selectedItemIds.value, vaultState,
                                    onPositioned = { recorder(toCanvas(it)) },
                                    onClick = ItemClickHandler(item, offset + i, shownItems, selectedItemIds, lastSelectedIndex, viewingItem),
                                    menu = itemMenu
                                )
                            }
                        }
                    }
                }

                val boxStart = selectionBoxStart.value
                val boxEnd = selectionBoxEnd.value
                if (boxStart != null && boxEnd != null) {
                    // Normalized so dragging up or left works: start (200, 150) and end (100, 50)
                    // give left 100, top 50, right 200, bottom 150.
                    val r = Rect(boxStart, boxEnd).let { Rect(minOf(it.left, it.right), minOf(it.top, it.bottom), maxOf(it.left, it.right), maxOf(it.top, it.bottom)) }
                    // Density converts the pixel size of the box to dp for size().
                    with(LocalDensity.current) {
                        Box(
                            Modifier.offset { r.topLeft.round() }.size(r.width.toDp(), r.height.toDp())
                                .background(Primary.copy(alpha = 0.15f)).border(1.dp, Primary)
                        )
                    }
                }

                // The canvas gesture also sees presses on cards, whose own menus open instead.
                val canvasMenuOpen = showCanvasMenu.value &&
                    (itemBounds.values + folderBounds.values).none { it.contains(canvasMenuOffset.value) }
                // After a press that fell on a card, this drops the request once composition
                // finishes, so it does not stay set for later recompositions.
                SideEffect { if (showCanvasMenu.value && !canvasMenuOpen) showCanvasMenu.value = false }
                // Offsetting an empty Box to the press point anchors the menu where the user
                // clicked.
                Box(Modifier.offset { canvasMenuOffset.value.round() }) {
                    val close = { showCanvasMenu.value = false }
                    DropdownMenu(expanded = canvasMenuOpen, onDismissRequest = close) {
                        MenuEntry("New Folder...", close) { newFolderOpen = true }
                        // Pastes into the shown folder, or the root as null; disabled while the
                        // clipboard is empty.
                        MenuEntry("Paste", close, enabled = clipboard != null) { vaultState.pasteIntoFolder(path.ifEmpty { null }) }
                        MenuEntry("Add File...", close) { addFiles() }
                    }
                }
            }

            // The viewer sits beside the canvas in the same Row, so opening it narrows the grid.
            viewingItem.value?.let { item ->
                DesktopItemViewer(item, vaultState, onOpen = { io { vaultState.openWithDefaultApp(it) } }, onClose = { viewingItem.value = null })
            }
        }

        // Status bar
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF0F172A)).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count covers items in shownItems only; folders are not counted.
            val selectedCount = selectedItemIds.value.size
            Text(
                (if (shownItems.size == 1) "1 item" else "${shownItems.size} items") + if (selectedCount > 0) " · $selectedCount selected" else "",
                color = Muted, fontSize = 12.sp, modifier = Modifier.weight(1f)
            )
            // A small spinner is shown before the status text while a sync runs.
            if (isSyncing) {
                CircularProgressIndicator(Modifier.size(14.dp).testTag("syncingIndicator"), color = Primary, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(syncStatus, color = Primary, fontSize = 12.sp)
        }
    }

    // Dialogs
    itemProperties.value?.let { DesktopItemPropertiesDialog(it, onDismiss = { itemProperties.value = null }) }
    // Delete uses the shared propagateDeletion choice as it stands when the dialog confirms.
    itemToDelete.value?.let { item ->
        DeleteItemDialog(item, propagateDeletion, onDismiss = { itemToDelete.value = null }) {
            vaultState.deleteItem(item, propagateDeletion.value)
        }
    }
    // The target list includes every parent path from allFolderPaths, plus folders created without
    // items.
    if (moveItems.value.isNotEmpty()) {
        MoveItemsDialog(allFolderPaths(allItems, createdFolders), onDismiss = { moveItems.value = emptyList() }) { target ->
            vaultState.moveItemsToFolder(moveItems.value, target)
        }
    }
    if (newFolderOpen) {
        // The remember sits inside the if, so each opening starts with an empty name; "x" typed
        // inside "a" creates "a/x".
        NameInputDialog("New Folder", remember { mutableStateOf("") }, "Create", onDismiss = { newFolderOpen = false }) { name ->
            vaultState.createFolder(if (path.isEmpty()) name else "$path/$name")
        }
    }
    // Renames the folder held when the dialog opened; the new name is read from renameFolderInput.
    folderToRename.value?.let { old ->
        NameInputDialog("Rename Folder", renameFolderInput, "Rename", onDismiss = { folderToRename.value = null }) { name ->
            vaultState.renameFolder(old, name)
        }
    }
    // Both checkboxes are read only at confirm time.
    folderToDelete.value?.let { folder ->
        DeleteFolderDialog(folder, deleteFolderContents, propagateDeletion, onDismiss = { folderToDelete.value = null }) {
            vaultState.deleteFolder(folder, deleteFolderContents.value, propagateDeletion.value)
        }
    }
}

/**
 * Plain click selects the one item and opens it in the viewer; Ctrl toggles the item; Shift selects
 * the range from lastSelectedIndex to index (added to the selection with Ctrl held) and keeps that
 * anchor. Shift without an anchor in range counts as a plain click.
 */
internal fun handleItemClick(
    filteredItems: List<VaultItem>,
    selectedItemIds: MutableState<Set<Long>>,
    lastSelectedIndex: MutableState<Int?>,
    viewingItem: MutableState<VaultItem?>,
    item: VaultItem,
    index: Int,
    isCtrl: Boolean,
    isShift: Boolean,
) {
    val anchor = lastSelectedIndex.value
    when {
        // Shift needs an anchor still inside the current list; an anchor that is out of range
        // after the list shrank falls through to a plain click.
        isShift && anchor != null && anchor in filteredItems.indices -> {
            // Example: anchor 2 and click 5 take indices 2 to 5; click 0 with anchor 2 takes 0 to
            // 2. The anchor itself stays put.
            val range = filteredItems.subList(minOf(anchor, index), maxOf(anchor, index) + 1).map { it.id }
            // With Ctrl also held the range is added to the existing selection; otherwise it
            // replaces it.
            selectedItemIds.value = (if (isCtrl) selectedItemIds.value else emptySet()) + range
        }
        // Ctrl toggles the item and moves the anchor but does not open the viewer.
        isCtrl -> {
            val current = selectedItemIds.value
            selectedItemIds.value = if (item.id in current) current - item.id else current + item.id
            lastSelectedIndex.value = index
        }
        else -> {
            selectedItemIds.value = setOf(item.id)
            lastSelectedIndex.value = index
            viewingItem.value = item
        }
    }
}

/** Every folder path in the vault, parents included, sorted. */
internal fun allFolderPaths(items: List<VaultItem>, createdFolders: Set<String>): List<String> =
    (items.mapNotNull { it.userFolder } + createdFolders)
        .flatMap { p -> p.split('/').let { parts -> parts.indices.map { parts.take(it + 1).joinToString("/") } } }
        .distinct().sorted()

/**
 * close runs before action, so the menu is already dismissed when the action opens a dialog or a
 * file chooser.
 */
@Composable
internal fun ColumnScope.MenuEntry(text: String, close: () -> Unit, enabled: Boolean = true, action: () -> Unit) {
    DropdownMenuItem(text = { Text(text) }, enabled = enabled, onClick = { close(); action() })
}

/**
 * The label doubles as the icon's content description.
 */
@Composable
private fun ToolbarIcon(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription = label, tint = tint) }
}

/** A folder of the Media tab: a click shows its media only, a right-click offers to open it. */
@Composable
private fun MediaFolderChip(label: String, folder: String, selectedMediaFolder: MutableState<String>, onOpen: (() -> Unit)?) {
    // Each chip has its own menu flag.
    val showMenu = remember { mutableStateOf(false) }
    Box {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (selectedMediaFolder.value == folder) Primary.copy(alpha = 0.25f) else Color(0xFF1E293B),
            modifier = Modifier.pointerInput(folder) { awaitEachGesture { secondaryClickFolderGesture(folder, showMenu, selectedMediaFolder) } }
        ) {
            Text(label, color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        }
        // The All Media chip passes null, so it never gets a menu.
        if (onOpen != null) {
            DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                MenuEntry("Open in Files", { showMenu.value = false }, action = onOpen)
            }
        }
    }
}
