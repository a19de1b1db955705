package io.pelvenor.host.desktop

/**
 * Build-time version metadata for the pelvenor-host desktop binary.
 *
 * Includes:
 *   - [VERSION] — the desktop app version
 *   - [WINSPARKLE_ED_PUBLIC_KEY] — EdDSA public key for WinSparkle signature verification.
 */
object BuildConfig {
    /**
     * Compile-time constant inlined into callers, so dependent code must be rebuilt when it
     * changes.
     */
    const val VERSION: String = "1.8.0"

    /** WinSparkle EdDSA public key; currently a placeholder. */
    const val WINSPARKLE_ED_PUBLIC_KEY: String = "WINSPARKLE_PUBLIC_ED_KEY_PLACEHOLDER"
}
