/*
 * Checks that each control in the settings dialog writes to the place where that setting lives.
 * Language and lock timeout go back through callbacks, the deletion default goes into vault state
 * saved under the home folder, and launch-on-startup and start-minimized go into the autostart
 * file. The language is held in Compose state so the dialog recomposes in the new language. The
 * minutes value is a plain variable that only the assertions read.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.welbera.calrebex.desktop.DesktopStartupManager
import app.welbera.calrebex.desktop.i18n.AppLanguage
import app.welbera.calrebex.testing.newTestHome
import app.welbera.calrebex.testing.vaultStateIn
import java.io.File
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test

class DesktopSettingsDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun eachSettingReachesItsOwner() {
        val home = newTestHome()
        val vault = vaultStateIn(home)
        var language by mutableStateOf(AppLanguage.EN)
        var minutes = 5
        rule.setContent {
            DesktopSettingsDialog(vault, language, { language = it }, minutes, { minutes = it }, {})
        }

        // Language and timeout go back to Main, which relabels its texts from the new language.
        rule.onNodeWithTag("language").performClick()
        rule.onNodeWithText("Español").performClick()
        assertEquals(AppLanguage.ES, language)
        // Seeing the Spanish title proves the dialog recomposed with the new language that was
        // passed back in.
        rule.onNodeWithText("Ajustes").assertExists()
        rule.onNodeWithTag("timeout").performClick()
        rule.onNodeWithText("1 minuto").performClick()
        assertEquals(1, minutes)

        // The deletion default is stored in the vault folder, so a new state reads it back.
        val propagate = vault.defaultPropagateDeletion.value
        rule.onNodeWithTag("propagateDeletion").performClick()
        assertEquals(!propagate, vault.defaultPropagateDeletion.value)
        // A second state opened on the same home reads the flipped value, so the toggle was
        // persisted and not only held in memory.
        assertEquals(!propagate, vaultStateIn(home).defaultPropagateDeletion.value)

        // Launch on startup writes and removes the autostart entry under this home.
        val entry = File(home, ".config/autostart/calrebex.desktop")
        // The starting values are read instead of assumed, so the assertions hold whichever way
        // the autostart state begins.
        val launch = DesktopStartupManager.isLaunchOnStartup
        rule.onNodeWithTag("launchOnStartup").performClick()
        assertEquals(!launch, entry.exists())
        rule.onNodeWithTag("launchOnStartup").performClick()
        assertEquals(launch, entry.exists())
        // If the entry started absent, it is gone again after two clicks, so one more click
        // creates it for the minimized check to read.
        if (!launch) rule.onNodeWithTag("launchOnStartup").performClick()
        val minimized = DesktopStartupManager.isStartMinimized
        rule.onNodeWithTag("startMinimized").performClick()
        // With the entry present, start-minimized is shown by whether the text contains a
        // --minimized argument.
        assertEquals(!minimized, entry.readText().contains("--minimized"))
    }
}
