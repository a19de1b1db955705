package io.pelvenor.host

import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.devicesync.DeviceSessionSync
import io.pelvenor.host.devicesync.KtorCapabilityReporter
import io.pelvenor.host.devicesync.KtorDeviceSessionFetcher
import io.pelvenor.host.devicesync.KtorHostEligibleHashFetcher
import io.pelvenor.host.devicesync.ReportCapabilitiesInput
import io.pelvenor.host.election.ElectionProtocol
import io.pelvenor.host.election.HostElection
import io.pelvenor.host.mdns.MdnsAdvertiser
import io.pelvenor.host.mdns.MdnsDiscoverer
import io.pelvenor.host.replay.KtorReplayUploader
import io.pelvenor.host.replay.ReplayDrainLoop
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replay.defaultReplayHttpClient
import io.pelvenor.host.replication.MutableReplicationAuth
import io.pelvenor.host.replication.PassiveReplicationLoop
import io.pelvenor.host.replication.ReplicationApplier
import io.pelvenor.host.replication.ReplicationBus
import io.pelvenor.host.replication.ReplicationClient
import io.pelvenor.host.server.ConnectionTracker
import io.pelvenor.host.server.EventBus
import io.pelvenor.host.server.ServerOptions
import io.pelvenor.host.server.configureServer
import io.ktor.client.HttpClient
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory

/**
 * Manages the lifecycle of the Pelvenor host server.
 *
 * On [start]:
 * 1. Creates the SQLite driver via [HostConfig.driverFactory]
 * 2. Installs all Ktor routes/plugins via [configureServer]
 * 3. Starts the embedded Ktor CIO server on [HostConfig.port]
 * 4. If [HostConfig.cloudBaseUrl] and a bearer token are set: runs the startup syncs in the
 *    background
 * 5. If [HostConfig.advertiseMdns] is true: advertises via [MdnsAdvertiser] and, on producer
 *    hosts, runs host election and the passive replication loop
 *
 * [stop] tears all of this down again: replication, election, mDNS, the embedded server,
 * the startup-sync scope and the shared [HttpClient], and drops the database reference.
 */
