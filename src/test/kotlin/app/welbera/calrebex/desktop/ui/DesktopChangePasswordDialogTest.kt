/*
 * Drives the change-passphrase dialog against a real unsealed vault through its three tagged
 * fields and its button, and reads each outcome from the node tagged changeResult. Two refused
 * attempts, a mismatch and a wrong current passphrase, come before the accepted one. The vault is
 * then sealed and reopened to show that the old passphrase fails, the new one works, and an item
 * stored beforehand still decrypts.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.welbera.calrebex.testing.TEST_PASSPHRASE
import app.welbera.calrebex.testing.sourceFile
import app.welbera.calrebex.testing.unsealedVault
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

private const val SUCCESS = "Passphrase successfully changed"

class DesktopChangePasswordDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun changesThePassphraseAndShowsWhyARequestIsRefused() {
        val vault = unsealedVault()
        // The item is ingested before the change, so the final decrypt shows that existing content
        // survives the passphrase change.
        val item = vault.ingestFile(sourceFile("note.txt", "kept across the change"))!!
        rule.setContent { DesktopChangePasswordDialog(vault) {} }

        fun attempt(current: String, new: String, confirm: String): String {
            rule.onNodeWithTag("currentPassphrase").performTextReplacement(current)
            rule.onNodeWithTag("newPassphrase").performTextReplacement(new)
            rule.onNodeWithTag("confirmNewPassphrase").performTextReplacement(confirm)
            rule.onNodeWithTag("changePassphraseButton").performClick()
            rule.waitUntil(20_000) { rule.onAllNodesWithTag("changeResult").fetchSemanticsNodes().isNotEmpty() }
            // Reads the node's Text semantics, which is a list of parts, and joins them into one
            // string for comparison.
            return rule.onNodeWithTag("changeResult").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        }
        // The mismatch case passes the correct current passphrase, so this refusal can only come
        // from comparing the new and confirm fields.
        assertEquals("New passphrases do not match", attempt(TEST_PASSPHRASE, "new passphrase", "another one"))
        assertEquals("Current passphrase is incorrect", attempt("not the passphrase", "new passphrase", "new passphrase"))
        assertEquals(SUCCESS, attempt(TEST_PASSPHRASE, "new passphrase", "new passphrase"))

        vault.seal()
        // Sealing first means each unseal result depends only on the passphrase now in effect.
        assertFalse(vault.unseal(TEST_PASSPHRASE))
        assertTrue(vault.unseal("new passphrase"))
        val reopened = vault.vaultItems.value.single { it.id == item.id }
        assertEquals("kept across the change", String(vault.decryptItemToMemory(reopened)!!))
    }
}
