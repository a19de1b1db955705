/*
 * Builds the JSON bodies sent to clients: a success envelope that nests the payload under
 * result.data, and an error envelope built from a TrpcError's message, code and path; wrapNull is
 * a ready JSON null.
 */
package io.pelvenor.host.server

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** JSON `null` literal. */
val wrapNull: JsonElement = JsonNull

/** Build a success envelope: `{"result":{"data": <payload>}}`. */
fun wrapSuccess(data: JsonElement): JsonObject = buildJsonObject {
    put("result", buildJsonObject {
        put("data", data)
    })
}

/** Build an error envelope. */
fun wrapError(err: TrpcError): JsonObject = buildJsonObject {
    put("error", buildJsonObject {
        put("message", JsonPrimitive(err.message))
        // The numeric code sits at the error's top level, while the enum name and HTTP status go
        // under data.
        put("code", JsonPrimitive(err.code.numeric))
        put("data", buildJsonObject {
            put("code", JsonPrimitive(err.code.name))
            put("httpStatus", JsonPrimitive(err.code.httpStatus))
            // Path is always a string, since TrpcError.path is non-null.
            put("path", JsonPrimitive(err.path))
        })
    })
}
