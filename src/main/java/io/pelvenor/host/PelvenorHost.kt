package io.pelvenor.host

import app.cash.sqldelight.db.SqlDriver
import io.pelvenor.host.db.HostDatabase
import io.pelvenor.host.devicesync.GatedQueueSync
import io.pelvenor.host.devicesync.KtorCapabilityReporter
import io.pelvenor.host.devicesync.KtorGatedQueueFetcher
import io.pelvenor.host.devicesync.ReportCapabilitiesInput
import io.pelvenor.host.election.QuorumAuthentication
import io.pelvenor.host.election.QuorumNode
import io.pelvenor.host.election.QuorumRuntime
import io.pelvenor.host.election.QuorumStore
import io.pelvenor.host.election.QuorumTransport
import io.pelvenor.host.mdns.MdnsAdvertiser
import io.pelvenor.host.replay.KtorReplayUploader
import io.pelvenor.host.replay.ReplayDrainLoop
import io.pelvenor.host.replay.ReplayDrainOwners
import io.pelvenor.host.replay.ReplayLogger
import io.pelvenor.host.replay.defaultReplayHttpClient
import io.pelvenor.host.replay.persistedQuorumTerm
import io.pelvenor.host.replication.ReplicationSnapshot
import io.pelvenor.host.server.ConnectionTracker
import io.pelvenor.host.server.EventBus
import io.pelvenor.host.server.LocalDeviceAuthentication
import io.pelvenor.host.server.QuorumCommand
import io.pelvenor.host.server.QuorumCommands
import io.pelvenor.host.server.ServerOptions
import io.pelvenor.host.server.configureServer
import io.pelvenor.host.server.hostJson
import io.ktor.client.HttpClient
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import org.slf4j.LoggerFactory

/**
 * Facade that wires the host components into a runnable local HTTP server
 * and mDNS advertiser.
 *
 * Lifecycle:
 *   - [start] opens the SQLite driver (platform-supplied via [HostConfig.driverFactory]),
 *     builds the quorum runtime, the [EventBus], the local-device authentication
 *     and the Ktor server, starts the server and then, if enabled, the mDNS
 *     advertiser.
 *   - [stop] tears everything down and closes the driver; failures during
 *     teardown are collected and rethrown once cleanup has finished.
 *
 * Thread / coroutine semantics:
 *   - The embedded server is started with `wait = false`, so [start] returns
 *     once the server has been started.
 *   - [start] / [stop] / [installCloudSnapshot] are serialized by [lifecycleMutex].
 *   - Replay drains and gated-queue syncs hold [syncMutex], which [stop] also
 *     takes before closing the driver.
 *
 * Test seams:
 *   - [replayPruneIntervalMs] is the replay prune period.
 *   - [drainRetryBackoffMs] is the retry-with-backoff schedule
 *     ([ReplayDrainLoop.drainWithRetry]).
 *   - [afterDriverCreated], [afterStartup], and [beforeReplayHttpClient] are
 *     hooks run at fixed points of startup and before the replay client is
 *     obtained; [createAdvertiser] and [createReplayClient] build the
 *     advertiser and the replay HTTP client.
 */
