package io.pelvenor.host.replication

import java.util.concurrent.atomic.AtomicReference
import org.slf4j.LoggerFactory

/**
 * In-memory [ReplicationAuth] implementation.
 *
 * A token is accepted when its `sha256Hex` digest is in the current set of
 * accepted hashes. [replace] seeds the set wholesale; [merge] adds new hashes
 * without clearing existing ones.
 */
class MutableReplicationAuth : ReplicationAuth {

    private val log = LoggerFactory.getLogger(MutableReplicationAuth::class.java)

    /**
     * Backed by `Set<String>`, wrapped in an [AtomicReference] so [replace]
     * and [merge] both swap the entire set reference atomically (the
     * underlying Set itself is immutable from those methods' perspective).
     * Reads via [validate] take a snapshot of the reference and never
     * observe partial state.
     */
    private val hashSet = AtomicReference<Set<String>>(emptySet())

    /**
     * Wholesale-replace the accepted-hash set with [hashes]. Any previous
     * set is discarded. Malformed entries (not 64 hex characters) are
     * dropped with a warning.
     */
    fun replace(hashes: Collection<String>) {
        // A SHA-256 hex digest is exactly 64 characters, so any other entry could never equal a
        // value that validate looks up.
        val (valid, malformed) = hashes.partition { it.length == 64 && it.all { c -> c.isHex() } }
        if (malformed.isNotEmpty()) {
            log.warn("MutableReplicationAuth: dropping {} malformed hash(es): {}",
                malformed.size, malformed.joinToString(", ") { it.take(16) + "…" })
        }
        // Empty or all-malformed input leaves the accepted set empty, so every token is then
        // rejected.
        hashSet.set(valid.toHashSet())
        log.debug("MutableReplicationAuth: seeded with {} hash(es)", valid.size)
    }

    /**
     * Union-merge [hashes] into the existing accepted-hash set without
     * forgetting hashes already present. Malformed entries are dropped
     * with a warning; nothing changes if no valid hash remains.
     */
    fun merge(hashes: Collection<String>) {
        val (valid, malformed) = hashes.partition { it.length == 64 && it.all { c -> c.isHex() } }
        if (malformed.isNotEmpty()) {
            log.warn("MutableReplicationAuth.merge: dropping {} malformed hash(es): {}",
                malformed.size, malformed.joinToString(", ") { it.take(16) + "…" })
        }
        if (valid.isEmpty()) return
        // updateAndGet may rerun this lambda under contention, so it must stay side-effect free.
        // The plus operator builds a new set, and duplicates collapse, hence "up to" in the log.
        hashSet.updateAndGet { current -> current + valid }
        log.debug("MutableReplicationAuth.merge: union added up to {} hash(es)", valid.size)
    }

    /** Returns the number of currently accepted hashes. */
    fun size(): Int = hashSet.get().size

    /** Returns a point-in-time snapshot of the accepted hash set. */
    fun currentHashes(): List<String> = hashSet.get().toList()

    override fun validate(token: String): Boolean {
        // Blank tokens are refused whatever hashes were seeded.
        if (token.isBlank()) return false
        return sha256Hex(token) in hashSet.get()
    }
}
