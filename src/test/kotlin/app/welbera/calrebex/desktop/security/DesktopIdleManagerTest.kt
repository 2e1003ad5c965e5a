/*
 * Runs two idle managers with a 1 s timeout side by side, one left alone and one fed activity, and
 * checks that only the neglected vault gets sealed.
 */
package app.welbera.calrebex.desktop.security

import app.welbera.calrebex.core.model.CalreBexState
import app.welbera.calrebex.testing.unsealedVault
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test

class DesktopIdleManagerTest {
    @Test
    fun sealsAnIdleVaultButNotOneInUse() = runBlocking {
        val idle = unsealedVault()
        val busy = unsealedVault()
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            DesktopIdleManager(idleTimeoutMs = 1_000, onIdleTimeout = { idle.seal() }).start(scope)
            val busyManager = DesktopIdleManager(idleTimeoutMs = 1_000, onIdleTimeout = { busy.seal() })
            busyManager.start(scope)
            // Activity every 200 ms stays well under the 1 s timeout, so the busy manager never
            // sees an idle gap.
            scope.launch { while (true) { busyManager.reportUserActivity(); delay(200) } }
            // The manager looks every 5 s, so the idle vault seals at its first look.
            withTimeout(8_000) { idle.sealState.first { it == CalreBexState.SEALED } }
            assertEquals(CalreBexState.UNSEALED, busy.sealState.value)
        } finally {
            // Cancelling the scope stops both managers and the endless activity loop.
            scope.cancel()
        }
    }
}