class PelvenorHost(
    private val config: HostConfig,
) {
    private val log = LoggerFactory.getLogger(PelvenorHost::class.java)

    private var server: EmbeddedServer<*, *>? = null
    private var advertiser: MdnsAdvertiser? = null
    private var database: HostDatabase? = null

    // Shared HTTP client — created lazily on first use and reused across drain and sync
    // calls. Initialized under a Mutex to avoid racing with concurrent callers.
    // Closed in stop().
    private var httpClient: HttpClient? = null
    private val httpClientMutex = Mutex()

    // Optional producer-side mDNS discovery + Host Election.
    private var discoverer: MdnsDiscoverer? = null
    private var election: HostElection? = null
    private var electionScope: CoroutineScope? = null

    // Background-startup scope: runs device-session sync, replication-auth sync
    // (producer only) and the capability report in sequence on start(), but only when
    // cloudBaseUrl + bearer token are set. Cancelled on stop() so in-flight fetches
    // don't outlive the host.
    private var startupSyncScope: CoroutineScope? = null
    private val connectionTracker = ConnectionTracker()

    private val runningState = MutableStateFlow(false)

    /** Cached outcome of the startup-sync background job: null = nothing failed (or not
     *  finished yet), non-null = the first startup sync failure. Cleared in stop(). */
    private val startupSyncErrorState = MutableStateFlow<String?>(null)

    /** Latest error reported by the passive replication loop. */
    private val replicationErrorState = MutableStateFlow<String?>(null)

    // Serialises replay drains and device-session syncs so at most one runs at a time.
    private val syncMutex = Mutex()

    // Mutable producer-side auth set, non-null only when hostPriority != null.
    // Created during start() so the server options can see it, and kept here
    // so syncReplicationAuth() can seed it later. Cleared in stop().
    private var mutableReplicationAuth: MutableReplicationAuth? = null

    // Election term/epoch used by the replay logger and drain loop. Reset in stop().
    internal val electionTermState = MutableStateFlow(0L)
    internal val electionEpochState = MutableStateFlow<String?>(null)

    /** Observable count of active WebSocket connections per role. */
    val connectedByRole: StateFlow<Map<String, Int>> = connectionTracker.connectedByRole

    /** Emits true while the server is running, false after stop() or before start(). */
    val running: StateFlow<Boolean> = runningState.asStateFlow()

    /**
     * Cached startup-sync outcome — null when the startup device-session and
     * replication-auth syncs succeeded (or have not finished yet), non-null with a
     * human-readable reason for the first one that failed.
     */
    val startupSyncError: StateFlow<String?> = startupSyncErrorState.asStateFlow()

    /**
     * Latest error reported by the passive replication loop; null when there is none
     * or after [stop].
     */
    val replicationError: StateFlow<String?> = replicationErrorState.asStateFlow()

    /** Number of unapplied entries in the replay queue. */
    fun replayQueueDepth(): Long = database?.replayLogQueriesQueries?.countUnapplied()?.executeAsOne()?.toLong() ?: 0L

    /** Number of tickets minted today. Null if not started. */
    fun ticketsToday(): Int? = database?.ticketQueriesQueries?.countToday()?.executeAsOne()?.toInt()

    /**
     * Opens the database, installs routes, starts the HTTP server on [HostConfig.port],
     * launches the startup syncs when configured, and optionally starts mDNS advertising
     * and host election.
     *
     * Does nothing (besides a warning) if the host is already running.
     */
    suspend fun start() {
        if (server != null) {
            log.warn("PelvenorHost.start() called when already running; ignoring.")
            return
        }

        val driver = config.driverFactory.createDriver()
        val db = HostDatabase(driver)
        database = db

        val eventBus = EventBus()
        val replayLogger = ReplayLogger(
            db = db,
            sourceDeviceName = config.deviceSessionId,
            termProvider = { electionTermState.value },
            epochHashProvider = { electionEpochState.value },
        )

        val wiring = buildReplicationProducerWiring()

        val appConfig = configureServer(
            db = db,
            eventBus = eventBus,
            options = ServerOptions(
                replayLogger = replayLogger,
                replicationBus = wiring.replicationBus,
                replicationAuth = wiring.mutableAuth,
                connectionTracker = connectionTracker,
                hostEligibleHashesProvider = wiring.hostEligibleHashesProvider,
            ),
        )

        server = embeddedServer(CIO, port = config.port, module = PelvenorHostStartSClosure(appConfig))
            .also { it.start(wait = false) }

        runningState.value = true
        log.info("PelvenorHost started on port ${config.port}")
        if (wiring.replicationBus != null) {
            log.info(
                "replication producer mounted — auth set seeds asynchronously " +
                    "from cloud/gossip (#1452); currently ${wiring.mutableAuth?.size() ?: 0} hash(es) " +
                    "(0 = failover inert until first sync)",
            )
        }

        launchStartupSyncIfConfigured()

        if (config.advertiseMdns) {
            startMdnsAndElection(db, replayLogger, wiring.mutableAuth)
        }
    }

    private fun buildReplicationProducerWiring(): ReplicationProducerWiring {
        // Producer hosts (hostPriority != null) get a replication bus and a mutable
        // auth set; the hash provider reads the set's current contents on each call.
        val replicationBus = if (config.hostPriority != null) ReplicationBus() else null
        val mutableAuth =
            if (config.hostPriority != null) {
                MutableReplicationAuth().also { mutableReplicationAuth = it }
            } else {
                null
            }
        val hostEligibleHashesProvider: (() -> List<String>)? =
            mutableAuth?.let { auth -> { auth.currentHashes() } }
        return ReplicationProducerWiring(replicationBus, mutableAuth, hostEligibleHashesProvider)
    }

    private fun launchStartupSyncIfConfigured() {
        if (config.cloudBaseUrl == null) return
        val token = config.cloudBearerToken?.value
        if (token.isNullOrBlank()) return

        val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        startupSyncScope = syncScope
        // One-shot: runs the startup syncs, publishes the first failure (if any)
        // while still active, then cancels its own scope.
        syncScope.launch {
            val firstFailure = runStartupSyncs()
            if (isActive) {
                startupSyncErrorState.value = firstFailure
            }
            syncScope.cancel()
        }
    }

    /**
     * Runs device-session sync, replication-auth sync (producer hosts only) and the
     * capability report in sequence. Each step is failure-tolerant; returns the first
     * failure message, or null if none failed.
     */
    private suspend fun runStartupSyncs(): String? {
        var firstFailure: String? = null
        try {
            val syncResult = syncDeviceSessions()
            log.info("Startup device-session sync: $syncResult")
            if (syncResult is DeviceSessionSync.SyncResult.Failed) {
                firstFailure = "Startup device-session sync failed: ${syncResult.reason}"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Startup device-session sync failed: ${e.message}", e)
            firstFailure = "Startup device-session sync failed: ${e.message ?: e::class.simpleName}"
        }
        if (config.hostPriority != null) {
            try {
                val authResult = syncReplicationAuth()
                log.info("Startup replication auth sync: $authResult")
                if (authResult is SyncReplicationAuthResult.Failed) {
                    firstFailure = firstFailure ?: "Startup replication auth sync failed: ${authResult.reason}"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.warn("Startup replication auth sync failed: ${e.message}", e)
                firstFailure = firstFailure
                    ?: "Startup replication auth sync failed: ${e.message ?: e::class.simpleName}"
            }
        }
        // Runs regardless of hostPriority.
        try {
            reportCapabilities()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.warn("Startup capability report failed: ${e.message}", e)
        }
        return firstFailure
    }

    /**
     * Starts mDNS advertising and, for producer hosts with a cloud-reachability signal,
     * mDNS discovery, Host Election and the passive replication loop.
     *
     * Called from [start] when [HostConfig.advertiseMdns] is true.
     */
    private suspend fun startMdnsAndElection(
        db: io.pelvenor.host.db.HostDatabase,
        replayLogger: ReplayLogger,
        mutableAuth: MutableReplicationAuth?,
    ) {
        val adv =
            MdnsAdvertiser(
                deviceSessionId = config.deviceSessionId,
                serviceInstance = config.serviceInstance,
            )
        advertiser = adv
        adv.start(
            port = config.port,
            term = 0L,
            hostPriority = config.hostPriority,
        )

        // Cloud-reachability and producer-side discovery are only relevant for
        // producer hosts. Leaf hosts don't run an election or passive replication
        // loop — they just advertise.
        val isCloudReachable = config.cloudReachable
        if (isCloudReachable == null || config.hostPriority == null) {
            return
        }

        val disc = MdnsDiscoverer().also { it.start() }
        discoverer = disc

        val protocol =
            ElectionProtocol(
                ownDeviceSessionId = config.deviceSessionId,
                ownHostPriority = config.hostPriority,
            )
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        electionScope = scope

        val orch =
            HostElection(
                PelvenorHostStartMdnsAndElectionOrchClosure(adv),
                discoverer = disc,
                protocol = protocol,
                isCloudReachable = isCloudReachable,
                deviceSessionId = config.deviceSessionId,
                hostPriority = config.hostPriority,
            )
        election = orch
        orch.start(scope)
        log.info("HostElection started with priority=${config.hostPriority}")

        // Propagates election protocol state to this host.
        scope.launch(block = PelvenorHostStartMdnsAndElectionClosure2(protocol, this))

        // Start passive replication loop.
        val replClient = ReplicationClient.defaultClient()
        replicationClient = replClient
        val applier = ReplicationApplier(db, replayLogger)
        val loop =
            PassiveReplicationLoop(
                db = db,
                applier = applier,
                client = replClient,
                electionState = orch.electionState,
                peersFlow = disc.peers,
                deviceSessionId = config.deviceSessionId,
                bearerToken = config.replicationBearerToken,
                mergeAuthHashes = mutableAuth?.let { auth -> { hashes: List<String> -> auth.merge(hashes) } },
                // Surfaces loop failures via [replicationError].
                onReplicationError = { replicationErrorState.value = it },
            )
        replicationLoop = loop
        loop.start(scope)
    }

    private var replicationLoop: PassiveReplicationLoop? = null
    private var replicationClient: HttpClient? = null

    private suspend fun replayHttpClient(): HttpClient =
        httpClientMutex.withLock {
            httpClient ?: defaultReplayHttpClient().also { httpClient = it }
        }

    /**
     * Trigger a single replay drain pass against [HostConfig.cloudBaseUrl].
     *
     * Uses [KtorReplayUploader] and the shared [httpClient]. Serialised against
     * [syncDeviceSessions] via the same [syncMutex].
     *
     * The drain uses a bounded retry budget (see [DRAIN_RETRY_BACKOFF_MS]) to absorb
     * transient network failures.
     *
     * If the host is not started or [HostConfig.cloudBaseUrl] is null, nothing is drained
     * and the result carries [ReplayDrainLoop.DrainResult.stoppedReason] so the caller can
     * distinguish that from a genuine "nothing was unsynced" outcome.
     */
    suspend fun drainReplayLog(): ReplayDrainLoop.DrainResult {
        val db = database
        val baseUrl = config.cloudBaseUrl
        if (db == null) {
            log.warn("drainReplayLog() called before start(); ignoring.")
            return ReplayDrainLoop.DrainResult(applied = 0, rejected = 0, stoppedReason = HOST_NOT_STARTED, remaining = 0L)
        }
        if (baseUrl == null) {
            log.debug("drainReplayLog() called but cloudBaseUrl is unset; replay disabled.")
            return ReplayDrainLoop.DrainResult(applied = 0, rejected = 0, stoppedReason = CLOUD_BASE_URL_UNSET, remaining = 0L)
        }
        val client = replayHttpClient()
        val uploader =
            KtorReplayUploader(
                client = client,
                cloudBaseUrl = baseUrl,
                bearerToken = config.cloudBearerToken?.value,
            )
        val loop =
            ReplayDrainLoop(
                db = db,
                uploader = uploader,
                deviceSessionId = config.deviceSessionId,
                termProvider = { electionTermState.value },
            )
        return syncMutex.withLock {
            val result = loop.drainWithRetry(backoffMs = DRAIN_RETRY_BACKOFF_MS)
            log.info(
                "Replay drain: applied=${result.applied}, " +
                    "rejected=${result.rejected}, " +
                    "remaining=${result.remaining}, " +
                    "stoppedReason=${result.stoppedReason}",
            )
            result
        }
    }

    /**
     * Trigger a one-time replication auth-set sync: fetches the host-eligible hashes from
     * [HostConfig.cloudBaseUrl] and replaces the contents of [mutableReplicationAuth].
     *
     * Returns [SyncReplicationAuthResult.Failed] without fetching if the host is not
     * started, this device isn't host-eligible, cloudBaseUrl is unset, or the bearer
     * token is blank.
     *
     * If the fetch returns null, the in-memory set is left unchanged and
     * [SyncReplicationAuthResult.Failed] is returned.
     *
     * Called from [runStartupSyncs] on start when producer-eligible.
     */
    suspend fun syncReplicationAuth(): SyncReplicationAuthResult {
        if (server == null) {
            log.warn("syncReplicationAuth() called before start(); ignoring.")
            return SyncReplicationAuthResult.Failed(HOST_NOT_STARTED)
        }
        val auth =
            mutableReplicationAuth
                ?: run {
                    log.debug("syncReplicationAuth() called but device is not host-eligible (hostPriority null); skipping.")
                    return SyncReplicationAuthResult.Failed("not host-eligible")
                }
        val baseUrl =
            config.cloudBaseUrl
                ?: run {
                    log.debug("syncReplicationAuth() called but cloudBaseUrl is unset; skipping.")
                    return SyncReplicationAuthResult.Failed(CLOUD_BASE_URL_UNSET)
                }
        val token = config.cloudBearerToken?.value
        if (token.isNullOrBlank()) {
            log.debug("syncReplicationAuth() called but bearer token is blank; skipping.")
            return SyncReplicationAuthResult.Failed("bearer token blank")
        }
        val client = replayHttpClient()
        val fetcher = KtorHostEligibleHashFetcher(client = client, cloudBaseUrl = baseUrl, bearerToken = token)
        val fetched = fetcher.fetch()
        return if (fetched == null) {
            log.warn("syncReplicationAuth(): fetch returned null — in-memory auth set unchanged")
            SyncReplicationAuthResult.Failed("fetch returned null")
        } else {
            auth.replace(fetched)
            val installed = auth.size()
            log.info("syncReplicationAuth(): seeded $installed hash(es)")
            SyncReplicationAuthResult.Synced(installed)
        }
    }

    /**
     * Outcome of [syncReplicationAuth].
     */
    sealed class SyncReplicationAuthResult {
        /** [count] hashes now installed in the in-memory auth set. */
        data class Synced(
            val count: Int,
        ) : SyncReplicationAuthResult()

        /** [reason] explains why no fetch was attempted or it yielded nothing. */
        data class Failed(
            val reason: String,
        ) : SyncReplicationAuthResult()
    }

    /**
     * Trigger a one-time device-session reference-data sync: fetches the current list from
     * [HostConfig.cloudBaseUrl] and syncs it into the local database.
     *
     * Runs under the same [syncMutex] as [drainReplayLog], so it never runs concurrently
     * with a replay drain. Also called from [runStartupSyncs] on start.
     *
     * Returns [DeviceSessionSync.SyncResult.Failed] if there is no running host, or
     * if [HostConfig.cloudBaseUrl] is unset.
     */
    suspend fun syncDeviceSessions(): DeviceSessionSync.SyncResult {
        val db = database
        if (db == null) {
            log.warn("syncDeviceSessions() called before start(); ignoring.")
            return DeviceSessionSync.SyncResult.Failed(HOST_NOT_STARTED)
        }
        val baseUrl = config.cloudBaseUrl
        if (baseUrl == null) {
            log.debug("syncDeviceSessions() called but cloudBaseUrl is unset; skipping.")
            return DeviceSessionSync.SyncResult.Failed(CLOUD_BASE_URL_UNSET)
        }
        val client = replayHttpClient()
        val fetcher =
            KtorDeviceSessionFetcher(
                client = client,
                cloudBaseUrl = baseUrl,
                bearerToken = config.cloudBearerToken?.value,
            )
        return syncMutex.withLock {
            val result = DeviceSessionSync.sync(db, fetcher)
            log.info("Device-session sync: $result")
            result
        }
    }

    /**
     * Report this host's capability set ([OfflineCapabilities.HOST_SELF_REPORT_CAPABILITIES])
     * and app version to cloud. Called from the startup sync ([runStartupSyncs]).
     *
     * No-ops (returning null) if there is no running host, cloudBaseUrl is unset,
     * or the bearer token is blank. Otherwise returns the number of capability tokens
     * the cloud recorded, or null if the report failed.
     */
    suspend fun reportCapabilities(): Int? {
        val baseUrl = config.cloudBaseUrl
        if (database == null) {
            log.warn("reportCapabilities() called before start(); ignoring.")
            return null
        }
        if (baseUrl == null) {
            log.debug("reportCapabilities() called but cloudBaseUrl is unset; skipping.")
            return null
        }
        val token = config.cloudBearerToken?.value
        if (token.isNullOrBlank()) {
            log.debug("reportCapabilities() called but bearer token is blank; skipping.")
            return null
        }
        val client = replayHttpClient()
        val reporter = KtorCapabilityReporter(client = client, cloudBaseUrl = baseUrl, bearerToken = token)
        val recorded =
            reporter.report(
                ReportCapabilitiesInput(
                    capabilities = OfflineCapabilities.HOST_SELF_REPORT_CAPABILITIES,
                    hostVersion = config.appVersion,
                ),
            )
        if (recorded == null) {
            log.warn("reportCapabilities(): report failed — will retry on next sync edge")
        } else {
            log.info("reportCapabilities(): cloud recorded $recorded capability token(s)")
        }
        return recorded
    }

    /** Stops replication, election, mDNS, the server and the startup syncs, and releases the database. */
    suspend fun stop() {
        // Stop the passive replication loop and its client first.
        replicationLoop?.stop()
        replicationLoop = null
        replicationClient?.close()
        replicationClient = null

        election?.stop()
        election = null
        electionScope?.cancel()
        electionScope = null
        electionTermState.value = 0L
        electionEpochState.value = null

        discoverer?.stop()
        discoverer = null

        advertiser?.stop()
        advertiser = null

        // 500ms grace period for in-flight responses, 2000ms hard timeout.
        server?.stop(gracePeriodMillis = 500, timeoutMillis = 2000)
        server = null
        runningState.value = false
        startupSyncScope?.cancel()
        startupSyncScope = null
        startupSyncErrorState.value = null
        replicationErrorState.value = null
        httpClient?.close()
        httpClient = null
        database = null
        mutableReplicationAuth = null
        log.info("PelvenorHost stopped")
    }

    private data class ReplicationProducerWiring(
        val replicationBus: ReplicationBus?,
        val mutableAuth: MutableReplicationAuth?,
        val hostEligibleHashesProvider: (() -> List<String>)?,
    )

    companion object {
        // Retry backoff for drainReplayLog().
        private val DRAIN_RETRY_BACKOFF_MS = longArrayOf(1_000L, 3_000L, 9_000L)

        private const val HOST_NOT_STARTED = "host not started"
        private const val CLOUD_BASE_URL_UNSET = "cloudBaseUrl unset"
    }
}
