/*
 * Runs the SQL for the Queue table. selectAll and selectById read rows mapped by mapQueue in the
 * column order of SELECT_QUEUE, and each write runs through one helper that then tells listeners
 * of Queue to re-run. Ticket numbers are advanced inside the database by incrementTicketNumber,
 * and a caller that needs the new number reads the row back afterwards.
 */
package io.pelvenor.host.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class QueueQueriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows are ordered by createdAt text and then by id, so rows created at the same time still come
   * in a fixed order.
   */
  public fun selectAll(): Query<Queue> = Query(-1_592_410_663, arrayOf("Queue"), driver,
      "QueueQueries.sq", "selectAll", "$SELECT_QUEUE ORDER BY createdAt, id", ::mapQueue)

  public fun selectById(id: String): Query<Queue> = SelectByIdQuery(id, ::mapQueue)

  public fun deleteAll(): QueryResult<Long> = write(-1_042_178_560, "DELETE FROM Queue", 0) {}

  public fun insertQueue(
    id: String,
    name: String,
    slug: String,
    status: String,
    nextTicketNumber: Long,
    locationId: String,
    createdAt: String,
    updatedAt: String,
  ): QueryResult<Long> = write(1_720_893_134, """
      |INSERT INTO Queue(id, name, slug, status, nextTicketNumber, locationId, createdAt, updatedAt)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 8) {
    bindString(0, id)
    bindString(1, name)
    bindString(2, slug)
    bindString(3, status)
    bindLong(4, nextTicketNumber)
    bindString(5, locationId)
    bindString(6, createdAt)
    bindString(7, updatedAt)
  }

  /**
   * Advances the queue's ticket counter; the new value is read back through [selectById].
   */
  public fun incrementTicketNumber(updatedAt: String, id: String): QueryResult<Long> =
      write(-328_770_411,
      "UPDATE Queue SET nextTicketNumber = nextTicketNumber + 1, updatedAt = ? WHERE id = ?", 2) {
    // The increment is done by SQL in one UPDATE, so a counter of 41 becomes 42 without a read
    // first; an unknown id changes no row and returns 0.
    bindString(0, updatedAt)
    bindString(1, id)
  }

  private fun write(
    identifier: Int,
    sql: String,
    parameters: Int,
    binders: SqlPreparedStatement.() -> Unit,
  ): QueryResult<Long> {
    val result = driver.execute(identifier, sql, parameters, binders)
    notifyQueries(identifier) { emit ->
      emit("Queue")
    }
    return result
  }

  /**
   * getLong(4) is nextTicketNumber. Every column is asserted non-null, so a NULL in any of them
   * throws during mapping.
   */
  private fun mapQueue(cursor: SqlCursor): Queue = Queue(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getString(3)!!,
    cursor.getLong(4)!!,
    cursor.getString(5)!!,
    cursor.getString(6)!!,
    cursor.getString(7)!!
  )

  /**
   * The id is bound when the query runs, under a fixed statement identifier. Listeners are kept on
   * the Queue table, so changes made through write trigger a re-run.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Queue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Queue", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_043_391_707, "$SELECT_QUEUE WHERE id = ?", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "QueueQueries.sq:selectById"
  }

  private companion object {
    const val SELECT_QUEUE: String =
        "SELECT id, name, slug, status, nextTicketNumber, locationId, createdAt, updatedAt FROM Queue"
  }
}
