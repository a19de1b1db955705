package io.pelvenor.host.desktop.updater

/**
 * Parse a `v1.2.3` (or `1.2.3`) version string. [tagPrefix] strips a per-platform tag prefix.
 * Returns null on malformed input.
 */
fun parseSemVer(raw: String, tagPrefix: String = ""): SemVer? {
    // Only one leading "v" is removed, after the tag prefix.
    val stripped = raw.trim().removePrefix(tagPrefix).removePrefix("v")
    val parts = stripped.split(".")
    if (parts.size != 3) return null
    return try {
        // A suffix such as "1.2.3-beta" fails toInt and yields null rather than throwing.
        SemVer(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
    } catch (_: NumberFormatException) {
        null
    }
}

/**
 * Interprets a 304 Not Modified response against our cached release metadata
 * without conflating it with the error path.
 */
fun resolve304State(
    cachedTag: String?,
    skippedVersionStr: String?,
    runningVersionStr: String,
    tagPrefix: String,
    releasePageUrl: String,
): UpdaterState {
    // A missing or unparsable cache counts as up to date, never as an error.
    if (cachedTag == null) return UpdaterState.UpToDate
    val latest = parseSemVer(cachedTag.removePrefix(tagPrefix)) ?: return UpdaterState.UpToDate
    val running = parseSemVer(runningVersionStr) ?: return UpdaterState.UpToDate
    if (latest <= running) return UpdaterState.UpToDate
    val skipped = skippedVersionStr?.let { parseSemVer(it) }
    // A skipped version at or above the cached latest suppresses the prompt, so this returns Idle
    // rather than Available.
    if (skipped != null && skipped >= latest) return UpdaterState.Idle
    return UpdaterState.Available(cachedTag.removePrefix(tagPrefix), releasePageUrl, emptyList(), false)
}
