package io.pelvenor.host.db

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlinx.serialization.json.Json

private fun readMarker(marker: File): VoterMarker {
  val length = marker.length()
  // Rejects an empty or oversized marker before it is parsed.
  if (length !in 1L..1024L) error("Local voter metadata is damaged")
  return Json.decodeFromString<VoterMarker>(marker.readText())
}

private fun writeMarker(marker: File, value: VoterMarker) {
  val directory = marker.absoluteFile.parentFile
  // The temporary file sits beside the marker so the rename stays within one directory.
  val temporary = File.createTempFile(".${marker.name}", ".tmp", directory)
  try {
    FileOutputStream(temporary).use {
      it.write(Json.encodeToString(value).toByteArray(Charsets.UTF_8))
      // Flushed before the rename so the marker is never replaced by a partly written file.
      it.fd.sync()
    }
    try {
      Files.move(
        temporary.toPath(),
        marker.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
      )
    } catch (_: AtomicMoveNotSupportedException) {
      Files.move(temporary.toPath(), marker.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
    // Persists the rename itself; without it a crash could bring back the old marker.
    syncDirectory(directory)
  } finally {
    // After a successful move the temporary file is gone, so this only cleans up after failures.
    Files.deleteIfExists(temporary.toPath())
  }
}

private fun syncDirectory(directory: File) {
  try {
    FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) }
  } catch (_: IOException) {
    // Directory fsync is unsupported on some platforms; failures are ignored.
  } catch (_: UnsupportedOperationException) {
  }
}

/**
 * Reconciles the durable voter marker with the database's vote state and returns the higher
 * vote floor of the two, rewriting the marker when it changes.
 */
fun protectQuorumMarker(
  marker: File,
  identity: String,
  statePresent: Boolean,
  term: Long,
  votedFor: String?,
): QuorumVoteFloor {
  if (marker.exists()) {
    val previous = readMarker(marker)
    // A database without quorum state may only adopt a marker that has never recorded a term or vote.
    val firstStartWindow = !statePresent && previous.term == 0L && previous.votedFor == null
    if (previous.identity != identity ||
      (!statePresent && !firstStartWindow) ||
      term == previous.term &&
      votedFor != null &&
      previous.votedFor != null &&
      previous.votedFor != votedFor
    ) {
      error("Local voting history is missing or belongs to another pairing; restore the original database before hosting")
    }
    val floor =
      when {
        // The higher term wins. At equal terms a missing database vote keeps the marker's vote,
        // e.g. marker (5, A) and database (5, null) give (5, A).
        term > previous.term -> QuorumVoteFloor(term, votedFor)
        term == previous.term -> QuorumVoteFloor(term, votedFor ?: previous.votedFor)
        else -> QuorumVoteFloor(previous.term, previous.votedFor)
      }
    if (previous != VoterMarker(identity, floor.term, floor.votedFor)) {
      writeMarker(marker, VoterMarker(identity, floor.term, floor.votedFor))
    }
    return floor
  }
  marker.parentFile?.mkdirs()
  writeMarker(marker, VoterMarker(identity, term, votedFor))
  return QuorumVoteFloor(term, votedFor)
}

/** Records a vote in the marker; an earlier term or a different vote in the same term is rejected. */
fun persistQuorumMarkerVote(marker: File, term: Long, candidate: String?) {
  val previous = readMarker(marker)
  // A null candidate also cannot clear a vote already recorded for this term.
  if (term < previous.term || (term == previous.term && previous.votedFor != null && previous.votedFor != candidate)) {
    error("Cannot replace a previously durable vote")
  }
  val next = previous.copy(term = term, votedFor = candidate)
  if (next != previous) writeMarker(marker, next)
}
