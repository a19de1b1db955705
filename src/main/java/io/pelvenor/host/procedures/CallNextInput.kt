/*
 * JSON input of callNext: the queue whose oldest waiting ticket gets called.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class CallNextInput(val queueId: String)
