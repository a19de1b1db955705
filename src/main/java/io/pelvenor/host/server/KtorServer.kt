/*
 * Builds the host's Ktor application setup: configureServer returns a lambda that first installs
 * plugins through installHostPlugins and then registers the tRPC, WebSocket, quorum, local backend
 * proof and bridge script routes. installHostPlugins stores the local authentication in
 * application attributes, enables JSON content negotiation, sets WebSocket ping and frame limits,
 * restricts CORS to listed origins and turns any uncaught exception into a tRPC-style 500
 * response. sanitiseTrpcPath shortens request paths for those error bodies.
 */
package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.election.quorumRoute
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.util.AttributeKey
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.JsonObject

/**
 * Key under which installHostPlugins stores the authentication object, so request handlers can
 * read it back from the application attributes.
 */
val LOCAL_AUTHENTICATION =
    AttributeKey<LocalDeviceAuthentication>("pelvenor-local-authentication")

fun configureServer(
    db: HostDatabase,
    eventBus: EventBus,
    authentication: LocalDeviceAuthentication,
    options: ServerOptions,
    rateLimiter: RateLimiter = RateLimiter(),
): Application.() -> Unit = {
    installHostPlugins(authentication)
    routing {
        trpcRoutes(db, rateLimiter, options.quorumRuntime, options.quorumCommands)
        webSocketRoutes(eventBus, options.connectionTracker, db)
        quorumRoute(options.quorumRuntime)
        // The predicate passed here is true when the cloud is reachable or when the quorum command
        // baseline is not yet ready.
        localBackendProofRoute(authentication, options.quorumRuntime) {
            options.cloudReachable() || !options.quorumCommands.baselineReady
        }
        bridgeJsRoute()
    }
}

fun Application.installHostPlugins(authentication: LocalDeviceAuthentication) {
    attributes.put(LOCAL_AUTHENTICATION, authentication)
    install(ContentNegotiation) {
        json(hostJson)
    }

    install(WebSockets) {
        // 30 seconds becomes 30000 milliseconds between pings.
        pingPeriodMillis = 30.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
        maxFrameSize = 65536L
    }

    install(CORS) {
        // Explicit allowlist: the five frontend app hosts over HTTPS,
        // plus local dev-server ports 5100-5107 inclusive over HTTP.
        allowHost("desk.frontend.example", schemes = listOf("https"))
        allowHost("display.frontend.example", schemes = listOf("https"))
        allowHost("kiosk.frontend.example", schemes = listOf("https"))
        allowHost("customer.frontend.example", schemes = listOf("https"))
        allowHost("admin.frontend.example", schemes = listOf("https"))
        // Eight ports on two host names add 16 allowed origins.
        for (port in 5100..5107) {
            allowHost("localhost:$port", schemes = listOf("http"))
            allowHost("127.0.0.1:$port", schemes = listOf("http"))
        }
        allowHeader("Content-Type")
        allowHeader("Authorization")
        allowHeader("X-Pelvenor-Reservation-Capability")
        allowMethod(HttpMethod.Get)
        allowMethod(HttpMethod.Post)
        allowMethod(HttpMethod.Options)
        allowCredentials = true
    }

    install(StatusPages) {
        // Catches every Throwable, so any handler failure yields HTTP 500 with the exception
        // message, or a fixed fallback when that message is null; for example a failure on
        // /trpc/host.status reports the path host.status.
        exception<Throwable> { call, cause ->
            val path = sanitiseTrpcPath(call.request.path())
            val error = TrpcError(
                code = TrpcCode.INTERNAL_SERVER_ERROR,
                message = cause.message ?: "Internal server error",
                path = path,
            )
            // The status is set first because respond here receives only the encoded string, not a
            // status.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(hostJson.encodeToString(JsonObject.serializer(), wrapError(error)))
        }
    }
}

// Strips the tRPC prefix, keeps printable ASCII only and caps the length at 64.
fun sanitiseTrpcPath(rawPath: String): String =
    rawPath.removePrefix("/trpc/").filter { it.code in 0x20..0x7e }.take(64)
