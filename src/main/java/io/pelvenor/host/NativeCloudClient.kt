/*
 * Wraps one Ktor CIO client, with redirects off and timeouts of at most two seconds, to call a
 * cloud origin's health endpoint and procedures under /trpc/. reachable probes health, and query
 * turns a GET into Rejected, Unreachable or Success carrying the response's result.data element.
 * configuration and snapshot decode that element, and bindStorage posts a storage binding and
 * returns the checked configuration. close releases the shared client.
 */
package io.pelvenor.host

import io.pelvenor.host.replication.ReplicationSnapshot
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readRemaining
import java.util.concurrent.CancellationException
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class NativeCloudClient(private val origin: String) : AutoCloseable {
    private val json = Json { ignoreUnknownKeys = true }
    private val client = HttpClient(CIO) {
        followRedirects = false
        install(HttpTimeout) {
            requestTimeoutMillis = 2_000
            connectTimeoutMillis = 1_000
            socketTimeoutMillis = 2_000
        }
    }

    /**
     * Any status below 500 counts as reachable, so a 404 still returns true; transport errors give
     * false, while cancellation is rethrown.
     */
    suspend fun reachable(): Boolean = try {
        client.get("${origin.trimEnd('/')}/health").status.value < 500
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        false
    }

    suspend fun query(procedure: String, token: String?): NativeCloudResult { return try {
        val response = client.get("${origin.trimEnd('/')}/trpc/$procedure") {
            token?.let { bearerAuth(it) }
        }
        val status = response.status.value
        when {
            // 401, 403 and 412 mean Rejected; any other non-200, including a 302 because redirects
            // are not followed, means Unreachable.
            status in setOf(401, 403, 412) -> NativeCloudResult.Rejected
            status != 200 -> NativeCloudResult.Unreachable
            else -> {
                // Read one byte past the limit so oversized bodies can be detected.
                val bytes = response.bodyAsChannel().readRemaining(8 * 1024 * 1024 + 1).readByteArray()
                // The limit is 8,388,608 bytes; reading at most 8,388,609 lets a body of exactly
                // the limit pass and one byte more fail.
                if (bytes.size > 8 * 1024 * 1024) return NativeCloudResult.Unreachable
                val data = json.parseToJsonElement(bytes.decodeToString())
                    .jsonObject["result"]?.jsonObject?.get("data")
                // A missing result or data gives Unreachable, and a non-object body throws into
                // the catch below; a JSON null data still counts as Success.
                data?.let(NativeCloudResult::Success) ?: NativeCloudResult.Unreachable
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        NativeCloudResult.Unreachable
    } }

    fun configuration(result: NativeCloudResult.Success): NativeLocalConfiguration? {
        // Null data, a decoding error or a configuration failing isValid all give null.
        if (result.data == JsonNull) return null
        return runCatching {
            json.decodeFromJsonElement<NativeLocalConfiguration>(result.data)
                .takeIf(NativeLocalConfiguration::isValid)
        }.getOrNull()
    }

    suspend fun bindStorage(
        binding: NativeStorageBinding,
        token: String,
    ): NativeLocalConfiguration {
        // Unlike query, failures here reach the caller: non-200 throws IllegalStateException,
        // missing data IllegalArgumentException, and transport errors are not caught.
        val response = client.post("${origin.trimEnd('/')}/trpc/devices.bindWriterStorage") {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("periodId", binding.periodId)
                    put("storageBirthId", binding.storageBirthId)
                    put("authorityRevision", binding.authorityRevision)
                }.toString(),
            )
        }
        check(response.status.value == 200) { "Writer storage grant unavailable" }
        // Reading stops at 262,144 bytes with no extra byte, so a longer body reaches the parser
        // cut off.
        val bytes = response.bodyAsChannel().readRemaining(256 * 1024).readByteArray()
        val data = json.parseToJsonElement(bytes.decodeToString())
            .jsonObject["result"]?.jsonObject?.get("data")
            ?: throw IllegalArgumentException("Required value was null.")
        val configuration = json.decodeFromJsonElement<NativeLocalConfiguration>(data)
        // The server must echo the same binding with writer set to true and allow backup hosting.
        check(
            configuration.isValid() &&
                configuration.storageBinding == binding.copy(writer = true) &&
                configuration.canHostBackup,
        )
        return configuration
    }

    /**
     * Decoding errors propagate here rather than giving null.
     */
    fun snapshot(result: NativeCloudResult.Success): ReplicationSnapshot =
        json.decodeFromJsonElement(result.data)

    override fun close() = client.close()
}
