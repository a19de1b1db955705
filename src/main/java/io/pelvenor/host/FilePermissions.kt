package io.pelvenor.host

import java.io.File
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.host.FilePermissions")

private fun warnOnFailures(path: File, results: List<Pair<String, Boolean>>) {
    // Only the labels whose call returned false are logged.
    val failed = results.filterNot { it.second }.map { it.first }
    if (failed.isNotEmpty()) {
        log.warn("Failed to set permissions {} on {}", failed, path)
    }
}

/**
 * Tighten a directory to owner-only access. Each permission is set twice:
 * first cleared for everyone, then re-granted to the owner only.
 *
 * Failures are logged but not thrown.
 */
fun hardenDirectoryPermissions(dir: File) {
    // The calls run in list order; each clear must come before its owner grant, or the owner bit
    // ends up removed too.
    warnOnFailures(dir, listOf(
        "readable-clear" to dir.setReadable(false, false),
        "readable-owner" to dir.setReadable(true, true),
        "writable-clear" to dir.setWritable(false, false),
        "writable-owner" to dir.setWritable(true, true),
        "executable-clear" to dir.setExecutable(false, false),
        "executable-owner" to dir.setExecutable(true, true),
    ))
}

/**
 * Tighten a regular file to owner read+write only. Same caveats as
 * [hardenDirectoryPermissions].
 */
fun hardenFilePermissions(file: File) {
    // Execute is cleared for everyone and never granted back, so the file ends with owner read and
    // write only.
    warnOnFailures(file, listOf(
        "readable-clear" to file.setReadable(false, false),
        "readable-owner" to file.setReadable(true, true),
        "writable-clear" to file.setWritable(false, false),
        "writable-owner" to file.setWritable(true, true),
        "executable-clear" to file.setExecutable(false, false),
    ))
}
