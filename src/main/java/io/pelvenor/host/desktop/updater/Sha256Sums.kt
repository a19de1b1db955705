package io.pelvenor.host.desktop.updater

import java.io.File
import java.security.MessageDigest

/*
 * SHA256SUMS of a release: `sha256sum` lines (`<hex>  <file>`) and a `# tag: <release tag>` line
 * that binds the signed list to one release.
 */

/** Fails unless [sums] names [tag] as its release. */
fun validateSha256SumsTag(sums: String, tag: String) {
    // Only the first `# tag:` line counts. Without one, named is null and the check fails.
    val named = sums.lineSequence().map(String::trim).firstOrNull { it.startsWith("# tag:") }?.removePrefix("# tag:")?.trim()
    check(named == tag) { "SHA256SUMS is for ${named ?: "no release"}, expected $tag" }
}

/** The lowercase SHA-256 that [sums] lists for [fileName], or null when it is not listed. */
fun parseSha256SumsEntry(sums: String, fileName: String): String? = sums.lineSequence()
    .map(String::trim)
    .filterNot { it.startsWith("#") }
    .mapNotNull { Regex("^([0-9a-fA-F]{64}) [ *](.+)$").find(it) }
    .firstOrNull { it.groupValues[2] == fileName }
    ?.groupValues?.get(1)?.lowercase()

fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Lowercase two-digit hex, the same form parseSha256SumsEntry returns, so the two compare
    // directly.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
