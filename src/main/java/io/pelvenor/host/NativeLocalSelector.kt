/*
 * Finds a local backend for this device when the cloud is unreachable. nativeNetworkIdentity
 * fingerprints the LAN from private addresses on physical interfaces. localOrigin accepts an mDNS
 * peer only at a numeric private, link-local, loopback or unique-local address.
 * NativeLocalSelector tries the configured hosts in priority order, proves each one through a
 * challenge exchange, and caches the first destination that verifies.
 */
package io.pelvenor.host

import io.pelvenor.host.mdns.MdnsPeer
import io.pelvenor.host.server.LocalBackendDestination
import io.pelvenor.host.server.LocalBackendProof
import io.pelvenor.host.server.localBackendChallengeSignature
import io.pelvenor.host.server.verifyLocalBackendProof
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json


import java.net.InetAddress
import java.net.NetworkInterface

private val OVERLAY_NAMES = Regex(
    "^(utun|awdl|llw|ap|bridge|docker|br-|veth|virbr|vmnet|tun|tap|ppp|rmnet|ccmni|clat)\\d*.*",
    RegexOption.IGNORE_CASE)

private val OVERLAY_DESCRIPTIONS = Regex(
    "virtual|vethernet|hyper-v|wsl|tap-windows|wireguard|openvpn|vpn|tunnel|vmware|vmnet|virtualbox|docker|pseudo|bluetooth",
    RegexOption.IGNORE_CASE)

/**
 * Builds "name:address" entries for private addresses on interfaces that are up, non-loopback,
 * non-virtual and not overlays. They are deduplicated, sorted and joined with "|", so enumeration
 * order doesn't matter. An empty string means no interface qualified.
 */
fun nativeNetworkIdentity(): String = NetworkInterface.getNetworkInterfaces().toList()
    .filter {
        it.isUp && !it.isLoopback && !it.isVirtual &&
            !isOverlayInterface(it.name, it.displayName.orEmpty())
    }
    .flatMap { network ->
        network.inetAddresses.toList()
            // site-local IPv4 or IPv6 unique local (fc00::/7)
            .filter {
                it.isSiteLocalAddress ||
                    (it.address.size == 16 && it.address[0].toInt() and 0xFE == 0xFC)
            }
            .map {
                // IPv6: only the 64-bit network prefix, as hex
                val identity = if (it.address.size == 16)
                    // Only the first 8 bytes are kept, so a changing host suffix doesn't alter the
                    // fingerprint; e.g. fd12:3456:789a:1::5 gives "fd123456789a0001".
                    it.address.take(8).joinToString("") { byte ->
                        "%02x".format(byte.toInt() and 0xFF)
                    }
                else it.hostAddress
                "${network.name}:$identity"
            }
    }
    .distinct()
    .sorted()
    .joinToString("|")

/**
 * True when the name starts with a listed tunnel or virtual prefix, or when a description keyword
 * appears in either the name or the display name; e.g. "docker0", or a display name containing
 * "Hyper-V".
 */
fun isOverlayInterface(name: String, displayName: String = ""): Boolean =
    OVERLAY_NAMES.matches(name) ||
        OVERLAY_DESCRIPTIONS.containsMatchIn(displayName) ||
        OVERLAY_DESCRIPTIONS.containsMatchIn(name)

fun MdnsPeer.localOrigin(): String? = runCatching {
    if (port < 1 || port >= 65536) return null
    // Rejects hostnames before resolving: a colon marks IPv6, otherwise only digits and dots pass.
    if (!host.contains(':') && !host.matches(Regex("[0-9.]+"))) return null
    val address = InetAddress.getByName(host)
    val uniqueLocal = address.address.size == 16 && address.address[0].toInt() and 0xFE == 0xFC
    if (address.isMulticastAddress ||
        (!address.isSiteLocalAddress && !address.isLinkLocalAddress &&
            !address.isLoopbackAddress && !uniqueLocal)
    ) return null
    val literal = if (host.contains(':')) "[${host.replace("%", "%25")}]" else host
    "http://$literal:$port"
}.getOrNull()

/**
 * Picks the local host that serves this device while the cloud is down: the first host, in
 * priority order, that proves with a  proof that it leads the cluster and knows
 * this device. The choice is kept until [invalidate].
 */
class NativeLocalSelector : AutoCloseable {
    // Redirects are not followed, so a proof comes only from the probed origin. Short timeouts
    // keep an unreachable host from stalling the walk over hosts.
    private val client = HttpClient(CIO) {
        followRedirects = false
        install(HttpTimeout) {
            requestTimeoutMillis = 2_000
            connectTimeoutMillis = 500
            socketTimeoutMillis = 2_000
        }
    }
    // Last proven destination paired with its configuration. It is volatile so that a call to
    // invalidate is seen by the next select.
    @Volatile private var selected: Pair<NativeLocalConfiguration, LocalBackendDestination>? = null

    // Reuses the cache while the configuration is equal and origins still maps its host to the
    // same origin. Otherwise it clears the cache and tries hosts by ascending hostPriority, then
    // id, skipping hosts that have no origin or whose proof fails or throws. Returns null if none
    // succeed.
    suspend fun select(configuration: NativeLocalConfiguration, origins: Map<String, String>): LocalBackendDestination? {
        selected?.let { (cached, destination) ->
            if (cached == configuration && origins[destination.hostId] == destination.origin) return destination
        }
        selected = null
        for (host in configuration.hosts.sortedWith(compareBy({ it.hostPriority }, { it.id }))) {
            val origin = origins[host.id] ?: continue
            val destination = try {
                prove(configuration, origin)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            } ?: continue
            selected = configuration to destination
            return destination
        }
        return null
    }

    // First fetches the server nonce, then signs the session id, cluster id, a fresh client nonce
    // and that server nonce. The reply counts only if it verifies against the same key, client
    // nonce, cluster id and configured host ids.
    private suspend fun prove(configuration: NativeLocalConfiguration, origin: String): LocalBackendDestination? {
        val challenge = client.get("$origin/local-backend/challenge")
        if (challenge.status != HttpStatusCode.OK) return null
        val serverNonce = challenge.bodyAsText()
        val nonce = UUID.randomUUID().toString()
        val key = configuration.clientProofKey
        val response = client.get("$origin/local-backend") {
            parameter("sessionId", configuration.id)
            parameter("nonce", nonce)
            parameter("signature", localBackendChallengeSignature(key, configuration.id, configuration.clusterId, nonce, serverNonce))
            parameter("serverNonce", serverNonce)
        }
        if (response.status != HttpStatusCode.OK) return null
        val proof = Json.decodeFromString(LocalBackendProof.serializer(), response.bodyAsText())
        val hosts = configuration.hosts.map { it.id }.toSet()
        if (!verifyLocalBackendProof(proof, key, nonce, configuration.clusterId, hosts)) return null
        return LocalBackendDestination(origin, proof.hostId, proof.token)
    }

    fun invalidate() {
        selected = null
    }

    override fun close() = client.close()
}
