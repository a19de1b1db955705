package io.pelvenor.host.replay

/**
 * Upload seam for [ReplayDrainLoop].
 */
interface ReplayUploader {
    /**
     * Suspends for one envelope, returning the outcome ReplayDrainLoop defines.
     */
    suspend fun upload(envelope: ReplayEnvelope): ReplayDrainLoop.UploadOutcome
}
