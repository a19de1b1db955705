/*
 * Runs the SQL for the ReplayLog table, whose rows record procedures with their JSON input, keyed
 * by idempotency key. Rows are inserted unapplied and read in time order by the unapplied selects.
 * markApplied or markRejected resolves a row, and both set appliedToCloudAt. pruneAppliedBefore
 * deletes a row once it is resolved and old enough. Every write goes through one helper that
 * notifies ReplayLog listeners after executing, and reads with parameters use the inner
 * BoundQuery.
 */
package io.pelvenor.host.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class ReplayLogQueriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The originatorHostLogTerm parameter is stored in the term column, and epochId may be null.
   */
  public fun insertReplayEntry(
    idempotencyKey: String,
    hostDeviceSid: String,
    originatorHostLogTerm: Long,
    procedure: String,
    inputJson: String,
    originatedAt: String,
    epochId: String?,
  ): QueryResult<Long> = write(-1_157_042_317, """
      |INSERT INTO ReplayLog(idempotencyKey, hostDeviceSid, term, procedure, inputJson, originatedAt, epochId)
      |VALUES (?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 7) {
    bindString(0, idempotencyKey)
    bindString(1, hostDeviceSid)
    bindLong(2, originatorHostLogTerm)
    bindString(3, procedure)
    bindString(4, inputJson)
    bindString(5, originatedAt)
    bindString(6, epochId)
  }

  /**
   * COUNT returns one row even on an empty table, so the mapped value is 0 rather than missing.
   * Rejected rows are not counted, because markRejected also sets appliedToCloudAt.
   */
  public fun countUnapplied(): Query<Long> = Query(-1_780_237_046, arrayOf("ReplayLog"), driver,
      "ReplayLogQueries.sq", "countUnapplied",
      "SELECT COUNT(*) FROM ReplayLog WHERE appliedToCloudAt IS NULL") { cursor ->
    cursor.getLong(0)!!
  }

  /** Rows the cloud has not resolved yet: neither applied nor rejected. */
  public fun countUnresolved(): Query<Long> = Query(1_232_553_905, arrayOf("ReplayLog"), driver,
      "ReplayLogQueries.sq", "countUnresolved",
      "SELECT COUNT(*) FROM ReplayLog WHERE appliedToCloudAt IS NULL AND rejectedReason IS NULL") {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns at most limit rows from the front of the unapplied order in SELECT_UNAPPLIED.
   */
  public fun selectUnappliedBatch(limit: Long): Query<SelectUnappliedBatch> =
      BoundQuery("selectUnappliedBatch", "$SELECT_UNAPPLIED LIMIT ?", { bindLong(0, limit) }) { cursor ->
    SelectUnappliedBatch(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Pages over the same order: with limit 50 and offset 100 it returns unapplied rows 101 to 150,
   * and rows resolved between calls shift the later pages.
   */
  public fun selectUnappliedPage(limit: Long, offset: Long): Query<SelectUnappliedPage> =
      BoundQuery("selectUnappliedPage", "$SELECT_UNAPPLIED LIMIT ? OFFSET ?", {
        bindLong(0, limit)
        bindLong(1, offset)
      }) { cursor ->
    SelectUnappliedPage(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  public fun selectByIdempotencyKey(idempotencyKey: String): Query<ReplayLog> =
      BoundQuery("selectByIdempotencyKey", """
      |SELECT idempotencyKey, hostDeviceSid, term, procedure, inputJson, originatedAt,
      |       appliedToCloudAt, rejectedReason, epochId
      |FROM ReplayLog WHERE idempotencyKey = ?
      """.trimMargin(), { bindString(0, idempotencyKey) }) { cursor ->
    ReplayLog(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)
    )
  }

  /**
   * MAX compares the keys as text and returns one row even for an empty table, where the mapped
   * key is null.
   */
  public fun selectMaxIdempotencyKey(): Query<SelectMaxIdempotencyKey> = Query(-62_101_779,
      arrayOf("ReplayLog"), driver, "ReplayLogQueries.sq", "selectMaxIdempotencyKey",
      "SELECT MAX(idempotencyKey) FROM ReplayLog") { cursor ->
    SelectMaxIdempotencyKey(
      cursor.getString(0)
    )
  }

  /**
   * rejectedReason is cleared as well, so a row that was rejected and is later applied no longer
   * carries a reason.
   */
  public fun markApplied(appliedToCloudAt: String, idempotencyKey: String): QueryResult<Long> =
      write(1_403_950_614,
      "UPDATE ReplayLog SET appliedToCloudAt = ?, rejectedReason = NULL WHERE idempotencyKey = ?", 2) {
    bindString(0, appliedToCloudAt)
    bindString(1, idempotencyKey)
  }

  /** A rejected row is resolved too: it leaves the unapplied set with its reason. */
  public fun markRejected(
    rejectedAt: String,
    rejectionReason: String,
    idempotencyKey: String,
  ): QueryResult<Long> = write(-1_046_392_208,
      "UPDATE ReplayLog SET appliedToCloudAt = ?, rejectedReason = ? WHERE idempotencyKey = ?", 3) {
    bindString(0, rejectedAt)
    bindString(1, rejectionReason)
    bindString(2, idempotencyKey)
  }

  /**
   * A row is deleted only when it is resolved, its appliedToCloudAt text sorts below textBound and
   * its julianday time is below cutoff, so rejected rows are pruned too. With a null textBound the
   * text comparison is never true and nothing is deleted.
   */
  public fun pruneAppliedBefore(textBound: String?, cutoff: String): QueryResult<Long> =
      write(876_225_113, """
      |DELETE FROM ReplayLog WHERE appliedToCloudAt IS NOT NULL
      |  AND appliedToCloudAt < ? AND julianday(appliedToCloudAt) < julianday(?)
      """.trimMargin(), 2) {
    bindString(0, textBound)
    bindString(1, cutoff)
  }

  private fun write(
    identifier: Int,
    sql: String,
    parameters: Int,
    binders: SqlPreparedStatement.() -> Unit,
  ): QueryResult<Long> {
    // The notification comes after execution and names ReplayLog, so listening queries re-read the
    // changed table.
    val result = driver.execute(identifier, sql, parameters, binders)
    notifyQueries(identifier) { emit ->
      emit("ReplayLog")
    }
    return result
  }

  private inner class BoundQuery<out T : Any>(
    private val label: String,
    private val sql: String,
    private val binders: SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ReplayLog", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ReplayLog", listener = listener)
    }

    /**
     * Every bound read passes the binders fixed at construction, with a null identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, sql, mapper, 2, binders)

    override fun toString(): String = "ReplayLogQueries.sq:$label"
  }

  private companion object {
    // julianday orders ISO times whose fraction digits differ ("...00Z" and "...00.5Z").
    const val SELECT_UNAPPLIED: String = """SELECT idempotencyKey, hostDeviceSid, term, procedure,
      inputJson, originatedAt, epochId FROM ReplayLog WHERE appliedToCloudAt IS NULL
      ORDER BY julianday(originatedAt), idempotencyKey"""
  }
}
