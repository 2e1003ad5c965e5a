/*
 * Renders the about dialog on its own and checks its fixed texts and the logo, found by its
 * content description. It also checks that the Close button runs the dismiss callback passed in.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

class DesktopAboutDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsNameVersionCopyrightAndLogo() {
        var dismissed = false
        // The callback only sets a local flag, so the final assertion shows that Close reached the
        // caller.
        rule.setContent { DesktopAboutDialog { dismissed = true } }
        rule.onNodeWithText("CalreBex Desktop").assertExists()
        rule.onNodeWithText("Version 1.0.278").assertExists()
        rule.onNodeWithText("© 2026 Example Labs. All rights reserved.").assertExists()
        // The logo renders only when /icons/brand_icon.png is on the classpath.
        rule.onNodeWithContentDescription("CalreBex Logo").assertExists()
        rule.onNodeWithText("Close").performClick()
        assertTrue(dismissed)
    }
}
