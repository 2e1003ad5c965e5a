/*
 * Checks the single-instance lock file for a pending show request. When one is consumed, passes
 * the visibility, raise and request states to showMainWindow.
 */
package app.welbera.calrebex.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.welbera.calrebex.desktop.security.DesktopSingleInstance
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollShowRequests(
    lockFile: File,
    isWindowVisible: MutableState<Boolean>,
    shouldRaiseWindow: MutableState<Boolean>,
    showWindowRequest: MutableIntState,
) {
    // The loop stops once the scope is cancelled; delay also throws on cancellation.
    while (isActive) {
        if (DesktopSingleInstance.consumeShowRequest(lockFile)) {
            showMainWindow(isWindowVisible, shouldRaiseWindow, showWindowRequest)
        }
        // With 250 ms between checks, a request waits at most about a quarter second plus the
        // check time.
        delay(250)
    }
}
