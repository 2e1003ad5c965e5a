/*
 * Total, queued and failed counts for an ingest batch, plus a message.
 */
package app.welbera.calrebex.core.model

data class IngestBatchResult(
    val total: Int,
    val queued: Int,
    val failed: Int,
    val message: String
)
