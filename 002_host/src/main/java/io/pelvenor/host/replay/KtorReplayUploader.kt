package io.pelvenor.host.replay

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

/**
 * Build a Ktor client for replay uploads. Install ContentNegotiation (JSON
 * body), HttpTimeout (request-level), and UserAgent (only when a user agent
 * is given). Default timeout: 15s request, 5s connect, 15s socket.
 */
fun defaultReplayHttpClient(userAgent: String? = null): HttpClient = HttpClient {
    install(ContentNegotiation) { json(KtorReplayUploader.CLIENT_JSON) }
    install(HttpTimeout) {
        requestTimeoutMillis = 15_000
        connectTimeoutMillis = 5_000
        socketTimeoutMillis = 15_000
    }
    if (userAgent != null) install(UserAgent) { agent = userAgent }
}
