/*
 * Pairs a queue id with an accepted flag and a message.
 */
package app.welbera.calrebex.core.model

data class IngestResult(
    val queueId: Long,
    val accepted: Boolean,
    val message: String,
)
