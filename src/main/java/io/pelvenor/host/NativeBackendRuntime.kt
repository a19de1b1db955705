/*
 * Runs four long-lived coroutine loops under one supervisor job. The first probes the cloud and
 * publishes reachability. The second fetches and persists a configuration receipt bound to the
 * current token. The third manages discovery and local hosting, and points the proxy at a local
 * backend only while the cloud is unreachable. The fourth uploads and downloads state while the
 * cloud is reachable. The `control` mutex guards the receipt, credential, discovery and hosting
 * fields; values read without it are volatile, flows or concurrent maps. `start` must come before
 * `stop`, and `stop` cancels the loops before tearing down the proxy, host, discovery, selector
 * and cloud client.
 */
package io.pelvenor.host

import io.pelvenor.host.election.QuorumHostConfig
import io.pelvenor.host.mdns.MdnsPeer
import io.pelvenor.host.replication.sha256Hex
import io.pelvenor.host.server.NativeLocalProxy
import io.pelvenor.host.server.bridgeJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/** One cancellable owner for cloud probing, writer ownership, selection, proxying, and hosting. */
class NativeBackendRuntime(
    internal val cloudOrigin: String,
    spaOrigin: String,
    private val token: () -> String?,
    private val readReceipt: () -> String?,
    private val writeReceipt: (String?) -> Unit,
    private val peers: StateFlow<Map<String, MdnsPeer>>,
    private val startDiscovery: suspend () -> Unit,
    private val stopDiscovery: suspend () -> Unit,
    private val lanPermission: () -> Boolean = { true },
    internal val databases: NativeDatabases? = null,
    private val hostPort: Int = 8_787,
    private val appVersion: String? = null,
    internal val userAgent: String? = null,
    private val advertiseMdns: Boolean = true,
    private val discoveryHealthy: () -> Boolean = { true },
    private val networkIdentity: () -> String? = { null },
    private val cadence: NativeCloudCadence = NativeCloudCadence(),
) {
    private val log = LoggerFactory.getLogger(NativeBackendRuntime::class.java)
    // Held by the selection loop, the eligibility write-back, `restartHosting` and `stop`, so
    // receipt and hosting changes from different loops never interleave.
    private val control = Mutex()
    private val cloud = NativeCloudClient(cloudOrigin)
    private val selector = NativeLocalSelector()
    private val proxy = NativeLocalProxy(spaOrigin, token, SelectorInvalidation(selector))
    // Non-null only between `start` and `stop`; the check in `start` rejects a second start while
    // running.
    private var owner: Job? = null
    // Hash of the last non-blank token seen by `updateOwnership`; when it differs from the current
    // token's hash, the persisted receipt is reloaded.
    private var credentialHash: String? = null
    // Used only after `validReceipt` confirms it matches the current token hash, this cloud origin
    // and a valid configuration.
    private var receipt: NativeConfigurationReceipt? = null
    // The configuration backing `host`; clearing it forces `updateOwnership` to rebuild the host
    // on its next pass.
    private var hostedConfiguration: NativeLocalConfiguration? = null
    // A configuration whose storage check or host start failed; it is not retried until the
    // hostable configuration changes or `restartHosting` clears it.
    private var failedConfiguration: NativeLocalConfiguration? = null
    @Volatile private var hostingFailure: String? = null
    @Volatile private var host: PelvenorHost? = null
    private val _hostedHost = MutableStateFlow<PelvenorHost?>(null)
    val hostedHost: StateFlow<PelvenorHost?> = _hostedHost
    private val _databasePath = MutableStateFlow<String?>(null)
    val databasePath: StateFlow<String?> = _databasePath
    private var discovering = false
    // Epoch milliseconds before which discovery is not restarted; pushed 5000 ms ahead on every
    // start and after an unhealthy stop.
    private var retryDiscoveryAt = 0L
    // Network identity seen on the last ownership pass, null while not authorized; any change
    // stops discovery and drops the hosted configuration.
    private var ownershipNetwork: String? = null
    // Starts true, so every loop and observer treats the cloud as the backend until the probe
    // reports otherwise.
    private val _cloudReachable = MutableStateFlow(true)
    val cloudReachable: StateFlow<Boolean> = _cloudReachable
    private val _config = MutableStateFlow(cloudConfig())
    val config: StateFlow<BackendConfig> = _config
    // Keyed by task name ("eligibility", "guard", "drain", "snapshot", "capabilities",
    // "abandoned"); written from the loops without the mutex.
    private val failures = ConcurrentHashMap<String, String>()
    // Ranked above every other failure in `publishProblem`.
    @Volatile private var selectionProblem: String? = null
    private val _problem = MutableStateFlow<String?>(null)
    val problem: StateFlow<String?> = _problem

    // The supervisor job is a child of the caller's job: cancelling the caller cancels all loops,
    // but one failing loop does not cancel its siblings. The proxy is started before any loop can
    // call `select` on it.
    suspend fun start(parent: CoroutineScope) {
        check(owner == null)
        proxy.start()
        val job = SupervisorJob(parent.coroutineContext[Job])
        owner = job
        val scope = CoroutineScope(job + Dispatchers.IO)
        scope.launch {
            // Non-cancellation probe errors count as a miss. The published reachability is the
            // state machine's current source rather than the raw probe result. The next probe uses
            // `probeMissMs` after a miss and `probeMs` after success.
            val machine = OutageStateMachine()
            while (isActive) {
                val healthy = try {
                    cloud.reachable()
                } catch (exc: CancellationException) {
                    throw exc
                } catch (exc: Exception) {
                    false
                }
                machine.onProbeResult(healthy)
                _cloudReachable.value = machine.currentSource() == BackendSource.Cloud
                delay(if (healthy) cadence.probeMs else cadence.probeMissMs)
            }
        }
        // Each loop catches its own non-cancellation exceptions, so they run independently until
        // the owner job is cancelled.
        scope.launch { refreshEligibility() }
        scope.launch { selectBackend() }
        scope.launch { synchronizeCloudState() }
    }

    // Polls every `loopMs` but only queries the cloud when it is reachable, a token exists and
    // `nextAt` has passed. Success or rejection waits `configurationMs`; unreachable or thrown
    // attempts wait `retryMs`.
    private suspend fun refreshEligibility() {
        var activeToken: String? = null
        var wasReachable = false
        var failed = false
        var nextAt = 0L
        while (currentCoroutineContext().isActive) {
            try {
                val bearer = token()?.takeIf(String::isNotBlank)
                val reachable = _cloudReachable.value
                val now = System.currentTimeMillis()
                // A new or removed token resets the schedule, so a fresh sign-in is queried on the
                // next reachable pass.
                if (bearer != activeToken) {
                    activeToken = bearer
                    nextAt = 0L
                }
                // A false-to-true reachability edge queries at once, unless the previous attempt
                // failed; in that case the `retryMs` backoff still applies.
                if (reachable && !wasReachable && !failed) nextAt = 0L
                if (reachable && bearer != null && now >= nextAt) {
                    val response = cloud.query("devices.localBackendConfig", bearer)
                    control.withLock {
                        // The response is discarded if the token changed during the query, so a
                        // receipt is never written under a different credential.
                        if (token() == bearer) {
                            when (response) {
                                is NativeCloudResult.Success -> {
                                    var fetched = cloud.configuration(response)
                                    val binding = fetched?.storageBinding
                                    // Storage binding applies only when this device appears both
                                    // among the hosts and among the members, and databases are
                                    // available.
                                    if (fetched != null && binding != null && databases != null &&
                                        fetched.hosts.any { it.id == fetched.id } &&
                                        fetched.id in fetched.memberIds
                                    ) {
                                        val storage = requireNotNull(databases.storageInventory) {
                                            "Durable writer inventory unavailable"
                                        }
                                        val database = databases.open(binding.identity)
                                        try {
                                            // An already issued binding whose configuration equals
                                            // the cached receipt only re-verifies the stored
                                            // grant. Otherwise storage is prepared, the cloud
                                            // binds it, and the returned configuration replaces
                                            // `fetched` before its grant is persisted.
                                            if (binding.issued &&
                                                receipt?.configuration == fetched
                                            ) {
                                                storage.verifyGrant(fetched, database)
                                            } else {
                                                storage.prepare(binding, database)
                                                fetched = cloud.bindStorage(binding, bearer)
                                                storage.persistGrant(fetched, database)
                                            }
                                        } catch (exc: Exception) {
                                            receipt = null
                                            writeReceipt(null)
                                            throw exc
                                        }
                                    }
                                    // Only the bearer's hash is kept, together with the cloud
                                    // origin the configuration came from.
                                    receipt = fetched?.let {
                                        NativeConfigurationReceipt(sha256Hex(bearer), cloudOrigin, it)
                                    }
                                }
                                // Rejection drops the receipt. Unreachable keeps it and skips the
                                // write below, so a cached receipt survives an outage.
                                NativeCloudResult.Rejected -> receipt = null
                                NativeCloudResult.Unreachable -> Unit
                            }
                            if (response != NativeCloudResult.Unreachable) {
                                writeReceipt(receipt?.let {
                                    bridgeJson.encodeToString(
                                        NativeConfigurationReceipt.serializer(),
                                        it,
                                    )
                                })
                            }
                        }
                    }
                    // Runs even when the token check discarded the response; the next pass then
                    // sees a new token and resets `nextAt`.
                    failed = response == NativeCloudResult.Unreachable
                    nextAt = now + if (failed) cadence.retryMs else cadence.configurationMs
                    failures.remove("eligibility")
                }
                wasReachable = reachable
            } catch (exc: CancellationException) {
                throw exc
            } catch (exc: Exception) {
                failed = true
                nextAt = System.currentTimeMillis() + cadence.retryMs
                log.warn("Local eligibility refresh failed", exc)
                failures["eligibility"] = "Local eligibility refresh failed"
            }
            publishProblem()
            delay(cadence.loopMs)
        }
    }

    // Each pass takes ownership and the eligible configuration under the lock, runs the selector
    // outside it, then re-validates under the lock before applying the result.
    private suspend fun selectBackend() {
        while (currentCoroutineContext().isActive) {
            try {
                control.withLock { updateOwnership() }
                val bearer = token()
                val eligible = control.withLock {
                    receipt?.configuration?.takeIf { validReceipt(bearer) }
                }
                // Local selection is attempted only during a cloud outage, with LAN permission, a
                // valid receipt and a non-blank token.
                val selection = if (!_cloudReachable.value && lanPermission() &&
                    eligible != null && !bearer.isNullOrBlank()
                ) {
                    selector.select(eligible, origins(eligible))
                } else null
                control.withLock {
                    // Token, receipt, reachability or permission may have changed while `select`
                    // ran; any mismatch hands the proxy null, which falls back to the cloud
                    // configuration.
                    val authorized = !_cloudReachable.value &&
                        lanPermission() &&
                        token() == bearer &&
                        receipt?.configuration == eligible &&
                        validReceipt(bearer)
                    _config.value = proxy.select(if (authorized) selection else null)?.copy(
                        // The tRPC endpoint stays on the cloud origin even when a local backend is selected.
                        cloudApiUrl = "${cloudOrigin.trimEnd('/')}/trpc",
                    ) ?: cloudConfig()
                    // A reachable cloud or a successful selection clears the problem. Otherwise
                    // denied permission is reported before a missing configuration, and that
                    // before an unreachable majority.
                    selectionProblem = when {
                        _cloudReachable.value || selection != null -> null
                        !lanPermission() -> "Local network permission is denied; grant it in system settings"
                        eligible == null -> "Cloud unavailable; no valid local configuration is cached"
                        else -> "Cloud unavailable; no authorized local majority is reachable"
                    }
                }
                publishProblem()
                delay(cadence.selectionMs)
            } catch (exc: CancellationException) {
                throw exc
            } catch (exc: Exception) {
                log.error("Native backend selection failed", exc)
                // Any unexpected failure reverts to the cloud configuration so requests keep a
                // destination.
                _config.value = proxy.select(null) ?: cloudConfig()
                selectionProblem = "Local backend unavailable"
                publishProblem()
                delay(cadence.selectionMs)
            }
        }
    }

    private suspend fun synchronizeCloudState() {
        // Per-loop state: the host last seen, the raw snapshot last installed, and values shared
        // with task objects through atomic references.
        var trackedHost: PelvenorHost? = null
        var lastSnapshot: String? = null
        val observedHost = AtomicReference<PelvenorHost?>(null)
        val nextSnapshotAt = AtomicReference<Long?>(0L)
        val guard = GuardRefresh(cadence.guardMs)
        var nextAbandonedUploadAt = 0L
        val deviceGroup = AtomicReference<String?>(null)
        while (currentCoroutineContext().isActive) {
            val active = host
            val bearer = token()
            // A different host or a cloud outage restarts snapshot tracking and the guard. With
            // `nextSnapshotAt` at zero, the next reachable pass downloads a snapshot immediately.
            if (active !== trackedHost || !_cloudReachable.value) {
                trackedHost = active
                lastSnapshot = null
                nextSnapshotAt.set(0L)
                guard.reset()
            }
            // Without an eligible host the guard failure is cleared rather than left stale.
            if (active == null || !guard.eligible(active, _cloudReachable.value, bearer)) {
                failures.remove("guard")
            } else {
                val now = System.currentTimeMillis()
                if (guard.due(now)) track(
                    "guard",
                    "Reservation guard refresh failed",
                    GuardRefreshTask(guard, active, now),
                )
            }
            // Upload and download need a reachable cloud, a host reporting quorum and a token;
            // otherwise their failures are cleared below.
            if (_cloudReachable.value && active?.hasQuorum == true && !bearer.isNullOrBlank()) {
                if (active.replayQueueDepth() > 0L) track(
                    "drain",
                    "Local replay upload failed",
                    ReplayDrainTask(active, nextSnapshotAt),
                )
                val now = System.currentTimeMillis()
                // A snapshot is fetched only once the replay queue is empty, so local work is
                // uploaded first. The next time is set before querying, so a failure also waits
                // `snapshotMs`.
                if (active.replayQueueDepth() == 0L && now >= nextSnapshotAt.get()!!) {
                    nextSnapshotAt.set(now + cadence.snapshotMs)
                    track("snapshot", "Local synchronization failed") {
                        val response = cloud.query("devices.backupSnapshot", bearer)
                        // Installs only if the token and running host are unchanged since the
                        // query and the raw data differs from the last installed snapshot.
                        if (response is NativeCloudResult.Success && token() == bearer &&
                            this.host === active
                        ) {
                            val raw = response.data.toString()
                            if (raw != lastSnapshot) {
                                active.installCloudSnapshot(cloud.snapshot(response))
                                lastSnapshot = raw
                            }
                        }
                    }
                }
                // Capabilities are reported while `observedHost` is not the active host; the task
                // receives that reference.
                if (observedHost.get() !== active) track(
                    "capabilities",
                    "Reporting local capabilities failed",
                    CapabilityReportTask(active, observedHost),
                )
            } else {
                failures.keys.removeAll(setOf("drain", "snapshot", "capabilities"))
            }

            val eligible = control.withLock {
                receipt?.configuration?.takeIf { validReceipt(bearer) }
            }
            val now = System.currentTimeMillis()
            // `requireNotNull` cannot fail here, because a non-null `eligible` implies
            // `validReceipt(bearer)` held. The key changes whenever cluster, hosting ability or
            // token changes.
            val group = eligible?.let {
                "${it.clusterId}:${it.canHostBackup}:${sha256Hex(requireNotNull(bearer))}"
            }
            // Earlier offline work is uploaded at most once per `retryMs`, and only while the
            // group key differs from the one held in `deviceGroup`, which the task receives.
            if (databases != null && _cloudReachable.value && eligible != null &&
                !bearer.isNullOrBlank() && now >= nextAbandonedUploadAt &&
                group != deviceGroup.get()
            ) {
                nextAbandonedUploadAt = now + cadence.retryMs
                // `keep` is this device's own database identity when the device is a member of its
                // configuration.
                val keep = if (eligible.id in eligible.memberIds) identityOf(eligible) else ""
                // A lone unbound member that cannot host backups also hands its own database to
                // the task as abandoned, with a no-op callback.
                val own = if (eligible.storageBinding == null &&
                    !eligible.canHostBackup &&
                    eligible.memberIds == listOf(eligible.id)
                ) {
                    listOf(AbandonedDatabase(databases.open(identityOf(eligible))) {})
                } else emptyList()
                track(
                    "abandoned",
                    "Uploading earlier offline work failed",
                    AbandonedDrainTask(
                        deviceGroup,
                        this,
                        keep,
                        bearer,
                        eligible,
                        own,
                        group,
                    ),
                )
            }
            publishProblem()
            delay(cadence.synchronizationMs)
        }
    }

    // Records `message` under `key` on failure and clears it on success; cancellation propagates
    // so the loop stops.
    private suspend fun track(key: String, message: String, action: suspend () -> Unit) {
        try {
            action()
            failures.remove(key)
        } catch (exc: CancellationException) {
            throw exc
        } catch (exc: Exception) {
            log.warn(message, exc)
            failures[key] = message
        }
    }

    // Only one problem is published: selection first, then hosting, then an arbitrary task
    // failure.
    private fun publishProblem() {
        _problem.value = selectionProblem ?: hostingFailure
            ?: failures.values.firstOrNull()
    }

    // The same identity as the storage binding's: a standalone host has no cluster of its own.
    private fun identityOf(configuration: NativeLocalConfiguration): String =
        (if (configuration.standalone) configuration.id else configuration.clusterId) + ":" + configuration.id

    // False for a blank or absent token, a missing receipt, a receipt for another token hash or
    // origin, or an invalid configuration.
    private fun validReceipt(bearer: String?): Boolean = !bearer.isNullOrBlank() &&
        receipt?.let {
            it.tokenHash == sha256Hex(bearer) &&
                it.cloudOrigin == cloudOrigin &&
                it.configuration.isValid()
        } == true

    // Called with `control` held. It reconciles receipt, discovery and hosting with the current
    // token, permission and network.
    private suspend fun updateOwnership() {
        val bearer = token()?.takeIf(String::isNotBlank)
        val bearerHash = bearer?.let(::sha256Hex)
        // On a credential change the stored receipt is decoded again. Decode errors or a receipt
        // for another token leave it null, and the proxy drops any local selection.
        if (bearerHash != credentialHash) {
            credentialHash = bearerHash
            receipt = runCatching {
                readReceipt()?.let {
                    bridgeJson.decodeFromString(NativeConfigurationReceipt.serializer(), it)
                }
            }.getOrNull()
            if (!validReceipt(bearer)) receipt = null
            _config.value = proxy.select(null) ?: cloudConfig()
        }
        val authorized = lanPermission() && validReceipt(bearer)
        val network = if (authorized) networkIdentity() else null
        // Clearing `hostedConfiguration` makes the check below fail, so the host is rebuilt for
        // the new network.
        if (network != ownershipNetwork) {
            ownershipNetwork = network
            if (discovering) {
                stopDiscovery()
                discovering = false
            }
            hostedConfiguration = null
            _config.value = proxy.select(null) ?: cloudConfig()
        }
        val instant = System.currentTimeMillis()
        // Unhealthy discovery is stopped and restart deferred 5000 ms. For example, a stop at
        // t=10000 allows a restart from t=15000.
        if (discovering && !discoveryHealthy()) {
            stopDiscovery()
            discovering = false
            retryDiscoveryAt = instant + 5_000
        }
        if (authorized) {
            if (!discovering && instant >= retryDiscoveryAt) {
                retryDiscoveryAt = instant + 5_000
                startDiscovery()
                discovering = true
            }
        } else if (discovering) {
            stopDiscovery()
            discovering = false
        }
        val hostable = receipt?.configuration?.takeIf {
            authorized && it.canHostBackup && databases != null
        }
        // With nothing hostable, remembered failures are forgotten, so a later configuration
        // starts fresh.
        if (hostable == null) {
            failedConfiguration = null
            hostingFailure = null
        }
        // Already hosting this exact configuration: nothing to change.
        if (hostable != null && hostable == hostedConfiguration) return
        // Any other outcome first unpublishes and stops the current host, before either returning
        // or starting a replacement.
        val obsolete = host
        host = null
        _hostedHost.value = null
        _databasePath.value = null
        obsolete?.stop()
        hostedConfiguration = null
        if (hostable == null || hostable == failedConfiguration) return
        try {
            // Bound storage must verify its grant before hosting; a failure marks the
            // configuration failed and returns.
            hostable.storageBinding?.let { binding ->
                requireNotNull(databases?.storageInventory).verifyGrant(
                    hostable,
                    requireNotNull(databases).open(binding.identity),
                )
            }
        } catch (exc: Exception) {
            failedConfiguration = hostable
            hostingFailure = exc.message ?: "Expected writer storage is unavailable"
            log.error("Local hosting is blocked by missing or mismatched storage", exc)
            return
        }
        // `databases` is non-null here because `hostable` requires it.
        val database = requireNotNull(databases).open(identityOf(hostable))
        val persisted = HostConfig(
            port = hostPort,
            deviceSessionId = hostable.id,
            driverFactory = database,
            quorum = QuorumHostConfig(
                clusterId = hostable.clusterId,
                memberIds = hostable.memberIds.toSet(),
                authenticationKey = requireNotNull(hostable.authenticationKey),
                authorizedIds = hostable.hosts.map(NativeHostIdentity::id).toSet(),
                peerOrigin = { origins(hostable)[it] },
            ),
            advertiseMdns = advertiseMdns,
            serviceInstance = "pelvenor-${hostable.id}",
            cloudBaseUrl = cloudOrigin,
            hostPriority = hostable.hosts.single { it.id == hostable.id }.hostPriority,
            cloudReachable = _cloudReachable,
            cloudBearerToken = MutableStateFlow(bearer),
            appVersion = appVersion,
            platformUserAgent = userAgent,
        )
        val created = PelvenorHost(persisted)
        try {
            created.start()
        } catch (cause: Throwable) {
            // Cleanup runs even if cancellation caused the failure. Cancellation is then rethrown
            // without marking the configuration failed.
            withContext(NonCancellable, FailedHostCleanup(created, cause))
            if (cause is CancellationException) throw cause
            failedConfiguration = hostable
            hostingFailure = cause.message
                ?: "Local host failed to start; restore its voting database before retrying"
            log.error(
                "Local hosting is blocked until its configuration changes or it is explicitly restarted",
                cause,
            )
            return
        }
        // The host is published only after `start` succeeds.
        host = created
        _hostedHost.value = created
        _databasePath.value = databases.locate(identityOf(hostable))
        hostedConfiguration = hostable
        failedConfiguration = null
        hostingFailure = null
    }

    private fun origins(configuration: NativeLocalConfiguration): Map<String, String> = buildMap {
        peers.value.forEach { (id, peer) ->
            if (id in configuration.memberIds) peer.localOrigin()?.let { put(id, it) }
        }
        if (hostedConfiguration?.id == configuration.id) put(configuration.id, "http://127.0.0.1:$hostPort")
    }

    // The tRPC URL trims trailing slashes first; the socket URL only swaps the scheme prefix, so
    // https becomes wss and http becomes ws.
    private fun cloudConfig(): BackendConfig {
        val trpc = "${cloudOrigin.trimEnd('/')}/trpc"
        return BackendConfig(trpc, cloudOrigin.replaceFirst("http", "ws"), BackendSource.Cloud, cloudApiUrl = trpc)
    }

    // Clearing both configuration markers makes `updateOwnership` rebuild hosting, even for a
    // configuration that failed before.
    suspend fun restartHosting() {
        control.withLock {
            check(hostedConfiguration != null || failedConfiguration != null) {
                "Pair this host and configure its backup cluster before starting it"
            }
            val obsolete = host
            host = null
            _hostedHost.value = null
            _databasePath.value = null
            obsolete?.stop()
            hostedConfiguration = null
            failedConfiguration = null
            updateOwnership()
        }
    }

    // Loops are cancelled and joined first, so none mutates state during teardown. Each later step
    // sits in a `finally`, so proxy, host, discovery, selector and cloud client are all closed
    // even if an earlier step throws. `NonCancellable` lets teardown finish when the caller is
    // itself cancelled.
    suspend fun stop() {
        withContext(NonCancellable) {
            owner?.cancelAndJoin()
            owner = null
            control.withLock {
                val obsolete = host
                host = null
                _hostedHost.value = null
                _databasePath.value = null
                hostedConfiguration = null
                try {
                    proxy.stop()
                } finally {
                    try {
                        obsolete?.stop()
                    } finally {
                        try {
                            if (discovering) stopDiscovery()
                        } finally {
                            discovering = false
                            selector.close()
                            cloud.close()
                        }
                    }
                }
            }
        }
    }

}
