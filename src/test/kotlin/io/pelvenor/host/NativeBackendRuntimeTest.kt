package io.pelvenor.host

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.pelvenor.host.desktop.NativeDesktopState
import io.pelvenor.host.desktop.desktopNativeRuntime
import io.pelvenor.stubs.CloudStandIn
import java.nio.file.Files
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Polls [condition] until it holds, failing after [timeoutMs]. */
suspend fun eventually(timeoutMs: Long = 30_000, condition: suspend () -> Boolean) = withTimeout(timeoutMs) {
    // A condition that throws counts as false, so a refused connection while a server starts
    // simply retries. withTimeout ends the wait by throwing.
    while (!runCatching { condition() }.getOrDefault(false)) delay(100)
}

class NativeBackendRuntimeTest {
    /**
     * WebSockets is installed for the desk socket opened later in the test.
     */
    private val http = HttpClient(CIO) { install(WebSockets) }

    private suspend fun trpc(base: String, procedure: String, body: String, token: String? = null): HttpResponse =
        http.post("$base/trpc/$procedure") {
            token?.let { bearerAuth(it) }
            contentType(ContentType.Application.Json)
            setBody(body)
        }

    /**
     * Unwraps the tRPC envelope's result.data. If any level is missing, the !! operators throw.
     */
    private fun data(response: String) = Json.parseToJsonElement(response).jsonObject["result"]!!.jsonObject["data"]!!.jsonObject

    @Test
    fun `an assigned host serves desks while the cloud is down and replays to it afterwards`() = runBlocking<Unit> {
        val dir = Files.createTempDirectory("nbr").toFile()
        val cloud = CloudStandIn(dir.resolve("cloud")).apply { start() }
        val origin = "http://127.0.0.1:${cloud.port}"
        // mintDevice is called twice: the first device becomes the assigned host and the second
        // acts as a separate desk.
        val (hostId, hostToken) = cloud.mintDevice("desk")
        cloud.assignHost(hostId, 1)
        val (_, deskToken) = cloud.mintDevice("desk")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val desktopState = NativeDesktopState("host", hostToken)
        val runtime = desktopNativeRuntime(
            origin, "http://localhost:5100", desktopState,
            version = "1.8.0", databasePath = dir.resolve("host-backup-host.db").path,
        )
        runtime.start(scope)
        val host = "http://127.0.0.1:8787"
        // The input JSON is URL-encoded into the query string of this GET call.
        val snapshot = "$host/trpc/queueSnapshot?input=" + """{"queueId":"${cloud.queueId}"}""".encodeURLParameter()
        // Hosting, leading, and holding the cloud's baseline: the desk's own token is known locally.
        eventually { runtime.hostedHost.value?.hasQuorum == true && http.get(snapshot) { bearerAuth(deskToken) }.status.value == 200 }

        cloud.stop()
        // Waits until the runtime itself reports the cloud as unreachable before the offline steps
        // begin.
        eventually { !runtime.cloudReachable.value }
        // The list is synchronized because the socket coroutine on Dispatchers.IO appends to it
        // while the test reads it.
        val events = Collections.synchronizedList(mutableListOf<String>())
        val socket = scope.launch {
            http.webSocket("ws://127.0.0.1:8787/queue/${cloud.queueId}/ws?role=desk", request = { bearerAuth(deskToken) }) {
                for (frame in incoming) if (frame is Frame.Text) events += frame.readText()
            }
        }
        // Waiting for the subscription first means the socket is listening before the join's frame
        // is sent.
        eventually { events.any { "queue:subscribed" in it } }
        // joinQueue is sent without a token, while the call and the completion carry the desk
        // token.
        val joined = trpc(host, "joinQueue", """{"queueId":"${cloud.queueId}"}""")
        assertEquals(200, joined.status.value, joined.bodyAsText())
        val hash = data(joined.bodyAsText())["hash"]!!.jsonPrimitive.content
        val called = data(trpc(host, "callNext", """{"queueId":"${cloud.queueId}"}""", deskToken).bodyAsText())
        val ticketId = called["id"]!!.jsonPrimitive.content
        val completed = trpc(host, "completeCurrent", """{"queueId":"${cloud.queueId}","expectedTicketId":"$ticketId"}""", deskToken)
        assertEquals(200, completed.status.value, completed.bodyAsText())
        // The test expects three queue:ticket frames, one for each of the join, the call and the
        // completion.
        eventually { events.count { "queue:ticket" in it } == 3 }
        assertTrue(events.any { "\"joined\"" in it })

        // The cloud comes back on the same data, as a restarted stand-in: it still knows the host and the desk.
        val restarted = CloudStandIn(dir.resolve("cloud")).apply { start(cloud.port) }
        // The longer timeout leaves room for the replay to reach the restarted cloud, whose backup
        // must contain the ticket's hash and a COMPLETED status.
        eventually(45_000) {
            val state = http.get("$origin/trpc/devices.backupSnapshot") { bearerAuth(deskToken) }.bodyAsText()
            hash in state && "COMPLETED" in state
        }
        // A token the configuration was not issued for takes hosting down.
        desktopState.token = "revoked"
        eventually { runtime.hostedHost.value == null }
        // Teardown stops the socket, then the runtime, its scope and the restarted cloud.
        socket.cancel()
        runtime.stop()
        scope.cancel()
        restarted.stop()
    }
}
