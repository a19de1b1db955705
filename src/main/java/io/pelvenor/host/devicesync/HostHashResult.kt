/*
 * Serializable wrapper holding an optional list of HostHashEntry values.
 */
package io.pelvenor.host.devicesync

import kotlinx.serialization.Serializable

/**
 * Because data defaults to null, the field may be absent when decoding.
 */
@Serializable
data class HostHashResult(val data: List<HostHashEntry>? = null)
