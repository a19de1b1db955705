/*
 * Runs a detach step, then always attempts close, even after a failure. It rethrows the first
 * error with later ones suppressed, and does nothing for null.
 */
package io.pelvenor.host.mdns

import javax.jmdns.JmDNS

fun closeMdns(instance: JmDNS?, detach: (JmDNS) -> Unit) {
    val target = instance ?: return

    var failure: Throwable? = null
    fun incorporate(error: Throwable) {
        val current = failure
        if (current == null) {
            failure = error
        } else if (current !== error) {
            current.addSuppressed(error)
        }
    }

    try {
        detach(target)
    } catch (error: Throwable) {
        failure = error
    }

    try {
        target.close()
    } catch (error: Throwable) {
        incorporate(error)
    }

    failure?.let { throw it }
}
