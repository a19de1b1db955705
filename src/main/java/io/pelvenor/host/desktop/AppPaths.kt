package io.pelvenor.host.desktop

import io.pelvenor.host.hardenDirectoryPermissions
import io.pelvenor.host.hardenFilePermissions

import java.io.File
import java.security.SecureRandom

import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.AppPaths")

val appDir = File(System.getProperty("user.home"), ".pelvenor")

fun ensureAppDir() {
    // Failures are logged, not thrown; callers carry on and may fail at their own write.
    runCatching {
        appDir.mkdirs()
        hardenDirectoryPermissions(appDir)
    }.onFailure { log.warn("Failed to initialise app directory: ${it.message}") }
}

fun isMacOs(): Boolean = (System.getProperty("os.name") ?: "").contains("mac", ignoreCase = true)

fun isWindows(): Boolean = (System.getProperty("os.name") ?: "").contains("windows", ignoreCase = true)

/** This host's persisted device session id. */
val sessionIdFile: File = File(appDir, "host-session.id")

/** Where the desktop host keeps its database, inside the app directory. */
val dbFile: File = File(appDir, "pelvenor-host.db")

/**
 * Path where the paired-host cloud bearer token is persisted so it survives
 * a restart. Co-located with the DB in the app directory.
 */
val cloudTokenFile: File = File(appDir, "cloud-token")

/** Plain-text "true"/"false" persisted choice for the launch-at-login action. */
val autostartPreferenceFile: File = File(appDir, "autostart.preference")

/**
 * First-run marker. Its existence means the first-run flow has already run
 * for this install; only file existence is checked.
 */
val firstRunCompleteFile: File = File(appDir, "first-run-complete")

/** Reads the bearer token from [cloudTokenFile], or null when absent or empty. */
fun loadCloudBearerToken(): String? {
    val file = cloudTokenFile
    if (!file.exists()) return null
    // Whitespace-only content counts as absent.
    return file.readText().trim().ifEmpty { null }
}

// Persists the cloud bearer token. Best-effort: failures are logged and
// returned to the caller.
fun saveCloudBearerToken(rawToken: String): Result<Unit> =
    runCatching {
        ensureAppDir()
        cloudTokenFile.writeText(rawToken)
        hardenFilePermissions(cloudTokenFile)
    }.onFailure { e ->
        log.warn("Failed to save cloud bearer token: ${e.message}")
    }

/** Launch-at-login preference: null → user hasn't toggled yet, use default. */
fun loadAutostartPreference(): Boolean? {
    val f = autostartPreferenceFile
    if (!f.exists()) return null
    // Anything other than "true" (trimmed, any case) reads as false.
    return f.readText().trim().equals("true", ignoreCase = true)
}

fun saveAutostartPreference(enabled: Boolean) {
    runCatching {
        ensureAppDir()
        autostartPreferenceFile.writeText(if (enabled) "true" else "false")
        hardenFilePermissions(autostartPreferenceFile)
    }.onFailure { e ->
        log.warn("Failed to save autostart preference: ${e.message}")
    }
}

/** Returns true if the first-run flow has already completed for this install. */
fun isFirstRunComplete(): Boolean = firstRunCompleteFile.exists()

fun markFirstRunComplete() {
    if (firstRunCompleteFile.exists()) return
    runCatching {
        ensureAppDir()
        firstRunCompleteFile.writeText("done")
        hardenFilePermissions(firstRunCompleteFile)
    }.onFailure { e ->
        log.warn("Failed to mark first run complete: ${e.message}")
    }
}

fun loadOrCreateDeviceSessionId(): String {
    if (sessionIdFile.exists()) {
        val existing = sessionIdFile.readText().trim()
        // Only a 16-character stored id is reused; any other content is replaced with a fresh one.
        if (existing.length == 16) return existing
    }

    val bytes = ByteArray(8)
    SecureRandom().nextBytes(bytes)
    // Eight random bytes become 16 lowercase hex characters, two per byte; e.g. 0x0a, 0xff give
    // "0aff". The mask keeps negative bytes from printing sign-extended.
    val id = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    runCatching {
        ensureAppDir()
        sessionIdFile.writeText(id)
        hardenFilePermissions(sessionIdFile)
    }.onFailure { log.warn("Failed to persist device session ID: ${it.message}") }

    // The id is returned even when saving failed, so a later launch would generate a different
    // one.
    return id
}
