package io.pelvenor.host.desktop.updater

import io.pelvenor.host.desktop.WindowsPackage

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import java.util.Comparator
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

class Updater(private val config: UpdaterConfig) {

    private val _state = MutableStateFlow<UpdaterState>(UpdaterState.Idle)
    val state: StateFlow<UpdaterState> = _state.asStateFlow()

    /** Guards downloadAndInstall against concurrent downloads. */
    private val downloadMutex = Mutex()

    /** Guards checkForUpdate to prevent concurrent requests overwriting state. */
    private val checkMutex = Mutex()

    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    /** Hosts the installer and its checksums may come from: those of the configured download URLs. */
    private val downloadHosts = setOfNotNull(URI(config.downloadUrlPrefix).host, URI(config.sumsUrlBase).host)

    /** Whether this is a packaged (store-managed) install; the direct updater stays off then. */
    internal var packageManagedFn: () -> Boolean = { WindowsPackage.isPackaged() }

    // Replaceable seams; the defaults hit the network, the OS and the real clock.
    var downloadFileFn: (url: String, dest: File, maxBytes: Long) -> Unit =
        { url, dest, maxBytes -> downloadFile(url, dest, maxBytes) }

    var launchInstallerFn: (installerFile: File) -> Result<Unit> = { installerFile ->
        launchInstaller(installerFile)
    }

    internal var delayFn: suspend (Long) -> Unit = UpdaterDelay()
    internal var checkFn: suspend () -> Unit = { checkForUpdate(ignoreSkip = false, propagateFailure = true) }
    internal var repoManagedFn: () -> Boolean = { isLinuxRepoManaged(config) }
    internal var macOsFn: () -> Boolean = {
        (System.getProperty("os.name") ?: "").contains("mac", ignoreCase = true)
    }
    var sparkleLoadedFn: () -> Boolean = { SparkleBridge.started.value }
    internal var windowsFn: () -> Boolean = {
        (System.getProperty("os.name") ?: "").contains("windows", ignoreCase = true)
    }
    internal var winSparkleLoadedFn: () -> Boolean = { WinSparkleBridge.loaded }
    internal var winSparkleErroredFn: () -> Boolean = { WinSparkleBridge.runtimeError }
    var runningVersionFn: () -> String = { "0.0.0-dev" }

    init {
        val disabled = isUpdaterDisabled()
        log.info("Updater disabled=$disabled (PELVENOR_HOST_UPDATER_DISABLED=${System.getenv("PELVENOR_HOST_UPDATER_DISABLED")})")
        sweepStaleTempDirs(config)
    }

    // ---------------------------------------------------------------------------
    // Background poll loop: waits 30 s after startup, then checks once a day.
    // A failed check backs off through BACKOFF_DELAYS_MS; a successful one resets
    // to the daily interval. Skipped entirely when a native updater is active.
    // ---------------------------------------------------------------------------

    suspend fun runPollLoop() {
        if (isUpdaterDisabled() || packageManagedFn()) {
            log.info("Direct updater disabled — background poll skipped.")
            return
        }
        if (repoManagedFn()) {
            log.info("Linux repo-managed install detected — background poll skipped (use apt/dnf to update).")
            return
        }
        // startup delay
        delayFn(POLL_INITIAL_DELAY_MS)

        if (nativeUpdaterActiveForPolling()) return

        var backoffIndex = 0
        while (true) {
            backoffIndex = runPollCycle(backoffIndex)
        }
    }

    /**
     * True when Sparkle (macOS) or WinSparkle (Windows) is running and owns update
     * discovery; otherwise logs why the polling updater stays in charge.
     */
    private fun nativeUpdaterActiveForPolling(): Boolean {
        if (macOsFn() && sparkleLoadedFn()) {
            log.info(MACOS_SPARKLE_ACTIVE_MESSAGE)
            return true
        }
        if (macOsFn() && !sparkleLoadedFn()) {
            log.warn("macOS — Sparkle not active (dylib not loaded, or SPUUpdater failed to start); falling back to polling updater.")
        }
        if (windowsFn() && winSparkleLoadedFn() && !winSparkleErroredFn()) {
            log.info(WINDOWS_WINSPARKLE_ACTIVE_MESSAGE)
            return true
        }
        if (windowsFn() && !winSparkleLoadedFn()) {
            log.warn("Windows — WinSparkle.dll not loaded; falling back to polling updater.")
        }
        if (windowsFn() && winSparkleLoadedFn() && winSparkleErroredFn()) {
            log.warn("Windows — WinSparkle loaded but reported a runtime error; re-enabling polling updater as fallback.")
        }
        return false
    }

