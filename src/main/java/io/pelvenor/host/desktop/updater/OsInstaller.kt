package io.pelvenor.host.desktop.updater

import java.io.File
import java.util.concurrent.ConcurrentHashMap


// ────────────────────────────────────────────────────────────
// OS installer helpers
// ────────────────────────────────────────────────────────────

/**
 * Pick the artefact suffix for the running OS using default probes.
 *
 * > **Note:** On Linux the default `detectCommand` runs external processes and
 * > waits for them (blocking).
 */
fun selectArtifactSuffix(
    osName: String = System.getProperty("os.name").orEmpty(),
    detectCommand: (String) -> Boolean = ::commandExistsOnPath,
): ArtifactChoice = when {
    // Substring tests on the lowercased name, so values like "Mac OS X" or "Windows 11" match.
    // macOS and Windows are checked before the Unix-style patterns.
    osName.lowercase().contains("mac") || osName.lowercase().contains("darwin") ->
        ArtifactChoice.Available(".dmg")

    osName.lowercase().contains("windows") ->
        ArtifactChoice.Available(".msi")

    // "nix" and "nux" also send other Unix-like names down the package-manager route.
    osName.lowercase().run { contains("linux") || contains("nix") || contains("nux") } ->
        selectLinuxArtifact(detectCommand)

    else -> ArtifactChoice.Unsupported("Unrecognised OS: $osName")
}

private fun selectLinuxArtifact(detectCommand: (String) -> Boolean): ArtifactChoice {
    return when {
        // dpkg is probed first, so a system with both tools gets the .deb.
        detectCommand("dpkg") -> ArtifactChoice.Available(".deb")
        detectCommand("rpm")  -> ArtifactChoice.Available(".rpm")
        else -> ArtifactChoice.Unsupported(
            "No supported package manager found (dpkg / rpm). " +
                    "Please track #946 for a hosted apt/rpm repository.",
        )
    }
}

/**
 * Ordered list of candidate asset-name suffixes to try for the running CPU arch.
 *
 * For `.deb` and `.rpm` packages an arch-qualified suffix (e.g. `-amd64.deb`)
 * is tried first, followed by the plain suffix. For other packages, or an
 * unknown arch, a single-element list with the plain suffix is returned.
 */
fun artifactSuffixCandidates(
    choice: ArtifactChoice.Available,
    osArch: String = System.getProperty("os.arch").orEmpty(),
): List<String> {
    val isLinuxBinary = choice.suffix == ".deb" || choice.suffix == ".rpm"
    if (!isLinuxBinary) return listOf(choice.suffix)
    // Example: a .deb on "x86_64" gives ["-amd64.deb", ".deb"]; a .dmg always gives [".dmg"].
    val arch = when (osArch.lowercase()) {
        "aarch64", "arm64" -> "arm64"
        "x86_64", "x64", "amd64" -> "amd64"
        else -> return listOf(choice.suffix)
    }
    return listOf("-$arch${choice.suffix}", choice.suffix)
}

/** Select the correct release asset from [assets] for the given [choice] and [osArch]. */
fun selectReleaseAsset(
    assets: List<ReleaseAsset>,
    choice: ArtifactChoice.Available,
    osArch: String = System.getProperty("os.arch").orEmpty(),
): ReleaseAsset? {
    val candidates = artifactSuffixCandidates(choice, osArch)
    // Candidates are tried in order, and the first asset ending in one wins (case-insensitive).
    // Null when nothing matches.
    for (suffix in candidates) {
        val found = assets.find { asset -> asset.name.endsWith(suffix, ignoreCase = true) }
        if (found != null) return found
    }
    return null
}

// Cache command-existence so we don't start+wait the same process on every call.
private val commandExistsCache = ConcurrentHashMap<String, Boolean>()

/**
 * Probe the system PATH for a CLI tool by running it with `--version`.
 * Returns `true` if the process exits with code 0. Results are cached.
 */
fun commandExistsOnPath(command: String): Boolean =
    commandExistsCache.getOrPut(command) {
        // A tool counts as present only if `--version` exits 0. A start failure, such as the tool
        // not being on PATH, counts as absent. Both outcomes are cached for the life of the
        // process, so a tool installed later is not seen.
        try {
            val pb = ProcessBuilder(command, "--version")
                .redirectErrorStream(true)
                .start()
            pb.waitFor() == 0
        } catch (_: Exception) {
            false
        }
    }

/**
 * Launch the running OS's native installer for [artifactFile].
 * - macOS → `open <path>`
 * - Linux → `xdg-open <path>`
 * - Windows → `msiexec /i <path>`
 */
fun launchInstaller(artifactFile: File): Result<Unit> = runCatching {
    val path = artifactFile.absolutePath
    val osName = System.getProperty("os.name").orEmpty().lowercase()
    val command: List<String> = when {
        osName.contains("mac") || osName.contains("darwin") -> listOf("open", path)
        // Linux and any unrecognised OS fall through to xdg-open.
        osName.contains("windows") -> listOf("msiexec", "/i", path)
        else -> listOf("xdg-open", path)
    }
    log.info("Launching installer: $command")
    // The installer process is launched and not waited for; the Process handle
    // is discarded and the OS takes over the installer process.
    @Suppress("UNUSED_VARIABLE")
    val startedProcess = ProcessBuilder(command).start()
}.onFailure { e -> log.error("Failed to launch installer: ${e.message}", e) }
