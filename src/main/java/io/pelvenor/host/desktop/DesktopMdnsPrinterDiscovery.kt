package io.pelvenor.host.desktop

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import org.slf4j.LoggerFactory

/**
 * Browses `_pdl-datastream._tcp.local.` with one JmDNS instance per bindable IPv4 interface.
 *
 * Virtual, tunnel and hotspot interfaces are filtered out before binding. When no interface
 * could be bound we fall back to a single unbound [JmDNS.create] call.
 */
class DesktopMdnsPrinterDiscovery {

    /** Fired on every resolve/remove. Set before [start]. May be invoked on a JmDNS thread. */
    @Volatile var onChanged: (() -> Unit)? = null

    private val log = LoggerFactory.getLogger(DesktopMdnsPrinterDiscovery::class.java)
    private val resolved = ConcurrentHashMap<String, DiscoveredCandidate>()

    /** mDNS notification fires from listener threads; per-instance lock keeps resolved + tracker consistent. */
    private val lock = Any()

    /**
     * Tracks which bind interface(s) can see each mDNS service, so a service is only dropped
     * once the last interface that saw it reports its removal.
     */
    private val visibility = MdnsVisibilityTracker()

    /** Active JmDNS instances. Replaced wholesale by [start] and cleared by [stop]. */
    @Volatile private var jmDnsInstances: List<JmDNS> = emptyList()
    @Volatile private var running = false
    /**
     * Run generation, bumped on every `start()` and `stop()`. Listener callbacks compare their
     * captured generation with the current one before touching `resolved`, `visibility`, or
     * `onChanged`, so callbacks from an earlier run are ignored.
     */
    @Volatile private var generation = 0

    /**
     * Snapshot of resolved candidates. Safe to call from any thread; returns a copy.
     */
    fun snapshot(): List<DiscoveredCandidate> = resolved.values.toList()

    fun start() {
        if (running) return
        generation++
        val gen = generation
        running = true
        resolved.clear()
        visibility.clear()
        val newInstances = mutableListOf<JmDNS>()
        try {
            val bindAddresses = enumerateBindAddresses()
            for (addr in bindAddresses) {
                // The interface name is looked up only for log messages; a failed lookup logs
                // "unknown".
                val ifaceName = runCatching { NetworkInterface.getByInetAddress(addr)?.name }.getOrNull()
                try {
                    val dns = JmDNS.create(addr)
                    newInstances.add(dns)
                    // Visibility is keyed by the bind address string, not the interface name, so
                    // two addresses on one interface count separately.
                    val ifaceKey = addr.hostAddress
                    dns.addServiceListener(SERVICE_TYPE, buildListener(dns, gen, ifaceKey))
                    log.debug("mDNS: bound {} (iface {})", addr.hostAddress, ifaceName ?: "unknown")
                } catch (e: Exception) {
                    log.warn("mDNS: bind failed on {} (iface {}) — skipping",
                        addr.hostAddress, ifaceName ?: "unknown", e)
                }
            }
            // The wildcard instance uses its own visibility key, so its removals are tracked like
            // a single interface.
            if (newInstances.isEmpty()) {
                // No interface could be bound: fall back to a single wildcard instance.
                log.debug("mDNS: no bindable interface — binding to wildcard")
                val dns = JmDNS.create()
                newInstances.add(dns)
                dns.addServiceListener(SERVICE_TYPE, buildListener(dns, gen, WILDCARD_IFACE_KEY))
            }
            jmDnsInstances = newInstances
            log.info("mDNS: bound {} JmDNS instance(s)", newInstances.size)
        } catch (e: Exception) {
            log.warn("mDNS start failed", e)
            running = false
            // Closes the instances created before the failure; jmDnsInstances keeps whatever it
            // held before.
            closeAll(newInstances)
        }
    }

    fun stop() {
        if (!running) return
        // Cleared before taking the lock so in-flight resolve callbacks return early at their
        // running check.
        running = false
        synchronized(lock) {
            generation++
            resolved.clear()
            visibility.clear()
        }
        // Runs after the generation bump, so any callback JmDNS fires while closing is discarded.
        closeAllJmDns()
    }

    private fun buildListener(dns: JmDNS, gen: Int, ifaceKey: String): ServiceListener = object : ServiceListener {
        override fun serviceAdded(event: ServiceEvent) {
            // Only asks JmDNS to resolve; the stored entry is written later in serviceResolved,
            // which applies the generation and running checks.
            dns.requestServiceInfo(event.type, event.name, RESOLVE_TIMEOUT_MS)
        }

        override fun serviceRemoved(event: ServiceEvent) {
            // A cheap unlocked check; it is repeated inside the lock because stop() can bump the
            // generation in between.
            if (gen != generation) return
            var shouldEmit = false
            // The && short-circuits: the candidate is removed and onChanged fired only when the
            // last bind address that saw this name reports removal and an entry was actually
            // stored.
            synchronized(lock) {
                if (gen != generation) return
                // Only drop the candidate once no bind interface can see it any more.
                shouldEmit = visibility.removeAndCheckLast(event.name, ifaceKey) &&
                    resolved.remove(event.name) != null
            }
            if (shouldEmit) {
                log.debug("mDNS: service removed: {}", event.name)
                onChanged?.invoke()
            }
        }

        override fun serviceResolved(event: ServiceEvent) {
            if (!running) return
            handleResolved(event, gen, ifaceKey)
        }
    }

