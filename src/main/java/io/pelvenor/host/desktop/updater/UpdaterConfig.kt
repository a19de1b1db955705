package io.pelvenor.host.desktop.updater

import java.io.File

/**
 * Updater configuration: release endpoints, signing key, local storage
 * locations and the platform-specific paths the adapters need (APT source
 * list filename, RPM `.repo` filename, Windows WinSparkle appcast URL).
 */
data class UpdaterConfig(
    val manifestUrl: String,
    val tagPrefix: String,
    val downloadUrlPrefix: String,
    val sumsUrlBase: String,
    val releasePageUrl: String,
    val userAgent: String,
    val gpgKeyResourcePath: String,
    val expectedKeyFingerprint: String,
    val aptListPath: String,
    val rpmRepoPath: String,
    val winAppcastUrl: String,
    val appDataDir: File,
    val tempDirPrefix: String,
    val stateFilePrefix: String,
)
