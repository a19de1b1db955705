package io.pelvenor.host

/**
 * Offline-write capability strings.
 *
 * - [HOST_DRAIN_CAPABILITIES]: the full set of drain capabilities.
 * - [HOST_SELF_REPORT_CAPABILITIES]: the subset the host reports for itself.
 */
object OfflineCapabilities {
    const val DESK_EXPECTED_TICKET_ID: String = "desk.expectedTicketId"
    /**
     * Only the drain set holds this entry; the self-report list leaves it out, so the two lists
     * differ by it alone.
     */
    const val REPLAY_ASSERTED_TERM: String = "replay.assertedTerm"

    /** Full set of capabilities the host is willing to drain under. */
    val HOST_DRAIN_CAPABILITIES: List<String> = listOf(
        DESK_EXPECTED_TICKET_ID,
        REPLAY_ASSERTED_TERM,
    )

    /**
     * Subset the host reports for itself. Excludes [REPLAY_ASSERTED_TERM].
     */
    val HOST_SELF_REPORT_CAPABILITIES: List<String> = listOf(
        DESK_EXPECTED_TICKET_ID,
    )
}
