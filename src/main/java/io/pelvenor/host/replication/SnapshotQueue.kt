/*
 * Holds one queue record as flat, serializable fields, letting kotlinx.serialization encode and
 * decode it unchanged.
 */
package io.pelvenor.host.replication

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotQueue(
    val id: String, val name: String, val slug: String, val status: String,
    val nextTicketNumber: Long, val locationId: String,
    val createdAt: String, val updatedAt: String,
)