    /** Stores a resolved service as a TCP candidate, subject to the host check and the candidate cap. */
    private fun handleResolved(event: ServiceEvent, gen: Int, ifaceKey: String) {
        val info = event.info ?: return
        // Only the first IPv4 address is used; a service advertising only IPv6 is ignored.
        val addr = info.inetAddresses?.filterNotNull()?.firstOrNull { it is Inet4Address } ?: return
        val hostStr = addr.hostAddress ?: return
        // A non-null result means the host is rejected and nothing is stored or emitted.
        val invalid = validateTcpHost(hostStr)
        if (invalid != null) {
            log.debug("mDNS: dropping non-RFC1918 address: {}", hostStr)
            return
        }
        // A null or blank resolved name falls back to the event name.
        val rawLabel = info.name?.takeIf { it.isNotBlank() } ?: event.name
        val label = sanitiseLabel(rawLabel)
        // The id always uses port 9100, whatever port the service record advertises.
        val candidate = DiscoveredCandidate(
            kind = "tcp",
            id = "$hostStr:9100",
            label = label,
        )
        synchronized(lock) {
            // Generation gate first, then cap. Both checks are inside the monitor so a
            // remove callback can't interleave between them and write to a stopped run.
            if (!running || gen != generation) return
            // Updates to a name already stored bypass the cap, so existing candidates keep
            // refreshing even when 50 are held; only new names are refused.
            val isUpdate = resolved.containsKey(event.name)
            if (!isUpdate && resolved.size >= MAX_CANDIDATES) {
                log.warn("mDNS candidate cap ({}) reached — dropping {}", MAX_CANDIDATES, event.name)
                return
            }
            resolved[event.name] = candidate
            // Record that this bind interface can see the service.
            visibility.add(event.name, ifaceKey)
        }
        log.debug("mDNS: resolved {} -> {}", event.name, candidate.id)
        // Called outside the lock, on the JmDNS listener thread.
        onChanged?.invoke()
    }

    private fun closeAllJmDns() {
        val snapshot = jmDnsInstances
        jmDnsInstances = emptyList()
        closeAll(snapshot)
    }

    private fun closeAll(instances: List<JmDNS>) {
        for (dns in instances) {
            try { dns.close() } catch (e: Exception) { log.debug("mDNS: JmDNS close: {}", e.message) }
        }
    }

    /**
     * Compute the IPv4 addresses we want JmDNS to bind to.
     *
     * Skips interfaces rejected by [shouldBindInterface] (down, loopback, virtual or with a
     * known virtual name prefix), then takes the first non-loopback, non-link-local,
     * non-wildcard IPv4 address of each surviving interface.
     */
    private fun enumerateBindAddresses(): List<Inet4Address> {
        return try {
            NetworkInterface.getNetworkInterfaces()?.asSequence()?.mapNotNull { iface ->
                val accept = try {
                    // isUp and similar calls can throw; any failure rejects the interface instead
                    // of aborting enumeration.
                    shouldBindInterface(
                        name = iface.name,
                        isUp = iface.isUp,
                        isLoopback = iface.isLoopback,
                        isVirtual = iface.isVirtual,
                    )
                } catch (_: Throwable) { false }
                // An accepted interface with no usable IPv4 address yields null and is dropped, as
                // is a rejected one.
                if (!accept) return@mapNotNull null
                iface.inetAddresses.asSequence()
                    .filterIsInstance<Inet4Address>()
                    .firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress && !it.isAnyLocalAddress }
            }?.toList() ?: emptyList()
        } catch (e: Exception) {
            log.debug("mDNS: enumerateBindAddresses failed: {}", e.message)
            emptyList()
        }
    }

    companion object {
        const val SERVICE_TYPE = "_pdl-datastream._tcp.local."
        const val RESOLVE_TIMEOUT_MS = 5000L
        /** Upper bound on the number of resolved candidates kept at once. */
        const val MAX_CANDIDATES = 50

        /**
         * Strip colon-hex MAC addresses from a label so the candidate label stays stable,
         * then trim it and cap it at 128 characters.
         */
        fun sanitiseLabel(raw: String): String {
            // For example "Office Printer 00:1A:2B:3C:4D:5E" becomes "Office Printer" after the
            // trim.
            val macStripped = MAC_REGEX.replace(raw, "")
                .trim()
            // The cap applies after trimming, so a shorter name is returned unchanged.
            return macStripped.take(128)
        }

        private val MAC_REGEX = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

        /**
         * Whether the lowercased interface name starts with a known virtual, tunnel or bridge
         * prefix. `ap` only counts when directly followed by a digit.
         */
        fun isVirtualInterfaceName(name: String): Boolean {
            val lower = name.lowercase()
            // "ap1" is rejected, while "apple0" is kept because its third character is not a
            // digit.
            return lower.startsWith("bridge") ||
                lower.startsWith("utun") ||
                lower.startsWith("awdl") ||
                lower.startsWith("llw") ||
                lower.startsWith("vmenet") ||
                lower.startsWith("vnic") ||
                (lower.startsWith("ap") && lower.getOrNull(2)?.isDigit() == true) ||
                lower.startsWith("gif") ||
                lower.startsWith("stf") ||
                lower.startsWith("vboxnet") ||
                lower.startsWith("docker") ||
                lower.startsWith("vmnet")
        }

        /**
         * In addition to the JVM-reported up / loopback / `isVirtual` flags, reject any
         * interface whose name matches [isVirtualInterfaceName].
         */
        internal fun shouldBindInterface(
            name: String,
            isUp: Boolean,
            isLoopback: Boolean,
            isVirtual: Boolean,
        ): Boolean {
            return isUp && !isLoopback && !isVirtual && !isVirtualInterfaceName(name)
        }

        const val WILDCARD_IFACE_KEY = "wildcard"
    }
}
