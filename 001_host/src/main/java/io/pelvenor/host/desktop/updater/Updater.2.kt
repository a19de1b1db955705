package io.pelvenor.host.desktop.updater

import org.slf4j.LoggerFactory

internal val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.updater.Updater")

private const val POLL_INITIAL_DELAY_MS = 30_000L
private const val POLL_INTERVAL_MS = 24L * 60L * 60L * 1000L
internal val BACKOFF_DELAYS_MS = longArrayOf(5L * 60L * 1000L, 1L * 60L * 60L * 1000L, 24L * 60L * 60L * 1000L)

private const val MAX_MANIFEST_JSON_BYTES = 256L * 1024
private const val MAX_SUMS_BYTES = 1024L * 1024
private const val MAX_INSTALLER_BYTES = 500L * 1024 * 1024
private const val MAX_REDIRECT_HOPS = 5

private const val MACOS_SPARKLE_ACTIVE_MESSAGE = "macOS — Sparkle active; polling updater idle."
private const val WINDOWS_WINSPARKLE_ACTIVE_MESSAGE = "Windows — WinSparkle active; polling updater idle."

const val UPDATER_DISABLED_ENV = "PELVENOR_HOST_UPDATER_DISABLED"

fun isUpdaterDisabled(): Boolean =
    System.getenv(UPDATER_DISABLED_ENV)?.trim()?.let { raw ->
        raw.equals("1", ignoreCase = true) || raw.equals("true", ignoreCase = true) || raw.equals("yes", ignoreCase = true)
    } ?: false

// Advances through the backoff table, staying on the last entry once reached.
fun nextBackoffIndex(current: Int, size: Int): Int = if (current < size - 1) current + 1 else current
