package io.pelvenor.host.server

/**
 * Fixed-window request limiter per key (the caller's address): at most [maxRequests] in each
 * [windowMs].
 */
class RateLimiter(
    private val maxRequests: Int = 30,
    private val windowMs: Long = 60_000,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * Maps each key to its window start and its count in that window.
     */
    private val windows = HashMap<String, Pair<Long, Int>>()

    /** Counts one request for [key]; false once the key is over its limit in this window. */
    @Synchronized
    fun tryAcquire(key: String): Boolean {
        val now = nowMs()
        // Expired windows of all keys are dropped on every call. With the defaults, the 31st
        // request within 60 s of a key's first is refused, and refused requests are not counted.
        windows.entries.removeIf { now - it.value.first >= windowMs }
        val (start, count) = windows[key] ?: (now to 0)
        if (count >= maxRequests) return false
        windows[key] = start to count + 1
        return true
    }
}
