package app.welbera.calrebex.desktop

/**
 * Desktop JVM build metadata and brand constants.
 */
object DesktopBuildConfig {
    /**
     * The last part of VERSION_NAME equals VERSION_CODE, 278.
     */
    const val VERSION_CODE: Int = 278
    const val VERSION_NAME: String = "1.0.278"

    const val APP_NAME: String = "CalreBex Desktop"

    const val COPYRIGHT: String = "© 2026 Example Labs. All rights reserved."
}
