package io.pelvenor.host.desktop.updater

import java.io.File

/*
 * The updater's small state files in [UpdaterConfig.appDataDir], named after
 * [UpdaterConfig.stateFilePrefix]: the manifest ETag, the latest tag seen and the version the
 * user skipped.
 */

fun updaterEtagFile(config: UpdaterConfig): File = stateFile(config, "updater-etag")

fun loadUpdaterEtag(config: UpdaterConfig): String? = read(updaterEtagFile(config))

fun saveUpdaterEtag(config: UpdaterConfig, etag: String) = write(updaterEtagFile(config), etag)

fun loadLatestSeenTag(config: UpdaterConfig): String? = read(stateFile(config, "updater-latest-tag"))

fun saveLatestSeenTag(config: UpdaterConfig, tag: String) = write(stateFile(config, "updater-latest-tag"), tag)

fun loadSkippedVersion(config: UpdaterConfig): String? = read(stateFile(config, "updater-skipped-version"))

fun saveSkippedVersion(config: UpdaterConfig, version: String) = write(stateFile(config, "updater-skipped-version"), version)

/** Deletes the download folders ([UpdaterConfig.tempDirPrefix]) that earlier runs left in the temp folder. */
fun sweepStaleTempDirs(config: UpdaterConfig) {
    // listFiles returns null when the temp folder cannot be listed; orEmpty turns that into no
    // work.
    File(System.getProperty("java.io.tmpdir")).listFiles { file ->
        file.isDirectory && file.name.startsWith(config.tempDirPrefix)
    }.orEmpty().forEach { dir ->
        if (!dir.deleteRecursively()) log.warn("Could not remove stale update folder $dir")
    }
}

/**
 * Example: prefix "app-" and name "updater-etag" give the file app-updater-etag in appDataDir.
 */
private fun stateFile(config: UpdaterConfig, name: String) = File(config.appDataDir, config.stateFilePrefix + name)

/**
 * A missing or unreadable file and blank contents all read as null; other values come back
 * trimmed.
 */
private fun read(file: File): String? = runCatching { file.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }

/**
 * Creates the parent folder if needed; any failure is logged and swallowed, never thrown.
 */
private fun write(file: File, value: String) {
    runCatching {
        file.parentFile?.mkdirs()
        file.writeText(value)
    }.onFailure { log.warn("Could not save ${file.name}: ${it.message}") }
}
