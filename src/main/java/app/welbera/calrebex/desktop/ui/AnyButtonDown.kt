package app.welbera.calrebex.desktop.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed

/**
 * On desktop, awaitFirstDown waits for the primary mouse button only, so a right-click never
 * reaches the press handlers that tell it apart. This takes a press of any button, consumed or
 * not, as awaitFirstDown(requireUnconsumed = false) does for touch.
 */
internal suspend fun AwaitPointerEventScope.awaitAnyButtonDown(): PointerInputChange {
    while (true) {
        awaitPointerEvent().changes.firstOrNull { it.changedToDownIgnoreConsumed() }?.let { return it }
    }
}
