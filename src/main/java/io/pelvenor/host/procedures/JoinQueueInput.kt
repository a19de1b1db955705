/*
 * JSON input of joinQueue: the queue in which a new ticket is issued.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class JoinQueueInput(val queueId: String)
