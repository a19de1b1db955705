package io.pelvenor.host.mdns

import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo

/**
 * A peer observed on the LAN via mDNS during browsing.
 *
 * Parsed from the key-value pairs encoded in a PelveNor mDNS TXT record:
 *   term        — decimal string of the peer's current election term
 *   priority    — election priority, omitted if absent from the TXT record (null)
 *   epoch       — epoch ULID string, may be null for legacy peers
 */
data class MdnsPeer(
    val deviceSessionId: String,
    val term: Long,
    /** Election priority advertised in the mDNS TXT record. Null if absent. */
    val priority: Int?,
    val port: Int,
    val host: String,
    /**
     * Epoch ULID advertised in mDNS TXT meta (optional field). Null when the peer did not
     * advertise an epoch.
     */
    val epochId: String? = null,
) {
    companion object {
        /**
         * Parse a [MdnsPeer] from a JmDNS [ServiceEvent] that has been fully resolved.
         * Returns null if required TXT record fields are missing or unparseable.
         *
         * TXT record kv-pairs:
         *   - `host`     — peer key, stored as [deviceSessionId] (required)
         *   - `term`     — current election term (required)
         *   - `priority` — election priority (optional)
         *   - `epoch`    — epoch ULID (optional; absent on legacy instances)
         */
        fun fromServiceEvent(event: ServiceEvent): MdnsPeer? {
            val info: ServiceInfo = event.info ?: return null
            // The "host" TXT key carries the session id, not a network address; a blank value
            // counts as missing.
            val deviceSessionId = info.getPropertyString("host")
                ?.takeIf { it.isNotBlank() } ?: return null
            val termStr = info.getPropertyString("term") ?: return null
            // A non-numeric or overflowing term rejects the whole peer.
            val term = termStr.toLongOrNull() ?: return null
            // Unlike term, a malformed priority does not drop the peer; it is treated as absent
            // (null).
            val priority = info.getPropertyString("priority")
                ?.takeIf { it.isNotBlank() }
                ?.toIntOrNull()
            // A blank epoch is treated as not advertised.
            val epochId = info.getPropertyString("epoch")?.takeIf { it.isNotBlank() }
            // The first resolved address is used; with none, the service instance name stands in,
            // so host may not be an IP literal.
            val host = info.hostAddresses.firstOrNull() ?: info.name
            return MdnsPeer(
                deviceSessionId = deviceSessionId,
                term = term,
                priority = priority,
                port = info.port,
                host = host,
                epochId = epochId,
            )
        }

        /** Extract just the device session id from an event without full resolution. */
        fun deviceSessionIdFromEvent(event: ServiceEvent): String? =
            event.info?.getPropertyString("host")?.takeIf { it.isNotBlank() }
    }
}
