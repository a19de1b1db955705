/*
 * Groups a queue id with six Long fields; data-class equality and copy cover all seven.
 */
package io.pelvenor.host.db

data class ReservationGuard(
  val queueId: String,
  val generation: Long,
  val authorityRevision: Long,
  val configRevision: Long,
  val onlineOnly: Long,
  val paused: Long,
  val barrierGeneration: Long,
)
