package io.pelvenor.host.mdns

import java.util.concurrent.ConcurrentHashMap
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.slf4j.LoggerFactory

/**
 * Browses the LAN for peers advertising `_pelvenor._tcp.local`.
 *
 * mDNS is best-effort — if the host lacks multicast support or it is blocked, start() logs a
 * warning and continues rather than throwing.
 */
class MdnsDiscoverer {
    private val log = LoggerFactory.getLogger(MdnsDiscoverer::class.java)

    /**
     * Written on an IO thread in start and read in stop.
     */
    private var jmdns: JmDNS? = null
    private var listener: ServiceListener? = null

    private val _peers = MutableStateFlow<Map<String, MdnsPeer>>(emptyMap())
    val peers: StateFlow<Map<String, MdnsPeer>> = _peers.asStateFlow()

    /** Device session id of each resolved service by its name: a removal event carries no TXT record. */
    private val sessionIds = ConcurrentHashMap<String, String>()

    /**
     * Start discovery. Safe to call inside a coroutine; the actual [JmDNS.create] call runs on
     * [Dispatchers.IO] since it does blocking network I/O.  Returns normally even if mDNS
     * is unavailable.
     */
    suspend fun start() = withContext(Dispatchers.IO) {
        try {
            val instance = JmDNS.create()
            jmdns = instance

            val l = object : ServiceListener {
                override fun serviceAdded(event: ServiceEvent) {
                    // Request resolution so serviceResolved fires with full TXT record.
                    instance.requestServiceInfo(event.type, event.name, true)
                }

                override fun serviceResolved(event: ServiceEvent) {
                    // Events that do not yield a peer are ignored.
                    val peer = MdnsPeer.fromServiceEvent(event) ?: return
                    sessionIds[event.name] = peer.deviceSessionId
                    // Keyed by device session id, so a later resolution replaces the earlier
                    // entry.
                    _peers.update { it + (peer.deviceSessionId to peer) }
                    log.debug("mDNS: peer resolved ${peer.deviceSessionId} term=${peer.term} priority=${peer.priority}")
                }

                override fun serviceRemoved(event: ServiceEvent) {
                    // Falls back to parsing the event when the name was never resolved. If no id
                    // is found, the event is ignored.
                    val sid = sessionIds.remove(event.name) ?: MdnsPeer.deviceSessionIdFromEvent(event) ?: return
                    _peers.update { it - sid }
                    log.debug("mDNS: peer removed $sid")
                }
            }
            listener = l
            instance.addServiceListener(MDNS_SERVICE_TYPE, l)
            log.info("mDNS: discovery started")
        } catch (e: Exception) {
            log.warn("mDNS: discovery start failed (best-effort, continuing): ${e.message}")
        }
    }

    suspend fun stop() {
        // Captured before switching threads, so cleanup uses the instance that start stored.
        val inst = jmdns
        val l = listener
        withContext(Dispatchers.IO) {
            try {
                if (inst != null && l != null) inst.removeServiceListener(MDNS_SERVICE_TYPE, l)
                inst?.close()
                log.info("mDNS: discovery stopped")
            } catch (e: Exception) {
                log.warn("mDNS: discovery stop failed: ${e.message}")
            } finally {
                jmdns = null
                listener = null
                // Peers are cleared even if close fails, so no stale peer survives a stop.
                _peers.value = emptyMap()
            }
        }
    }

    /**
     * Test-only: replaces the peer map directly.
     */
    internal fun setPeersForTest(peers: Map<String, MdnsPeer>) {
        _peers.value = peers
    }

    companion object {
        const val MDNS_SERVICE_TYPE = "_pelvenor._tcp.local."
    }
}

/**
 * Atomically updates a [MutableStateFlow] whose value is a Map by applying [transform]
 * to the current map, retrying the compare-and-set until it succeeds.
 */
internal fun <K, V> MutableStateFlow<Map<K, V>>.update(
    transform: (Map<K, V>) -> Map<K, V>,
) {
    // Listener callbacks and stop may write concurrently. The update retries until no other write
    // intervened, so transform must be safe to run more than once.
    while (true) {
        val current = value
        val next = transform(current)
        if (compareAndSet(current, next)) return
    }
}
