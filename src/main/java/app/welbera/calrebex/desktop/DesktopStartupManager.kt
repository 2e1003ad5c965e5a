/*
 * Keeps three user preferences in the Java Preferences store and keeps an OS autostart entry in
 * line with two of them. On Linux the entry is a .desktop file in ~/.config/autostart. On Windows
 * it is a value under the current user's Run registry key, written with the reg tool. Setting
 * launch-on-startup writes or removes the entry, and setting start-minimized rewrites it while
 * autostart is on, so the --minimized flag follows the preference. Other systems store the
 * preferences but get no entry.
 */
package app.welbera.calrebex.desktop

import java.io.File
import java.util.prefs.Preferences

object DesktopStartupManager {

    /**
     * Node taken from this class's package, so all three keys live under
     * /app/welbera/calrebex/desktop.
     */
    private val prefs: Preferences = Preferences.userNodeForPackage(DesktopStartupManager::class.java)

    private const val PREF_LAUNCH_ON_STARTUP = "launch_on_startup"
    private const val PREF_START_MINIMIZED = "start_minimized"
    private const val PREF_REMEMBER_LAST_PATH = "remember_last_path"

    private val isLinux: Boolean = System.getProperty("os.name").lowercase().let {
        it.contains("linux") || it.contains("nix") || it.contains("nux")
    }

    private val isWindows: Boolean = System.getProperty("os.name").lowercase().contains("win")

    /**
     * This init block comes after prefs, isLinux and isWindows, so all three are set when it runs;
     * it rewrites the entry on load, which also refreshes the executable path it points to.
     */
    init {
        // Refresh the autostart entry on every load while the option is enabled
        if (isLaunchOnStartup) registerAutostart()
    }

    /**
     * Defaults to true, so the first load on a fresh profile creates the autostart entry.
     */
    var isLaunchOnStartup: Boolean
        get() = prefs.getBoolean(PREF_LAUNCH_ON_STARTUP, true)
        set(value) {
            prefs.putBoolean(PREF_LAUNCH_ON_STARTUP, value)
            if (value) registerAutostart() else unregisterAutostart()
        }

    var isStartMinimized: Boolean
        get() = prefs.getBoolean(PREF_START_MINIMIZED, true)
        set(value) {
            prefs.putBoolean(PREF_START_MINIMIZED, value)
            // The flag is part of the Exec line or registry value, so the entry is rewritten; with
            // autostart off there is no entry to update.
            if (isLaunchOnStartup) registerAutostart()
        }

    var isRememberLastPath: Boolean
        get() = prefs.getBoolean(PREF_REMEMBER_LAST_PATH, false)
        set(value) {
            prefs.putBoolean(PREF_REMEMBER_LAST_PATH, value)
        }

    /**
     * Linux is checked first; when neither OS matches, nothing is done.
     */
    private fun registerAutostart() {
        when {
            isLinux -> registerLinuxAutostart()
            isWindows -> registerWindowsAutostart()
        }
    }

    private fun unregisterAutostart() {
        when {
            isLinux -> unregisterLinuxAutostart()
            isWindows -> unregisterWindowsAutostart()
        }
    }

    private val linuxAutostartDir: File
        get() = File(System.getProperty("user.home"), ".config/autostart")

    private val linuxDesktopFile: File
        get() = File(linuxAutostartDir, "calrebex.desktop")

    private fun registerLinuxAutostart() {
        try {
            linuxAutostartDir.mkdirs()
            val execPath = resolveLinuxExecCommand()
            val minimizedFlag = if (isStartMinimized) " --minimized" else ""

            // trimMargin strips everything up to each '|'. Exec becomes, for example,
            // "/usr/bin/calrebex --minimized".
            val desktopContent = """
                |[Desktop Entry]
                |Type=Application
                |Name=CalreBex
                |Comment=Zero-Knowledge Encrypted Vault
                |Exec=$execPath$minimizedFlag
                |Icon=calrebex
                |Terminal=false
                |StartupNotify=false
                |Categories=Utility;Security;
                |X-GNOME-Autostart-enabled=true
            """.trimMargin()

            // writeText replaces any existing file, so repeated registration leaves one current
            // entry.
            linuxDesktopFile.writeText(desktopContent)
        } catch (ex: Exception) {
            // A failure is only printed; the preference stays saved even when no entry was
            // written.
            System.err.println("[StartupManager] Failed to create Linux autostart entry: ${ex.message}")
        }
    }