    /** Runs one check and waits; returns the backoff index for the next cycle. */
    private suspend fun runPollCycle(backoffIndex: Int): Int {
        try {
            checkFn()
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            log.warn("Background update check failed: ${t.message}")
            val delayMs = BACKOFF_DELAYS_MS[backoffIndex]
            log.info("Next update check in ${delayMs / 60_000} min")
            val nextIndex = nextBackoffIndex(backoffIndex, BACKOFF_DELAYS_MS.size)
            delayFn(delayMs)
            return nextIndex
        }
        delayFn(POLL_INTERVAL_MS)
        return 0
    }

    // ---------------------------------------------------------------------------
    // Public entry point
    // ---------------------------------------------------------------------------

    suspend fun checkForUpdate(ignoreSkip: Boolean = false, propagateFailure: Boolean = false) {
        if (isUpdaterDisabled() || packageManagedFn()) {
            return
        }
        if (nativeUpdaterActiveForCheck()) {
            return
        }
        if (runningVersionFn() == "0.0.0-dev") {
            log.debug("Dev build (0.0.0-dev) — skipping update check.")
            return
        }
        if (!checkMutex.tryLock()) {
            log.info("Update check already in progress — ignoring concurrent request")
            return
        }
        try {
            val checkError = runCheckOnIoDispatcher(ignoreSkip, propagateFailure)
            checkError?.let { failure ->
                throw failure
            }
        } finally {
            checkMutex.unlock()
        }
    }

    private fun nativeUpdaterActiveForCheck(): Boolean {
        if (macOsFn() && sparkleLoadedFn()) {
            log.info(MACOS_SPARKLE_ACTIVE_MESSAGE)
            return true
        }
        if (macOsFn() && !sparkleLoadedFn()) {
            log.warn("macOS — Sparkle not active (dylib not loaded, or SPUUpdater failed to start); polling updater active as fallback.")
        }
        if (windowsFn() && winSparkleLoadedFn() && !winSparkleErroredFn()) {
            log.info(WINDOWS_WINSPARKLE_ACTIVE_MESSAGE)
            return true
        }
        if (windowsFn() && !winSparkleLoadedFn()) {
            log.warn("Windows — WinSparkle.dll not loaded; polling updater active as fallback.")
        }
        if (windowsFn() && winSparkleLoadedFn() && winSparkleErroredFn()) {
            log.warn("Windows — WinSparkle loaded but reported a runtime error; polling updater active as fallback.")
        }
        return false
    }

    /** Runs doCheck on the IO dispatcher; returns its failure when [propagateFailure] is set. */
    private suspend fun runCheckOnIoDispatcher(ignoreSkip: Boolean, propagateFailure: Boolean): Throwable? {
        var checkError: Throwable? = null
        withContext(Dispatchers.IO) {
            if (repoManagedFn()) {
                log.info("Linux repo-managed install detected — update check skipped (use apt/dnf to update).")
                return@withContext
            }
            // Only transition to Checking if we don't already have an Available state
            // (a fresh check shouldn't regress a prompt back to Checking)
            if (_state.value !is UpdaterState.Available) {
                _state.value = UpdaterState.Checking
            }
            runCatching { doCheck(ignoreSkip) }.onFailure { error ->
                log.warn("Update check error: ${error.message}")
                // Don't overwrite an active Available prompt on check failure
                if (_state.value !is UpdaterState.Available) {
                    _state.value = UpdaterState.CheckFailed(error.message ?: "Check failed")
                }
                if (propagateFailure) {
                    checkError = error
                }
            }
        }
        return checkError
    }

    // ---------------------------------------------------------------------------
    // Force-refresh then download.
    // Drops the stored ETag so the manifest is fetched again, re-checks while
    // ignoring a skipped version, then hands an Available state with assets to
    // [onAssetFound].
    // ---------------------------------------------------------------------------

