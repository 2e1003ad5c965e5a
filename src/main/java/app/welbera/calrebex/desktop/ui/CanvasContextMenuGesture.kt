package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Gesture handler that opens the canvas context menu at the click position on right-click.
 */
internal suspend fun AwaitPointerEventScope.canvasContextMenuGesture(
    canvasContextMenuOffset: MutableState<Offset>,
    showCanvasContextMenu: MutableState<Boolean>
) {
    // Continuous listener loop for canvas pointer events
    while (true) {
        // Await raw pointer event on the Initial pass
        val event = awaitPointerEvent(PointerEventPass.Initial)

        // Verify this is a Press action with the secondary mouse button set
        if (event.type == PointerEventType.Press &&
            event.buttons.isSecondaryPressed
        ) {
            // Take the click position
            val pos = event.changes.firstOrNull()?.position ?: Offset.Zero
            // If the event carries no pointer change, the menu opens at Offset.Zero, the top-left
            // corner of the canvas.
            canvasContextMenuOffset.value = pos
            // Events are read on the Initial pass, before child elements see them, so the menu
            // opens even when a child consumes the press. The loop never exits by itself and ends
            // only when the enclosing pointer input is cancelled.
            showCanvasContextMenu.value = true
        }
    }
}
