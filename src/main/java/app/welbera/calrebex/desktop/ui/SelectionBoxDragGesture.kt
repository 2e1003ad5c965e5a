package app.welbera.calrebex.desktop.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed

/**
 * Rubber band (marquee) multi-selection drag gesture.
 */
internal suspend fun AwaitPointerEventScope.selectionBoxDragGesture(
    itemBoundsMap: Map<Long, Rect>,
    selectedItemIds: MutableState<Set<Long>>,
    initialSelectionOnDragStart: MutableState<Set<Long>>,
    selectionBoxStart: MutableState<Offset?>,
    selectionBoxEnd: MutableState<Offset?>,
    lastSelectedIndex: MutableState<Int?>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // No rubber band selection for a right mouse click
    val isSecondary = (down.type == PointerType.Mouse && currentEvent.buttons.isSecondaryPressed)
    // A right-click returns before any state is touched, so the selection and marquee stay as they
    // were.
    if (isSecondary) return

    // Determine whether Shift / Ctrl / Cmd modifiers are active when the drag starts
    val modifiers = currentEvent.keyboardModifiers
    // Modifiers are read once at press time, so pressing or releasing them mid-drag has no effect.
    // Ctrl, Cmd and Shift all behave the same here.
    val isCtrlOrMeta = modifiers.isCtrlPressed || modifiers.isMetaPressed
    val isShift = modifiers.isShiftPressed

    val startPos = down.position

    // Keep the current selection when a modifier is held so the drag adds to it
    initialSelectionOnDragStart.value =
        if (isCtrlOrMeta || isShift) selectedItemIds.value else emptySet()

    var currentPos = startPos
    var dragged = false

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        // The loop ends on the first event with the pointer up, or on an event with no change.
        if (change == null || !change.pressed) break

        currentPos = change.position
        val dx = Math.abs(currentPos.x - startPos.x)
        val dy = Math.abs(currentPos.y - startPos.y)
        // Each axis is checked separately, not the diagonal distance. For example, (10,10) to
        // (14,13) is still a click, while (10,10) to (15,10) starts the drag.
        if (dx > 4f || dy > 4f) {
            dragged = true
            // Set the marquee box corners
            selectionBoxStart.value = startPos
            selectionBoxEnd.value = currentPos

            // Calculate item intersections with the rubber band rectangle
            val rect = Rect(
                Math.min(startPos.x, currentPos.x),
                Math.min(startPos.y, currentPos.y),
                Math.max(startPos.x, currentPos.x),
                Math.max(startPos.y, currentPos.y)
            )

            // Overlaps includes partial intersection, so an item the box only touches is selected
            // too.
            val enclosedIds = itemBoundsMap.mapNotNull { (id, bounds) ->
                if (rect.overlaps(bounds)) id else null
            }.toSet()
            // The set is rebuilt from the drag-start snapshot on every move. Items the box leaves
            // again drop out unless they were selected before the drag.
            selectedItemIds.value = initialSelectionOnDragStart.value + enclosedIds
        }
    }

    // Plain click without a drag
    if (!dragged) {
        // A plain click on an item, or any click with a modifier held, leaves the selection
        // unchanged.
        val clickedOnItem = itemBoundsMap.values.any { it.contains(startPos) }
        if (!clickedOnItem) {
            if (!isCtrlOrMeta && !isShift) {
                // Click on empty space without modifiers: clear selection
                selectedItemIds.value = emptySet()
                lastSelectedIndex.value = null
            }
        }
    }

    // Pointer released: clear the marquee box
    selectionBoxStart.value = null
    selectionBoxEnd.value = null
    // The snapshot is reset after every gesture so it is never merged into the next drag.
    initialSelectionOnDragStart.value = emptySet()
}
