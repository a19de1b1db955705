/*
 * STAND-IN for the Pelvenor cloud, for local runs and tests only; it never ships in the program.
 * It serves the calls the host makes (pairing, local backend configuration, writer storage grant,
 * backup snapshot, capability report, replay upload, gated queues, /health) from real state: a
 * location with queues, tickets and device sessions kept in the project's own host database, and
 * a host cluster for the hosts it pairs, both in its data folder so that a restarted stand-in
 * still knows them. Pairing codes stay pending until activated through its own /admin calls,
 * which also mint device tokens and assign hosts.
 */
package io.pelvenor.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.pelvenor.host.NativeHostIdentity
import io.pelvenor.host.NativeLocalConfiguration
import io.pelvenor.host.NativeStorageBinding
import io.pelvenor.host.db.DriverFactory
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.db.newId
import io.pelvenor.host.db.nowIso
import io.pelvenor.host.devicesync.KtorGatedQueueFetcher
import io.pelvenor.host.procedures.CallTicketInput
import io.pelvenor.host.procedures.CancelTicketInput
import io.pelvenor.host.procedures.CompleteCurrentInput
import io.pelvenor.host.procedures.CompleteTicketInput
import io.pelvenor.host.procedures.SkipCurrentInput
import io.pelvenor.host.procedures.SkipTicketInput
import io.pelvenor.host.procedures.TrpcException
import io.pelvenor.host.procedures.callTicket
import io.pelvenor.host.procedures.cancelTicket
import io.pelvenor.host.procedures.completeCurrent
import io.pelvenor.host.procedures.completeTicket
import io.pelvenor.host.procedures.skipCurrent
import io.pelvenor.host.procedures.skipTicket
import io.pelvenor.host.replay.ReplayEnvelope
import io.pelvenor.host.replication.buildSnapshot
import io.pelvenor.host.replication.sha256Hex
import io.pelvenor.host.server.localDeviceProofKey
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Starts the stand-in: `--port N` (default 8790), `--data DIR` for its database (default a temp folder). */
fun main(args: Array<String>) {
    val port = args.valueAfter("--port")?.toInt() ?: 8790
    val data = args.valueAfter("--data")?.let(::File) ?: Files.createTempDirectory("pelvenor-cloud").toFile()
    val cloud = CloudStandIn(data)
    cloud.start(port)
    println("Pelvenor cloud stand-in on http://127.0.0.1:${cloud.port} (location ${cloud.locationId}, queue ${cloud.queueId})")
    Thread.currentThread().join()
}

private fun Array<String>.valueAfter(flag: String): String? = indexOf(flag).takeIf { it >= 0 }?.let { getOrNull(it + 1) }

