package io.pelvenor.host.desktop.updater

import java.io.File

/**
 * Marker files that indicate Jona was installed via the linux apt or rpm repo:
 * the configured apt list path and rpm repo path.
 */
internal fun repoMarkerFiles(config: UpdaterConfig): List<File> =
    listOf(
        File(config.aptListPath),
        File(config.rpmRepoPath),
    )

/**
 * Returns true iff the OS name is Linux AND at least one of the configured apt/rpm repo
 * marker files exists.
 *
 * @param osNameProvider overridable for tests; defaults to `System.getProperty("os.name")`.
 * @param files overridable; defaults to [repoMarkerFiles].
 */
fun isLinuxRepoManaged(
    config: UpdaterConfig,
    files: List<File> = repoMarkerFiles(config),
    osNameProvider: () -> String? = { System.getProperty("os.name") },
): Boolean {
    // A missing os.name property counts as not repo-managed.
    val osName = osNameProvider() ?: return false
    // Exact case-insensitive match only, so any other os.name value, even one merely containing
    // "Linux", counts as not repo-managed.
    if (!osName.equals("Linux", ignoreCase = true)) return false
    // An empty file list yields false; checking stops at the first marker that exists.
    return files.any { it.exists() }
}
