/*
 * Enum of four origins: share target, clipboard, internal and network sync.
 */
package app.welbera.calrebex.core.model

enum class VaultOrigin {
    SHARE_TARGET,
    CLIPBOARD,
    INTERNAL,
    NETWORK_SYNC,
}
