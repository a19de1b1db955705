/*
 * Serializable record pairing a required replication snapshot with optional procedure, term,
 * epoch, idempotency and notification fields.
 */
package io.pelvenor.host.server

import io.pelvenor.host.replication.ReplicationSnapshot
import kotlinx.serialization.Serializable

/**
 * When decoding, only snapshot must be present; every other property takes its default if missing.
 */
@Serializable
data class QuorumCommand(
    val snapshot: ReplicationSnapshot,
    val baseline: Boolean = false,
    val procedure: String? = null,
    val inputJson: String? = null,
    val hostDeviceSid: String? = null,
    val term: Long = 0,
    val epochId: String? = null,
    val idempotencyKey: String? = null,
    val originatedAt: String? = null,
    val notifications: List<CommittedNotification> = emptyList(),
)
