package io.pelvenor.host.replay

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * Process-wide registry, keyed by drain sentinel: the [Mutex] that serializes drains over that
 * key, the in-memory [keepStaleTerm] hold map, and reference counts of how many handlers host or
 * want the key.
 */
object ReplayDrainOwners {
    /**
     * Every caller for the same key gets the same Mutex, and it is never removed.
     */
    fun mutex(key: String): Mutex = mutexes.computeIfAbsent(key) { Mutex() }

    /**
     * In-memory [keepStaleTerm] hold state for [key], kept for the lifetime of the process and
     * shared by every caller that asks for the same key.
     */
    fun staleHolds(key: String): MutableMap<String, Long> =
        staleHolds.computeIfAbsent(key) { ConcurrentHashMap() }

    /**
     * Reference count of handlers hosting [key]; each [markHosted] must be balanced by one
     * [releaseHosted], and the key is removed once the count drops to zero.
     */
    fun markHosted(key: String) {
        // merge inserts 1 or adds 1 atomically, so concurrent marks are not lost.
        hosted.merge(key, 1) { a, b -> a + b }
    }

    fun releaseHosted(key: String) {
        // Returning null from computeIfPresent removes the entry atomically, so a count never sits
        // at zero; releasing a key that was never marked does nothing.
        hosted.computeIfPresent(key) { _, count -> if (count <= 1) null else count - 1 }
    }

    /**
     * Reference count of background drains wanting [key], independent of whether anything is
     * hosted under it; balanced by [unwant].
     */
    fun want(key: String) {
        wanted.merge(key, 1) { a, b -> a + b }
    }

    fun unwant(key: String) {
        wanted.computeIfPresent(key) { _, count -> if (count <= 1) null else count - 1 }
    }

    /**
     * Key presence means a count of at least one, because entries are dropped rather than kept at
     * zero.
     */
    fun isWanted(key: String): Boolean = wanted.containsKey(key)

    fun isHosted(key: String): Boolean = hosted.containsKey(key)

    private val mutexes = ConcurrentHashMap<String, Mutex>()
    private val staleHolds = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()
    private val hosted = ConcurrentHashMap<String, Int>()
    private val wanted = ConcurrentHashMap<String, Int>()
}
