/*
 * Runs the SQL for the DeviceSession table over a SqlDriver. Reads come back as SQLDelight queries
 * that re-run when the table changes. Every write goes through one helper that executes the
 * statement and then notifies listeners of DeviceSession. Reads without parameters use the
 * library's Query constructor, reads with a bound value use the inner BoundQuery, and both map
 * rows with mapSession in the column order of SELECT_SESSION.
 */
package io.pelvenor.host.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class DeviceSessionQueriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * EXISTS yields 0 or 1 in exactly one row, so the mapped Boolean is never null and an empty
   * table gives false.
   */
  public fun hasAny(): Query<Boolean> = Query(-1_311_207_440, arrayOf("DeviceSession"), driver,
      "DeviceSessionQueries.sq", "hasAny", "SELECT EXISTS(SELECT 1 FROM DeviceSession)") { cursor ->
    cursor.getBoolean(0)!!
  }

  public fun findByTokenHash(tokenHash: String): Query<DeviceSession> =
      BoundQuery("findByTokenHash", "$SELECT_SESSION WHERE tokenHash = ?", { bindString(0, tokenHash) },
      ::mapSession)

  public fun selectAll(): Query<DeviceSession> = Query(1_907_441_255, arrayOf("DeviceSession"),
      driver, "DeviceSessionQueries.sq", "selectAll", "$SELECT_SESSION ORDER BY id", ::mapSession)

  public fun deleteAll(): QueryResult<Long> = write(-600_348_112, "DELETE FROM DeviceSession", 0) {}

  /**
   * One statement removes both the row with this id and any row holding this token hash, so two
   * rows can go at once; the result is the count of rows removed.
   */
  public fun deleteByIdOrTokenHash(id: String, tokenHash: String): QueryResult<Long> =
      write(1_053_962_370, "DELETE FROM DeviceSession WHERE id = ? OR tokenHash = ?", 2) {
    bindString(0, id)
    bindString(1, tokenHash)
  }

  /**
   * Inserts a session with no queue and no expiry by passing null for both.
   */
  public fun insertDeviceSession(
    id: String,
    deviceType: String,
    tokenHash: String,
    createdAt: String,
    updatedAt: String,
  ): QueryResult<Long> = insertAssignedDeviceSession(id, deviceType, tokenHash, createdAt, updatedAt,
      null, null)

  public fun insertAssignedDeviceSession(
    id: String,
    deviceType: String,
    tokenHash: String,
    createdAt: String,
    updatedAt: String,
    queueId: String?,
    expiresAt: String?,
  ): QueryResult<Long> = write(-1_208_871_993, """
      |INSERT INTO DeviceSession(id, deviceType, tokenHash, createdAt, updatedAt, queueId, expiresAt)
      |VALUES (?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 7) {
    bindString(0, id)
    bindString(1, deviceType)
    bindString(2, tokenHash)
    bindString(3, createdAt)
    bindString(4, updatedAt)
    bindString(5, queueId)
    bindString(6, expiresAt)
  }

  private fun write(
    identifier: Int,
    sql: String,
    parameters: Int,
    binders: SqlPreparedStatement.() -> Unit,
  ): QueryResult<Long> {
    // The statement runs before the notification, so listeners re-query data that already holds
    // the change.
    val result = driver.execute(identifier, sql, parameters, binders)
    notifyQueries(identifier) { emit ->
      emit("DeviceSession")
    }
    return result
  }

  /**
   * Column indexes follow SELECT_SESSION. The first five are asserted non-null, so a NULL there
   * throws when the row is mapped, while queueId and expiresAt may be null.
   */
  private fun mapSession(cursor: SqlCursor): DeviceSession = DeviceSession(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getString(3)!!,
    cursor.getString(4)!!,
    cursor.getString(5),
    cursor.getString(6)
  )

  private inner class BoundQuery<out T : Any>(
    private val label: String,
    private val sql: String,
    private val binders: SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DeviceSession", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DeviceSession", listener = listener)
    }

    // Each run uses a null identifier and the binders fixed at construction.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, sql, mapper, 1, binders)

    override fun toString(): String = "DeviceSessionQueries.sq:$label"
  }

  private companion object {
    const val SELECT_SESSION: String =
        "SELECT id, deviceType, tokenHash, createdAt, updatedAt, queueId, expiresAt FROM DeviceSession"
  }
}
