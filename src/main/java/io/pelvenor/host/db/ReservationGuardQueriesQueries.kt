/*
 * Reads and writes three tables through one driver: a single history row and a single storage
 * binding row, both at id 1, and a set of replay evidence rows keyed by idempotency key. Each
 * write runs its statement and then notifies listeners of the table it changed, so live queries on
 * that table re-run. The expiring-evidence count uses the same two bounds against ReplayLog as the
 * evidence delete. The UPDATE statements change nothing until the matching id 1 row has been
 * inserted.
 */
package io.pelvenor.host.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ReservationGuardQueriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps the single history row; a NULL in any of the three columns makes the !! throw before the
   * mapper runs.
   */
  public fun <T : Any> history(mapper: (
    id: Long,
    complete: Long,
    unresolved: Long,
  ) -> T): Query<T> = Query(-1978717129, arrayOf("ReservationLocalHistory"), driver,
      "ReservationGuardQueries.sq", "history",
      "SELECT ReservationLocalHistory.id, ReservationLocalHistory.complete, ReservationLocalHistory.unresolved FROM ReservationLocalHistory WHERE id = 1") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun history(): Query<ReservationLocalHistory> = history { id, complete, unresolved ->
    ReservationLocalHistory(
      id,
      complete,
      unresolved
    )
  }

  /**
   * Counts every evidence row, with no filter against ReplayLog.
   */
  public fun unverifiedCount(): Query<Long> = Query(1244620241, arrayOf("ReservationReplayEvidence"),
      driver, "ReservationGuardQueries.sq", "unverifiedCount",
      "SELECT COUNT(*) FROM ReservationReplayEvidence") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts evidence that has a joined ReplayLog row applied before both bounds; each matching log
   * row adds one, so several log rows for one key count that key more than once.
   */
  public fun expiringEvidenceCount(textBound: String?, cutoff: String): Query<Long> =
      ExpiringEvidenceCountQuery(textBound, cutoff) { cursor ->
    cursor.getLong(0)!!
  }

  public fun storageBirth(): Query<String> = Query(-2002019007, arrayOf("ReservationStorageBinding"),
      driver, "ReservationGuardQueries.sq", "storageBirth",
      "SELECT storageBirthId FROM ReservationStorageBinding WHERE id = 1") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * grantedPeriodId may be NULL, so unlike storageBirth the value is passed on without !!.
   */
  public fun <T : Any> storageGrant(mapper: (grantedPeriodId: String?) -> T): Query<T> =
      Query(-1997149794, arrayOf("ReservationStorageBinding"), driver, "ReservationGuardQueries.sq",
      "storageGrant",
      "SELECT grantedPeriodId FROM ReservationStorageBinding WHERE id = 1") { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun storageGrant(): Query<StorageGrant> = storageGrant { grantedPeriodId ->
    StorageGrant(
      grantedPeriodId
    )
  }

  public fun establishHistory(complete: Long): QueryResult<Long> {
    // OR IGNORE means a repeat call leaves the existing row, including its complete value,
    // unchanged.
    val result = driver.execute(-1061001000, """INSERT OR IGNORE INTO ReservationLocalHistory(id, complete) VALUES (1, ?)""", 1) {
      bindLong(0, complete)
    }
    notifyQueries(-1061001000) { emit ->
      emit("ReservationLocalHistory")
    }
    return result
  }

  public fun markUnknown(): QueryResult<Long> {
    // Affects zero rows until establishHistory has created the id 1 row.
    val result = driver.execute(-36295968, """UPDATE ReservationLocalHistory SET unresolved = 1 WHERE id = 1""", 0)
    notifyQueries(-36295968) { emit ->
      emit("ReservationLocalHistory")
    }
    return result
  }

  public fun rememberReplay(idempotencyKey: String, queueId: String): QueryResult<Long> {
    // OR IGNORE skips a conflicting insert instead of raising an error.
    val result = driver.execute(-486823983, """INSERT OR IGNORE INTO ReservationReplayEvidence(idempotencyKey, queueId) VALUES (?, ?)""", 2) {
      bindString(0, idempotencyKey)
      bindString(1, queueId)
    }
    notifyQueries(-486823983) { emit ->
      emit("ReservationReplayEvidence")
    }
    return result
  }

  public fun expireEvidence(textBound: String?, cutoff: String): QueryResult<Long> {
    // Deletes only keys whose ReplayLog entry has a non-NULL appliedToCloudAt that is below
    // textBound as text and below cutoff as a julianday time; a NULL textBound makes the first
    // comparison NULL, so nothing is deleted.
    val result = driver.execute(167107475, """
    |DELETE FROM ReservationReplayEvidence WHERE idempotencyKey IN (
    |  SELECT idempotencyKey FROM ReplayLog WHERE appliedToCloudAt IS NOT NULL
    |    AND appliedToCloudAt < ? AND julianday(appliedToCloudAt) < julianday(?)
    |)
    """.trimMargin(), 2) {
      bindString(0, textBound)
      bindString(1, cutoff)
    }
    notifyQueries(167107475) { emit ->
      emit("ReservationReplayEvidence")
    }
    return result
  }

  public fun bindStorage(storageBirthId: String): QueryResult<Long> {
    // A plain INSERT, so unlike establishHistory a conflict on id 1 is not skipped.
    val result = driver.execute(-1296128607, """INSERT INTO ReservationStorageBinding(id, storageBirthId) VALUES (1, ?)""", 1) {
      bindString(0, storageBirthId)
    }
    notifyQueries(-1296128607) { emit ->
      emit("ReservationStorageBinding")
    }
    return result
  }

  public fun persistGrant(grantedPeriodId: String?): QueryResult<Long> {
    // A NULL argument clears the grant; no row changes before bindStorage has created the id 1
    // row.
    val result = driver.execute(-49798683, """UPDATE ReservationStorageBinding SET grantedPeriodId = ? WHERE id = 1""", 1) {
      bindString(0, grantedPeriodId)
    }
    notifyQueries(-49798683) { emit ->
      emit("ReservationStorageBinding")
    }
    return result
  }

  /**
   * Keeps the two bind values so each execution reruns the count with the same arguments.
   */
  private inner class ExpiringEvidenceCountQuery<out T : Any>(
    public val textBound: String?,
    public val cutoff: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Also listens on ReplayLog because its rows decide which evidence is counted, although no
      // write in this class notifies ReplayLog.
      driver.addListener("ReservationReplayEvidence", "ReplayLog", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReservationReplayEvidence", "ReplayLog", listener = listener)
    }

    /**
     * Uses the same conditions as expireEvidence, so a NULL textBound gives a count of zero.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2080800415, """
    |SELECT COUNT(*) FROM ReservationReplayEvidence e JOIN ReplayLog r ON r.idempotencyKey = e.idempotencyKey
    |WHERE r.appliedToCloudAt IS NOT NULL AND r.appliedToCloudAt < ? AND julianday(r.appliedToCloudAt) < julianday(?)
    """.trimMargin(), mapper, 2) {
      bindString(0, textBound)
      bindString(1, cutoff)
    }

    override fun toString(): String = "ReservationGuardQueries.sq:expiringEvidenceCount"
  }
}
