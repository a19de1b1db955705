/*
 * Adapts a JDBC result set to SQLDelight's cursor.
 */
package io.pelvenor.host.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import java.sql.ResultSet

internal class JdbcCursor(private val rs: ResultSet) : SqlCursor {
    override fun next(): QueryResult<Boolean> = QueryResult.Value(rs.next())
    /**
     * Cursor indexes start at 0 and JDBC columns at 1, so index 0 reads column 1.
     */
    override fun getString(index: Int): String? = rs.getString(index + 1)
    /**
     * wasNull turns the 0 that JDBC returns for NULL into null.
     */
    override fun getLong(index: Int): Long? = rs.getLong(index + 1).takeUnless { rs.wasNull() }
    override fun getDouble(index: Int): Double? = rs.getDouble(index + 1).takeUnless { rs.wasNull() }
    override fun getBoolean(index: Int): Boolean? = rs.getBoolean(index + 1).takeUnless { rs.wasNull() }
    override fun getBytes(index: Int): ByteArray? = rs.getBytes(index + 1)
}
