/*
 * Wraps every SQL statement on the Ticket table, plus one read that joins Queue, as typed
 * SQLDelight calls over a shared SqlDriver. Reads return lazy Query objects: each public method
 * picks a private inner query class or an inline Query, and a cursor lambda turns each result row
 * into either a caller's mapper result or a row type. Writes run through driver.execute and then
 * call notifyQueries with the "Ticket" key. Every read query listens on that key, so a live query
 * re-runs after any write here. Ticket status moves between the text values WAITING, CALLED,
 * COMPLETED, SKIPPED and CANCELED, and the WHERE clauses of the transition methods decide which
 * moves are allowed.
 */
package io.pelvenor.host.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies the driver field and notifyQueries. Inside a transaction it holds
 * notifications until the transaction finishes, so listeners re-query once per commit and not once
 * per statement.
 */
public class TicketQueriesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The cursor lambda reads columns by position in the order of the SELECT in SelectByIdQuery, so
   * the indexes must change together with that column list. Only column 5,
   * calledByDeviceSessionId, may be NULL; a NULL in any other column makes the !! throw
   * NullPointerException while the row is mapped.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    number: Long,
    hash: String,
    status: String,
    queueId: String,
    calledByDeviceSessionId: String?,
    createdAt: String,
    updatedAt: String,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  /**
   * Passes the Ticket constructor as the mapper. The parameter is renamed id_ so it does not
   * shadow the outer id argument that goes into the query.
   */
  public fun selectById(id: String): Query<Ticket> = selectById(id) { id_, number, hash, status,
      queueId, calledByDeviceSessionId, createdAt, updatedAt ->
    Ticket(
      id_,
      number,
      hash,
      status,
      queueId,
      calledByDeviceSessionId,
      createdAt,
      updatedAt
    )
  }

  /**
   * Looks up by hash and maps the same eight columns in the same order as selectById. The SQL has
   * no LIMIT, so if several rows share a hash, each becomes an element of the result.
   */
  public fun <T : Any> selectByHash(hash: String, mapper: (
    id: String,
    number: Long,
    hash: String,
    status: String,
    queueId: String,
    calledByDeviceSessionId: String?,
    createdAt: String,
    updatedAt: String,
  ) -> T): Query<T> = SelectByHashQuery(hash) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  public fun selectByHash(hash: String): Query<Ticket> = selectByHash(hash) { id, number, hash_,
      status, queueId, calledByDeviceSessionId, createdAt, updatedAt ->
    Ticket(
      id,
      number,
      hash_,
      status,
      queueId,
      calledByDeviceSessionId,
      createdAt,
      updatedAt
    )
  }

  /**
   * Returns at most one row: the WAITING ticket with the lowest number in the queue. An empty
   * queue gives no row, so executeAsOneOrNull yields null and executeAsOne throws.
   */
  public fun <T : Any> findOldestWaiting(queueId: String, mapper: (
    id: String,
    number: Long,
    hash: String,
    status: String,
    queueId: String,
    calledByDeviceSessionId: String?,
    createdAt: String,
    updatedAt: String,
  ) -> T): Query<T> = FindOldestWaitingQuery(queueId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  public fun findOldestWaiting(queueId: String): Query<Ticket> = findOldestWaiting(queueId) { id,
      number, hash, status, queueId_, calledByDeviceSessionId, createdAt, updatedAt ->
    Ticket(
      id,
      number,
      hash,
      status,
      queueId_,
      calledByDeviceSessionId,
      createdAt,
      updatedAt
    )
  }

  /**
   * SQLite's changes() reports how many rows the most recent INSERT, UPDATE or DELETE on the same
   * connection changed, so it only means something when run right after a write on that
   * connection. It passes no table keys, so it has no listeners and is an ExecutableQuery rather
   * than a live Query.
   */
  public fun countChanges(): ExecutableQuery<Long> = Query(1_188_476_222, driver, "TicketQueries.sq",
      "countChanges", "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * COUNT(*) always returns exactly one row, so getLong(0) is never null; a queue with no WAITING
   * tickets gives 0.
   */
  public fun countWaiting(queueId: String): Query<Long> = CountWaitingQuery(queueId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The value_ argument is bound to LIMIT. For example, WAITING numbers 4, 7 and 9 with value_ = 2
   * return 4 and 7, in ascending order. In SQLite a negative LIMIT means no limit.
   */
  public fun <T : Any> nextWaiting(
    queueId: String,
    value_: Long,
    mapper: (id: String, number: Long) -> T,
  ): Query<T> = NextWaitingQuery(queueId, value_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun nextWaiting(queueId: String, value_: Long): Query<NextWaiting> =
      nextWaiting(queueId, value_) { id, number ->
    NextWaiting(
      id,
      number
    )
  }

  /**
   * The value_ argument is bound to LIMIT and caps how many CALLED tickets come back, newest
   * updatedAt first. Only four columns are read, so the cursor indexes differ from those of the
   * full-row queries.
   */
  public fun <T : Any> recentCalled(
    queueId: String,
    value_: Long,
    mapper: (
      id: String,
      number: Long,
      calledByDeviceSessionId: String?,
      updatedAt: String,
    ) -> T,
  ): Query<T> = RecentCalledQuery(queueId, value_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!
    )
  }

  public fun recentCalled(queueId: String, value_: Long): Query<RecentCalled> =
      recentCalled(queueId, value_) { id, number, calledByDeviceSessionId, updatedAt ->
    RecentCalled(
      id,
      number,
      calledByDeviceSessionId,
      updatedAt
    )
  }

  /**
   * Returns the single CALLED ticket in the queue with the latest updatedAt. Ordering by julianday
   * compares the parsed instants rather than the raw strings, so any timestamp text form that
   * SQLite can parse sorts by time.
   */
  public fun <T : Any> findMostRecentCalled(queueId: String, mapper: (
    id: String,
    number: Long,
    hash: String,
    status: String,
    queueId: String,
    calledByDeviceSessionId: String?,
    createdAt: String,
    updatedAt: String,
  ) -> T): Query<T> = FindMostRecentCalledQuery(queueId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  public fun findMostRecentCalled(queueId: String): Query<Ticket> =
      findMostRecentCalled(queueId) { id, number, hash, status, queueId_, calledByDeviceSessionId,
      createdAt, updatedAt ->
    Ticket(
      id,
      number,
      hash,
      status,
      queueId_,
      calledByDeviceSessionId,
      createdAt,
      updatedAt
    )
  }

  /**
   * Maps five columns from the Ticket and Queue join. queueName comes from Queue.name, and status
   * stays as the raw stored text.
   */
  public fun <T : Any> selectByHashWithQueueName(hash: String, mapper: (
    id: String,
    number: Long,
    status: String,
    queueId: String,
    queueName: String,
  ) -> T): Query<T> = SelectByHashWithQueueNameQuery(hash) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  }

  public fun selectByHashWithQueueName(hash: String): Query<SelectByHashWithQueueName> =
      selectByHashWithQueueName(hash) { id, number, status, queueId, queueName ->
    SelectByHashWithQueueName(
      id,
      number,
      status,
      queueId,
      queueName
    )
  }

  /**
   * Gives the count of WAITING tickets in the queue with a number strictly lower than the given
   * one, which is a ticket's place in line. For example, with WAITING numbers 3, 5 and 8, number =
   * 8 gives 2 and number = 3 gives 0.
   */
  public fun countWaitingBefore(queueId: String, number: Long): Query<Long> =
      CountWaitingBeforeQuery(queueId, number) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Unlike the Ticket queries, this SELECT lists queueId second, so the cursor reads queueId at
   * index 1 and number at index 2. It carries an inline "Ticket" table key, so its listeners fire
   * on every write in this class.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    queueId: String,
    number: Long,
    hash: String,
    status: String,
    calledByDeviceSessionId: String?,
    createdAt: String,
    updatedAt: String,
  ) -> T): Query<T> = Query(-186_684_229, arrayOf("Ticket"), driver, "TicketQueries.sq",
      "selectAll",
      """
      |SELECT id, queueId, number, hash, status, calledByDeviceSessionId, createdAt, updatedAt
      |FROM Ticket
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  public fun selectAll(): Query<SelectAll> = selectAll { id, queueId, number, hash, status,
      calledByDeviceSessionId, createdAt, updatedAt ->
    SelectAll(
      id,
      queueId,
      number,
      hash,
      status,
      calledByDeviceSessionId,
      createdAt,
      updatedAt
    )
  }

  /**
   * date(createdAt, 'localtime') treats the stored text as UTC and shifts it to the server's local
   * zone before it takes the calendar day. A ticket stored late in the UTC day can therefore count
   * toward the next local day in a zone ahead of UTC.
   */
  public fun countToday(): Query<Long> = Query(-881_175_428, arrayOf("Ticket"), driver,
      "TicketQueries.sq", "countToday",
      """
      |SELECT COUNT(*) AS n
      |FROM Ticket
      |WHERE date(createdAt, 'localtime') = date('now', 'localtime')
      """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * "IS ?" in the SQL, unlike "= ?", matches when both sides are NULL. Passing null for
   * calledByDeviceSessionId therefore finds CALLED tickets that have no session, instead of
   * finding nothing.
   */
  public fun <T : Any> findCalledByDeviceSession(
    queueId: String,
    calledByDeviceSessionId: String?,
    mapper: (
      id: String,
      number: Long,
      hash: String,
      status: String,
      queueId: String,
      calledByDeviceSessionId: String?,
      createdAt: String,
      updatedAt: String,
    ) -> T,
  ): Query<T> = FindCalledByDeviceSessionQuery(queueId, calledByDeviceSessionId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  public fun findCalledByDeviceSession(queueId: String, calledByDeviceSessionId: String?):
      Query<Ticket> = findCalledByDeviceSession(queueId, calledByDeviceSessionId) { id, number, hash,
      status, queueId_, calledByDeviceSessionId_, createdAt, updatedAt ->
    Ticket(
      id,
      number,
      hash,
      status,
      queueId_,
      calledByDeviceSessionId_,
      createdAt,
      updatedAt
    )
  }

  /**
   * New tickets always start as WAITING with no calling session. The caller supplies id, number,
   * hash and both timestamps, and this method checks none of them.
   */
  public fun insertTicket(
    id: String,
    queueId: String,
    number: Long,
    hash: String,
    createdAt: String,
    updatedAt: String,
  ): QueryResult<Long> {
    val result = driver.execute(-272_960_081,
        """
        |INSERT INTO Ticket(id, queueId, number, hash, status, calledByDeviceSessionId, createdAt, updatedAt)
        |VALUES (?, ?, ?, ?, 'WAITING', NULL, ?, ?)
        """.trimMargin(), 6) {
          // Indexes start at 0 and go up in the same order as the six ? placeholders, so
          // reordering the bind calls would shift values into the wrong columns.
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, queueId)
          bindLong(parameterIndex++, number)
          bindString(parameterIndex++, hash)
          bindString(parameterIndex++, createdAt)
          bindString(parameterIndex++, updatedAt)
        }
    // Notifies after the execute, so listeners that re-query already see the new row. Using the
    // same identifier as the statement lets TransacterImpl group the notification with others in
    // the same transaction.
    notifyQueries(-272_960_081) { emit ->
      emit("Ticket")
    }
    return result
  }

  /**
   * Only a WAITING ticket is claimed. If another caller has already moved it, the UPDATE matches
   * zero rows, and the caller can detect this through the returned result or countChanges. The
   * device session id is stored as given, and null is allowed.
   */
  public fun transitionToCalled(
    calledByDeviceSessionId: String?,
    updatedAt: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_882_324_649,
        """
        |UPDATE Ticket
        |SET status = 'CALLED',
        |    calledByDeviceSessionId = ?,
        |    updatedAt = ?
        |WHERE id = ? AND status = 'WAITING'
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, calledByDeviceSessionId)
          bindString(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1_882_324_649) { emit ->
      emit("Ticket")
    }
    return result
  }

  /**
   * Cancel by hash.
   * Only cancels WAITING or CALLED tickets — COMPLETED/SKIPPED/CANCELED are unaffected.
   */
  public fun transitionCanceledByHash(updatedAt: String, hash: String): QueryResult<Long> {
    // Every row with this hash that is still WAITING or CALLED is cancelled, so more than one row
    // changes if the hash is shared. calledByDeviceSessionId is left as it was.
    val result = driver.execute(283_894_845,
        """
        |UPDATE Ticket
        |SET status = 'CANCELED',
        |    updatedAt = ?
        |WHERE hash = ? AND status IN ('WAITING','CALLED')
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, updatedAt)
          bindString(parameterIndex++, hash)
        }
    notifyQueries(283_894_845) { emit ->
      emit("Ticket")
    }
    return result
  }

  /**
   * Mark ticket CALLED by id, whatever its current status.
   */
  public fun transitionCalledById(
    calledByDeviceSessionId: String?,
    updatedAt: String,
    id: String,
  ): QueryResult<Long> {
    // Overwrites any earlier calledByDeviceSessionId along with the status. Because the update has
    // no status filter, it also applies to a COMPLETED or CANCELED ticket.
    val result = driver.execute(1_547_105_454,
        """
        |UPDATE Ticket
        |SET status = 'CALLED',
        |    calledByDeviceSessionId = ?,
        |    updatedAt = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, calledByDeviceSessionId)
          bindString(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
        }
    notifyQueries(1_547_105_454) { emit ->
      emit("Ticket")
    }
    return result
  }

  /**
   * Mark ticket COMPLETED by id.
   * No WHERE status filter.
   */
  public fun transitionCompletedById(updatedAt: String, id: String): QueryResult<Long> {
    // For example, a ticket already CANCELED becomes COMPLETED here, and a missing id simply
    // changes zero rows.
    val result = driver.execute(-1_693_788_002,
        """
        |UPDATE Ticket
        |SET status = 'COMPLETED',
        |    updatedAt = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1_693_788_002) { emit ->
      emit("Ticket")
    }
    return result
  }

  /**
   * Sets SKIPPED by id alone, with no status or queue filter, so a ticket in any status, and in
   * any queue, is moved to SKIPPED.
   */
  public fun transitionSkippedById(updatedAt: String, id: String): QueryResult<Long> {
    val result = driver.execute(803_787_587,
        """
        |UPDATE Ticket
        |SET status = 'SKIPPED',
        |    updatedAt = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
        }
    notifyQueries(803_787_587) { emit ->
      emit("Ticket")
    }
    return result
  }

  /**
   * The new status is a bound parameter, so any text is stored, such as COMPLETED or SKIPPED. The
   * update only applies when the ticket is currently CALLED and belongs to the given queue, so an
   * id from another queue changes zero rows.
   */
  public fun transitionFromCalledById(
    status: String,
    updatedAt: String,
    id: String,
    queueId: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_309_729_912,
        """
        |UPDATE Ticket
        |SET status = ?,
        |    updatedAt = ?
        |WHERE id = ? AND status = 'CALLED' AND queueId = ?
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, status)
          bindString(parameterIndex++, updatedAt)
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, queueId)
        }
    notifyQueries(1_309_729_912) { emit ->
      emit("Ticket")
    }
    return result
  }

  /**
   * Completes every CALLED ticket in the queue held by that session, not just one. Because of "IS
   * ?", a null session id completes the CALLED tickets that have no session.
   */
  public fun completeCalledByDeviceSession(
    updatedAt: String,
    queueId: String,
    calledByDeviceSessionId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1_480_467_977,
        """
        |UPDATE Ticket
        |SET status = 'COMPLETED', updatedAt = ?
        |WHERE queueId = ? AND status = 'CALLED' AND calledByDeviceSessionId IS ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, updatedAt)
          bindString(parameterIndex++, queueId)
          bindString(parameterIndex++, calledByDeviceSessionId)
        }
    notifyQueries(1_480_467_977) { emit ->
      emit("Ticket")
    }
    return result
  }

  /**
   * Takes no parameters, so the count is 0 and no binder is passed. It still notifies "Ticket", so
   * every live query re-runs and sees an empty table.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1_170_581_932, """DELETE FROM Ticket""", 0)
    notifyQueries(1_170_581_932) { emit ->
      emit("Ticket")
    }
    return result
  }

  /**
   * Snapshot import — insert preserving original id, createdAt, updatedAt.
   */
  public fun insertSnapshotTicket(
    id: String,
    queueId: String,
    number: Long,
    hash: String,
    status: String,
    calledByDeviceSessionId: String?,
    createdAt: String,
    updatedAt: String,
  ): QueryResult<Long> {
    // Unlike insertTicket, status and calledByDeviceSessionId come from the caller, so imported
    // rows keep whatever state they had, and all eight placeholders are bound.
    val result = driver.execute(261_423_507,
        """
        |INSERT INTO Ticket(id, queueId, number, hash, status, calledByDeviceSessionId, createdAt, updatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, queueId)
          bindLong(parameterIndex++, number)
          bindString(parameterIndex++, hash)
          bindString(parameterIndex++, status)
          bindString(parameterIndex++, calledByDeviceSessionId)
          bindString(parameterIndex++, createdAt)
          bindString(parameterIndex++, updatedAt)
        }
    notifyQueries(261_423_507) { emit ->
      emit("Ticket")
    }
    return result
  }

  /**
   * A live query for one id. It keeps the id so that each execute binds it again, and it registers
   * its listener under the "Ticket" key so that every write in this class marks it stale.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * SQLDelight calls this when a caller starts observing the query. The key must match the name
     * emitted in notifyQueries, or the query would never refresh.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Ticket", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Ticket", listener = listener)
    }

    /**
     * The driver runs the SQL with the caller's mapper and binds the single parameter through the
     * lambda. The trailing count 1 must equal the number of placeholders.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_492_202_504,
        """
    |SELECT id, number, hash, status, queueId, calledByDeviceSessionId, createdAt, updatedAt
    |FROM Ticket
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    /**
     * toString names the .sq file and query label, which helps identify the query in logs.
     */
    override fun toString(): String = "TicketQueries.sq:selectById"
  }

  private inner class SelectByHashQuery<out T : Any>(
    public val hash: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Ticket", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Ticket", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(512_441_515,
        """
    |SELECT id, number, hash, status, queueId, calledByDeviceSessionId, createdAt, updatedAt
    |FROM Ticket
    |WHERE hash = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, hash)
    }

    override fun toString(): String = "TicketQueries.sq:selectByHash"
  }

  private inner class FindOldestWaitingQuery<out T : Any>(
    public val queueId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Ticket", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Ticket", listener = listener)
    }

    /**
     * ORDER BY number ASC with LIMIT 1 picks the lowest ticket number, which assumes numbers grow
     * in the order tickets join the queue.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_521_289_781,
        """
    |SELECT id, number, hash, status, queueId, calledByDeviceSessionId, createdAt, updatedAt
    |FROM Ticket
    |WHERE queueId = ? AND status = 'WAITING'
    |ORDER BY number ASC
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, queueId)
    }

    override fun toString(): String = "TicketQueries.sq:findOldestWaiting"
  }

  private inner class CountWaitingQuery<out T : Any>(
    public val queueId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Ticket", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Ticket", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_565_845_704,
        """
    |SELECT COUNT(*) AS n
    |FROM Ticket
    |WHERE queueId = ? AND status = 'WAITING'
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, queueId)
    }

    override fun toString(): String = "TicketQueries.sq:countWaiting"
  }

  private inner class NextWaitingQuery<out T : Any>(
    public val queueId: String,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Ticket", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Ticket", listener = listener)
    }

    /**
     * The limit is a bound parameter rather than text in the SQL, so one prepared statement serves
     * every page size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_029_244_912,
        """
    |SELECT id, number
    |FROM Ticket
    |WHERE queueId = ? AND status = 'WAITING'
    |ORDER BY number ASC
    |LIMIT ?
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, queueId)
      bindLong(parameterIndex++, value)
    }

    override fun toString(): String = "TicketQueries.sq:nextWaiting"
  }

  private inner class RecentCalledQuery<out T : Any>(
    public val queueId: String,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Ticket", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Ticket", listener = listener)
    }

    /**
     * Sorts by parsed time descending and caps the rows with the bound limit. If two CALLED
     * tickets share the same updatedAt, their relative order is not fixed by this SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-144_395_198,
        """
    |SELECT id, number, calledByDeviceSessionId, updatedAt
    |FROM Ticket
    |WHERE queueId = ? AND status = 'CALLED'
    |ORDER BY julianday(updatedAt) DESC
    |LIMIT ?
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, queueId)
      bindLong(parameterIndex++, value)
    }

    override fun toString(): String = "TicketQueries.sq:recentCalled"
  }

  private inner class FindMostRecentCalledQuery<out T : Any>(
    public val queueId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Ticket", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Ticket", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_146_393_918,
        """
    |SELECT id, number, hash, status, queueId, calledByDeviceSessionId, createdAt, updatedAt
    |FROM Ticket
    |WHERE queueId = ? AND status = 'CALLED'
    |ORDER BY julianday(updatedAt) DESC
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, queueId)
    }

    override fun toString(): String = "TicketQueries.sq:findMostRecentCalled"
  }

  private inner class SelectByHashWithQueueNameQuery<out T : Any>(
    public val hash: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under both "Ticket" and "Queue", so a notification on either table key marks this
     * joined query stale.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Ticket", "Queue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Ticket", "Queue", listener = listener)
    }

    /**
     * INNER JOIN drops a ticket whose queueId has no Queue row, so such a hash returns no row.
     * LIMIT 1 keeps only one row when the hash matches several tickets.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-245_881_301,
        """
    |SELECT Ticket.id          AS id,
    |       Ticket.number      AS number,
    |       Ticket.status      AS status,
    |       Ticket.queueId     AS queueId,
    |       Queue.name         AS queueName
    |FROM Ticket
    |INNER JOIN Queue ON Ticket.queueId = Queue.id
    |WHERE Ticket.hash = ?
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, hash)
    }

    override fun toString(): String = "TicketQueries.sq:selectByHashWithQueueName"
  }

  private inner class CountWaitingBeforeQuery<out T : Any>(
    public val queueId: String,
    public val number: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Ticket", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Ticket", listener = listener)
    }

    /**
     * Binds queueId first and then number, matching the order of the two placeholders. The strict
     * < leaves out the ticket with the given number itself.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_118_409_831,
        """
    |SELECT COUNT(*) AS n
    |FROM Ticket
    |WHERE queueId = ? AND status = 'WAITING' AND number < ?
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, queueId)
      bindLong(parameterIndex++, number)
    }

    override fun toString(): String = "TicketQueries.sq:countWaitingBefore"
  }

  private inner class FindCalledByDeviceSessionQuery<out T : Any>(
    public val queueId: String,
    public val calledByDeviceSessionId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Ticket", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Ticket", listener = listener)
    }

    /**
     * Binds the possibly null session id with bindString. Together with "IS ?", this makes null
     * select tickets whose calledByDeviceSessionId is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(864_615_561,
        """
    |SELECT id, number, hash, status, queueId, calledByDeviceSessionId, createdAt, updatedAt
    |FROM Ticket
    |WHERE queueId = ? AND status = 'CALLED' AND calledByDeviceSessionId IS ?
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, queueId)
      bindString(parameterIndex++, calledByDeviceSessionId)
    }

    override fun toString(): String = "TicketQueries.sq:findCalledByDeviceSession"
  }
}
