package io.pelvenor.host

import io.ktor.server.application.Application

/** The host's Ktor module: the server configuration built by configureServer. */
internal class HostServerModule(private val configure: Application.() -> Unit) : (Application) -> Unit {
    /**
     * Runs the configuration block with the application as its receiver.
     */
    override fun invoke(application: Application) = application.configure()
}
