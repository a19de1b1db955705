package io.pelvenor.host.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import java.sql.ResultSet

internal class JdbcCursor(private val rs: ResultSet) : SqlCursor {
    override fun next(): QueryResult<Boolean> = QueryResult.Value(rs.next())

    override fun getString(index: Int): String? = rs.getString(index + 1)

    override fun getLong(index: Int): Long? {
        val v = rs.getLong(index + 1)
        return if (rs.wasNull()) null else v
    }

    override fun getDouble(index: Int): Double? {
        val v = rs.getDouble(index + 1)
        return if (rs.wasNull()) null else v
    }

    // SQLite has no native BOOLEAN; reads through to INTEGER and returns
    // null for SQL NULL.
    override fun getBoolean(index: Int): Boolean? {
        val v = rs.getBoolean(index + 1)
        return if (rs.wasNull()) null else v
    }

    override fun getBytes(index: Int): ByteArray? = rs.getBytes(index + 1)
}
