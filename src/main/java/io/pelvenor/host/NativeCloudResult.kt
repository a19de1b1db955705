/*
 * Models a cloud call's outcome: returned JSON data, an unreachable endpoint, or a rejection.
 */
package io.pelvenor.host

import kotlinx.serialization.json.JsonElement

public sealed interface NativeCloudResult {
    public data class Success(val data: JsonElement) : NativeCloudResult

    public data object Unreachable : NativeCloudResult

    public data object Rejected : NativeCloudResult
}
