package com.cyvodex.gateway;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;

import java.sql.SQLException;

/// GatewayContext class.<br>
/// The GatewayContext class provides methods for finding the current IRISConnection.
public class GatewayContext {

	/// Get the IRIS connection held in a thread-local variable.
	/// If the connection still requires it, the XDBC subsystem is
	/// initialized for the gateway before the connection is returned.
	public static IRISConnection getConnection() throws SQLException {
		return getConnection(true);
	}

	/**
	 * Passing false skips the one-time XDBC setup, so the convenience getters below never trigger
	 * it.
	 */
	static IRISConnection getConnection(boolean initializeXDBC) throws SQLException {

		// NOTE: This uses a thread-local variable, one connection per thread.
		if (initializeXDBC && connection.get() != null && connection.get().initializationRequiredForXDBC) {
			connection.get().initXDBCforGateway();
			connection.get().initializationRequiredForXDBC = false;
		}
		return connection.get();
	}

	public static void setConnection(IRISConnection conn) {

		connection.set(conn);
	}

	/// Convenience method for getting a ClassLoader object.
	public static ClassLoader getClassLoader() {

		try {
			// Any failure, including no connection on this thread, yields null rather than an
			// exception.
			return GatewayContext.getConnection(false).getGateway().getClassLoader();
		}
		catch (Exception e) {
			return null;
		}
	}

	/// Convenience method for getting a JavaGateway object.
	public static JavaGateway getGateway() {
		JavaGateway gateway = null;
		try { gateway = GatewayContext.getConnection(false).getGateway(); }
		catch (Exception e) {}
		return gateway;
	}

	/// Convenience method for getting an IRIS object.
	public static IRIS getIRIS() {
		IRIS iris = null;
		// Reads the thread-local directly, so XDBC setup is never triggered here; a SQLException
		// yields null.
		try { iris = IRIS.createIRIS(GatewayContext.connection.get()); }
		catch (SQLException e) {}
		return iris;
	}

	/**
	 * Each thread starts with no connection until setConnection is called on that thread.
	 */
	private static ThreadLocal<IRISConnection> connection = new ThreadLocal<IRISConnection>() {
		@Override
		protected IRISConnection initialValue() {
			return null;
		}
	};
}
