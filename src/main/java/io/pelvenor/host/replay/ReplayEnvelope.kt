/*
 * Carries one procedure call as a serializable value, pairing untyped JSON input with a key,
 * device, term and origin time.
 */
package io.pelvenor.host.replay

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The last three fields default to null, so decoding accepts input without them, while every other
 * field must be present.
 */
@Serializable
data class ReplayEnvelope(
    val idempotencyKey: String,
    val hostDeviceSid: String,
    val term: Long,
    val procedure: String,
    val input: JsonElement,
    val originatedAt: String,
    val assertedTerm: Long? = null,
    val epochId: String? = null,
    val capabilities: List<String>? = null,
)
