package io.pelvenor.host.server

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.replication.replicationRoute
import io.pelvenor.host.replication.replicationSnapshotRoute
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.plugins.statuspages.exception
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import kotlin.time.Duration.Companion.seconds

/**
 * Configures the Ktor Application for the KDS host process.
 *
 * All plugins (ContentNegotiation, WebSockets, CORS, StatusPages) and routes
 * (trpcRoutes, webSocketRoutes) are installed here.  The function is a plain
 * `Application.() -> Unit` suitable for use as Ktor's `module` parameter.
 *
 * @param db              Database handle.
 * @param eventBus        In-process event bus shared with tRPC mutation handlers.
 * @param rateLimiter     Mutation rate limiter.
 * @param options         Optional subsystems — replay logger, replication bus + auth,
 *                        connection tracker, and the eligible-peer-hash provider for
 *                        the snapshot route.
 */
fun configureServer(
    db: HostDatabase,
    eventBus: EventBus,
    rateLimiter: RateLimiter = RateLimiter(),
    options: ServerOptions = ServerOptions(),
): Application.() -> Unit = {
    val replayLogger = options.replayLogger
    val replicationBus = options.replicationBus
    val replicationAuth = options.replicationAuth
    val connectionTracker = options.connectionTracker
    val hostEligibleHashesProvider = options.hostEligibleHashesProvider

    install(ContentNegotiation) {
        json(hostJson)
    }

    install(WebSockets) {
        pingPeriod = 30.seconds
        maxFrameSize = 64 * 1024L
    }

    // Scope CORS to the app origins + dev localhost ports.
    install(CORS) {
        allowHost("desk.orders.example", schemes = listOf("https"))
        allowHost("display.orders.example", schemes = listOf("https"))
        allowHost("kiosk.orders.example", schemes = listOf("https"))
        allowHost("customer.orders.example", schemes = listOf("https"))
        allowHost("admin.orders.example", schemes = listOf("https"))
        // Allow dev-server origins (http scheme) for local development.
        (5100..5107).forEach { port ->
            allowHost("localhost:$port", schemes = listOf("http"))
            allowHost("127.0.0.1:$port", schemes = listOf("http"))
        }
        allowHeader(HttpHeaders.ContentType)
        allowHeader(HttpHeaders.Authorization)
        allowMethod(HttpMethod.Get)
        allowMethod(HttpMethod.Post)
        allowMethod(HttpMethod.Options)
        allowCredentials = true
    }

    install(StatusPages) {
        exception<Throwable> { call, cause ->
            // Extract just the path portion of the tRPC URI, keep only printable ASCII
            // and cap the result at 64 chars.
            val rawPath = call.request.path()
            val safePath = sanitiseTrpcPath(rawPath)
            val body = wrapError(
                TrpcError(
                    code = TrpcCode.INTERNAL_SERVER_ERROR,
                    message = cause.message ?: "Internal server error",
                    path = safePath,
                ),
            )
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(
                hostJson.encodeToString(
                    kotlinx.serialization.json.JsonObject.serializer(),
                    body,
                ),
            )
        }
    }

    routing {
        trpcRoutes(db, eventBus, rateLimiter, replayLogger, replicationBus)

        // Live order-status WebSocket.
        // Must be registered inside routing {} so the WebSocket upgrade plugin is available.
        webSocketRoutes(eventBus, connectionTracker, db)

        // LAN replication routes. Only registered when a ReplicationBus is supplied.
        if (replicationBus != null) {
            replicationRoute(replicationBus, replicationAuth)
            replicationSnapshotRoute(db, replicationAuth, hostEligibleHashesProvider)
        }

        bridgeJsRoute()
    }
}

/**
 * Sanitises a raw HTTP request path for safe inclusion in error response bodies.
 *
 * Strips the `/trpc/` prefix (not meaningful in an error context), keeps only printable
 * ASCII characters (U+0020..U+007E, so newline/CR, NUL and DEL are removed),
 * and truncates to 64 characters to bound the size of error payloads.
 */
internal fun sanitiseTrpcPath(rawPath: String): String {
    return rawPath
        .removePrefix("/trpc/")
        // Keep only printable ASCII: control characters, DEL and non-ASCII chars are dropped.
        .filter { ch -> ch.code >= 0x20 && ch.code < 0x7F }
        .take(64)
}