class PelvenorHost internal constructor(
    internal val config: HostConfig,
    internal val replayPruneIntervalMs: Long,
    private val drainRetryBackoffMs: LongArray = DRAIN_RETRY_BACKOFF_MS,
    private val afterDriverCreated: suspend () -> Unit = NoOpHook(),
    private val afterStartup: suspend () -> Unit = NoOpHook(),
    private val beforeReplayHttpClient: suspend () -> Unit = NoOpHook(),
    private val createAdvertiser: () -> MdnsAdvertiser = {
        MdnsAdvertiser(config.deviceSessionId, config.serviceInstance)
    },
    private val createReplayClient: () -> HttpClient = { defaultReplayHttpClient(config.platformUserAgent) },
) : GuardSource {

    /**
     * Convenience constructor using a 24h replay prune period and the default
     * seams.
     */
    constructor(config: HostConfig) : this(
        config = config,
        replayPruneIntervalMs = 86_400_000L,
    )

    private val log = LoggerFactory.getLogger(PelvenorHost::class.java)

    // These lifecycle fields are written only under lifecycleMutex.
    private var server: EmbeddedServer<*, *>? = null
    private var advertiser: MdnsAdvertiser? = null
    // Volatile: written by start()/stop() and read by callers on other
    // coroutines without holding a lock.
    @Volatile private var database: HostDatabase? = null
    internal var driver: SqlDriver? = null
        private set
    private var hostedKey: String? = null
    private var httpClient: HttpClient? = null
    /** Serializes the lazy replay/gated-queue HttpClient create-vs-stop-close. */
    private val httpClientMutex = Mutex()
    private var quorumRuntime: QuorumRuntime? = null
    private var quorumScope: CoroutineScope? = null
    private var quorumCommands: QuorumCommands? = null

    private var replayPruneScope: CoroutineScope? = null
    // Exposed for tests to observe the prune loop's Job directly.
    internal val replayPruneJob: Job? get() =
        replayPruneScope?.coroutineContext?.get(Job)
    private val connectionTracker = ConnectionTracker()
    // True while the host is running; cleared first thing in [stop].
    private val runningState = MutableStateFlow(false)
    private val syncMutex = Mutex()
    private val lifecycleMutex = Mutex()
    private val quorumTermState = MutableStateFlow(0L)
    private val quorumEpochState = MutableStateFlow<String?>(null)

    val connectedByRole: StateFlow<Map<String, Int>> = connectionTracker.connectedByRole

    val running: StateFlow<Boolean> = runningState.asStateFlow()

    /** Device session id stamped onto locally-buffered replay-log rows. */
    val deviceSessionId: String get() = config.deviceSessionId

    // Returns 0 when the host is not running, which is indistinguishable from an empty queue.
    fun replayQueueDepth(): Long =
        whenDriverOpen { it.replayLogQueriesQueries.countUnapplied().executeAsOne() } ?: 0L

    fun ticketsToday(): Int? =
        whenDriverOpen { it.ticketQueriesQueries.countToday().executeAsOne().toInt() }

    /**
     * Run [query] against the current SQLDelight database.
     *
     * A failure is rethrown while the same database is still current; if the
     * database was swapped out meanwhile (the host is stopping) it is logged
     * and null is returned instead.
     *
     * Returns null when the host is not started or already stopped.
     */
    internal fun <T> whenDriverOpen(query: (HostDatabase) -> T): T? {
        // The database is read once. The identity check below tells a genuine query failure from
        // one caused by stop clearing it.
        val db = database ?: return null
        return try {
            query(db)
        } catch (e: Exception) {
            if (database === db) throw e
            log.debug("Read on a closed driver; host is stopping", e)
            null
        }
    }

    /**
     * Open the SQLite driver, build the embedded Ktor server with the
     * configured local-device auth, start it, and then advertise via mDNS.
     * Does not wait on the server. A call while already running is ignored;
     * if startup fails, everything started so far is stopped and the failure
     * is rethrown.
     */
    suspend fun start() {
        lifecycleMutex.withLock { startLocked() }
    }

    private suspend fun startLocked() {
        // server is null whenever the host is stopped, including after a failed start, which
        // resets it through stopLocked.
        if (server != null) {
            log.warn("PelvenorHost.start() called when already running; ignoring.")
            return
        }

        var failure: Throwable? = null
        try {
            val ownerKey = config.driverFactory.lockKey
            // The want is registered before waiting on the owner mutex and withdrawn on both
            // paths, whether or not the claim was taken.
            ReplayDrainOwners.want(ownerKey)
            try {
                ReplayDrainOwners.mutex(ownerKey).withLock {
                    ReplayDrainOwners.markHosted(ownerKey)
                    // Published after the owner claim so that stop releases exactly this claim.
                    hostedKey = ownerKey
                }
            } catch (e: Throwable) {
                ReplayDrainOwners.unwant(ownerKey)
                throw e
            }
            ReplayDrainOwners.unwant(ownerKey)

            val newDriver = config.driverFactory.createDriver()
            // Published before the hook runs, so a failing hook still has its driver closed by
            // stopLocked.
            driver = newDriver
            afterDriverCreated()
            val db = HostDatabase(newDriver)
            // From here on, readers, drains and syncs can use the database, even before the server
            // is up.
            database = db

            val eventBus = EventBus()
            val replayLogger = ReplayLogger(
                db,
                deviceSessionId = config.deviceSessionId,
                termProvider = { quorumTermState.value },
                epochIdProvider = { quorumEpochState.value }
            )
            val quorum = config.quorum
            val votingState = db.quorumQueriesQueries.state().executeAsOneOrNull()
            // The identity is "<clusterId>:<deviceSessionId>", passed with the vote currently
            // stored in the database.
            val floor = config.driverFactory.protectQuorumIdentity(
                "${quorum.clusterId}:${config.deviceSessionId}",
                votingState != null,
                votingState?.term ?: 0L,
                votingState?.votedFor
            )
            val quorumStore = QuorumStore(
                db = db,
                members = quorum.memberIds,
                clusterId = quorum.clusterId,
                persistVote = QuorumVoteRecorder(config.driverFactory)
            )
            val persistedState = quorumStore.state()
            // The stored vote is only ever raised to the floor, never lowered. With stored term 4
            // and no vote, and floor term 4 voted for "b", the result is vote(4, "b"). With stored
            // term 5, nothing changes.
            if (floor.term > persistedState.term ||
                floor.term == persistedState.term && persistedState.votedFor == null && floor.votedFor != null
            ) quorumStore.vote(floor.term, floor.votedFor)
            val quorumCommands = QuorumCommands(
                db = db,
                replay = replayLogger,
                eventBus = eventBus,
                hostDeviceSid = config.deviceSessionId,
                epochId = quorum.clusterId,
                cloudReachable = { config.cloudReachable?.value ?: true },
                store = quorumStore
            )
            this.quorumCommands = quorumCommands
            val node = QuorumNode(
                id = config.deviceSessionId,
                members = quorum.memberIds,
                store = quorumStore,
                makeCheckpoint = QuorumCheckpointMaker(quorumCommands),
                applyCheckpoint = QuorumCheckpointInstaller(quorumCommands),
                apply = QuorumEntryApplier(quorumCommands)
            )
            val quorumAuthentication = QuorumAuthentication(
                members = quorum.authorizedIds,
                key = quorum.authenticationKey,
                clusterId = quorum.clusterId
            )
            val runtime = QuorumRuntime(
                node = node,
                authentication = quorumAuthentication,
                transport = QuorumTransport(
                    id = config.deviceSessionId,
                    authentication = quorumAuthentication,
                    address = quorum.peerOrigin
                ),
                afterApply = {
                    quorumTermState.value = node.term
                    quorumEpochState.value = quorum.clusterId
                    quorumCommands.dispatchCommitted()
                }
            )
            quorumRuntime = runtime

            val authentication = LocalDeviceAuthentication(
                db = db,
                deviceSessionId = config.deviceSessionId,
                clusterId = quorum.clusterId,
                key = quorum.authenticationKey
            )

            val serverConfig = configureServer(
                db = db,
                eventBus = eventBus,
                authentication = authentication,
                options = ServerOptions(
                    quorumRuntime = runtime,
                    quorumCommands = quorumCommands,
                    cloudReachable = { config.cloudReachable?.value ?: true },
                    connectionTracker = connectionTracker
                )
            )
            val server = embeddedServer(CIO, port = config.port, module = HostServerModule(serverConfig))
            this.server = server
            // running turns true only once server.start has returned.
            server.start(wait = false)
            runningState.value = true
            log.info("PelvenorHost started on port ${config.port}")

            // Start the replay prune loop on the host.
            launchReplayPrune(db)
            // A SupervisorJob keeps one failing child from cancelling the rest. stopLocked cancels
            // and joins this scope.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            quorumScope = scope
            runtime.start(scope)

            // mDNS advertisement comes after the server and quorum runtime are
            // up, so a browser that finds it reaches a fully-wired server.
            if (config.advertiseMdns) {
                val newAdvertiser = createAdvertiser()
                // Assigned before start, so a failure inside start still gets the advertiser
                // stopped.
                this.advertiser = newAdvertiser
                newAdvertiser.start(
                    port = config.port,
                    term = 0L,
                    priority = config.hostPriority,
                    epochId = quorum.clusterId
                )
            }
            afterStartup()
        } catch (e: Throwable) {
            failure = e
        }
        failure?.let { startupFailure ->
            withContext(NonCancellable) {
                try {
                    stopLocked()
                } catch (cleanupFailure: Throwable) {
                    // The identity check is needed because Throwable.addSuppressed rejects the
                    // throwable itself.
                    if (cleanupFailure !== startupFailure) startupFailure.addSuppressed(cleanupFailure)
                }
            }
            throw startupFailure
        }
    }

    private fun launchReplayPrune(db: HostDatabase) {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        replayPruneScope = scope
        scope.launch(block = ReplayPruneLoop(db, this))
    }

    private suspend fun replayHttpClient(): HttpClient? {
        // The hook runs outside httpClientMutex.
        beforeReplayHttpClient()
        return httpClientMutex.withLock {
            // stopLocked clears runningState under this mutex, so no client is created or handed
            // out once teardown has begun.
            if (!runningState.value) return@withLock null
            httpClient ?: createReplayClient().also { httpClient = it }
        }
    }

    /**
     * Drain the local replay log via [io.pelvenor.host.replay] to the configured
     * cloud. Callable any time after [start]; it operates on the live
     * [database] directly.
     *
     * No-op returning a zeroed result if the host is not started or
     * `cloudBaseUrl` was not configured. A drain cancelled after the host has
     * stopped also returns the "host not started" result.
     */
    suspend fun drainReplayLog(): io.pelvenor.host.replay.ReplayDrainLoop.DrainResult {
        // The database is taken once. It is compared again under syncMutex to detect a stop or
        // restart that happened meanwhile.
        val db = database
        val baseUrl = config.cloudBaseUrl
        if (db == null) {
            log.warn("drainReplayLog() called before start(); ignoring.")
            return io.pelvenor.host.replay.ReplayDrainLoop.DrainResult(
                applied = 0,
                rejected = 0,
                remaining = 0,
                stoppedReason = HOST_NOT_STARTED
            )
        }
        if (baseUrl == null) {
            log.debug("drainReplayLog() called but cloudBaseUrl is unset; replay disabled.")
            return ReplayDrainLoop.DrainResult(
                applied = 0,
                rejected = 0,
                remaining = 0,
                stoppedReason = CLOUD_BASE_URL_UNSET
            )
        }
        val client = replayHttpClient()
            ?: return io.pelvenor.host.replay.ReplayDrainLoop.DrainResult(
                applied = 0,
                rejected = 0,
                remaining = 0,
                stoppedReason = HOST_NOT_STARTED
            )
        val uploader = KtorReplayUploader(
            client = client,
            cloudBaseUrl = baseUrl,
            bearerToken = config.cloudBearerToken?.value
        )
        val loop = ReplayDrainLoop(
            db = db,
            uploader = StaleTermHoldingUploader(this, uploader),
            deviceSessionId = config.deviceSessionId,
            termProvider = { maxOf(quorumTermState.value, persistedQuorumTerm(db)) }
        )
        // Serialize with other drains for the same driver lock key and with
        // [syncGatedQueues]; [stop] takes [syncMutex] before closing the driver.
        return try {
            // Locks are always taken owner mutex first, then syncMutex. syncGatedQueues and
            // stopLocked take only syncMutex.
            ReplayDrainOwners.mutex(config.driverFactory.lockKey).withLock {
                syncMutex.withLock {
                    if (database !== db) {
                        io.pelvenor.host.replay.ReplayDrainLoop.DrainResult(
                            applied = 0,
                            rejected = 0,
                            remaining = 0,
                            stoppedReason = HOST_NOT_STARTED
                        )
                    } else {
                        // Transient failures are retried on the [drainRetryBackoffMs] schedule.
                        val finalResult = loop.drainWithRetry(drainRetryBackoffMs)
                        log.info(
                            "Replay drain: applied=${finalResult.applied}, " +
                                "rejected=${finalResult.rejected}, remaining=${finalResult.remaining}, " +
                                "stoppedReason=${finalResult.stoppedReason}"
                        )
                        finalResult
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            // The caller's own cancellation propagates; a cancellation caused by
            // the host stopping is reported as "host not started".
            currentCoroutineContext().ensureActive()
            if (runningState.value) throw cancelled
            io.pelvenor.host.replay.ReplayDrainLoop.DrainResult(
                applied = 0,
                rejected = 0,
                remaining = 0,
                stoppedReason = HOST_NOT_STARTED
            )
        }
    }

    suspend fun installCloudSnapshot(snapshot: ReplicationSnapshot): Long =
        lifecycleMutex.withLock {
            val runtime = quorumRuntime ?: throw IllegalArgumentException("Host not started")
            val db = requireNotNull(database)
            runtime.submit {
                // Both checks run inside the block given to submit, so a failure throws before any
                // command is encoded.
                check(config.cloudReachable?.value != false) {
                    "Cloud became unavailable during snapshot synchronization"
                }
                check(db.replayLogQueriesQueries.countUnapplied().executeAsOne() == 0L) {
                    "Replay must drain before replacing cloud state"
                }
                hostJson.encodeToString(QuorumCommand(snapshot = snapshot, baseline = true))
            }
        }

    /** Live quorum availability for a degraded-cloud publisher. */
    override val hasQuorum: Boolean get() = quorumRuntime?.available?.value ?: false

    /**
     * Sync the gated queues from [HostConfig.cloudBaseUrl] into the local
     * database.
     *
     * Returns [GatedQueueSync.SyncResult.Failed] with `"host not started"` /
     * `"cloudBaseUrl unset"` if the host is not configured for cloud sync.
     */
    override suspend fun syncGatedQueues(): GatedQueueSync.SyncResult {
        val db = database
            ?: return GatedQueueSync.SyncResult.Failed(HOST_NOT_STARTED)
        val baseUrl = config.cloudBaseUrl
            ?: return GatedQueueSync.SyncResult.Failed(CLOUD_BASE_URL_UNSET)
        val client = replayHttpClient()
            ?: return GatedQueueSync.SyncResult.Failed(HOST_NOT_STARTED)
        // Same lock drainReplayLog holds; stop takes it before closing the driver.
        return syncMutex.withLock {
            // A database that no longer matches means stop, and possibly a restart, happened
            // before the lock was taken.
            if (database !== db) GatedQueueSync.SyncResult.Failed(HOST_NOT_STARTED) else {
                val fetcher = KtorGatedQueueFetcher(
                    client,
                    baseUrl,
                    config.cloudBearerToken?.value
                )
                GatedQueueSync.sync(db, fetcher)
            }
        }
    }

    /**
     * Report this host's own capability tokens
     * ([OfflineCapabilities.HOST_SELF_REPORT_CAPABILITIES]) to the cloud.
     * No-op when the host is not started, or the cloud base url or bearer
     * token is unset. Returns the cloud-recorded count, or null if no report
     * was made or it failed.
     */
    suspend fun reportCapabilities(): Int? {
        // No database access follows, so this call takes neither syncMutex nor the owner mutex.
        val baseUrl = config.cloudBaseUrl
        if (database == null) {
            log.warn("reportCapabilities() called before start(); ignoring.")
            return null
        }
        if (baseUrl == null) {
            log.debug("reportCapabilities() called but cloudBaseUrl is unset; skipping.")
            return null
        }
        val bearerToken = config.cloudBearerToken?.value
        // A null token is skipped as well as a blank one.
        if (bearerToken.isNullOrBlank()) {
            log.debug("reportCapabilities() called but bearer token is blank; skipping.")
            return null
        }
        val client = replayHttpClient() ?: return null
        val reporter = KtorCapabilityReporter(
            client = client,
            cloudBaseUrl = baseUrl,
            bearerToken = bearerToken
        )
        val recorded = reporter.report(
            ReportCapabilitiesInput(OfflineCapabilities.HOST_SELF_REPORT_CAPABILITIES, config.appVersion)
        )
        if (recorded == null) {
            log.warn("reportCapabilities(): report failed — will retry on next sync edge")
        } else {
            log.info("reportCapabilities(): cloud recorded $recorded capability token(s)")
        }
        return recorded
    }

    /**
     * Stop the quorum runtime, the advertiser, the embedded server and the
     * prune loop, and close the SQLite driver. Idempotent. Runs in a
     * [NonCancellable] context so a cancelled caller still completes the
     * teardown and the driver is always closed.
     */
    suspend fun stop() {
        // The lock is also acquired under NonCancellable, so a cancelled stop still waits for a
        // running start and then tears down.
        withContext(NonCancellable) {
            lifecycleMutex.withLock { stopLocked() }
        }
    }

    private suspend fun stopLocked() {
        var failure: Throwable? = null
        // Runs one teardown step; the first failure is kept and later ones are
        // added to it as suppressed, so every step still runs.
        suspend fun release(action: suspend () -> Unit) {
            try {
                action()
            } catch (cleanupFailure: Throwable) {
                if (failure == null) failure = cleanupFailure
                else if (failure !== cleanupFailure) failure?.addSuppressed(cleanupFailure)
            }
        }
        // Flip [runningState] first, under [httpClientMutex], so no new replay
        // client is handed out once teardown has begun.
        httpClientMutex.withLock { runningState.value = false }
        // The quorum runtime stops before its scope is cancelled. Both are cleared even if a step
        // throws, so a second stop finds nothing to do.
        release { quorumRuntime?.stop() }
        quorumRuntime = null
        release { quorumScope?.coroutineContext?.get(Job)?.cancelAndJoin() }
        quorumScope = null
        quorumCommands = null
        // The term and epoch are reset so that a later start does not carry a stale term into
        // replay rows.
        quorumTermState.value = 0L
        quorumEpochState.value = null
        release { advertiser?.stop() }
        advertiser = null
        // The arguments are the grace period and the hard timeout in milliseconds.
        release { server?.stop(500L, 2_000L) }
        server = null
        // Cancel and await the prune loop before closing the driver below.
        release { replayPruneScope?.coroutineContext?.get(Job)?.cancelAndJoin() }
        replayPruneScope = null
        // Close the client under the same mutex [replayHttpClient] uses.
        httpClientMutex.withLock {
            release { httpClient?.close() }
            httpClient = null
        }
        // Cleared before waiting on syncMutex, so a drain or sync that gets the lock afterwards
        // sees a different database and reports "host not started".
        database = null
        // Close the driver only under [syncMutex], so a drain or gated-queue
        // sync still holding it finishes first.
        syncMutex.withLock {
            val closingDriver = driver
            driver = null
            release(CloseDriver(closingDriver))
        }
        // Release the drain-owner claim taken in startLocked.
        hostedKey?.let(ReplayDrainOwners::releaseHosted)
        hostedKey = null
        // Thrown only after every step has run. The "stopped" line is logged only when no step
        // failed.
        failure?.let { throw it }
        log.info("PelvenorHost stopped")
    }

    companion object {
        /** Retry schedule for [drainReplayLog]: 1s / 3s / 9s. */
        private val DRAIN_RETRY_BACKOFF_MS = longArrayOf(1_000L, 3_000L, 9_000L)

        private const val HOST_NOT_STARTED = "host not started"

        private const val CLOUD_BASE_URL_UNSET = "cloudBaseUrl unset"
    }
}
