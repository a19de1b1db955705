package io.pelvenor.host.desktop

/**
 * Outcome of checking a printer candidate: either the accepted values or the rejected field.
 */
sealed class CandidateCheckResult {
    /**
     * Each rejection object names the single field that failed; only Ok carries the accepted kind,
     * id and label.
     */
    data object InvalidKind : CandidateCheckResult()
    data object InvalidId : CandidateCheckResult()
    data object InvalidHost : CandidateCheckResult()
    data object InvalidPort : CandidateCheckResult()
    data class Ok(val kind: String, val id: String, val label: String) : CandidateCheckResult()
}
