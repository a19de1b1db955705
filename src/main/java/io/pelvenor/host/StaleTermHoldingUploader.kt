package io.pelvenor.host

import io.pelvenor.host.replay.ReplayDrainLoop
import io.pelvenor.host.replay.ReplayDrainOwners
import io.pelvenor.host.replay.ReplayEnvelope
import io.pelvenor.host.replay.ReplayUploader
import io.pelvenor.host.replay.keepStaleTerm
import io.pelvenor.host.replay.persistedQuorumTerm

/**
 * The host's uploader: envelopes the cloud refuses for a stale term are held in the process-wide
 * holds of the host's database until its persisted quorum term changes.
 */
internal class StaleTermHoldingUploader(
    host: PelvenorHost,
    uploader: ReplayUploader,
) : ReplayUploader {
    /**
     * Holds are looked up by the driver factory's lock key, so uploaders for the same database
     * share them.
     */
    private val held = uploader.keepStaleTerm(ReplayDrainOwners.staleHolds(host.config.driverFactory.lockKey)) {
        // When whenDriverOpen yields null, the persisted term is taken as 0.
        host.whenDriverOpen(::persistedQuorumTerm) ?: 0L
    }

    override suspend fun upload(envelope: ReplayEnvelope): ReplayDrainLoop.UploadOutcome = held.upload(envelope)
}
