/*
 * Defines the two backend sources and the lowercase strings they serialize to.
 */
package io.pelvenor.host

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the encoded values as "cloud" and "local", so renaming a constant leaves
 * encoded data unchanged.
 */
@Serializable
enum class BackendSource {
    /** Cloud backend. */
    @SerialName("cloud")
    Cloud,

    /** Local backend. */
    @SerialName("local")
    Local,
}
