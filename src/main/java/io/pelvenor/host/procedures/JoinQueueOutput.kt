/*
 * Serializable data pairing a hash string with an integer number.
 */
package io.pelvenor.host.procedures

import kotlinx.serialization.Serializable

@Serializable
data class JoinQueueOutput(
    val hash: String,
    val number: Int
)
