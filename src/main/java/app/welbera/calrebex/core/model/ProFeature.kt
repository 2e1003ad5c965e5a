/*
 * Declares eleven fixed constants, one per named capability; declaration order sets each
 * constant's ordinal.
 */
package app.welbera.calrebex.core.model

enum class ProFeature {
    UNLIMITED_VAULT_SIZE,
    UNLIMITED_FOLDERS,
    CUSTOM_AUTO_SEAL,
    STEALTH_MODE,
    BREAK_IN_ALERTS,
    SECURE_CAMERA,
    METADATA_STRIPPING,
    OUTBOUND_APP_BLOCKING,
    UNLIMITED_INGEST_QUEUE,
    PRIORITY_THUMBNAILS,
    AD_FREE,
}
