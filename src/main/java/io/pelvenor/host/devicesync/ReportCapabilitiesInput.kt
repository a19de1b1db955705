/*
 * Serializable payload of capability strings, plus an app version that may be left out and then
 * defaults to null.
 */
package io.pelvenor.host.devicesync

import kotlinx.serialization.Serializable

@Serializable
data class ReportCapabilitiesInput(
    val capabilities: List<String>,
    val appVersion: String? = null,
)
