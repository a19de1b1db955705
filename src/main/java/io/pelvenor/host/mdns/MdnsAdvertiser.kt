/*
 * Advertises this host over mDNS, publishing its session id, term, priority and epoch as TXT
 * properties. It keeps one JmDNS instance and the last registered ServiceInfo as shared mutable
 * state. start creates the instance on the IO dispatcher and registers the first record.
 * updateTerm relies on that state and replaces the record with a new one on the same port. stop
 * hands the instance to closeMdns and clears it, while start and updateTerm only log their
 * failures.
 */
package io.pelvenor.host.mdns

import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Best-effort mDNS advertiser for the `_pelvenor._tcp.local.` service type.
 * If registration fails for any reason the failure is only logged and the host
 * continues operating normally.
 */
class MdnsAdvertiser(
    private val deviceSessionId: String,
    private val serviceInstance: String,
    private val createMdns: () -> JmDNS = { JmDNS.create() },
) {
    private val log = LoggerFactory.getLogger(MdnsAdvertiser::class.java)
    private var jmdns: JmDNS? = null
    private var currentService: ServiceInfo? = null

    suspend fun start(port: Int, term: Long, priority: Int? = null, epochId: String? = null) =
        withContext(Dispatchers.IO) {
            try {
                val instance = createMdns()
                // Assigned before registering, so a failed registerService leaves jmdns set but
                // currentService null, and a later updateTerm then registers nothing.
                jmdns = instance

                val info = buildServiceInfo(port, term, priority, epochId)
                instance.registerService(info)
                currentService = info

                log.info("mDNS: registered $serviceInstance._pelvenor._tcp.local. on port $port (term=$term, priority=$priority)")
            } catch (e: Exception) {
                log.warn("mDNS: registration failed (best-effort, continuing without it): ${e.message}")
            }
        }

    suspend fun updateTerm(newTerm: Long, priority: Int? = null, epochId: String? = null) {
        val jm = jmdns ?: return
        withContext(Dispatchers.IO) {
            try {
                val old = currentService
                if (old != null) jm.unregisterService(old)
                // The port comes from the previous record; with none, the update stops here.
                val port = (currentService ?: return@withContext).port
                val info = buildServiceInfo(port, newTerm, priority, epochId)
                jm.registerService(info)
                currentService = info
                log.info("mDNS: term bumped to $newTerm (priority=$priority, epoch=$epochId)")
            } catch (e: Exception) {
                log.warn("mDNS: term update failed: ${e.message}")
            }
        }
    }

    private fun buildServiceInfo(port: Int, term: Long, priority: Int?, epochId: String? = null): ServiceInfo {
        // Every record carries all four keys; a null priority or epochId gives an empty value.
        val props = mapOf(
            "host" to deviceSessionId,
            "term" to term.toString(),
            "priority" to (priority?.toString() ?: ""),
            "epoch" to (epochId ?: ""),
        )
        return ServiceInfo.create("_pelvenor._tcp.local.", serviceInstance, port, 0, 0, props)
    }

    // NonCancellable lets cleanup finish even if the caller is cancelled; jmdns is cleared even
    // when closeMdns throws, and that error still propagates.
    suspend fun stop() = withContext(Dispatchers.IO + NonCancellable) {
        try {
            closeMdns(jmdns) { it.unregisterAllServices() }
            log.info("mDNS: stopped")
        } finally {
            jmdns = null
        }
    }
}