    private fun unregisterLinuxAutostart() {
        try {
            if (linuxDesktopFile.exists()) {
                linuxDesktopFile.delete()
            }
        } catch (ex: Exception) {
            System.err.println("[StartupManager] Failed to remove Linux autostart entry: ${ex.message}")
        }
    }

    /**
     * Returns the first existing, executable launcher among fixed install paths. Otherwise it
     * returns a java -jar command when the code runs from a .jar, and otherwise the bare command
     * name.
     */
    private fun resolveLinuxExecCommand(): String {
        val commonPaths = listOf(
            "/usr/bin/calrebex",
            "/usr/local/bin/calrebex",
            "/opt/calrebex/bin/CalreBex",
            File(System.getProperty("user.home"), ".local/bin/calrebex").absolutePath
        )
        for (path in commonPaths) {
            if (File(path).exists() && File(path).canExecute()) return path
        }

        val jarPath = try {
            // The code source location is the jar or class directory; any failure here gives null
            // and leads to the bare-name fallback.
            File(DesktopStartupManager::class.java.protectionDomain.codeSource.location.toURI()).absolutePath
        } catch (_: Exception) { null }

        return if (jarPath != null && jarPath.endsWith(".jar")) {
            "java -jar $jarPath"
        } else {
            "calrebex"
        }
    }

    private fun registerWindowsAutostart() {
        try {
            val execPath = resolveWindowsExecCommand()
            val minimizedFlag = if (isStartMinimized) " --minimized" else ""
            // The command comes with its paths quoted so spaces survive, and the flag goes after it,
            // e.g. "\"C:\\X\\CalreBex.exe\" --minimized".
            val fullCommand = "$execPath$minimizedFlag"

            val runtime = Runtime.getRuntime()
            // The /f switch makes reg overwrite an existing CalreBex value without a prompt.
            runtime.exec(
                arrayOf(
                    "reg", "add",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
                    "/v", "CalreBex",
                    "/t", "REG_SZ",
                    "/d", fullCommand,
                    "/f"
                )
            )
        } catch (ex: Exception) {
            System.err.println("[StartupManager] Failed to create Windows registry autostart: ${ex.message}")
        }
    }

    private fun unregisterWindowsAutostart() {
        try {
            val runtime = Runtime.getRuntime()
            runtime.exec(
                arrayOf(
                    "reg", "delete",
                    "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run",
                    "/v", "CalreBex",
                    "/f"
                )
            )
        } catch (ex: Exception) {
            System.err.println("[StartupManager] Failed to remove Windows registry autostart: ${ex.message}")
        }
    }

    /**
     * A found path is wrapped in quotes; javaw starts the jar without a console window. An unset
     * LOCALAPPDATA roots the first candidate at \CalreBex, and an unset ProgramFiles falls back to
     * C:\Program Files.
     */
    private fun resolveWindowsExecCommand(): String {
        val localAppData = System.getenv("LOCALAPPDATA") ?: ""
        val programFiles = System.getenv("ProgramFiles") ?: "C:\\Program Files"

        val candidates = listOf(
            "$localAppData\\CalreBex\\CalreBex.exe",
            "$programFiles\\CalreBex\\CalreBex.exe"
        )
        for (path in candidates) {
            if (File(path).exists()) return "\"$path\""
        }

        val jarPath = try {
            File(DesktopStartupManager::class.java.protectionDomain.codeSource.location.toURI()).absolutePath
        } catch (_: Exception) { null }

        return if (jarPath != null && jarPath.endsWith(".jar")) {
            "javaw -jar \"$jarPath\""
        } else {
            "CalreBex.exe"
        }
    }
}
