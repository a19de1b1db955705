package io.pelvenor.host.desktop

/**
 * Which bind interfaces currently see each mDNS service, so a service is dropped only when the
 * last interface that saw it reports it removed.
 */
internal class MdnsVisibilityTracker {
    /**
     * Maps each service to the interfaces that currently see it; a service whose set becomes empty
     * is removed, so no empty set is kept.
     */
    private val seenBy = HashMap<String, MutableSet<String>>()

    fun add(service: String, iface: String) {
        seenBy.getOrPut(service) { HashSet() }.add(iface)
    }

    /** Forgets that [iface] sees [service]; true when no interface sees it any more. */
    fun removeAndCheckLast(service: String, iface: String): Boolean {
        // A service never added counts as already gone, so removing it reports it as last.
        val interfaces = seenBy[service] ?: return true
        interfaces.remove(iface)
        if (interfaces.isNotEmpty()) return false
        seenBy.remove(service)
        return true
    }

    fun clear() = seenBy.clear()
}
