/*
 * Help topics, each pairing a title with a filled Material icon. The declaration order sets each
 * entry's ordinal and the order that entries() and values() return.
 */
package app.welbera.calrebex.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Sync
import androidx.compose.ui.graphics.vector.ImageVector

enum class HelpTopic(val title: String, val icon: ImageVector) {
    OVERVIEW("Vault Overview & Security", Icons.Filled.Shield),
    BROWSER("Vault Browser & Actions", Icons.Filled.Folder),
    QUEUE("Activity Queue & Ingestion", Icons.Filled.History),
    SYNC("Zero-Knowledge LAN Sync", Icons.Filled.Sync),
    SETTINGS("Settings & Auto-Seal", Icons.Filled.Settings)
}
