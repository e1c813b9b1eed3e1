package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

/**
 * A savepoint of the connection's transaction, set on the server when it is created. An id of -1
 * marks a named savepoint.
 */
class IRISSavepoint implements Savepoint {
	/**
	 * The savepoint is set on the server in the constructor, so a failure there throws and no
	 * object is returned.
	 */
	private final IRISConnection connection;
	private final String name;
	private final int id;

	IRISSavepoint(IRISConnection connection, String name, int id) throws SQLException {
		this.connection = connection;
		this.name = name;
		this.id = id;
		execute("SAVEPOINT ");
	}

	private void execute(String command) throws SQLException {
		try (Statement s = connection.createStatement()) {
			// The name is always sent as a quoted identifier with each quote doubled, so a"b goes
			// as "a""b".
			s.execute(command + "\"" + name.replace("\"", "\"\"") + "\"");
		}
	}

	@Override
	public int getSavepointId() throws SQLException {
		if (id == -1)
			throw new SQLException("This is a named savepoint.");
		return id;
	}

	@Override
	public String getSavepointName() throws SQLException {
		if (id != -1)
			throw new SQLException("This is an unnamed savepoint.");
		return name;
	}

	void release() throws SQLException {
		execute("RELEASE SAVEPOINT ");
	}

	void rollback() throws SQLException {
		execute("ROLLBACK TO SAVEPOINT ");
	}
}
