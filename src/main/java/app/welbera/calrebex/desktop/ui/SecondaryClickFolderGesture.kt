package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Gesture handler that opens the media folder menu on right-click, or selects the folder on left-click.
 */
internal suspend fun AwaitPointerEventScope.secondaryClickFolderGesture(
    folder: String,
    showMediaFolderMenu: MutableState<Boolean>,
    selectedMediaFolder: MutableState<String>
) {
    // Listen for the initial press and check whether it is a secondary mouse button press
    val down = awaitAnyButtonDown()
    // Button state is read from currentEvent, the event that delivered the down, so it reflects
    // the buttons held at press time. Touch and pen presses are never treated as secondary.
    val isSecondary = down.type == PointerType.Mouse && currentEvent.buttons.isSecondaryPressed

    // Wait for the matching release (or cancellation)
    val up = waitForUpOrCancellation()
    // A null result means the gesture was cancelled or consumed elsewhere, so neither the menu
    // opens nor the selection changes.
    if (up != null) {
        if (isSecondary) {
            // Right-click: open the media folder menu
            showMediaFolderMenu.value = true
        } else {
            // Otherwise select this folder
            selectedMediaFolder.value = folder
        }
    }
}
