package io.pelvenor.host

import kotlinx.serialization.Serializable

// Pinned expectation for one local storage volume. `birth`, `location`,
// `session` and `cluster` identify the volume; `periods` carries its tags.
// `initialized` stays false until the volume has been initialized and is
// omitted from the serialized form while it still holds that default.
@Serializable
data class ExpectedStorage(
    val birth: String,
    val location: String,
    val session: String,
    val cluster: String?,
    val periods: Set<String>,
    val initialized: Boolean = false,
)
