/*
 * Judges from the extension or MIME type whether a file can be previewed as text, then decodes its
 * bytes as UTF-8 and returns null when the opening characters look binary.
 */
package app.welbera.calrebex.core.model

object TextFilePreview {
    private val extensions = setOf(
        "txt", "md", "json", "xml", "csv", "log", "kt", "java", "py", "c", "cpp", "h",
        "js", "ts", "html", "css", "yaml", "yml", "ini", "conf", "properties", "gradle", "sh",
    )

    private val applicationTypes = setOf(
        "application/json",
        "application/xml",
        "application/javascript",
        "application/yaml",
        "application/x-yaml",
    )

    fun supports(displayName: String, mimeType: String): Boolean {
        // Names without a dot give an empty extension, so "README" can match only through its MIME
        // type.
        val extension = displayName.substringAfterLast('.', "").lowercase()
        // Parameters after ';' are dropped, so "text/plain; charset=utf-8" becomes "text/plain".
        val type = mimeType.substringBefore(';').trim().lowercase()
        return extension in extensions ||
            type.startsWith("text/") ||
            type in applicationTypes ||
            type.endsWith("+json") ||
            type.endsWith("+xml")
    }

    fun decode(bytes: ByteArray): String? {
        val text = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
        // Treat as binary if the first 200 chars contain control characters other than line breaks and tabs.
        return text.take(200)
            .all { !it.isISOControl() || it == '\n' || it == '\r' || it == '\t' }
            .takeIf { it }
            ?.let { text }
    }
}
