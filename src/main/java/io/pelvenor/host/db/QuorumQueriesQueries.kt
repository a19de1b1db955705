/*
 * Wraps a SqlDriver with typed reads and writes over three tables: a one-row QuorumState, a
 * one-row QuorumCheckpoint and a QuorumEntry log keyed by logIndex. Reads return Query objects
 * that listen on their table. Each write runs one statement and then calls notifyQueries with the
 * table it changed, so live queries on that table re-run. Both one-row tables are addressed only
 * as singleton = 1, so the UPDATE-based writers change nothing until initialize has inserted that
 * state row.
 */
package io.pelvenor.host.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class QuorumQueriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields no row until initialize has run. The !! reads throw if a non-null column holds NULL;
   * only votedFor may be null.
   */
  public fun <T : Any> state(mapper: (
    singleton: Long,
    membership: String,
    term: Long,
    votedFor: String?,
    commitIndex: Long,
    appliedIndex: Long,
    baselineReady: Long,
  ) -> T): Query<T> = Query(-959595494, arrayOf("QuorumState"), driver, "QuorumQueries.sq", "state",
      "SELECT QuorumState.singleton, QuorumState.membership, QuorumState.term, QuorumState.votedFor, QuorumState.commitIndex, QuorumState.appliedIndex, QuorumState.baselineReady FROM QuorumState WHERE singleton = 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun state(): Query<QuorumState> = state(::QuorumState)

  /**
   * Yields no row until saveCheckpoint has stored one.
   */
  public fun <T : Any> checkpoint(mapper: (
    singleton: Long,
    logIndex: Long,
    term: Long,
    payload: String,
  ) -> T): Query<T> = Query(1640999839, arrayOf("QuorumCheckpoint"), driver, "QuorumQueries.sq",
      "checkpoint",
      "SELECT QuorumCheckpoint.singleton, QuorumCheckpoint.logIndex, QuorumCheckpoint.term, QuorumCheckpoint.payload FROM QuorumCheckpoint WHERE singleton = 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun checkpoint(): Query<QuorumCheckpoint> = checkpoint(::QuorumCheckpoint)

  /**
   * Uses EntryQuery rather than a plain Query, so the bound logIndex is kept on the query object
   * for each execution.
   */
  public fun <T : Any> entry(logIndex: Long, mapper: (
    logIndex: Long,
    term: Long,
    command: String,
  ) -> T): Query<T> = EntryQuery(logIndex) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun entry(logIndex: Long): Query<QuorumEntry> = entry(logIndex, ::QuorumEntry)

  /**
   * Sorting descending with LIMIT 1 gives the highest logIndex; an empty log gives no row.
   */
  public fun <T : Any> lastEntry(mapper: (
    logIndex: Long,
    term: Long,
    command: String,
  ) -> T): Query<T> = Query(-435569019, arrayOf("QuorumEntry"), driver, "QuorumQueries.sq",
      "lastEntry",
      "SELECT QuorumEntry.logIndex, QuorumEntry.term, QuorumEntry.command FROM QuorumEntry ORDER BY logIndex DESC LIMIT 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun lastEntry(): Query<QuorumEntry> = lastEntry(::QuorumEntry)

  /**
   * Despite the plural name, EntriesFromQuery returns at most one row. With entries 5, 6 and 9,
   * entriesFrom(7) yields only entry 9.
   */
  public fun <T : Any> entriesFrom(logIndex: Long, mapper: (
    logIndex: Long,
    term: Long,
    command: String,
  ) -> T): Query<T> = EntriesFromQuery(logIndex) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun entriesFrom(logIndex: Long): Query<QuorumEntry> = entriesFrom(logIndex, ::QuorumEntry)

  /**
   * INSERT OR IGNORE makes a repeated call a no-op. A later call with different membership leaves
   * the stored membership unchanged and reports 0 rows.
   */
  public fun initialize(membership: String): QueryResult<Long> {
    val result = driver.execute(-1280106073, """INSERT OR IGNORE INTO QuorumState(singleton, membership) VALUES (1, ?)""", 1) {
          bindString(0, membership)
        }
    // Listeners on QuorumState, such as a live state() query, are told to re-run.
    notifyQueries(-1280106073) { emit ->
      emit("QuorumState")
    }
    return result
  }

  /**
   * Term and vote are written in one statement, so no reader sees a new term paired with the old
   * vote.
   */
  public fun vote(term: Long, votedFor: String?): QueryResult<Long> {
    val result = driver.execute(-446511551, """UPDATE QuorumState SET term = ?, votedFor = ? WHERE singleton = 1""", 2) {
          bindLong(0, term)
          // A null votedFor is bound as SQL NULL, which clears any earlier vote.
          bindString(1, votedFor)
        }
    notifyQueries(-446511551) { emit ->
      emit("QuorumState")
    }
    return result
  }

  /**
   * The value is stored as given. Nothing here stops commitIndex from moving backwards.
   */
  public fun commitTo(commitIndex: Long): QueryResult<Long> {
    val result = driver.execute(-1927433751, """UPDATE QuorumState SET commitIndex = ? WHERE singleton = 1""", 1) {
          bindLong(0, commitIndex)
        }
    notifyQueries(-1927433751) { emit ->
      emit("QuorumState")
    }
    return result
  }

  public fun applyTo(appliedIndex: Long): QueryResult<Long> {
    val result = driver.execute(-1944345646, """UPDATE QuorumState SET appliedIndex = ? WHERE singleton = 1""", 1) {
          bindLong(0, appliedIndex)
        }
    notifyQueries(-1944345646) { emit ->
      emit("QuorumState")
    }
    return result
  }

  /**
   * This sets the flag to 1 unconditionally. setBaselineReady can store any value, including 0.
   */
  public fun markBaselineReady(): QueryResult<Long> {
    val result = driver.execute(-123111782, """UPDATE QuorumState SET baselineReady = 1 WHERE singleton = 1""", 0)
    notifyQueries(-123111782) { emit ->
      emit("QuorumState")
    }
    return result
  }

  public fun setBaselineReady(baselineReady: Long): QueryResult<Long> {
    val result = driver.execute(-944344589, """UPDATE QuorumState SET baselineReady = ? WHERE singleton = 1""", 1) {
          bindLong(0, baselineReady)
        }
    notifyQueries(-944344589) { emit ->
      emit("QuorumState")
    }
    return result
  }

  /**
   * Returns the driver's row count, like every writer here.
   */
  public fun saveCheckpoint(
    logIndex: Long,
    term: Long,
    payload: String,
  ): QueryResult<Long> {
    // OR REPLACE overwrites a conflicting row instead of failing, so repeated saves keep the
    // latest checkpoint under singleton 1.
    val result = driver.execute(2058251644, """INSERT OR REPLACE INTO QuorumCheckpoint(singleton, logIndex, term, payload) VALUES (1, ?, ?, ?)""", 3) {
          bindLong(0, logIndex)
          bindLong(1, term)
          bindString(2, payload)
        }
    notifyQueries(2058251644) { emit ->
      emit("QuorumCheckpoint")
    }
    return result
  }

  /**
   * Removes the log prefix up to and including logIndex. For entries 1 to 12, deleteThrough(10)
   * leaves 11 and 12.
   */
  public fun deleteThrough(logIndex: Long): QueryResult<Long> {
    val result = driver.execute(1644975395, """DELETE FROM QuorumEntry WHERE logIndex <= ?""", 1) {
          bindLong(0, logIndex)
        }
    notifyQueries(1644975395) { emit ->
      emit("QuorumEntry")
    }
    return result
  }

  /**
   * Both cursors are set in one statement, so readers never see one updated without the other.
   */
  public fun installCursor(commitIndex: Long, appliedIndex: Long): QueryResult<Long> {
    val result = driver.execute(1058710362, """UPDATE QuorumState SET commitIndex = ?, appliedIndex = ? WHERE singleton = 1""", 2) {
          bindLong(0, commitIndex)
          bindLong(1, appliedIndex)
        }
    notifyQueries(1058710362) { emit ->
      emit("QuorumState")
    }
    return result
  }

  /**
   * A duplicate logIndex makes this plain INSERT fail if the column is unique. truncateFrom can
   * clear a conflicting suffix first.
   */
  public fun append(
    logIndex: Long?,
    term: Long,
    command: String,
  ): QueryResult<Long> {
    val result = driver.execute(-201275215, """INSERT INTO QuorumEntry(logIndex, term, command) VALUES (?, ?, ?)""", 3) {
          bindLong(0, logIndex)
          bindLong(1, term)
          bindString(2, command)
        }
    notifyQueries(-201275215) { emit ->
      emit("QuorumEntry")
    }
    return result
  }

  /**
   * Removes the log suffix from logIndex onward. For entries 1 to 9, truncateFrom(7) leaves 1 to
   * 6.
   */
  public fun truncateFrom(logIndex: Long): QueryResult<Long> {
    val result = driver.execute(-745741689, """DELETE FROM QuorumEntry WHERE logIndex >= ?""", 1) {
          bindLong(0, logIndex)
        }
    notifyQueries(-745741689) { emit ->
      emit("QuorumEntry")
    }
    return result
  }

  /**
   * Listens on QuorumEntry and nothing else. Every write to that table, including deleteThrough
   * and truncateFrom, re-runs it whichever index changed.
   */
  private inner class EntryQuery<out T : Any>(
    public val logIndex: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("QuorumEntry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("QuorumEntry", listener = listener)
    }

    /**
     * The logIndex given at construction is bound on every execution, so one instance always reads
     * the same index.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-972685317, """SELECT QuorumEntry.logIndex, QuorumEntry.term, QuorumEntry.command FROM QuorumEntry WHERE logIndex = ?""", mapper, 1) {
      bindLong(0, logIndex)
    }

    override fun toString(): String = "QuorumQueries.sq:entry"
  }

  /**
   * Same listener wiring as EntryQuery. Only the SQL differs.
   */
  private inner class EntriesFromQuery<out T : Any>(
    public val logIndex: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("QuorumEntry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("QuorumEntry", listener = listener)
    }

    /**
     * ORDER BY logIndex with LIMIT 1 picks the lowest index at or above the bound. It gives no row
     * when every entry is below it.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(91403555, """SELECT QuorumEntry.logIndex, QuorumEntry.term, QuorumEntry.command FROM QuorumEntry WHERE logIndex >= ? ORDER BY logIndex LIMIT 1""", mapper, 1) {
      bindLong(0, logIndex)
    }

    override fun toString(): String = "QuorumQueries.sq:entriesFrom"
  }
}
