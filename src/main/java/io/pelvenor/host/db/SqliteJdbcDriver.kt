/*
 * Adapts SQLDelight's driver interface to a single JDBC connection. Every statement and query runs
 * under one reentrant lock, and newTransaction takes that lock and holds it until the returned
 * transaction ends, so other threads wait for the whole transaction. The outermost transaction
 * turns autocommit off, while nested ones, detected through the calling thread's current
 * transaction, use numbered savepoints. Listener registration is guarded by the driver's own
 * monitor, separate from the connection lock.
 */
package io.pelvenor.host.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import java.sql.Connection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * SQLDelight [SqlDriver] over a plain JDBC connection, with a [ThreadLocal] current
 * transaction and savepoints for nested transactions. The connection lock is held
 * from [newTransaction] until that transaction ends.
 */
class SqliteJdbcDriver(internal val conn: Connection) : SqlDriver {
    /**
     * Maps each query key to its listeners; a listener added under several keys sits in each of
     * their sets.
     */
    private val listeners = mutableMapOf<String, MutableSet<Query.Listener>>()
    private val connLock = ReentrantLock()
    /**
     * Innermost open transaction of the calling thread; whether it is set decides between a
     * savepoint and switching off autocommit.
     */
    private val currentTx = ThreadLocal<Transacter.Transaction?>()
    /**
     * Only ever incremented, and only while connLock is held, so savepoint names never repeat
     * within this driver, e.g. tx_1 then tx_2.
     */
    private var savepointSeq = 0

    override fun addListener(vararg queryKeys: String, listener: Query.Listener) = synchronized(this) {
        queryKeys.forEach { listeners.getOrPut(it) { mutableSetOf() }.add(listener) }
    }

    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) = synchronized(this) {
        queryKeys.forEach { listeners[it]?.remove(listener) }
    }

    override fun notifyListeners(vararg queryKeys: String) {
        // A set notifies a listener once even when it is registered under several of the given
        // keys, and the callbacks run after the monitor is released.
        val toNotify = mutableSetOf<Query.Listener>()
        synchronized(this) { queryKeys.forEach { listeners[it]?.let(toNotify::addAll) } }
        toNotify.forEach(Query.Listener::queryResultsChanged)
    }

    override fun execute(
        identifier: Int?,
        sql: String,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<Long> = connLock.withLock {
        // A statement is prepared on each call; identifier and parameters are not used to cache
        // it.
        val stmt = conn.prepareStatement(sql)
        try {
            binders?.invoke(JdbcPreparedStatement(stmt))
            QueryResult.Value(stmt.executeUpdate().toLong())
        } finally {
            stmt.close()
        }
    }

    override fun <R> executeQuery(
        identifier: Int?,
        sql: String,
        mapper: (SqlCursor) -> QueryResult<R>,
        parameters: Int,
        binders: (SqlPreparedStatement.() -> Unit)?,
    ): QueryResult<R> = connLock.withLock {
        val stmt = conn.prepareStatement(sql)
        try {
            binders?.invoke(JdbcPreparedStatement(stmt))
            val rs = stmt.executeQuery()
            try {
                // The mapper runs while the result set is open and the lock is held, so it must
                // read everything it needs before returning.
                mapper(JdbcCursor(rs))
            } finally {
                rs.close()
            }
        } finally {
            stmt.close()
        }
    }

    override fun newTransaction(): QueryResult<Transacter.Transaction> {
        // Released in endTransaction, or here if the transaction cannot be opened.
        connLock.lock()
        try {
            val outer = currentTx.get()
            val savepoint = if (outer != null) "tx_${++savepointSeq}" else null
            if (savepoint != null) {
                conn.createStatement().use { it.execute("SAVEPOINT $savepoint") }
            } else {
                conn.autoCommit = false
            }
            val tx = object : Transacter.Transaction() {
                override val enclosingTransaction = outer
                override fun endTransaction(successful: Boolean): QueryResult<Unit> {
                    try {
                        if (savepoint == null) {
                            try {
                                if (successful) conn.commit() else conn.rollback()
                            } catch (e: Throwable) {
                                // If the rollback also fails, BEGIN reopens a transaction so that
                                // the autocommit reset below can still run.
                                try {
                                    try {
                                        conn.rollback()
                                    } catch (r: Throwable) {
                                        e.addSuppressed(r)
                                        // Reopen a transaction so autocommit can be restored below.
                                        conn.createStatement().use { it.execute("BEGIN") }
                                    }
                                    // If even this fails, the connection is closed, and every
                                    // secondary failure is attached to the original error, which
                                    // is rethrown.
                                    conn.autoCommit = true
                                } catch (r: Throwable) {
                                    e.addSuppressed(r)
                                    discardConnection(e)
                                }
                                throw e
                            }
                            try {
                                // A failure here would leave the connection in manual-commit mode,
                                // so the connection is discarded.
                                conn.autoCommit = true
                            } catch (a: Throwable) {
                                discardConnection(a)
                                throw a
                            }
                        } else {
                            // Releasing the savepoint in both cases removes it, so the enclosing
                            // transaction continues as before.
                            conn.createStatement().use { st ->
                                if (!successful) st.execute("ROLLBACK TO SAVEPOINT $savepoint")
                                st.execute("RELEASE SAVEPOINT $savepoint")
                            }
                        }
                    } finally {
                        // Runs even when ending fails. A nested transaction locked the reentrant
                        // lock again, so each end drops exactly one hold.
                        currentTx.set(enclosingTransaction)
                        connLock.unlock()
                    }
                    return QueryResult.Unit
                }
            }
            currentTx.set(tx)
            return QueryResult.Value(tx)
        } catch (e: Throwable) {
            // No transaction object exists yet to release the lock later, so it is released here.
            connLock.unlock()
            throw e
        }
    }

    /** Closes the connection after a failed transaction end, keeping any close error on [failure]. */
    private fun discardConnection(failure: Throwable) {
        try {
            conn.close()
        } catch (c: Throwable) {
            failure.addSuppressed(c)
        }
    }

    override fun currentTransaction(): Transacter.Transaction? = currentTx.get()

    /**
     * Waits until any transaction open on another thread has ended before closing.
     */
    override fun close() = connLock.withLock { conn.close() }
}
