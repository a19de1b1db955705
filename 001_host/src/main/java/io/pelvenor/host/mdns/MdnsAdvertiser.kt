package io.pelvenor.host.mdns

import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

private const val SERVICE_TYPE = "_pelvenor._tcp.local."

/**
 * Advertises this host instance via mDNS / DNS-SD at `_pelvenor._tcp.local.`
 *
 * All mDNS I/O runs on the IO dispatcher.
 */
class MdnsAdvertiser(
    private val deviceSessionId: String,
    private val serviceInstance: String,
) {
    private val log = LoggerFactory.getLogger(MdnsAdvertiser::class.java)
    private var jmdns: JmDNS? = null
    private var currentService: ServiceInfo? = null

    suspend fun start(port: Int, term: Long, priority: Int? = null, epochId: String? = null) =
        withContext(Dispatchers.IO) {
            try {
                val jm = JmDNS.create()
                jmdns = jm
                val info = buildServiceInfo(port, term, priority, epochId)
                jm.registerService(info)
                currentService = info
                log.info("mDNS: registered $serviceInstance.$SERVICE_TYPE on port $port (term=$term, priority=$priority)")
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

    private fun buildServiceInfo(port: Int, term: Long, priority: Int?, epochId: String?): ServiceInfo {
        val props = mapOf(
            "host" to deviceSessionId,
            "term" to term.toString(),
            "priority" to (priority?.toString() ?: ""),
            "epoch" to (epochId ?: ""),
        )
        return ServiceInfo.create(SERVICE_TYPE, serviceInstance, port, 0, 0, props)
    }

    suspend fun stop() = withContext(Dispatchers.IO) {
        try {
            jmdns?.unregisterAllServices()
            jmdns?.close()
            log.info("mDNS: stopped")
        } catch (e: Exception) {
            log.warn("mDNS: stop failed: ${e.message}")
        } finally {
            jmdns = null
        }
    }
}
