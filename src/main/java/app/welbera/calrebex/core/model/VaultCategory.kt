package app.welbera.calrebex.core.model

/**
 * High-level categories used to organize files inside the vault.
 */
enum class VaultCategory {
    /**
     * IngestCandidate and IngestPayload each require one of these; neither allows null.
     */
    PICTURES,
    VIDEOS,
    DOCUMENTS,
    AUDIO,
    GENERAL,
}
