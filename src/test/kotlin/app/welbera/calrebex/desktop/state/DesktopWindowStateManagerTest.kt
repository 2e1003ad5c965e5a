/*
 * Checks the window state round trip. With nothing saved in the directory, loading gives the 1100
 * by 720 dp default size; after a save, the next load returns the saved position and size.
 */
package app.welbera.calrebex.desktop.state

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import app.welbera.calrebex.testing.newTestHome
import kotlin.test.assertEquals
import org.junit.Test

class DesktopWindowStateManagerTest {
    @Test
    fun theNextStartRestoresSizeAndPosition() {
        val dir = newTestHome()
        assertEquals(DpSize(1100.dp, 720.dp), DesktopWindowStateManager.loadWindowState(dir).size)
        DesktopWindowStateManager.saveWindowState(dir, WindowState(position = WindowPosition(40.dp, 60.dp), size = DpSize(900.dp, 650.dp)))
        val restored = DesktopWindowStateManager.loadWindowState(dir)
        assertEquals(WindowPosition(40.dp, 60.dp), restored.position)
        assertEquals(DpSize(900.dp, 650.dp), restored.size)
    }
}
