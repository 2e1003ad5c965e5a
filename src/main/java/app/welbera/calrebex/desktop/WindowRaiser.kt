/*
 * Acts only when showWindowRequest is positive. It restores a minimized frame, shows it, pins it
 * on top to bring it forward, and then unpins it and clears the raise flag.
 */
package app.welbera.calrebex.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Frame
import kotlinx.coroutines.delay

private suspend fun FrameWindowScope.raiseWindow(
    showWindowRequest: MutableIntState,
    shouldRaiseWindow: MutableState<Boolean>,
) {
    if (showWindowRequest.intValue > 0) {
        // Bring to front:
        if ((window.extendedState and Frame.ICONIFIED) != 0) {
            // Clears only the ICONIFIED bit, so a maximized state kept in the other bits survives.
            window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
        }
        window.isVisible = true
        window.isAlwaysOnTop = true
        window.toFront()
        window.requestFocus()

        delay(250)
        // Always-on-top is held for 250 ms and then released, so the window does not stay pinned
        // above other windows.
        window.isAlwaysOnTop = false
        shouldRaiseWindow.value = false
    }
}
