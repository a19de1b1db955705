/*
 * Configures a Ktor application as a local proxy for the single given origin. It installs
 * WebSockets and a CORS policy for that origin, then hands tRPC GET and POST calls and queue
 * WebSocket sessions under a generation-prefixed path to NativeLocalProxy. The class is itself the
 * module function, so calling it with an Application applies all of this.
 */
package io.pelvenor.host.server

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.net.URI

internal class NativeLocalProxyModule(
    private val origin: URI,
    private val proxy: NativeLocalProxy,
) : suspend (Application) -> Unit {

    override suspend fun invoke(application: Application) {
        with(application) {
            // Caps each WebSocket frame at 1024 * 64 = 65536 bytes.
            install(WebSockets) { maxFrameSize = 1024L * 64 }
            install(CORS) {
                // Only the origin's scheme and raw authority (host with any port) pass the CORS
                // check.
                allowHost(origin.rawAuthority, schemes = listOf(origin.scheme))
                allowHeader(HttpHeaders.Authorization)
                allowHeader(HttpHeaders.ContentType)
                allowHeader("X-Pelvenor-Reservation-Capability")
                allowMethod(HttpMethod.Post)
            }

            routing {
                route("/backend/{generation}") {
                    get("/trpc/{procedure}") { proxy.forward(call, HttpMethod.Get) }
                    post("/trpc/{procedure}") { proxy.forward(call, HttpMethod.Post) }
                    route("/queue/{queueId}/ws") {
                        // Installed inside this route, so the plugin applies only to queue
                        // sockets, not to tRPC calls.
                        install(QueueWsSubprotocolEcho)
                        webSocket { proxy.forwardSocket(this) }
                    }
                }
            }
        }
    }
}
