/*
 * Holds user-facing labels for the desktop app as one immutable value, grouped by screen: lock
 * screen, sidebar, toolbar and search, context menu, confirmation dialogs and settings. Each field
 * defaults to English text, so calling the constructor with no arguments yields a full English
 * set. A variant can override only some fields and keep the English defaults for the rest.
 */
package app.welbera.calrebex.desktop.i18n

/**
 * Because all fields are Strings with defaults, pass overrides by name, as in
 * Translation(lockVault = "..."); positional arguments would compile even if the order is wrong
 * and put text under the wrong label. Being a data class, copy(delete = "...") changes one label
 * and keeps all the others. The min1 to minNever fields are display text only and hold no timeout
 * values.
 */
data class Translation(
    // Auth / Lock screen
    val appName: String = "CalreBex",
    val unlockVault: String = "Unseal Vault",
    val createVault: String = "Create New Vault",
    val masterPassphrase: String = "Enter Master Passphrase",
    val confirmPassphrase: String = "Confirm Master Passphrase",
    val btnUnlock: String = "Unlock Vault",
    val btnCreate: String = "Create & Encrypt Vault",
    val incorrectPassphrase: String = "Incorrect passphrase",
    
    // Dashboard sidebar
    val allFiles: String = "All Items",
    val photos: String = "Pictures",
    val videos: String = "Videos",
    val documents: String = "Documents",
    val audio: String = "Audio",
    val general: String = "General",
    val lanSync: String = "LAN Sync",
    val activityQueue: String = "Activity Queue",
    val changePassword: String = "Change Password",
    val exportBackup: String = "Export Backup",
    val restoreBackup: String = "Restore Backup",
    val lockVault: String = "Lock Vault",
    
    // Dashboard Toolbar / Search
    val searchEncryptedFiles: String = "Search encrypted items...",
    val addFile: String = "Add File",
    val noFilesFound: String = "No encrypted files found in this view",
    
    // Context Menu
    val openWithDefault: String = "Open with Default App",
    val exportFile: String = "Export File...",
    val deleteFile: String = "Delete Item",
    
    // Confirmation Dialogs
    val confirmDeleteTitle: String = "Delete Encrypted Item?",
    val confirmDeleteDescription: String = "Are you sure you want to delete this item? This action is permanent and cannot be undone.",
    val delete: String = "Delete",
    val cancel: String = "Cancel",
    val close: String = "Close",
    
    // Settings Panel
    val settings: String = "Settings",
    val helpAndDocs: String = "Help & Documentation",
    val about: String = "About CalreBex",
    val autoLockTimeout: String = "Auto-Seal Idle Timeout",
    val min1: String = "1 minute",
    val min5: String = "5 minutes",
    val min15: String = "15 minutes",
    val min30: String = "30 minutes",
    val minNever: String = "Never (Disabled)",
    val language: String = "App Language",
    val storageLocation: String = "Vault Storage Location",
    val clearLogs: String = "Clear Logs",
    val noActivity: String = "No activity recorded yet in queue"
)
