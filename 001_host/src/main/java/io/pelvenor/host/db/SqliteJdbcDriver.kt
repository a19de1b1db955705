package io.pelvenor.host.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import java.sql.Connection

private typealias Listener = Query.Listener

private typealias Callback<R> = (SqlCursor) -> QueryResult<R>

private typealias Binder = (SqlPreparedStatement) -> Unit

/**
 * Minimal [SqlDriver] backed by a JDBC [Connection].
 *
 * Statements and queries run directly on the supplied connection; transactions toggle its
 * auto-commit mode and nest through [Transacter.Transaction.enclosingTransaction].
 */
internal class SqliteJdbcDriver(private val conn: Connection) : SqlDriver {
  private val listeners = mutableMapOf<String, MutableSet<Listener>>()
  private var currentTransaction: Transacter.Transaction? = null

  @Synchronized
  override fun addListener(vararg queryKeys: String, listener: Listener) {
    queryKeys.forEach { key -> listeners.getOrPut(key) { mutableSetOf() }.add(listener) }
  }

  @Synchronized
  override fun removeListener(vararg queryKeys: String, listener: Listener) {
    queryKeys.forEach { key -> listeners[key]?.remove(listener) }
  }

  @Synchronized
  override fun notifyListeners(vararg queryKeys: String) {
    val toNotify = queryKeys.flatMap { key -> listeners[key] ?: emptySet() }.toSet()
    toNotify.forEach { listener -> listener.queryResultsChanged() }
  }

  @Synchronized
  override fun execute(
    identifier: Int?,
    sql: String,
    parameters: Int,
    binders: Binder?,
  ): QueryResult<Long> {
    val stmt = conn.prepareStatement(sql)
    try {
      binders?.invoke(JdbcPreparedStatement(stmt))
      val count = stmt.executeUpdate().toLong()
      return QueryResult.Value(count)
    } finally {
      stmt.close()
    }
  }

  @Synchronized
  override fun <R> executeQuery(
    identifier: Int?,
    sql: String,
    mapper: Callback<R>,
    parameters: Int,
    binders: Binder?,
  ): QueryResult<R> {
    val stmt = conn.prepareStatement(sql)
    try {
      binders?.invoke(JdbcPreparedStatement(stmt))
      val rs = stmt.executeQuery()
      try {
        return mapper(JdbcCursor(rs))
      } finally {
        rs.close()
      }
    } finally {
      stmt.close()
    }
  }

  @Synchronized
  override fun newTransaction(): QueryResult<Transacter.Transaction> {
    conn.autoCommit = false
    val parent = currentTransaction
    val transaction =
      object : Transacter.Transaction() {
        override val enclosingTransaction: Transacter.Transaction? = parent

        override fun endTransaction(successful: Boolean): QueryResult<Unit> {
          if (successful) conn.commit() else conn.rollback()
          conn.autoCommit = true
          currentTransaction = enclosingTransaction
          return QueryResult.Unit
        }
      }
    currentTransaction = transaction
    return QueryResult.Value(transaction)
  }

  @Synchronized override fun currentTransaction(): Transacter.Transaction? = currentTransaction

  @Synchronized override fun close() = conn.close()
}
