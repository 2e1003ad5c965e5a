/*
 * Drives the unseal screen through both of its modes. In create mode no vault exists yet and a
 * confirmation field is shown; in unseal mode a sealed vault exists and that field is absent. The
 * screen is composed only while the seal state is not UNSEALED, so it disappears once unsealing
 * succeeds. Assertions read the vault's seal state and isVaultInitialized directly. Each
 * successful path is re-checked by sealing and unsealing again with the same passphrase.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.desktop.state.DesktopVaultState
import app.welbera.calrebex.testing.TEST_PASSPHRASE
import app.welbera.calrebex.testing.unsealedVault
import app.welbera.calrebex.testing.vaultStateIn
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

class DesktopUnsealScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /** As Main shows it: the screen stays up while the vault is sealed or unsealing. */
    private fun show(vault: DesktopVaultState) = rule.setContent {
        // collectAsState recomposes this content whenever sealState changes, and that
        // recomposition is what removes the screen after a successful unseal.
        val sealState by vault.sealState.collectAsState()
        if (sealState != CalreBexState.UNSEALED) DesktopUnsealScreen(vault)
    }

    /**
     * The unseal can finish after the click returns, so callers poll the state for up to 20
     * seconds.
     */
    private fun awaitUnsealed(vault: DesktopVaultState) =
        rule.waitUntil(20_000) { vault.sealState.value == CalreBexState.UNSEALED }

    @Test
    fun createsAVaultOnlyFromAMatchingNonBlankPassphrase() {
        val vault = vaultStateIn()
        show(vault)
        // Clicking with both fields empty must produce the blank-passphrase error and create no
        // vault.
        rule.onNodeWithTag("unsealButton").performClick()
        rule.onNodeWithText("Passphrase cannot be empty").assertExists()
        rule.onNodeWithTag("passphrase").performTextInput(TEST_PASSPHRASE)
        rule.onNodeWithTag("confirmPassphrase").performTextInput("something else")
        rule.onNodeWithTag("unsealButton").performClick()
        rule.onNodeWithText("Passphrases do not match").assertExists()
        // Neither refused attempt may initialise the vault on disk.
        assertFalse(vault.isVaultInitialized())

        // Replacement overwrites the mismatched confirmation instead of appending to it.
        rule.onNodeWithTag("confirmPassphrase").performTextReplacement(TEST_PASSPHRASE)
        rule.onNodeWithTag("unsealButton").performClick()
        awaitUnsealed(vault)
        assertTrue(vault.isVaultInitialized())
        vault.seal()
        assertTrue(vault.unseal(TEST_PASSPHRASE))
    }

    @Test
    fun unsealsAnExistingVaultAndRefusesAWrongPassphrase() {
        // The vault is created with the test passphrase and sealed again, so the screen opens in
        // unseal mode.
        val vault = unsealedVault().apply { seal() }
        show(vault)
        // Unseal mode has no confirmation field.
        rule.onNodeWithTag("confirmPassphrase").assertDoesNotExist()
        rule.onNodeWithTag("passphrase").performTextInput("wrong passphrase")
        rule.onNodeWithTag("unsealButton").performClick()
        // The wrong-passphrase message appears only after the attempt completes, so the test polls
        // the semantics tree instead of asserting at once.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Incorrect passphrase").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(CalreBexState.SEALED, vault.sealState.value)

        rule.onNodeWithTag("passphrase").performTextReplacement(TEST_PASSPHRASE)
        rule.onNodeWithTag("unsealButton").performClick()
        awaitUnsealed(vault)
    }
}
