/*
 * Answers JDBC column-metadata questions for a statement's result by reading the column list the
 * statement holds. The constructor keeps that list, and every per-column accessor goes through
 * column(i), which checks a 1-based JDBC index and maps it to a list position. Yes/no traits are
 * single bits of each column's flags value.
 */
package com.cyvodex.jdbc;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/** The columns of a statement's result, as the server described them. */
public class IRISResultSetMetaData extends IRISWrapper implements ResultSetMetaData {
	private final List<IRISStatement.Column> columns;

	/**
	 * The statement must already have its columns; otherwise construction fails with SQLState
	 * S1000.
	 */
	IRISResultSetMetaData(IRISStatement statement) throws SQLException {
		if (statement.columns == null)
			throw new SQLException("The statement has no result set columns.", "S1000");
		// This is the same list object the statement held, not a copy.
		columns = statement.columns;
	}

	private IRISStatement.Column column(int i) throws SQLException {
		// Valid indexes run from 1 to size: with 3 columns, index 3 reads element 2, while 0 or 4
		// throws S1002 with vendor code 463.
		if (i < 1 || i > columns.size())
			throw new SQLException("Invalid column index: " + i, "S1002", 463);
		return columns.get(i - 1);
	}

	/** The JDBC name of a type code, or the code itself for a type JDBC does not know. */
	static String typeName(int type) {
		try {
			// valueOf throws for codes JDBCType lacks, so 12 gives "VARCHAR" and 9999 gives
			// "9999".
			return JDBCType.valueOf(type).getName();
		} catch (IllegalArgumentException e) {
			return Integer.toString(type);
		}
	}

	@Override public int getColumnCount() throws SQLException { return columns.size(); }
	/**
	 * Flag bits are 1 auto-increment, 2 case-sensitive, 4 currency, 8 signed, 16 read-only and 32
	 * searchable, so flags 9 means auto-increment and signed.
	 */
	@Override public boolean isAutoIncrement(int i) throws SQLException { return (column(i).flags & 1) != 0; }
	@Override public boolean isCaseSensitive(int i) throws SQLException { return (column(i).flags & 2) != 0; }
	@Override public boolean isSearchable(int i) throws SQLException { return (column(i).flags & 32) != 0; }
	@Override public boolean isCurrency(int i) throws SQLException { return (column(i).flags & 4) != 0; }
	@Override public int isNullable(int i) throws SQLException { return column(i).nullable; }
	@Override public boolean isSigned(int i) throws SQLException { return (column(i).flags & 8) != 0; }
	@Override public int getColumnDisplaySize(int i) throws SQLException { return column(i).displaySize; }
	@Override public String getColumnLabel(int i) throws SQLException { return column(i).label; }
	@Override public String getColumnName(int i) throws SQLException { return column(i).name; }
	@Override public String getSchemaName(int i) throws SQLException { return column(i).schemaName; }
	@Override public int getPrecision(int i) throws SQLException { return column(i).precision; }
	@Override public int getScale(int i) throws SQLException { return column(i).scale; }
	@Override public String getTableName(int i) throws SQLException { return column(i).tableName; }
	/**
	 * The index is still checked before the empty catalog is returned.
	 */
	@Override public String getCatalogName(int i) throws SQLException { column(i); return ""; }
	@Override public int getColumnType(int i) throws SQLException { return column(i).type; }
	/**
	 * A server-given type name wins; only without one is the name derived from the code.
	 */
	@Override public String getColumnTypeName(int i) throws SQLException { IRISStatement.Column c = column(i); return c.typeName != null ? c.typeName : typeName(c.type); }
	@Override public boolean isReadOnly(int i) throws SQLException { return (column(i).flags & 16) != 0; }
	@Override public boolean isWritable(int i) throws SQLException { return !isReadOnly(i); }
	@Override public boolean isDefinitelyWritable(int i) throws SQLException { column(i); return false; }
	@Override public String getColumnClassName(int i) throws SQLException { return column(i).className; }
}
