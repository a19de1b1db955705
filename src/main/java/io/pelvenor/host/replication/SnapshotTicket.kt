/*
 * One ticket in a replication snapshot, with its number kept as a Long and its caller optional.
 */
package io.pelvenor.host.replication

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotTicket(
    val id: String, val queueId: String, val number: Long, val hash: String, val status: String,
    val calledByDeviceSessionId: String? = null,
    val createdAt: String, val updatedAt: String,
)
