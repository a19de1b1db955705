package io.pelvenor.host.desktop

/** Cap on cause-chain traversal, so a cyclic cause chain cannot make the walk endless. */
private const val MAX_CAUSE_CHAIN_DEPTH = 32

/**
 * Identifies a benign Skiko/Compose tear-down exception thrown after shutdown has begun, so
 * [installShutdownExceptionGuard] can swallow it without masking real bugs.
 *
 * All conditions must hold so that genuine mid-session crashes remain visible:
 *   1. The process-lifecycle flag [AppShutdown.begun] has been set.
 *   2. The throwable, or one of its causes within the first [MAX_CAUSE_CHAIN_DEPTH] links of the
 *      chain, is an [IllegalStateException] whose non-null message contains
 *      `"SkiaLayer is disposed"` (case-insensitive).
 *
 * @param t throwable to classify; typically passed from an [Thread.UncaughtExceptionHandler].
 * @return `true` if the throwable is a known harmless Skiko dispose race; otherwise `false`.
 */
fun isBenignSkiaShutdown(t: Throwable): Boolean {
    // Checked first, so nothing is swallowed before shutdown begins and the cause chain is not
    // walked.
    if (!AppShutdown.begun.get()) return false
    // The sequence starts at t itself, so at most 32 throwables are examined, t included.
    return generateSequence(t) { it.cause }
        .take(MAX_CAUSE_CHAIN_DEPTH)
        .any {
            it is IllegalStateException &&
                it.message?.contains("SkiaLayer is disposed", ignoreCase = true) == true
        }
}

/**
 * Installs a default uncaught-exception handler that silently discards known Skiko tear-down
 * exceptions (see [isBenignSkiaShutdown]) while delegating everything else to the previous
 * default handler, or printing it to `System.err` if there was none.
 */
fun installShutdownExceptionGuard() {
    // Captured before replacement, so delegation never re-enters this handler. A second install
    // wraps the first.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        if (isBenignSkiaShutdown(throwable)) return@setDefaultUncaughtExceptionHandler
        if (previous != null) {
            previous.uncaughtException(thread, throwable)
        } else {
            // Mirrors the JVM's own default output: the thread prefix, then the stack trace.
            System.err.print("Exception in thread \"${thread.name}\" ")
            throwable.printStackTrace(System.err)
        }
    }
}
