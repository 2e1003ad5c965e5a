/*
 * Checks both tabs of the import log dialog against a vault that already holds one ingested text
 * file. The activity tab is compared with the vault's importLogs, which hold one failed ingest of
 * a missing file beside the successful one, and is then emptied from its button. The mesh journal
 * tab is compared with changeJournal entries, one local and one recorded as received from a peer.
 * Timestamps are formatted here to build the exact row texts expected.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.welbera.calrebex.testing.newTestHome
import app.welbera.calrebex.testing.sourceFile
import app.welbera.calrebex.testing.unsealedVault
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Rule
import org.junit.Test

class DesktopImportLogDialogTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * This is built for each test instance, so every test starts with exactly one ingested file:
     * notes.txt, whose "hello world" is 11 bytes.
     */
    private val vault = unsealedVault().also { it.ingestFile(sourceFile("notes.txt", "hello world")) }
    /**
     * The pattern and the JVM default locale must both match what the rows show, or the full-text
     * matches below fail.
     */
    private fun date(epochMs: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(epochMs))

    @Test
    fun activityLogListsIngestsAndFailuresAndClears() {
        // Ingesting a file that does not exist adds a second log entry carrying an error message;
        // the test goes on, so no exception escapes.
        vault.ingestFile(File(newTestHome(), "missing.pdf"))
        // The destructuring expects exactly two entries with the failure first, so the most
        // recently added entry leads the list.
        val (failed, ingested) = vault.importLogs.value
        rule.setContent { DesktopImportLogDialog(vault, null) {} }

        rule.onNodeWithText("Activity Log (2)").assertExists()
        rule.onNodeWithText("notes.txt").assertExists()
        // The row for a success shows the size, the category and the formatted time, separated by
        // bullets; 11 B is the length of "hello world".
        rule.onNodeWithText("11 B • DOCUMENTS • ${date(ingested.timestampEpochMs)}").assertExists()
        rule.onNodeWithText("SUCCESS").assertExists()
        rule.onNodeWithText("missing.pdf").assertExists()
        rule.onNodeWithText("FAILED").assertExists()
        rule.onNodeWithText(failed.errorMessage!!).assertExists()

        rule.onNodeWithText("Clear Activity Log").performClick()
        rule.onNodeWithText("No activity recorded yet in queue").assertExists()
        rule.onNodeWithText("Activity Log (0)").assertExists()
    }

    @Test
    fun meshJournalNamesItemsAndTellsThisPcFromPeers() {
        val local = vault.changeJournal.getAllEntries().single()
        // Records a change from peer-1 with sequence 7 for an item id the vault does not hold, so
        // its row can show only that raw id.
        vault.changeJournal.recordReceivedChange("peer-1:7", "peer-1", 7, "gone-item", "UPSERT")
        rule.setContent { DesktopImportLogDialog(vault, null) {} }

        rule.onNodeWithText("Mesh Journal (2)").performClick()
        rule.onNodeWithText("notes.txt").assertExists()
        rule.onNodeWithText("11 B • Origin: This PC • Seq #1 • ${date(local.appliedAtEpochMs)}").assertExists()
        // Only the first 12 characters of the change id are shown, followed by an ellipsis.
        rule.onNodeWithText("CID: ${local.changeId.take(12)}...").assertExists()
        rule.onNodeWithText("gone-item").assertExists()
        rule.onNodeWithText("Origin: Mesh Peer • Seq #7", substring = true).assertExists()
    }
}
