/*
 * Enumerates four clipboard content kinds: text, URI, image URI, or unknown.
 */
package app.welbera.calrebex.core.model

enum class ClipboardContentKind {
    TEXT,
    URI,
    IMAGE_URI,
    UNKNOWN
}
