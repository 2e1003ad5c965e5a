/*
 * Reads one press on a vault item card and, once it is released, either opens the context menu
 * through showMenu or reports a click with its modifier flags to onClick. Each call handles a
 * single press and then returns.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed

/**
 * Handles a press on a vault item card, distinguishing left from right
 * clicks and modifier-clicks (Ctrl/Shift).
 */
internal suspend fun AwaitPointerEventScope.vaultItemCardPress(
    onClick: (isCtrlOrMeta: Boolean, isShift: Boolean) -> Unit,
    showMenu: MutableState<Boolean>,
) {
    val down = awaitAnyButtonDown()
    // Only a mouse press with the secondary button down counts as a right-click, so touch and pen
    // presses always go to onClick.
    val isRightClick = down.type == PointerType.Mouse && currentEvent.buttons.isSecondaryPressed
    // Modifiers are read at press time, so releasing Ctrl, Meta or Shift before lifting the button
    // still counts them.
    val isCtrlOrMeta = currentEvent.keyboardModifiers.isCtrlPressed || currentEvent.keyboardModifiers.isMetaPressed
    val isShift = currentEvent.keyboardModifiers.isShiftPressed
    // Null means the gesture was cancelled, and then nothing fires.
    val up = waitForUpOrCancellation()
    if (up != null) {
        // A right-click ignores the modifier flags, so Ctrl+right-click only opens the menu.
        if (isRightClick) showMenu.value = true else onClick(isCtrlOrMeta, isShift)
    }
}
