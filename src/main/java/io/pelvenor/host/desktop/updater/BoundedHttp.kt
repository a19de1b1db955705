package io.pelvenor.host.desktop.updater

import java.io.OutputStream
import java.net.URI
import java.net.http.HttpResponse

/**
 * Helpers for safe HTTP body consumption, URL validation, and redirect resolution.
 */

/**
 * Returns a [HttpResponse.BodyHandler] that aborts if the body exceeds [maxBytes], then
 * converts the accumulated bytes to a UTF-8 [String]. On overflow the subscriber cancels
 * the upstream subscription and completes the future exceptionally with an [IOException].
 */
internal fun boundedStringHandler(maxBytes: Long): HttpResponse.BodyHandler<String> =
    HttpResponse.BodyHandler { BoundedStringSubscriber(maxBytes) }

/**
 * Returns a [HttpResponse.BodyHandler] that streams the response body into [out]. If writing
 * to [out] fails with an [IOException] (e.g. a byte cap enforced by the stream itself), the
 * subscriber cancels the upstream and completes the future exceptionally with that exception.
 */
internal fun boundedFileHandler(out: OutputStream): HttpResponse.BodyHandler<Unit> =
    HttpResponse.BodyHandler { BoundedFileSubscriber(out) }

/**
 * Validates [url] is a well-formed `https://` URL whose host is in [allowedHosts].
 *
 * @throws IllegalArgumentException on malformed URLs, non-https schemes, or disallowed hosts.
 */
internal fun assertSafeUrl(url: String, allowedHosts: Set<String> = setOf("downloads.updates.example")) {
    // The URI constructor throws on syntax errors. They are rethrown as IllegalArgumentException
    // so callers see a single failure type.
    val uri = runCatching { URI(url) }
        .getOrElse { throw IllegalArgumentException("Malformed download URL '$url': ${it.message}", it) }
    require(uri.scheme == "https") { "Download URL must use https; got: $url" }
    // A URI without a host gives a null host, which is never in the set, so it is rejected too.
    require(uri.host in allowedHosts) { "Download URL host '${uri.host}' is not in the allow-list; got: $url" }
}

/**
 * Resolves a possibly-relative redirect location against the original [base] URL, then
 * re-validates the result against the host allow-list so a redirect cannot escape
 * https + [allowedHosts].
 */
internal fun resolveRedirect(
    base: String,
    location: String,
    allowedHosts: Set<String> = setOf("downloads.updates.example"),
): String {
    // A relative location such as "/x" keeps the host of base. An absolute location replaces it,
    // which is why the result is checked again.
    val resolved = URI(base).resolve(location).toString()
    assertSafeUrl(resolved, allowedHosts)
    return resolved
}
