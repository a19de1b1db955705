package io.pelvenor.host.election

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlin.reflect.typeOf

internal fun Route.quorumRoute(runtime: QuorumRuntime) {
    post("/quorum") {
        val authorized = runtime.authorize(call.request.headers["X-Pelvenor-Quorum"])
            ?: return@post call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
        val channel = call.receiveNullable<ByteReadChannel>()
            ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
        // Read one byte past the declared size so an oversized body is detected.
        val body = channel.readRemaining(authorized.bodyBytes + 1L).readByteArray()
        if (body.size != authorized.bodyBytes) {
            return@post call.respondText("Request too large", status = HttpStatusCode.PayloadTooLarge)
        }
        val message = runtime.open(body)
        if (
            message == null ||
            message.sender != authorized.sender ||
            message.recipient != authorized.recipient ||
            message.nonce != authorized.nonce ||
            message.operation != authorized.operation
        ) {
            call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            return@post
        }
        val reply = try {
            runtime.receive(message)
        } catch (_: IllegalArgumentException) {
            call.respondText("Invalid request", status = HttpStatusCode.BadRequest)
            return@post
        }
            ?: return@post call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
        val sealed = runtime.seal(reply)
        call.respondBytes(sealed, ContentType.Application.OctetStream)
    }
}
