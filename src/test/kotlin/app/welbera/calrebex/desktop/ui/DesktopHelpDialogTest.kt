/*
 * Opens the help dialog in English and clicks every help topic in turn, checking that each title
 * then appears twice. It ends by checking that Close calls the dismiss callback.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.welbera.calrebex.desktop.i18n.AppLanguage
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

class DesktopHelpDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun eachTopicOpensItsPage() {
        var dismissed = false
        rule.setContent { DesktopHelpDialog(AppLanguage.EN) { dismissed = true } }
        rule.onNodeWithText("Help & Documentation").assertExists()
        // HelpTopic.entries holds every enum constant, so a topic added later is covered without
        // editing this loop.
        for (topic in HelpTopic.entries) {
            rule.onAllNodesWithText(topic.title)[0].performClick()
            // The chosen title shows twice: in the list and over its page.
            rule.onAllNodesWithText(topic.title).assertCountEquals(2)
        }
        rule.onNodeWithText("Close").performClick()
        assertTrue(dismissed)
    }
}
