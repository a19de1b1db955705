/*
 * Wraps DesktopShutdown as a no-argument function that calls its request method.
 */
package io.pelvenor.host.desktop

internal class ShutdownRequest(private val shutdown: DesktopShutdown) : () -> Unit {
    override fun invoke() {
        shutdown.request()
    }
}
