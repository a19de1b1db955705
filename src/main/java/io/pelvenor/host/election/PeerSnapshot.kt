/*
 * Holds one peer's session id, term, optional priority and epoch id.
 */
package io.pelvenor.host.election

data class PeerSnapshot(
    val deviceSessionId: String,
    val term: Long,
    val priority: Int?,
    val epochId: String? = null,
)
