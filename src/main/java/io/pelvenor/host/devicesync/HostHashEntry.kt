/*
 * A serializable entry in the host-eligible list, holding one device token hash.
 */
package io.pelvenor.host.devicesync

import kotlinx.serialization.Serializable

@Serializable
data class HostHashEntry(val tokenHash: String)
