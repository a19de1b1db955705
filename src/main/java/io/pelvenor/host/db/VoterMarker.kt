package io.pelvenor.host.db

import kotlinx.serialization.Serializable

/**
 * The voter's durable accepted position: its identity, the current term and the vote cast in it.
 */
@Serializable
internal data class VoterMarker(val identity: String, val term: Long, val votedFor: String?)
