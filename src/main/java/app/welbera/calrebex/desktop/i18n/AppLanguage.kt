package app.welbera.calrebex.desktop.i18n

/**
 * The languages DesktopStrings holds a Translation for. displayName is what the Settings dialog
 * lists, written in the language itself so a reader can find their own.
 */
enum class AppLanguage(val displayName: String) {
    EN("English"),
    ES("Español"),
    FR("Français"),
    DE("Deutsch"),
    IT("Italiano"),
    PT("Português"),
    JA("日本語"),
    KO("한국어"),
    AR("العربية"),
    HI("हिन्दी")
}
