/*
 * JSON input of queueSnapshot: the queue whose state is read.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class QueueSnapshotInput(val queueId: String)