class CloudStandIn(dataDir: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private val db = HostDatabase(DriverFactory(File(dataDir.apply { mkdirs() }, "cloud.db").path).createDriver())
    private val pairingCodes = ConcurrentHashMap<String, PairingCode>()
    private val hosts = ConcurrentHashMap<String, Int>()
    private val storageBirths = ConcurrentHashMap<String, String>()
    private val appliedKeys = ConcurrentHashMap.newKeySet<String>()
    private var server: EmbeddedServer<*, *>? = null

    /** The host cluster it assigns: its id, its key and each host's priority and storage birth. */
    private val clusterFile = File(dataDir, "cluster.properties")
    private val cluster = Properties().apply { if (clusterFile.exists()) clusterFile.reader().use { load(it) } }

    val locationId = "location-1"
    val clusterId: String = cluster.getProperty("clusterId") ?: UUID.randomUUID().toString()
    private val authenticationKey = cluster.getProperty("authenticationKey") ?: hex(32)
    var port = 0
        private set

    /** Capability tokens each device last reported. */
    val capabilities = ConcurrentHashMap<String, List<String>>()

    val queueId: String = db.queueQueriesQueries.selectAll().executeAsList().firstOrNull()?.id ?: newId().also {
        db.queueQueriesQueries.insertQueue(it, "Main", "main", "ACTIVE", 0, locationId, nowIso(), nowIso())
    }

    init {
        cluster.stringPropertyNames().filter { it.startsWith("host.") }.forEach { key ->
            val (priority, storageBirth) = cluster.getProperty(key).split(" ")
            hosts[key.removePrefix("host.")] = priority.toInt()
            storageBirths[key.removePrefix("host.")] = storageBirth
        }
    }

    private data class PairingCode(val deviceType: String, val expiresAt: Long, var token: String? = null)

    fun start(port: Int = 0) {
        val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") { routes() }
        engine.start(wait = false)
        server = engine
        this.port = kotlinx.coroutines.runBlocking { engine.engine.resolvedConnectors().single().port }
    }

    fun stop() {
        server?.stop(100, 1_000)
        server = null
    }

    /** Activates a pending pairing code: mints the device's token and its device session. */
    fun activate(code: String): String? {
        val pending = pairingCodes[code]?.takeIf { it.token == null && it.expiresAt > System.currentTimeMillis() } ?: return null
        return mintDevice(if (pending.deviceType == "host") "desk" else pending.deviceType).also { pending.token = it.second }.first
    }

    /** A new device of [deviceType] (desk, display, kiosk): its session id and token. */
    fun mintDevice(deviceType: String): Pair<String, String> {
        val id = newId()
        val token = hex(24)
        db.deviceSessionQueriesQueries.insertDeviceSession(id, deviceType, sha256Hex(token), nowIso(), nowIso())
        return id to token
    }

    /** Makes a paired device a host of the location's cluster; hosts with the lowest priority lead. */
    fun assignHost(deviceId: String, priority: Int) = synchronized(cluster) {
        hosts[deviceId] = priority
        val storageBirth = storageBirths.getOrPut(deviceId) { UUID.randomUUID().toString() }
        cluster.setProperty("clusterId", clusterId)
        cluster.setProperty("authenticationKey", authenticationKey)
        cluster.setProperty("host.$deviceId", "$priority $storageBirth")
        clusterFile.writer().use { cluster.store(it, "Cloud stand-in host cluster") }
    }

    private fun io.ktor.server.application.Application.routes() = routing {
        get("/health") { call.respondText("ok") }
        post("/admin/activate") {
            val id = activate(call.request.queryParameters["code"].orEmpty())
                ?: return@post call.respondText("Unknown or expired code", status = HttpStatusCode.NotFound)
            call.respondText(buildJsonObject { put("deviceId", id) }.toString(), ContentType.Application.Json)
        }
        post("/admin/hosts") {
            val id = call.request.queryParameters["deviceId"].orEmpty()
            if (db.deviceSessionQueriesQueries.selectAll().executeAsList().none { it.id == id }) return@post call.respondText("Unknown device", status = HttpStatusCode.NotFound)
            assignHost(id, call.request.queryParameters["priority"]?.toIntOrNull() ?: (hosts.size + 1))
            call.respondText(buildJsonObject { put("hosts", hosts.size) }.toString(), ContentType.Application.Json)
        }
        post("/admin/devices") {
            val (id, token) = mintDevice(call.request.queryParameters["type"] ?: "desk")
            call.respondText(buildJsonObject { put("id", id); put("token", token) }.toString(), ContentType.Application.Json)
        }
        post("/trpc/devices.requestPairingCode") {
            val type = json.parseToJsonElement(call.receiveText()).jsonObject["deviceType"]?.jsonPrimitive?.content ?: "host"
            val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
            pairingCodes[code] = PairingCode(type, System.currentTimeMillis() + PAIRING_TTL_MS)
            call.respondData(buildJsonObject { put("code", code) })
        }
        get("/trpc/devices.pairingStatus") {
            val code = json.parseToJsonElement(call.request.queryParameters["input"] ?: "{}").jsonObject["code"]?.jsonPrimitive?.content
            val pending = pairingCodes[code] ?: return@get call.respondText("Unknown code", status = HttpStatusCode.NotFound)
            call.respondData(buildJsonObject {
                when {
                    pending.token != null -> { put("status", "activated"); put("deviceToken", pending.token) }
                    pending.expiresAt < System.currentTimeMillis() -> put("status", "expired")
                    else -> put("status", "pending")
                }
            })
        }
        get("/trpc/devices.localBackendConfig") {
            val (id, token) = call.device() ?: return@get call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            call.respondData(configuration(id, token)?.let { json.encodeToJsonElement(it) } ?: JsonNull)
        }
        post("/trpc/devices.bindWriterStorage") {
            val (id, token) = call.device() ?: return@post call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            val sent = json.parseToJsonElement(call.receiveText()).jsonObject
            val binding = configuration(id, token)?.storageBinding
            if (binding == null || sent["storageBirthId"]?.jsonPrimitive?.content != binding.storageBirthId ||
                sent["periodId"]?.jsonPrimitive?.content != binding.periodId
            ) return@post call.respondText("No writer storage for this device", status = HttpStatusCode.PreconditionFailed)
            call.respondData(json.encodeToJsonElement(requireNotNull(configuration(id, token))))
        }
        get("/trpc/devices.backupSnapshot") {
            call.device() ?: return@get call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            call.respondData(json.encodeToJsonElement(buildSnapshot(db)))
        }
        post("/trpc/devices.reportCapabilities") {
            val (id, _) = call.device() ?: return@post call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            val reported = json.parseToJsonElement(call.receiveText()).jsonObject["capabilities"]?.jsonArray.orEmpty()
            capabilities[id] = reported.map { it.jsonPrimitive.content }
            call.respondData(buildJsonObject { put("recorded", reported.size) })
        }
        get("/trpc/${KtorGatedQueueFetcher.PROCEDURE}") {
            call.device() ?: return@get call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            call.respondData(json.encodeToJsonElement(db.gatedQueueQueriesQueries.selectAll().executeAsList()))
        }
        post("/trpc/replay.mutation") {
            call.device() ?: return@post call.respondText("Unauthorized", status = HttpStatusCode.Unauthorized)
            val envelope = json.decodeFromString(ReplayEnvelope.serializer(), call.receiveText())
            call.respondData(replay(envelope))
        }
    }

    /** The local backend configuration of a device, or null while the location has no valid cluster. */
    private fun configuration(id: String, token: String): NativeLocalConfiguration? {
        val members = hosts.keys.sorted()
        if (members.isEmpty() || members.size % 2 == 0) return null
        val hosting = hosts.containsKey(id)
        return NativeLocalConfiguration(
            id = id,
            locationId = locationId,
            clusterId = clusterId,
            canHostBackup = hosting,
            memberIds = members,
            hosts = members.map { NativeHostIdentity(it, hosts.getValue(it)) },
            clientProofKey = localDeviceProofKey(authenticationKey, clusterId, id, sha256Hex(token)),
            authenticationKey = authenticationKey.takeIf { hosting },
            storageBinding = storageBirths[id]?.takeIf { hosting }?.let {
                NativeStorageBinding(id, locationId, clusterId, PERIOD_ID, it, 1, writer = true)
            },
        )
    }

    /** Applies one replayed mutation to the cloud's own queues. */
    private fun replay(envelope: ReplayEnvelope): JsonObject {
        if (!appliedKeys.add(envelope.idempotencyKey)) return buildJsonObject { put("applied", true); put("duplicate", true) }
        val input = envelope.input.jsonObject
        fun text(name: String, source: JsonObject = input) = source[name]?.takeIf { it != JsonNull }?.jsonPrimitive?.content
        val result: Result<*> = when (envelope.procedure) {
            "joinQueue" -> runCatching { joinWithOfflineTicket(text("queueId")!!, input["offlineTicket"]!!.jsonObject) }
            "callNext" -> runCatching {
                val call = input["offlineCall"]!!.jsonObject
                db.transaction {
                    call["completedTicketIds"]!!.jsonArray.forEach {
                        completeTicket(db, CompleteTicketInput(it.jsonPrimitive.content)).getOrThrow()
                    }
                    text("calledTicketId", call)?.let {
                        callTicket(db, CallTicketInput(it), text("calledByDeviceSessionId", call)).getOrThrow()
                    }
                }
            }
            "callTicket" -> callTicket(db, CallTicketInput(text("ticketId")!!), text("calledByDeviceSessionId"))
            "completeTicket" -> completeTicket(db, CompleteTicketInput(text("ticketId")!!))
            "skipTicket" -> skipTicket(db, SkipTicketInput(text("ticketId")!!))
            "completeCurrent" -> completeCurrent(db, CompleteCurrentInput(text("queueId")!!, text("expectedTicketId")!!))
            "skipCurrent" -> skipCurrent(db, SkipCurrentInput(text("queueId")!!, text("expectedTicketId")!!))
            "cancelTicket" -> cancelTicket(db, CancelTicketInput(text("hash")!!))
            else -> Result.failure<Unit>(IllegalArgumentException("Unknown procedure ${envelope.procedure}"))
        }
        val failure = result.exceptionOrNull() ?: return buildJsonObject { put("applied", true) }
        val reason = (failure as? TrpcException)?.error?.message ?: failure.message ?: "invalid input"
        return buildJsonObject { put("applied", false); put("rejectedReason", reason) }
    }

    private fun joinWithOfflineTicket(queueId: String, ticket: JsonObject) = db.transaction {
        val now = nowIso()
        db.queueQueriesQueries.incrementTicketNumber(now, queueId)
        val number = db.queueQueriesQueries.selectById(queueId).executeAsOne().nextTicketNumber
        db.ticketQueriesQueries.insertTicket(
            ticket["id"]!!.jsonPrimitive.content, queueId, number, ticket["hash"]!!.jsonPrimitive.content, now, now,
        )
    }

    private fun ApplicationCall.device(): Pair<String, String>? {
        val token = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: return null
        return db.deviceSessionQueriesQueries.findByTokenHash(sha256Hex(token)).executeAsOneOrNull()?.let { it.id to token }
    }

    private suspend fun ApplicationCall.respondData(data: JsonElement) =
        respondText(buildJsonObject { put("result", buildJsonObject { put("data", data) }) }.toString(), ContentType.Application.Json)

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val PAIRING_TTL_MS = 10 * 60_000L
        const val PERIOD_ID = "period-1"
    }
}
