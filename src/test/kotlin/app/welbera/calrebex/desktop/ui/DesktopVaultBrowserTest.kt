/*
 * Exercises the vault browser composable and the helpers it is built on, against a vault seeded
 * with files in the root, docs and work. The tests cover navigation, view modes, sorting, search,
 * category and tab filters, and folder listing by path prefix. They also cover the toolbar
 * callbacks, the click, Ctrl and Shift selection rules called through handleItemClick directly,
 * rubber-band selection on the canvas, and the item and folder context menus. Most assertions read
 * vault state such as vaultItems, currentFolder and favorites, so each UI action is checked by its
 * effect on the data.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import app.welbera.calrebex.core.model.VaultCategory
import app.welbera.calrebex.core.model.VaultItem
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.desktop.sync.DesktopBackgroundSyncDaemon
import app.welbera.calrebex.testing.sourceFile
import app.welbera.calrebex.testing.unsealedVault
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

class DesktopVaultBrowserTest {
    @get:Rule
    val rule = createComposeRule()

    /** Root: a.txt, p.png; docs/b.md; work/c.txt. */
    private fun vault(): DesktopVaultState = unsealedVault().apply {
        // A targetFolder of null places the file at the root.
        ingestFile(sourceFile("a.txt", "alpha text"), targetFolder = null)
        ingestFile(sourceFile("p.png", "not really a picture"), targetFolder = null)
        ingestFile(sourceFile("b.md", "bravo"), targetFolder = "docs")
        ingestFile(sourceFile("c.txt", "charlie"), targetFolder = "work")
    }

    /**
     * single fails if the name is missing or repeated, so names in these fixtures must stay
     * unique.
     */
    private fun DesktopVaultState.item(name: String) = vaultItems.value.single { it.displayName == name }
    /**
     * Names are sorted so assertions do not depend on the order in which items are stored.
     */
    private fun DesktopVaultState.namesIn(folder: String?) = vaultItems.value.filter { it.userFolder == folder }.map { it.displayName }.sorted()

    private fun show(vault: DesktopVaultState, selection: MutableState<Set<Long>> = mutableStateOf(emptySet()), calls: MutableList<String> = mutableListOf()) =
        rule.setContent {
            // Each callback appends a tag to calls, which lets the toolbar test check both which
            // callbacks ran and in what order.
            DesktopVaultBrowser(vault, { calls += "sync" }, DesktopBackgroundSyncDaemon(vault), { calls += "scan" },
                { calls += "settings" }, { calls += "help" }, selection)
        }

    private fun menu(target: String, entry: String) {
        rule.onNodeWithText(target).performMouseInput { rightClick() }
        rule.onNodeWithText(entry).performClick()
    }

    private fun canvasMenu(entry: String) {
        // Right-clicks 20 pixels in from the canvas's bottom-right corner, aiming at empty space
        // away from the items.
        rule.onNodeWithTag("browserCanvas").performMouseInput { rightClick(bottomRight - Offset(20f, 20f)) }
        rule.onNodeWithText(entry).performClick()
    }

    @Test
    fun browsesFoldersViewModesSortSearchCategoryAndTabs() {
        val vault = vault()
        show(vault)
        listOf("docs", "work", "a.txt", "p.png").forEach { rule.onNodeWithText(it).assertExists() }
        // b.md lives in docs, so it stays hidden until that folder is opened.
        rule.onNodeWithText("b.md").assertDoesNotExist()
        rule.onNodeWithText("docs").performClick()
        rule.onNodeWithText("b.md").assertExists()
        rule.onNodeWithText("a.txt").assertDoesNotExist()
        assertEquals("docs", vault.currentFolder.value)
        // Up returns to the root, which currentFolder reports as null.
        rule.onNodeWithContentDescription("Up").performClick()
        rule.onNodeWithText("a.txt").assertExists()
        assertNull(vault.currentFolder.value)

        // A search lists matches from the whole vault; in the list view Z-A puts c.txt above a.txt.
        rule.onNodeWithContentDescription("List").performClick()
        rule.onNodeWithTag("browserSearch").performTextInput(".txt")
        rule.onNodeWithText("p.png").assertDoesNotExist()
        rule.onNodeWithText("docs").assertDoesNotExist()
        rule.onNodeWithText("Name A-Z").performClick()
        rule.onNodeWithText("Name Z-A").performClick()
        // Order in the list is only visible through layout, so the test compares the top edges of
        // the two rows.
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("c.txt") < top("a.txt"))
        // The query is cleared on the vault directly, so the following checks see all items again.
        vault.setSearchQuery("")

        vault.selectCategory(VaultCategory.PICTURES)
        rule.onNodeWithText("p.png").assertExists()
        rule.onNodeWithText("a.txt").assertDoesNotExist()
        vault.selectCategory(null)

        rule.onNodeWithText("Favorites").performClick()
        // Favorites starts empty. Marking c.txt through the vault shows that the tab follows vault
        // state without any further click.
        rule.onNodeWithText(NO_FILES_TEXT).assertExists()
        vault.toggleFavorite(vault.item("c.txt"))
        rule.onNodeWithText("c.txt").assertExists()
        rule.onNodeWithText(NO_FILES_TEXT).assertDoesNotExist()
        rule.onNodeWithText("Media").performClick()
        rule.onNodeWithText("p.png").assertExists()
        rule.onNodeWithText("a.txt").assertDoesNotExist()
        rule.onNodeWithText("Recent").performClick()
        listOf("a.txt", "b.md", "c.txt", "p.png").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Categorized View").performClick()
        // a.txt, b.md and c.txt count as DOCUMENTS and p.png as PICTURES, giving 3 and 1.
        rule.onNodeWithText("DOCUMENTS (3)").assertExists()
        rule.onNodeWithText("PICTURES (1)").assertExists()
    }

    @Test
    fun folderListingKeepsSiblingPrefixesApartAndListsCreatedFolders() {
        val vault = unsealedVault()
        // Folders a, a/b/c, ab and the root get one file each, f0 to f3. Because ab shares the
        // prefix a, this checks that a listing of a does not treat ab as a child.
        listOf("a", "a/b/c", "ab", null).forEachIndexed { i, f -> vault.ingestFile(sourceFile("f$i.txt", "x"), targetFolder = f) }
        // The set adds created folders: a/empty is a child of a, while x is not.
        val listing = vault.vaultItems.value.desktopFolderListing("a", setOf("a/empty", "x"))
        // a/b/c contributes only its first segment below a, which is b.
        assertEquals(listOf("b", "empty"), listing.subfolders)
        assertEquals(listOf("f0.txt"), listing.files.map { it.displayName })
        // An empty path lists the root, merging x from the created set with the top-level folders
        // found in items.
        assertEquals(listOf("a", "ab", "x"), vault.vaultItems.value.desktopFolderListing("", setOf("x")).subfolders)
    }

    @Test
    fun toolbarCallsMainAndShowsTheSyncStatus() {
        val calls = mutableListOf<String>()
        show(vault(), calls = calls)
        // The buttons are clicked in the same order as the expected list.
        listOf("LAN Sync", "Scan Now", "Settings", "Help").forEach { rule.onNodeWithContentDescription(it).performClick() }
        assertEquals(listOf("sync", "scan", "settings", "help"), calls)
        rule.onNodeWithText("LAN Sync Ready").assertExists()
    }

    @Test
    fun clickCtrlAndShiftFollowTheSelectionRules() {
        // handleItemClick runs here without composition, using plain MutableState holders for the
        // selection, the Shift anchor and the item in the viewer.
        val items = vault().vaultItems.value
        val selected = mutableStateOf(emptySet<Long>())
        val anchor = mutableStateOf<Int?>(null)
        val viewing = mutableStateOf<VaultItem?>(null)
        fun click(i: Int, ctrl: Boolean = false, shift: Boolean = false) =
            handleItemClick(items, selected, anchor, viewing, items[i], i, ctrl, shift)
        fun ids(vararg i: Int) = i.map { items[it].id }.toSet()

        click(0, shift = true) // no anchor yet: a plain click
        // A plain click replaces the selection, sets the anchor to 1 and opens the item in the
        // viewer.
        click(1)
        assertEquals(ids(1), selected.value)
        assertEquals(items[1], viewing.value)
        // Shift selects the inclusive range from anchor 1 to 3 and replaces the earlier selection.
        click(3, shift = true)
        assertEquals(ids(1, 2, 3), selected.value)
        click(0, shift = true) // the anchor stays at 1
        // The range 1 down to 0 replaces the range 1 to 3, so without Ctrl a Shift range does not
        // add to the selection.
        assertEquals(ids(0, 1), selected.value)
        // Ctrl toggles single items: 3 joins {0, 1}, then 0 leaves, giving {1, 3}. The second
        // toggle also moves the anchor to 0.
        click(3, ctrl = true)
        click(0, ctrl = true)
        assertEquals(ids(1, 3), selected.value)
        assertEquals(items[1], viewing.value) // Ctrl never opens the viewer
        click(2, ctrl = true, shift = true) // range from the new anchor 0, added to the selection
        // Ctrl with Shift adds the range 0 to 2 to {1, 3}, which selects all four.
        assertEquals(ids(0, 1, 2, 3), selected.value)
    }

    @Test
    fun clickOpensTheViewerRubberBandSelectsAndEmptyClickClears() {
        val vault = vault()
        val selected = mutableStateOf(emptySet<Long>())
        show(vault, selected)
        // A plain click both selects the item and opens the viewer, which then shows the file's
        // text.
        rule.onNodeWithText("a.txt").performClick()
        assertEquals(setOf(vault.item("a.txt").id), selected.value)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("alpha text").fetchSemanticsNodes().isNotEmpty() }

        // A click on empty canvas clears the selection.
        rule.onNodeWithTag("browserCanvas").performMouseInput { click(bottomRight - Offset(20f, 20f)) }
        assertEquals(emptySet(), selected.value)
        // Drags from near the bottom right to the top-left corner. The assertion maps the selected
        // ids back to vault items, and a.txt and p.png are the root files expected inside the
        // band.
        rule.onNodeWithTag("browserCanvas").performMouseInput {
            moveTo(bottomRight - Offset(20f, 20f)); press(); moveTo(Offset(2f, 2f)); release()
        }
        assertEquals(setOf("a.txt", "p.png"), vault.vaultItems.value.filter { it.id in selected.value }.map { it.displayName }.toSet())
    }

    @Test
    fun itemMenuFavouritesShowsPropertiesCopiesCutsMovesAndDeletes() {
        val vault = vault()
        var propagated = false
        // The hook and the default let the delete step check that a deletion made with propagation
        // on calls onPropagatingDeletionSync.
        vault.onPropagatingDeletionSync = { propagated = true }
        vault.setDefaultPropagateDeletion(true)
        show(vault)
        // The menu entry text depends on the favorite state, switching between Add and Remove.
        menu("a.txt", "Add to Favorites")
        assertTrue(vault.item("a.txt").favorite)
        menu("a.txt", "Remove from Favorites")
        assertFalse(vault.item("a.txt").favorite)
        menu("a.txt", "Properties")
        // Properties shows the item's fileSyncId and its category.
        rule.onNodeWithText(vault.item("a.txt").fileSyncId).assertExists()
        rule.onNodeWithText("DOCUMENTS").assertExists()
        rule.onNodeWithText("Close").performClick()

        // Copy leaves a.txt in the root and adds a copy to docs. The paste comes from the canvas
        // menu of the open folder.
        menu("a.txt", "Copy")
        rule.onNodeWithText("docs").performClick()
        canvasMenu("Paste")
        assertEquals(listOf("a.txt", "b.md"), vault.namesIn("docs"))
        rule.onNodeWithContentDescription("Up").performClick()
        // Cut followed by Paste Into Folder on a folder's own menu moves p.png into work without
        // opening the folder.
        menu("p.png", "Cut")
        menu("work", "Paste Into Folder")
        assertEquals(listOf("c.txt", "p.png"), vault.namesIn("work"))
        menu("a.txt", "Move to Folder...")
        // Picks the clickable node named work to choose the destination.
        rule.onNode(hasText("work") and hasClickAction()).performClick()
        assertEquals(listOf("a.txt", "c.txt", "p.png"), vault.namesIn("work"))

        rule.onNodeWithText("work").performClick()
        menu("c.txt", "Delete Item")
        // The delete dialog's toggle starts on, taking the default set by
        // setDefaultPropagateDeletion(true).
        rule.onNode(isToggleable()).assertIsOn()
        rule.onNodeWithText("Delete").performClick()
        assertEquals(listOf("a.txt", "p.png"), vault.namesIn("work"))
        assertTrue(propagated)
    }

    @Test
    fun folderMenuCreatesRenamesCopiesCutsAndDeletesFolders() {
        val vault = vault()
        show(vault)
        // New Folder comes from the empty-canvas menu, and the folder is listed even though it
        // holds no items.
        canvasMenu("New Folder...")
        rule.onNodeWithTag("folderNameField").performTextInput("archive")
        rule.onNodeWithText("Create").performClick()
        rule.onNodeWithText("archive").assertExists()

        menu("docs", "Rename...")
        rule.onNodeWithTag("folderNameField").performTextClearance()
        rule.onNodeWithTag("folderNameField").performTextInput("papers")
        // Renaming docs to papers carries b.md along with it.
        rule.onNodeWithText("Rename").performClick()
        assertEquals(listOf("b.md"), vault.namesIn("papers"))

        // Copy Folder and Cut Folder both paste into archive as subfolders. Copying leaves papers
        // in place, while cutting removes work from the root.
        menu("papers", "Copy Folder")
        menu("archive", "Paste Into Folder")
        menu("work", "Cut Folder")
        menu("archive", "Paste Into Folder")
        assertEquals(listOf("b.md"), vault.namesIn("archive/papers"))
        assertEquals(listOf("c.txt"), vault.namesIn("archive/work"))
        rule.onNodeWithText("work").assertDoesNotExist()

        // Without its contents the folder goes and its subfolders move up a level.
        menu("archive", "Delete Folder...")
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.onNodeWithText("Delete").performClick()
        // The subfolder archive/papers moves up and merges with the root papers, which already
        // held b.md, so two files with that name now share the folder.
        assertEquals(listOf("b.md", "b.md"), vault.namesIn("papers"))
        assertEquals(listOf("c.txt"), vault.namesIn("work"))
        // Deleted with the dialog's default choice, papers disappears together with both of its
        // files.
        menu("papers", "Delete Folder...")
        rule.onNodeWithText("Delete").performClick()
        assertEquals(emptyList(), vault.namesIn("papers"))
        rule.onNodeWithText("papers").assertDoesNotExist()
    }
}