    suspend fun refreshAndDownload(onAssetFound: suspend (UpdaterState.Available) -> Unit) {
        if (isUpdaterDisabled()) return
        if (packageManagedFn()) return
        withContext(Dispatchers.IO) {
            if (macOsFn() && sparkleLoadedFn()) {
                log.info(MACOS_SPARKLE_ACTIVE_MESSAGE)
                return@withContext
            }
            if (windowsFn() && winSparkleLoadedFn() && !winSparkleErroredFn()) {
                log.info(WINDOWS_WINSPARKLE_ACTIVE_MESSAGE)
                return@withContext
            }
            if (repoManagedFn()) {
                log.info("Linux repo-managed install detected — refreshAndDownload skipped (use apt/dnf to update).")
                return@withContext
            }
            // Delete the stored ETag so doCheck is guaranteed to reach the 200 path.
            runCatching { updaterEtagFile(config).delete() }
            checkForUpdate(ignoreSkip = true)
            val fresh = _state.value
            if (fresh is UpdaterState.Available && fresh.assetsHydrated) {
                if (fresh.assets.isEmpty()) {
                    log.warn("refreshAndDownload: no assets for version ${fresh.latestVersion}")
                    _state.value = UpdaterState.NoInstallerForOs(
                        latestVersion = fresh.latestVersion,
                        releaseNotesUrl = fresh.releaseUrl.ifEmpty { null },
                    )
                    return@withContext
                }
                onAssetFound(fresh)
            } else if (fresh !is UpdaterState.Available) {
                log.info("refreshAndDownload: post-refresh state is $fresh — no download needed")
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Internal check (called on IO thread)
    // ---------------------------------------------------------------------------

    private fun doCheck(ignoreSkip: Boolean = false) {
        val etag = loadUpdaterEtag(config)
        val req = HttpRequest.newBuilder(URI(config.manifestUrl))
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "application/json")
            .header("User-Agent", config.userAgent)
            .also { b -> if (etag != null) b.header("If-None-Match", etag) }
            .GET()
            .build()
        val resp = http.send(req, boundedStringHandler(MAX_MANIFEST_JSON_BYTES))

        when (resp.statusCode()) {
            200 -> {
                val newEtag = resp.headers()
                    .firstValue("ETag")
                    .orElse(null)
                if (newEtag != null) saveUpdaterEtag(config, newEtag)

                val manifest = runCatching { json.decodeFromString<ReleaseManifest>(resp.body()) }
                    .getOrElse { error ->
                        val msg = "Failed to parse update manifest: ${error.message ?: error::class.simpleName}"
                        log.warn("Update check: $msg")
                        throw UpdaterCheckException(msg, error)
                    }
                val tagName = manifest.tag
                // Manifest tag must carry the client's tag prefix.
                if (!tagName.startsWith(config.tagPrefix)) {
                    log.info("Update check: manifest tag $tagName is not a matching release — skipping.")
                    if (_state.value !is UpdaterState.Available) {
                        _state.value = UpdaterState.Idle
                    }
                    return
                }
                val latestStr = tagName.removePrefix(config.tagPrefix)
                // Parse versions only AFTER prefix filter passes
                val latest = parseSemVer(latestStr) ?: run {
                    log.warn("Update check: could not parse version from tag '$tagName'")
                    throw UpdaterCheckException("Bad manifest tag: $tagName")
                }
                val runningStr = runningVersionFn()
                val running = parseSemVer(runningStr) ?: run {
                    log.warn("Update check: could not parse running version '$runningStr'")
                    throw UpdaterCheckException("Bad BUILD version: $runningStr")
                }
                // Release notes URL from the manifest, else the configured release page.
                val releaseUrl = manifest.releaseNotesUrl ?: config.releasePageUrl
                val assets = manifest.assets

                if (latest <= running) {
                    log.info("Update check: running $running >= latest $latest — up to date.")
                    _state.value = UpdaterState.UpToDate
                    saveLatestSeenTag(config, tagName)
                    return
                }

                // Check skip (only when not ignored by the caller)
                val skippedStr = loadSkippedVersion(config)
                val skipped = skippedStr?.let { parseSemVer(it) }
                if (!ignoreSkip && skipped != null && skipped >= latest) {
                    log.info("Update check: latest is $latestStr, but $skippedStr was skipped by user — not prompting.")
                    _state.value = UpdaterState.Idle
                    saveLatestSeenTag(config, tagName)
                    return
                }

                log.info("Update check: new version $latest available (running $running).")
                saveLatestSeenTag(config, tagName)
                // Keep an existing Available prompt for the same or a newer version
                val currentState = _state.value
                if (currentState is UpdaterState.Available && currentState.assetsHydrated) {
                    val cachedVer = parseSemVer(currentState.latestVersion)
                    if (cachedVer != null && cachedVer >= latest) return
                }
                _state.value = UpdaterState.Available(
                    latestVersion = latestStr,
                    releaseUrl = releaseUrl,
                    assets = assets,
                    assetsHydrated = true,
                )
            }
            304 -> {
                log.info("Update check: 304 Not Modified — manifest unchanged.")
                updateStateFrom304()
            }
            404 -> {
                // No manifest = no release = up to date
                log.info("Update check: no manifest found (404).")
                _state.value = UpdaterState.UpToDate
            }
            else -> {
                val msg = "HTTP ${resp.statusCode()}"
                log.warn("Update check: unexpected $msg")
                throw UpdaterCheckException(msg)
            }
        }
    }

    /** Re-derives the state from stored values after a 304; never replaces an Available state. */
    private fun updateStateFrom304() {
        if (_state.value is UpdaterState.Available) return
        val next = resolve304State(
            cachedTag = loadLatestSeenTag(config),
            skippedVersionStr = loadSkippedVersion(config),
            runningVersionStr = runningVersionFn(),
            tagPrefix = config.tagPrefix,
            releasePageUrl = config.releasePageUrl,
        )
        log.info("Update check 304: resolved to $next")
        _state.value = next
    }

    // ---------------------------------------------------------------------------
    // Download + verify + launch
    // ---------------------------------------------------------------------------

    /**
     * @return true when the installer was downloaded, verified and launched; false when the
     *   download was blocked or any step failed. On failure `state.value` carries the reason
     *   (`DownloadFailed`, `VerifyFailed` or `LaunchFailed`).
     */
    suspend fun downloadAndInstall(latestVersion: String, releaseUrl: String, asset: ReleaseAsset): Boolean {
        if (isUpdaterDisabled() || packageManagedFn()) {
            log.info("Download blocked — direct updater disabled")
            return false
        }
        if (!downloadMutex.tryLock()) {
            log.info("Download already in progress — ignoring concurrent request")
            return false
        }
        try {
            return withContext(Dispatchers.IO) {
                if (macOsFn() && sparkleLoadedFn()) {
                    log.info(MACOS_SPARKLE_ACTIVE_MESSAGE)
                    return@withContext false
                }
                if (windowsFn() && winSparkleLoadedFn() && !winSparkleErroredFn()) {
                    log.info(WINDOWS_WINSPARKLE_ACTIVE_MESSAGE)
                    return@withContext false
                }
                if (repoManagedFn()) {
                    log.info("Linux repo-managed install detected — download blocked (use apt/dnf to update).")
                    return@withContext false
                }
                _state.value = UpdaterState.Downloading(latestVersion, "Downloading installer…")
                doDownloadAndInstall(latestVersion, releaseUrl, asset)
            }
        } finally {
            downloadMutex.unlock()
        }
    }

    private fun doDownloadAndInstall(latestVersion: String, releaseUrl: String, asset: ReleaseAsset): Boolean {
        // Build tag from prefix + latestVersion — never reuse releaseUrl here.
        val tagName = "${config.tagPrefix}$latestVersion"

        val tmpDir = try {
            Files.createTempDirectory(config.tempDirPrefix).toFile()
        } catch (e: IOException) {
            _state.value = UpdaterState.DownloadFailed(latestVersion, releaseUrl, e.message ?: "Download failed")
            return false
        }
        tmpDir.deleteOnExit()

        // Set once the verified installer has been launched; the installer itself is then
        // left in place and only the verification files are removed.
        var installerHandedOff = false

        fun cleanup() {
            if (installerHandedOff) {
                runCatching { File(tmpDir, "SHA256SUMS").delete() }
                runCatching { File(tmpDir, "SHA256SUMS.asc").delete() }
            } else {
                // Delete the whole private directory so a partial/corrupt package is never reused.
                runCatching {
                    Files.walk(tmpDir.toPath()).use { walk ->
                        walk.sorted(Comparator.reverseOrder()).forEach(Files::delete)
                    }
                }.onFailure { error ->
                    log.warn("Could not remove failed update directory: $tmpDir", error)
                }
            }
        }

        // Result of the download→verify→launch phase; cleanup() runs once in the finally block.
        val phaseResult: DownloadPhaseResult = try {
            // Path traversal guard — asset name must not escape the temp dir.
            val installerFile = File(tmpDir, asset.name)
            val normalizedInstaller = installerFile.toPath().normalize()
            if (!normalizedInstaller.startsWith(tmpDir.toPath()))
                throw IllegalArgumentException("Suspicious asset name '${asset.name}' — path traversal detected")

            // Assert asset URL is pinned to this version.
            val expectedPrefix = "${config.downloadUrlPrefix}$latestVersion/"
            if (!asset.downloadUrl.startsWith(expectedPrefix))
                throw IllegalArgumentException("Asset URL is not version-pinned to ${config.tagPrefix}$latestVersion/: ${asset.downloadUrl}")

            log.info("Downloading ${asset.name} from ${asset.downloadUrl}")
            _state.value = UpdaterState.Downloading(latestVersion, "Downloading ${asset.name}…")
            val downloadError = kotlin.runCatching {
                downloadFileFn(asset.downloadUrl, installerFile, MAX_INSTALLER_BYTES)
            }.exceptionOrNull()?.also { if (it is CancellationException) throw it }
            if (downloadError != null) {
                val msg = downloadError.message ?: "Download failed"
                log.error("Download error for ${asset.name}: $msg")
                DownloadPhaseResult.IoError(msg)
            } else {
                _state.value = UpdaterState.Downloading(latestVersion, "Verifying signature…")

                // Download SHA256SUMS and SHA256SUMS.asc
                val sumsFile = File(tmpDir, "SHA256SUMS")
                val sigFile  = File(tmpDir, "SHA256SUMS.asc")
                val sumsUrl  = "${config.sumsUrlBase}$latestVersion/SHA256SUMS"
                val sigUrl   = "${config.sumsUrlBase}$latestVersion/SHA256SUMS.asc"
                val sumsDownloadError = kotlin.runCatching { downloadFileFn(sumsUrl, sumsFile, MAX_SUMS_BYTES) }
                    .exceptionOrNull()?.also { if (it is CancellationException) throw it }
                val sigDownloadError = kotlin.runCatching { downloadFileFn(sigUrl, sigFile, MAX_SUMS_BYTES) }
                    .exceptionOrNull()?.also { if (it is CancellationException) throw it }

                if (sumsDownloadError != null || sigDownloadError != null) {
                    val e = sumsDownloadError ?: sigDownloadError
                    val msg = e?.message ?: "Failed to download verification files"
                    log.error("Sums/sig download error: $msg")
                    DownloadPhaseResult.IoError(msg)
                } else {
                    val r = verifyAndInstall(asset, installerFile, sumsFile, sigFile, tagName)
                    installerHandedOff = r is DownloadPhaseResult.Ok
                    r
                }
            }
        } catch (e: IllegalArgumentException) {
            // Path-traversal or URL-pinning rejection — treat as IO error.
            log.error("Download rejected: ${e.message}")
            DownloadPhaseResult.IoError(e.message ?: "Invalid download URL")
        } catch (e: IOException) {
            // Reading the verification files or hashing the installer failed.
            log.error("Update files unreadable: ${e.message}")
            DownloadPhaseResult.IoError(e.message ?: "Download failed")
        } finally {
            cleanup()
        }

        // Map result to final state — only reached after cleanup() has already run above.
        when (phaseResult) {
            is DownloadPhaseResult.Ok -> { }
            is DownloadPhaseResult.IoError -> _state.value = UpdaterState.DownloadFailed(latestVersion, releaseUrl, phaseResult.reason)
            is DownloadPhaseResult.VerifyError -> _state.value = UpdaterState.VerifyFailed(latestVersion, releaseUrl, phaseResult.reason)
            is DownloadPhaseResult.LaunchError -> _state.value = UpdaterState.LaunchFailed(phaseResult.reason)
        }
        return phaseResult is DownloadPhaseResult.Ok
    }

    /**
     * Verifies the GPG signature of SHA256SUMS, its tag line and the installer's SHA256, then
     * launches the installer. Returns [DownloadPhaseResult.Ok] on success,
     * [DownloadPhaseResult.VerifyError] for a verification failure and
     * [DownloadPhaseResult.LaunchError] when the installer could not be launched.
     */
    private fun verifyAndInstall(
        asset: ReleaseAsset,
        installerFile: File,
        sumsFile: File,
        sigFile: File,
        tagName: String,
    ): DownloadPhaseResult {
        // a) GPG verify
        val sumsBytes = sumsFile.readBytes()
        val sigBytes  = sigFile.readBytes()
        val gpgError = GpgVerifier.verify(sumsBytes, sigBytes, config).exceptionOrNull()
        if (gpgError != null) {
            val msg = gpgError.message ?: "GPG verification failed"
            log.error("GPG verification failed: $msg")
            return DownloadPhaseResult.VerifyError(msg)
        }

        // b) Tag line of SHA256SUMS must match the expected release tag
        val sumsContent = sumsBytes.toString(Charsets.UTF_8)
        val tagError = runCatching { validateSha256SumsTag(sumsContent, tagName) }.exceptionOrNull()
        if (tagError != null) {
            return DownloadPhaseResult.VerifyError(tagError.message ?: "SHA256SUMS tag mismatch")
        }

        // c) SHA256 check
        val expectedHash = parseSha256SumsEntry(sumsContent, asset.name)
            ?: return DownloadPhaseResult.VerifyError("${asset.name} not found in SHA256SUMS")
        val actualHash = sha256Hex(installerFile)
        if (expectedHash != actualHash) {
            return DownloadPhaseResult.VerifyError("SHA256 mismatch for ${asset.name}: expected $expectedHash, got $actualHash")
        }
        log.info("SHA256 verified OK for ${asset.name}")

        // d) Launch
        val launchFailure = launchInstallerFn(installerFile).exceptionOrNull()
            ?: return DownloadPhaseResult.Ok
        return DownloadPhaseResult.LaunchError(launchFailure.message ?: "Failed to launch installer")
    }

    // ---------------------------------------------------------------------------
    // File download (synchronous, runs on IO thread)
    // ---------------------------------------------------------------------------

    /**
     * Downloads [urlString] to [dest], following up to 5 HTTP 3xx redirects manually so the
     * User-Agent header is sent on every hop. Writes at most [maxBytes] bytes.
     */
    private fun downloadFile(urlString: String, dest: File, maxBytes: Long) {
        assertSafeUrl(urlString, downloadHosts)
        val userAgent = config.userAgent
        var currentUrl = urlString
        var hops = 0
        while (true) {
            val req = HttpRequest.newBuilder(URI(currentUrl))
                .timeout(Duration.ofSeconds(120))
                .header("User-Agent", userAgent)
                .GET()
                .build()
            val resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream())
            val status = resp.statusCode()
            when {
                status in 200..299 -> {
                    dest.outputStream().buffered()
                        .use { out ->
                            val counter = CountingOutputStream(out, maxBytes, currentUrl)
                            resp.body().use { it.copyTo(counter) }
                        }
                    return
                }
                status == 301 || status == 302 || status == 303 ||
                status == 307 || status == 308 -> {
                    resp.body().close()
                    if (++hops > MAX_REDIRECT_HOPS) throw IOException("Too many redirects (> $MAX_REDIRECT_HOPS) for $urlString")
                    val location = resp.headers().firstValue("Location").orElseThrow {
                        IOException("Redirect $status from $currentUrl had no Location header")
                    }
                    currentUrl = resolveRedirect(currentUrl, location, downloadHosts)
                    log.debug("Redirect $status → $currentUrl (hop $hops)")
                }
                else -> {
                    resp.body().close()
                    throw IOException("HTTP $status from $currentUrl")
                }
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Public helpers
    // ---------------------------------------------------------------------------

    /** Reports an installer failure to the state observers. */
    fun notifyInstallError(reason: String) {
        _state.value = UpdaterState.LaunchFailed(reason)
    }

    /** Sets [UpdaterState.NoInstallerForOs]; an empty [releaseUrl] is stored as null. */
    fun notifyNoInstallerForOs(latestVersion: String, releaseUrl: String) {
        _state.value = UpdaterState.NoInstallerForOs(
            latestVersion = latestVersion,
            releaseNotesUrl = releaseUrl.ifEmpty { null },
        )
    }

    fun skipVersion(version: String) {
        saveSkippedVersion(config, version)
        _state.value = UpdaterState.Idle
        log.info("Version $version skipped by user.")
    }

    // ---------------------------------------------------------------------------
    // Outcome of the download→verify→launch phase in doDownloadAndInstall().
    // ---------------------------------------------------------------------------
    private sealed interface DownloadPhaseResult {
        data object Ok : DownloadPhaseResult
        data class IoError(val reason: String) : DownloadPhaseResult
        data class VerifyError(val reason: String) : DownloadPhaseResult
        data class LaunchError(val reason: String) : DownloadPhaseResult
    }
}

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
