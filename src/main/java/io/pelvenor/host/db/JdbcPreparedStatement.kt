/*
 * Adapts a JDBC PreparedStatement to SQLDelight's binding interface. Each bind method shifts
 * SQLDelight's zero-based index up by one to match JDBC's one-based parameters. A null value is
 * bound through setNull with a matching SQL type rather than through the typed setter.
 */
package io.pelvenor.host.db

import app.cash.sqldelight.db.SqlPreparedStatement
import java.sql.PreparedStatement
import java.sql.Types

internal class JdbcPreparedStatement(private val stmt: PreparedStatement) : SqlPreparedStatement {
    override fun bindString(index: Int, string: String?) {
        // SQLDelight index 0 becomes JDBC parameter 1, and every other index shifts the same way.
        if (string == null) stmt.setNull(index + 1, Types.VARCHAR) else stmt.setString(index + 1, string)
    }

    override fun bindLong(index: Int, l: Long?) {
        if (l == null) stmt.setNull(index + 1, Types.BIGINT) else stmt.setLong(index + 1, l)
    }

    override fun bindDouble(index: Int, d: Double?) {
        if (d == null) stmt.setNull(index + 1, Types.DOUBLE) else stmt.setDouble(index + 1, d)
    }

    // SQLite has no native BOOLEAN type; the JDBC driver stores it as INTEGER.
    override fun bindBoolean(index: Int, b: Boolean?) {
        if (b == null) stmt.setNull(index + 1, Types.BOOLEAN) else stmt.setBoolean(index + 1, b)
    }

    override fun bindBytes(index: Int, bytes: ByteArray?) {
        if (bytes == null) stmt.setNull(index + 1, Types.BLOB) else stmt.setBytes(index + 1, bytes)
    }
}
