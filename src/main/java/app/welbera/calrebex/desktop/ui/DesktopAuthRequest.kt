package app.welbera.calrebex.desktop.ui

import app.welbera.calrebex.core.sync.model.PeerDevice
import kotlinx.coroutines.CompletableDeferred

/**
 * An unpaired peer asking to sync: the sync dialog shows the PIN and completes decision with the
 * user's Approve (true) or Reject (false).
 */
data class DesktopAuthRequest(
    val peer: PeerDevice,
    val pin: String,
    val decision: CompletableDeferred<Boolean>,
)
