package app.welbera.calrebex.core.model

/**
 * Free-tier limits.
 */
object VaultLimits {
    /** Free-tier max size per file: 100 MB. */
    const val FREE_MAX_FILE_BYTES = 100L * 1_048_576L
    /** Free-tier max total vault size: 1 GB. */
    const val FREE_MAX_VAULT_BYTES = 1_073_741_824L
    /** Free-tier max queue items. */
    const val FREE_MAX_QUEUE_ITEMS = 25
}
