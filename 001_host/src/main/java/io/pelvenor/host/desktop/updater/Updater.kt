package io.pelvenor.host.desktop.updater

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.io.copyTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

/**
 * Polls the release manifest for new client versions and manages the download + install flow.
 *
 * Call [checkForUpdate] to probe for a new release (suspend).
 * Call [downloadAndInstall] to download, verify, and launch the installer (suspend).
 *
 * Use [state] to observe transitions in the UI.
 *
 * @param config          external configuration (manifest URL, UA, etc.)
 */
class Updater(
    private val config: UpdaterConfig,
) {
    private val _state = MutableStateFlow<UpdaterState>(UpdaterState.Idle)
    val state: StateFlow<UpdaterState> = _state.asStateFlow()

    /** Guards downloadAndInstall against concurrent invocations (double-click). */
    private val downloadMutex = Mutex()

    /** Guards checkForUpdate against concurrent invocations (manual + poller race). */
    private val checkMutex = Mutex()

    private val http: HttpClient =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()

    private val json = Json { ignoreUnknownKeys = true }

    init {
        log.info("Updater disabled=${isUpdaterDisabled()} (PELVENOR_HOST_UPDATER_DISABLED=${System.getenv("PELVENOR_HOST_UPDATER_DISABLED")})")
        sweepStaleTempDirs(config)
    }

    // Injection points (default to production behaviour)
    internal var delayFn: suspend (Long) -> Unit = UpdaterDelayFnClosure()
    internal var checkFn: suspend () -> Unit = { checkForUpdate(propagateFailure = true) }
    internal var repoManagedFn: () -> Boolean = { isLinuxRepoManaged(config) }

    // macOS / WinSparkle gate injection points
    internal var macOsFn: () -> Boolean = {
        (System.getProperty("os.name") ?: "").contains("mac", ignoreCase = true)
    }
    /** Reports whether the Sparkle bridge is loaded. */
    var sparkleLoadedFn: () -> Boolean = { SparkleBridge.loaded }

    /**
     * Platform gate.
     * Mirrors the [macOsFn] pattern. Defaults to checking the real OS.
     */
    internal var windowsFn: () -> Boolean = {
        (System.getProperty("os.name") ?: "").contains("windows", ignoreCase = true)
    }

    /** Reports whether the WinSparkle bridge is loaded. */
    internal var winSparkleLoadedFn: () -> Boolean = { WinSparkleBridge.loaded }

    /** Reports whether WinSparkle hit a runtime error. */
    internal var winSparkleErroredFn: () -> Boolean = { WinSparkleBridge.runtimeError }

    /**
     * Running app version injection point — defaults to the dev version "0.0.0-dev".
     */
    var runningVersionFn: () -> String = { "0.0.0-dev" }

    // ── Polling runtime ───────────────────────────────────────────────────────

    /**
     * Runs the background update polling loop indefinitely.
     *
     * Waits 30 seconds after launch, then checks once a day. On failure, waits according to
     * [BACKOFF_DELAYS_MS] before the next attempt; a successful check resets the back-off.
     *
     * Returns immediately when the updater is disabled, when a native updater (Sparkle on macOS,
     * WinSparkle on Windows) is active, or when the install is managed by a Linux package repository.
     */
    suspend fun runPollLoop() {
        if (isUpdaterDisabled()) {
            log.info("Updater disabled by PELVENOR_HOST_UPDATER_DISABLED — background poll skipped.")
            return
        }
        // macOS / Windows — when the native bridge (Sparkle on macOS, WinSparkle on
        // Windows) is loaded, native auto-updater owns updates. When it's absent, fall
        // through to polling.
        if (nativeUpdaterActiveForPolling()) return
        if (repoManagedFn()) {
            log.info("Linux repo-managed install detected — background poll skipped (use apt/dnf to update).")
            return
        }
        // Small delay on launch so the app is fully rendered before the first network call.
        delayFn(30_000L)

        var backoffIndex = 0
        while (true) {
            backoffIndex = runPollCycle(backoffIndex)
        }
    }

    /** True when a native auto-updater (Sparkle on macOS, WinSparkle on Windows) owns updates
     *  and the polling runtime should bail out. */
    private fun nativeUpdaterActiveForPolling(): Boolean {
        if (macOsFn() && sparkleLoadedFn()) {
            log.info("macOS — Sparkle active; polling updater idle.")
            return true
        }
        if (macOsFn() && !sparkleLoadedFn()) {
            log.warn("macOS — Sparkle dylib not loaded; falling back to polling updater.")
        }
        if (windowsFn() && winSparkleLoadedFn() && !winSparkleErroredFn()) {
            log.info("Windows — WinSparkle active; polling updater idle.")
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
        // Next regular check in 24 hours.
        delayFn(86_400_000L)
        return 0
    }

    /**
     * Check for a newer release.  Sets [state] as it proceeds.
     *
     * @param ignoreSkip  if true, bypass the skip-version check (used by manual "Check Now").
     *                    Background polls honour skip; user-initiated checks do not.
     * @param propagateFailure  if true, a failed check rethrows its exception to the caller.
     */
    suspend fun checkForUpdate(ignoreSkip: Boolean = false, propagateFailure: Boolean = false) {
        if (isUpdaterDisabled()) return
        // macOS / Windows native-updater gate (see runPollLoop for rationale).
        if (nativeUpdaterActiveForCheck()) return
        // Dev build: skip the manifest check entirely.
        if (runningVersionFn() == "0.0.0-dev") {
            log.debug("Dev build (0.0.0-dev) — skipping update check.")
            return
        }
        // Prevent concurrent update checks (manual check + background poller race).
        if (!checkMutex.tryLock()) {
            log.info("Update check already in progress — ignoring concurrent request")
            return
        }
        try {
            runCheckOnIoDispatcher(ignoreSkip, propagateFailure)?.let { throw it }
        } finally {
            checkMutex.unlock()
        }
    }

    /** Twin of [nativeUpdaterActiveForPolling] for the check path, with its own log wording. */
    private fun nativeUpdaterActiveForCheck(): Boolean {
        if (macOsFn() && sparkleLoadedFn()) {
            log.info("macOS — Sparkle active; polling updater idle.")
            return true
        }
        if (macOsFn() && !sparkleLoadedFn()) {
            log.warn("macOS — Sparkle dylib not loaded; polling updater active as fallback.")
        }
        if (windowsFn() && winSparkleLoadedFn() && !winSparkleErroredFn()) {
            log.info("Windows — WinSparkle active; polling updater idle.")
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

    /**
     * Runs the actual update check on [Dispatchers.IO], updating [state] and emitting any warnings.
     * Returns an exception to propagate when [propagateFailure] is true and a failure occurred.
     */
    private suspend fun runCheckOnIoDispatcher(
        ignoreSkip: Boolean,
        propagateFailure: Boolean,
    ): Throwable? {
        var caughtFailure: Throwable? = null
        withContext(Dispatchers.IO) {
            if (repoManagedFn()) {
                log.info("Linux repo-managed install detected — update check skipped (use apt/dnf to update).")
                return@withContext
            }
            // Stay on `Available` so the badge persists; otherwise transition to `Checking`.
            if (_state.value !is UpdaterState.Available) {
                _state.value = UpdaterState.Checking
            }
            val e = runCatching { doCheck(ignoreSkip) }.exceptionOrNull()
            if (e != null) {
                log.warn("Update check error: ${e.message}")
                // Don't overwrite Available state on error.
                if (_state.value !is UpdaterState.Available) {
                    _state.value = UpdaterState.CheckFailed(e.message ?: "Check failed")
                }
                if (propagateFailure) {
                    caughtFailure = e
                }
            }
        }
        return caughtFailure
    }

    /**
     * Re-check the manifest and, if the update is still announced, hand the
     * [UpdaterState.Available] to [onAssetFound] for OS-specific dispatch.
     *
     * Does nothing when a native updater (Sparkle / WinSparkle) is active or the install is
     * managed by a Linux package repository.
     *
     * Deletes the ETag file first so the manifest is fetched fresh, then checks the post-state:
     * [onAssetFound] is called when the hydrated [UpdaterState.Available] has at least one asset;
     * [UpdaterState.NoInstallerForOs] is set (without calling [onAssetFound]) when the hydrated
     * assets list is empty.
     */
    suspend fun refreshAndDownload(onAssetFound: suspend (UpdaterState.Available) -> Unit) {
        withContext(Dispatchers.IO) {
            // macOS: Sparkle dispatches downloads itself — delegate entirely
            // and bail. Mirrors the gate in checkForUpdate / runPollLoop.
            if (macOsFn() && sparkleLoadedFn()) {
                log.info("macOS — Sparkle active; polling updater idle.")
                return@withContext
            }
            // Windows: WinSparkle dispatches downloads itself — delegate entirely
            // and bail. Mirrors the gate in checkForUpdate / runPollLoop.
            if (windowsFn() && winSparkleLoadedFn() && !winSparkleErroredFn()) {
                log.info("Windows — WinSparkle active; polling updater idle.")
                return@withContext
            }
            // Linux repo-managed: apt/dnf owns updates — bail early so we do not
            // reset the ETag, force a new check, or replace the state to Checking.
            if (repoManagedFn()) {
                log.info("Linux repo-managed install detected — refreshAndDownload skipped (use apt/dnf to update).")
                return@withContext
            }
            // Delete the ETag so the next check fetches the full manifest.
            runCatching { updaterEtagFile(config).delete() }
            checkForUpdate(ignoreSkip = true)
            val fresh = _state.value
            if (fresh is UpdaterState.Available && fresh.assetsHydrated) {
                // Manifest was fetched and parsed — assets list is authoritative.
                if (fresh.assets.isEmpty()) {
                    log.warn("refreshAndDownload: no assets for version ${fresh.latestVersion}")
                    val releaseUrl = fresh.releaseUrl
                    _state.value = UpdaterState.NoInstallerForOs(
                        fresh.latestVersion,
                        if (releaseUrl.isNotEmpty()) releaseUrl else null,
                    )
                } else {
                    onAssetFound(fresh)
                }
            } else if (fresh !is UpdaterState.Available) {
                log.info("refreshAndDownload: post-refresh state is $fresh — no download needed")
            }
        }
    }

    /**
     * Performs the actual HTTP check. Called on [Dispatchers.IO] from [checkForUpdate].
     *
     * @param ignoreSkip  if false (default / background poll), honours the skip-version setting.
     *                    If true (manual "Check Now"), ignores skip and always prompts.
     */
    private fun doCheck(ignoreSkip: Boolean = false) {
        val etag = loadUpdaterEtag(config)
        val reqBuilder =
            HttpRequest.newBuilder(URI(config.manifestUrl))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("User-Agent", config.userAgent)
        if (etag != null) reqBuilder.header("If-None-Match", etag)
        val request = reqBuilder.GET().build()

        val response = http.send(request, boundedStringHandler(256 * 1024L))
        when (response.statusCode()) {
            200 -> {
                response.headers().firstValue("ETag").ifPresent { saveUpdaterEtag(config, it) }
                val parsed = runCatching {
                    json.decodeFromString<ReleaseManifest>(response.body())
                }.getOrElse { e ->
                    val msg = "Failed to parse update manifest: ${e.message ?: e::class.simpleName}"
                    log.warn("Update check: $msg")
                    throw UpdaterCheckException(msg, e)
                }
                val tagName = parsed.tag
                if (!tagName.startsWith(config.tagPrefix)) {
                    log.info("Update check: manifest tag $tagName is not a matching release — skipping.")
                    if (_state.value !is UpdaterState.Available) _state.value = UpdaterState.Idle
                    return
                }
                val latestStr = tagName.removePrefix(config.tagPrefix)
                val latest =
                    parseSemVer(latestStr) ?: run {
                        val msg = "Bad manifest tag: $tagName"
                        log.warn("Update check: could not parse version from tag '$tagName'")
                        throw UpdaterCheckException(msg)
                    }
                val runningStr = runningVersionFn()
                val running =
                    parseSemVer(runningStr) ?: run {
                        val msg = "Bad BUILD version: $runningStr"
                        log.warn("Update check: could not parse running version '$runningStr'")
                        throw UpdaterCheckException(msg)
                    }
                val releaseUrl = parsed.releaseNotesUrl ?: config.releasePageUrl
                val assets = parsed.assets
                if (latest > running) {
                    val skippedStr = loadSkippedVersion(config)
                    val skipped = skippedStr?.let { parseSemVer(it) }
                    if (!ignoreSkip && skipped != null && skipped >= latest) {
                        log.info("Update check: latest is $latestStr, but $skippedStr was skipped by user — not prompting.")
                        // Keep Idle — don't prompt
                        _state.value = UpdaterState.Idle
                        saveLatestSeenTag(config, tagName)
                        return
                    }
                    log.info("Update check: new version $latest available (running $running).")
                    saveLatestSeenTag(config, tagName)
                    // Replace an existing Available state only when the new version
                    // is strictly newer than the one it already announces.
                    val shouldUpdate =
                        (_state.value as? UpdaterState.Available)
                            ?.latestVersion
                            ?.let { staged -> parseSemVer(staged)?.let { latest > it } } != false
                    if (shouldUpdate) {
                        _state.value =
                            UpdaterState.Available(
                                latestVersion = latestStr,
                                releaseUrl = releaseUrl,
                                assets = assets,
                                assetsHydrated = true,
                            )
                    }
                } else {
                    log.info("Update check: running $running >= latest $latest — up to date.")
                    _state.value = UpdaterState.UpToDate
                    saveLatestSeenTag(config, tagName)
                }
            }
            304 -> {
                // 304 = manifest unchanged since last check.
                // The skip marker may have changed since then (user skipped a version), so
                // re-derive the correct state instead of resetting to Idle.
                log.info("Update check: 304 Not Modified — manifest unchanged.")
                updateStateFrom304()
            }
            404 -> {
                log.info("Update check: no manifest found (404).")
                _state.value = UpdaterState.UpToDate
            }
            else -> {
                val msg = "HTTP ${response.statusCode()}"
                log.warn("Update check: unexpected $msg")
                throw UpdaterCheckException(msg)
            }
        }
    }

    /**
     * On a 304 response, re-derive the updater state from the latest-seen tag + skip marker
     * instead of blindly resetting to Idle. This is necessary because the user may have skipped
     * a version since the last manifest fetch.
     *
     * If the current state is already [UpdaterState.Available], the in-memory state is trusted
     * and no disk I/O is performed.
     */
    private fun updateStateFrom304() {
        if (_state.value is UpdaterState.Available) return
        val next =
            resolve304State(
                loadLatestSeenTag(config),
                loadSkippedVersion(config),
                runningVersionFn(),
                config.tagPrefix,
                config.releasePageUrl,
            )
        log.info("Update check 304: resolved to $next")
        _state.value = next
    }

    /** Sealed result for the download + GPG verify + SHA256 verify + launch phase. */
    private sealed interface DownloadPhaseResult {
        data object Ok : DownloadPhaseResult
        data class IoError(val reason: String) : DownloadPhaseResult
        data class VerifyError(val reason: String) : DownloadPhaseResult
        data class LaunchError(val reason: String) : DownloadPhaseResult
    }

    /**
     * Download the installer, verify GPG + SHA256, and launch it.
     * Sets [state] throughout. Runs on [Dispatchers.IO].
     *
     * **Thread-safety**: the body runs under [downloadMutex]. A concurrent call while a
     * download is in progress is a no-op.
     */
    suspend fun downloadAndInstall(
        latestVersion: String,
        releaseUrl: String,
        asset: ReleaseAsset,
    ) {
        if (isUpdaterDisabled()) {
            log.info("Download blocked — updater disabled by PELVENOR_HOST_UPDATER_DISABLED")
            return
        }
        if (!downloadMutex.tryLock()) {
            log.info("Download already in progress — ignoring concurrent request")
            return
        }
        try {
            withContext(Dispatchers.IO) {
                // macOS: refuse to proceed when Sparkle is active.
                if (macOsFn() && sparkleLoadedFn()) {
                    log.info("macOS — Sparkle active; polling updater idle.")
                    return@withContext
                }
                // Windows: WinSparkle active → bail.
                if (windowsFn() && winSparkleLoadedFn() && !winSparkleErroredFn()) {
                    log.info("Windows — WinSparkle active; polling updater idle.")
                    return@withContext
                }
                // Linux repo-managed: apt/dnf owns updates — refuse downloads.
                if (repoManagedFn()) {
                    log.info("Linux repo-managed install detected — download blocked (use apt/dnf to update).")
                    return@withContext
                }
                _state.value = UpdaterState.Downloading(latestVersion, "Downloading installer…")
                doDownloadAndInstall(latestVersion, releaseUrl, asset)
            }
        } finally {
            downloadMutex.unlock()
        }
    }

    private fun doDownloadAndInstall(
        latestVersion: String,
        releaseUrl: String,
        asset: ReleaseAsset,
    ) {
        val tagName = config.tagPrefix + latestVersion
        val tmpDir =
            Files
                .createTempDirectory(config.tempDirPrefix)
                .toFile()
                .also { it.deleteOnExit() } // best-effort fallback
        val installerFile = File(tmpDir, asset.name)

        val phase: DownloadPhaseResult =
            try {
                val normalizedInstaller = installerFile.toPath().normalize()
                require(normalizedInstaller.startsWith(tmpDir.toPath())) {
                    "Suspicious asset name '${asset.name}' — path traversal detected"
                }
                require(asset.downloadUrl.startsWith(config.downloadUrlPrefix + latestVersion + "/")) {
                    "Asset URL is not version-pinned to ${config.tagPrefix}$latestVersion/: ${asset.downloadUrl}"
                }
                log.info("Downloading ${asset.name} from ${asset.downloadUrl}")
                _state.value = UpdaterState.Downloading(latestVersion, "Downloading ${asset.name}…")
                val downloadFailure =
                    runCatching { downloadFile(asset.downloadUrl, installerFile, maxBytes = 500 * 1024 * 1024L) }
                        .exceptionOrNull()
                if (downloadFailure != null) {
                    val msg = downloadFailure.message ?: "Download failed"
                    log.error("Download error for ${asset.name}: $msg")
                    DownloadPhaseResult.IoError(msg)
                } else {
                    _state.value = UpdaterState.Downloading(latestVersion, "Verifying signature…")
                    val sumsFile = File(tmpDir, "SHA256SUMS")
                    val sigFile = File(tmpDir, "SHA256SUMS.asc")
                    val sumsUrl = config.sumsUrlBase + latestVersion + "/SHA256SUMS"
                    val sigUrl = config.sumsUrlBase + latestVersion + "/SHA256SUMS.asc"
                    val sumsDownload = runCatching { downloadFile(sumsUrl, sumsFile, maxBytes = 1024 * 1024L) }
                    val sigDownload = runCatching { downloadFile(sigUrl, sigFile, maxBytes = 1024 * 1024L) }
                    if (sumsDownload.isSuccess && sigDownload.isSuccess) {
                        verifyAndInstall(asset, installerFile, sumsFile, sigFile, tagName)
                    } else {
                        val e = sumsDownload.exceptionOrNull() ?: sigDownload.exceptionOrNull()
                        val msg = e?.message ?: "Failed to download verification files"
                        log.error("Sums/sig download error: $msg")
                        DownloadPhaseResult.IoError(msg)
                    }
                }
            } catch (e: IllegalArgumentException) {
                log.error("Download rejected: ${e.message}")
                DownloadPhaseResult.IoError(e.message ?: "Invalid download URL")
            } finally {
                // Clean up SHA256SUMS and SHA256SUMS.asc; the installer stays for the user.
                runCatching { File(tmpDir, "SHA256SUMS").delete() }
                runCatching { File(tmpDir, "SHA256SUMS.asc").delete() }
            }

        // Publish the phase outcome as updater state.
        when (phase) {
            is DownloadPhaseResult.Ok -> Unit
            is DownloadPhaseResult.IoError -> {
                _state.value = UpdaterState.DownloadFailed(latestVersion, releaseUrl, phase.reason)
            }
            is DownloadPhaseResult.VerifyError -> {
                _state.value = UpdaterState.VerifyFailed(latestVersion, releaseUrl, phase.reason)
            }
            is DownloadPhaseResult.LaunchError -> {
                _state.value = UpdaterState.LaunchFailed(phase.reason)
            }
        }
    }

    /**
     * Runs GPG signature verification, SHA256SUMS tag check, installer hash check, and
     * launches the installer on success.
     *
     * Returns a [DownloadPhaseResult] instead of mutating [_state] directly — the caller
     * publishes the state transition.
     */
    private fun verifyAndInstall(
        asset: ReleaseAsset,
        installerFile: File,
        sumsFile: File,
        sigFile: File,
        tagName: String,
    ): DownloadPhaseResult {
        // GPG verify
        val sumsBytes = sumsFile.readBytes()
        val sigBytes = sigFile.readBytes()
        val gpgResult = GpgVerifier.verify(sumsBytes, sigBytes, config)
        if (gpgResult.isFailure) {
            val reason = gpgResult.exceptionOrNull()?.message ?: "GPG verification failed"
            log.error("GPG verification failed: $reason")
            return DownloadPhaseResult.VerifyError(reason)
        }

        // Validate SHA256SUMS tag line
        val sumsContent = String(sumsBytes, Charsets.UTF_8)
        val tagValidation = runCatching { validateSha256SumsTag(sumsContent, tagName) }
        if (tagValidation.isFailure) {
            return DownloadPhaseResult.VerifyError(tagValidation.exceptionOrNull()!!.message ?: "SHA256SUMS tag mismatch")
        }

        // Parse expected hash for our asset
        val expectedHash =
            parseSha256SumsEntry(sumsContent, asset.name)
                ?: return DownloadPhaseResult.VerifyError("${asset.name} not found in SHA256SUMS")

        // Verify SHA256
        val actualHash = sha256Hex(installerFile)
        if (expectedHash != actualHash) {
            return DownloadPhaseResult.VerifyError(
                "SHA256 mismatch for ${asset.name}: expected $expectedHash, got $actualHash",
            )
        }
        log.info("SHA256 verified OK for ${asset.name}")

        // Launch the installer
        val launchResult = launchInstaller(installerFile)
        return if (launchResult.isFailure) {
            val reason = launchResult.exceptionOrNull()?.message ?: "Failed to launch installer"
            DownloadPhaseResult.LaunchError(reason)
        } else {
            DownloadPhaseResult.Ok
        }
    }

    /**
     * Downloads [url] to [dest], streaming directly without buffering the whole file.
     *
     * Follows up to 5 HTTP redirects (301 / 302 / 303 / 307 / 308) manually; the
     * [HttpClient.Redirect.NEVER] client config leaves redirects to this function.
     * Only the initial [url] is passed through [assertSafeUrl].
     *
     * Enforces [maxBytes] through [CountingOutputStream] to prevent disk-fill from an
     * oversized response.
     */
    private fun downloadFile(
        url: String,
        dest: File,
        maxBytes: Long,
    ) {
        assertSafeUrl(url)

        val ua = config.userAgent
        var currentUrl = url
        var hops = 0
        while (true) {
            val request =
                HttpRequest
                    .newBuilder(URI(currentUrl))
                    .timeout(Duration.ofSeconds(120))
                    .header("User-Agent", ua)
                    .GET()
                    .build()
            val response = http.send(request, HttpResponse.BodyHandlers.ofInputStream())
            val status = response.statusCode()
            when {
                status in 200..299 -> {
                    dest.outputStream().buffered().use { rawOut ->
                        val out = CountingOutputStream(rawOut, maxBytes, currentUrl)
                        response.body().use { it.copyTo(out) }
                    }
                    return
                }
                status == 301 || status == 302 || status == 303 || status == 307 || status == 308 -> {
                    response.body().close()
                    hops++
                    if (hops > 5) throw IOException("Too many redirects (> 5) for $url")
                    val location =
                        response.headers().firstValue("Location").orElseThrow {
                            IOException("Redirect $status from $currentUrl had no Location header")
                        }
                    val resolved = resolveRedirect(currentUrl, location)
                    log.debug("Redirect $status → $resolved (hop $hops)")
                    currentUrl = resolved
                }
                else -> {
                    response.body().close()
                    throw IOException("HTTP $status from $currentUrl")
                }
            }
        }
    }

    /** Reports an installer launch error as [UpdaterState.LaunchFailed]. */
    fun notifyInstallError(reason: String) {
        _state.value = UpdaterState.LaunchFailed(reason)
    }

    /**
     * No installer matched this client's OS for the given release. Surfaces as a
     * graceful terminal state so the UI can render an "update not available for
     * this platform yet" hint instead of a fatal install error.
     */
    fun notifyNoInstallerForOs(
        latestVersion: String,
        releaseUrl: String,
    ) {
        _state.value =
            UpdaterState.NoInstallerForOs(
                latestVersion = latestVersion,
                releaseUrl = releaseUrl.ifEmpty { null },
            )
    }

    /**
     * Skips the given version so background polling does not re-prompt for it.
     * Sets state to [UpdaterState.Idle].
     */
    fun skipVersion(version: String) {
        saveSkippedVersion(config, version)
        _state.value = UpdaterState.Idle
        log.info("Version $version skipped by user.")
    }
}
