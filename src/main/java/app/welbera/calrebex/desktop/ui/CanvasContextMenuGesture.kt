package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Gesture handler that opens the canvas context menu at the click position on right-click.
 *
 * Flow:
 * Loop listening to pointer events on the initial pass:
 *   If a press with the secondary button is detected:
 *     Save its position as the menu offset.
 *     Set showCanvasContextMenu = true to show the menu.
 */
internal suspend fun AwaitPointerEventScope.canvasContextMenuGesture(
    canvasContextMenuOffset: MutableState<Offset>,
    showCanvasContextMenu: MutableState<Boolean>
) {
    // 1. Continuous listener loop for canvas pointer events
    while (true) {
        // 2. Await raw pointer event on the Initial pass
        val event = awaitPointerEvent(PointerEventPass.Initial)

        // 3. Verify this is a Press action with the secondary mouse button set
        if (event.type == PointerEventType.Press &&
            event.buttons.isSecondaryPressed
        ) {
            // 4. Take the click position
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
