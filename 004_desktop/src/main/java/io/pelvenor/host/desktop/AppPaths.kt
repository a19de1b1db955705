package io.pelvenor.host.desktop

import java.io.File
import java.security.SecureRandom
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.AppPaths")

// True when the JVM is running on macOS.
internal val isMacOs: Boolean = (System.getProperty("os.name") ?: "").contains("mac", ignoreCase = true)

// True when the JVM is running on Windows. Mirrors isMacOs's pattern.
internal val isWindows: Boolean = (System.getProperty("os.name") ?: "").contains("windows", ignoreCase = true)

val sessionIdFile: File = File(getAppDir(), "host-session.id")
val dbFile: File = File(getAppDir(), "pelvenor-host.db")

// Cached cloud bearer token; re-read from disk on every load.
val cloudTokenFile: File = File(getAppDir(), "cloud-token")

// User's launch-on-login choice. Absent until a choice has been saved.
val autostartPreferenceFile: File = File(getAppDir(), "autostart.preference")

// First-run marker. isFirstRunComplete() is true while this file exists.
val firstRunCompleteFile: File = File(getAppDir(), "first-run-complete")

/**
 * Read the cached cloud bearer token, or null when there is no file / the file
 * is empty.
 */
internal fun loadCloudBearerToken(): String? {
    if (!cloudTokenFile.exists()) return null
    val trimmed = cloudTokenFile.readText().trim()
    return trimmed.ifEmpty { null }
}

/**
 * Persist a cloud bearer token to disk with hardened file permissions.
 * Failures are logged and returned as a failed [Result].
 */
internal fun saveCloudBearerToken(rawToken: String): Result<Unit> = runCatching {
    ensureAppDir()
    cloudTokenFile.writeText(rawToken)
    io.pelvenor.host.hardenFilePermissions(cloudTokenFile)
}.onFailure { log.warn("Failed to save cloud bearer token: ${it.message}") }

// Null when no choice has been saved yet.
internal fun loadAutostartPreference(): Boolean? {
    if (!autostartPreferenceFile.exists()) return null
    return autostartPreferenceFile.readText().trim().equals("true", ignoreCase = true)
}

internal fun saveAutostartPreference(enabled: Boolean) {
    runCatching {
        ensureAppDir()
        autostartPreferenceFile.writeText(if (enabled) "true" else "false")
        io.pelvenor.host.hardenFilePermissions(autostartPreferenceFile)
    }.onFailure { log.warn("Failed to save autostart preference: ${it.message}") }
}

internal fun isFirstRunComplete(): Boolean = firstRunCompleteFile.exists()

internal fun markFirstRunComplete() {
    if (firstRunCompleteFile.exists()) return
    runCatching {
        ensureAppDir()
        firstRunCompleteFile.writeText("done")
        io.pelvenor.host.hardenFilePermissions(firstRunCompleteFile)
    }.onFailure { log.warn("Failed to mark first run complete: ${it.message}") }
}

fun loadOrCreateDeviceSessionId(): String {
    if (sessionIdFile.exists()) {
        val existing = sessionIdFile.readText().trim()
        if (existing.length == 16) return existing
    }

    val bytes = ByteArray(8)
    SecureRandom().nextBytes(bytes)
    val id = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    runCatching {
        ensureAppDir()
        sessionIdFile.writeText(id)
        io.pelvenor.host.hardenFilePermissions(sessionIdFile)
    }.onFailure { log.warn("Failed to persist device session ID: ${it.message}") }

    return id
}
