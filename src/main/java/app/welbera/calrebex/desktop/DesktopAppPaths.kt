/*
 * Picks the directory where the desktop app keeps its data, using only system properties and
 * environment variables.
 */
package app.welbera.calrebex.desktop

import java.io.File

/**
 * JVM storage path policy:
 * Flatpak uses `$XDG_DATA_HOME/calrebex/`; Windows uses `%LOCALAPPDATA%/CalreBex/`;
 * everything else uses `~/.local/share/calrebex/`.
 */
object DesktopAppPaths {

    fun storageRootDir(): File {
        val home = System.getProperty("user.home")
        val osName = System.getProperty("os.name").lowercase()

        // Flatpak counts only for this exact FLATPAK_ID, and a blank or unset XDG_DATA_HOME falls
        // through to the OS-based choice below.
        val isFlatpak = System.getenv("FLATPAK_ID") == "app.welbera.CalreBex"
        val flatpakDataHome = System.getenv("XDG_DATA_HOME")?.takeIf { isFlatpak && it.isNotBlank() }
        if (flatpakDataHome != null) {
            return File(flatpakDataHome, "calrebex")
        }

        return when {
            osName.contains("win") -> {
                // Without LOCALAPPDATA the root is built from user.home, giving
                // home/AppData/Local/CalreBex.
                val root = System.getenv("LOCALAPPDATA") ?: "$home/AppData/Local"
                File(root, "CalreBex")
            }
            else -> File(home, ".local/share/calrebex")
        }
    }
}
