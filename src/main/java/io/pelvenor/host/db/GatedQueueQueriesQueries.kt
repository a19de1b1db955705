/*
 * Runs the statements on the GatedQueue table through the given driver. Writes go straight to the
 * driver, then notify listeners of the table name. isGated returns a query that registers for that
 * same name, so it can re-run after any insert or delete.
 */
package io.pelvenor.host.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class GatedQueueQueriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * EXISTS yields 0 or 1 and never NULL, so the non-null assertion holds.
   */
  public fun isGated(queueId: String): Query<Boolean> = IsGatedQuery(queueId) { cursor ->
    cursor.getBoolean(0)!!
  }

  public fun selectAll(): Query<String> = Query(1_436_587_079, arrayOf("GatedQueue"), driver,
      "GatedQueueQueries.sq", "selectAll", "SELECT queueId FROM GatedQueue") { cursor ->
    cursor.getString(0)!!
  }

  public fun insertGated(queueId: String): QueryResult<Long> {
    // OR IGNORE skips a row that breaks a table constraint instead of failing.
    val result = driver.execute(1_562_302_082, """INSERT OR IGNORE INTO GatedQueue(queueId) VALUES (?)""", 1)
    {
      bindString(0, queueId)
    }
    // Notifies even when the insert was ignored.
    notifyQueries(1_562_302_082) { emit ->
      emit("GatedQueue")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1_501_114_056, """DELETE FROM GatedQueue""", 0)
    notifyQueries(-1_501_114_056) { emit ->
      emit("GatedQueue")
    }
    return result
  }

  private inner class IsGatedQuery<out T : Any>(
    public val queueId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("GatedQueue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("GatedQueue", listener = listener)
    }

    /**
     * Binds queueId to the single placeholder at index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(145_497_009,
        """SELECT EXISTS(SELECT 1 FROM GatedQueue WHERE queueId = ?)""", mapper, 1) {
      bindString(0, queueId)
    }

    override fun toString(): String = "GatedQueueQueries.sq:isGated"
  }
}
