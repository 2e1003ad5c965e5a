/*
 * Saves and restores the window's placement, position and size as JSON in a hidden file inside the
 * given storage directory. Loading falls back to a 1100 by 720 floating window when the file is
 * missing, empty or fails to parse, and unknown JSON keys are ignored.
 */
package app.welbera.calrebex.desktop.state

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object DesktopWindowStateManager {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    private fun getStateFile(storageDir: File): File {
        return File(storageDir, ".vault_window_state.json")
    }

    fun loadWindowState(storageDir: File): WindowState {
        val stateFile = getStateFile(storageDir)
        // Safe default size
        val defaultSize = WindowState(
            width = 1100.dp,
            height = 720.dp
        )
        if (!stateFile.exists() || stateFile.length() == 0L) return defaultSize

        return try {
            val jsonString = stateFile.readText()
            val stored = json.decodeFromString<StoredWindowState>(jsonString)

            // isMinimized is forced to false, so a restored window never starts minimized.
            WindowState(
                placement = if (stored.isMaximized) WindowPlacement.Maximized else WindowPlacement.Floating,
                isMinimized = false,
                position = if (stored.x != null && stored.y != null) {
                    WindowPosition(stored.x.dp, stored.y.dp)
                } else {
                    WindowPosition.PlatformDefault
                },
                size = DpSize(stored.width.dp, stored.height.dp)
            )
        } catch (e: Exception) {
            defaultSize
        }
    }

    fun saveWindowState(storageDir: File, state: WindowState) {
        try {
            val isMax = state.placement == WindowPlacement.Maximized
            // Only absolute positions yield coordinates; any other position is saved with null x
            // and y.
            val posX = (state.position as? WindowPosition.Absolute)?.x?.value
            val posY = (state.position as? WindowPosition.Absolute)?.y?.value
            val w = state.size.width.value
            val h = state.size.height.value

            val stored = StoredWindowState(
                x = posX,
                y = posY,
                width = if (w > 200f) w else 1100f,
                height = if (h > 200f) h else 720f,
                isMaximized = isMax
            )

            val stateFile = getStateFile(storageDir)
            stateFile.writeText(json.encodeToString(stored))
        } catch (e: Exception) {
            // Failures are only printed, so a failed save never reaches the caller.
            e.printStackTrace()
        }
    }
}
