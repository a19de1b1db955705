package io.pelvenor.host.desktop.updater

import io.pelvenor.host.desktop.WindowsPackage

import org.slf4j.LoggerFactory

internal val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.updater.Updater")

/** Delay before the first poll. */
private const val POLL_INITIAL_DELAY_MS = 30_000L

/** Interval between polls. */
private const val POLL_INTERVAL_MS = 86_400_000L // ~daily

/** Backoff delays: 5 minutes, 1 hour, 24 hours. */
internal val BACKOFF_DELAYS_MS = longArrayOf(5 * 60 * 1000L, 60 * 60 * 1000L, 24 * 60 * 60 * 1000L)

/** Hard cap on manifest JSON size. */
private const val MAX_MANIFEST_JSON_BYTES = 256 * 1024L

/** Hard cap on the sums file size. */
private const val MAX_SUMS_BYTES = 1L * 1024 * 1024

/** Hard cap on the installer binary download. */
private const val MAX_INSTALLER_BYTES = 500L * 1024 * 1024

/** Maximum number of redirects followed. */
private const val MAX_REDIRECT_HOPS = 5

private const val MACOS_SPARKLE_ACTIVE_MESSAGE =
    "macOS — Sparkle active; polling updater idle."

private const val WINDOWS_WINSPARKLE_ACTIVE_MESSAGE =
    "Windows — WinSparkle active; polling updater idle."

const val UPDATER_DISABLED_ENV: String = "PELVENOR_HOST_UPDATER_DISABLED"

const val DEV_BUILD_VERSION_SENTINEL: String = "0.0.0-dev"

/**
 * True if the update poll should NOT run.
 *
 * A packaged Windows build is ALWAYS treated as disabled.  Otherwise the
 * `PELVENOR_HOST_UPDATER_DISABLED` env var disables the updater when set to
 * `1`, `true` or `yes` (case-insensitive); unset or any other value leaves
 * it enabled.
 */
fun isUpdaterDisabled(): Boolean {
    if (WindowsPackage.isPackaged()) return true
    val raw = System.getenv(UPDATER_DISABLED_ENV)?.trim()
    if (raw == null) return false
    return raw.equals("1", ignoreCase = true) ||
        raw.equals("true", ignoreCase = true) ||
        raw.equals("yes", ignoreCase = true)
}

/**
 * True when update checks cannot run: the updater is disabled or this is a
 * dev build (`0.0.0-dev`).  Pure (no env/host access).
 */
fun isUpdateCheckUnavailable(disabled: Boolean, version: String): Boolean =
    disabled || version == DEV_BUILD_VERSION_SENTINEL

/**
 * Advance a backoff index by one, staying on the last entry once reached.
 */
fun nextBackoffIndex(current: Int, size: Int): Int =
    if (current < size - 1) current + 1 else current
