/*
 * Checks three ways of reaching the DatabaseServer: IRISDataSource, DriverManager with pool=true,
 * and IRISConnectionPoolDataSource. For the pooled ways it checks that closed connections are
 * reused, seen as a new connection reporting the same server job id as the one closed before it.
 * The pools live in ConnectionPoolManager, so stop removes them all before closing the server.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.PooledConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cyvodex.stub.DatabaseServer;

/** DataSources and the connection pool, against the stand-in server. */
class PoolJobsTest {
	static DatabaseServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new DatabaseServer(0, "_SYSTEM", "SYS", "USER");
	}

	@AfterAll
	static void stop() throws Exception {
		ConnectionPoolManager.removeAllPools();
		server.close();
	}

	/**
	 * Points any data source at the local server; generic so a pool data source comes back as its
	 * own type.
	 */
	private static <T extends IRISDataSource> T configure(T ds) {
		ds.setServerName("127.0.0.1");
		ds.setPortNumber(server.getPort());
		ds.setDatabaseName("USER");
		ds.setUser("_SYSTEM");
		ds.setPassword("SYS");
		return ds;
	}

	/**
	 * Runs SELECT 1 to prove the connection works.
	 */
	private static int one(Connection c) throws SQLException {
		ResultSet rs = c.createStatement().executeQuery("SELECT 1 FROM DUAL");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void dataSourceAndDriverPool() throws SQLException {
		try (Connection c = configure(new IRISDataSource()).getConnection()) {
			assertEquals(1, one(c));
		}
		Properties p = new Properties();
		p.put("user", "_SYSTEM");
		p.put("password", "SYS");
		p.put("pool", "true");
		String url = "jdbc:IRIS://127.0.0.1:" + server.getPort() + "/USER";
		// With pool=true, close hands the connection back to a pool, so the next request with the
		// same URL and properties gets the same job.
		Connection c = DriverManager.getConnection(url, p);
		String job = ((IRISConnection) c).getIRISJobID();
		c.close();
		try (Connection again = DriverManager.getConnection(url, p)) {
			assertEquals(job, ((IRISConnection) again).getIRISJobID());
			assertEquals(1, one(again));
		}
	}

	@Test
	void pooledConnectionsAreReused() throws Exception {
		IRISConnectionPoolDataSource ds = configure(new IRISConnectionPoolDataSource());
		// A maximum of 2: the first request misses, the reuse is a hit, a second live connection
		// fills the pool, and a third request throws.
		ds.setMaxPoolSize(2);
		PooledConnection pc = ds.getPooledConnection();
		Connection c = pc.getConnection();
		assertEquals(1, one(c));
		String job = ((IRISConnection) c).getIRISJobID();
		c.close();
		Connection again = ds.getPooledConnection().getConnection();
		assertEquals(1, one(again));
		assertEquals(job, ((IRISConnection) again).getIRISJobID());
		IRISPool pool = ds.getPool();
		assertEquals(1, pool.getHits());
		assertEquals(1, pool.getMissed());
		Connection second = ds.getPooledConnection().getConnection();
		assertNotEquals(job, ((IRISConnection) second).getIRISJobID());
		assertThrows(SQLException.class, ds::getPooledConnection);
		again.close();
		second.close();
		// Both closed connections stay pooled until restartConnectionPool empties the pool.
		assertEquals(2, ds.getPoolCount());
		ds.restartConnectionPool();
		assertEquals(0, ds.getPoolCount());
	}
}
