/*
 * Tests the single-instance handshake. While the first instance holds the lock file, a second
 * acquire returns null. A show request sent against that lock must then be picked up by
 * pollShowRequests, which sets both window flags and counts exactly one request.
 */
package app.welbera.calrebex.desktop

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import app.welbera.calrebex.desktop.security.DesktopSingleInstance
import app.welbera.calrebex.testing.newTestHome
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Test

class ShowRequestPollerTest {
    /** What main does when it finds the lock taken: ask the first instance to show its window. */
    @Test
    fun aSecondStartShowsTheFirstWindow() = runBlocking {
        val lock = File(newTestHome(), ".desktop.lock")
        DesktopSingleInstance.acquire(lock)!!.use {
            assertNull(DesktopSingleInstance.acquire(lock))
            val visible = mutableStateOf(false)
            val raise = mutableStateOf(false)
            val requests = mutableIntStateOf(0)
            // Launched on Dispatchers.Default so the poller does not share runBlocking's thread
            // with the wait loop below. It is cancelled and joined before the asserts, so the
            // counter cannot change while they run.
            val poller = launch(Dispatchers.Default) { pollShowRequests(lock, visible, raise, requests) }
            DesktopSingleInstance.requestShow(lock)
            // Waits up to 5 s for the first handled request; each yield hands the thread back.
            withTimeout(5_000) { while (requests.intValue == 0) yield() }
            poller.cancelAndJoin()
            assertTrue(visible.value && raise.value)
            assertEquals(1, requests.intValue)
        }
    }
}
