package com.cyvodex.sqf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyvodex.stub.DatabaseServer;

/**
 * The sharded-insert job as a user runs it: the master stand-in (USER) shards ORDERS by CUSTOMER
 * over namespaces S1 and S2 of a second stand-in, S1 holding the hashes below 1024.
 */
class ShardedInsertTest {
	static DatabaseServer master, shards;
	static String url, shardUrl;

	@BeforeAll
	static void start() throws Exception {
		// Both shard namespaces live on one server, so shardUrl plus a namespace reaches each.
		shards = new DatabaseServer(0, "_SYSTEM", "SYS", "S1", "S2");
		master = new DatabaseServer(0, "_SYSTEM", "SYS", "USER");
		String s = "127.0.0.1:" + shards.getPort() + "/";
		// Only the master knows the sharding; the shards are plain servers.
		master.sharding.shards(s + "S1", s + "S2").table("ORDERS", "CUSTOMER");
		url = "jdbc:IRIS://127.0.0.1:" + master.getPort() + "/USER";
		shardUrl = "jdbc:IRIS://" + s;
		// ORDERS exists on the master too, so the PipeJDBC insert and the emptiness check below
		// have a table to use.
		for (String u : new String[] { url, shardUrl + "S1", shardUrl + "S2" })
			try (Connection c = DriverManager.getConnection(u, "_SYSTEM", "SYS")) {
				c.createStatement().executeUpdate("CREATE TABLE ORDERS (ID INT PRIMARY KEY, CUSTOMER VARCHAR(20))");
			}
	}

	@AfterAll
	static void stop() throws Exception {
		master.close();
		shards.close();
	}

	private static List<String> customers(String url) throws SQLException {
		List<String> names = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "SYS")) {
			ResultSet rs = c.createStatement().executeQuery("SELECT CUSTOMER FROM ORDERS ORDER BY ID");
			while (rs.next())
				names.add(rs.getString(1));
		}
		return names;
	}

	@Test
	void shardedInsert(@TempDir Path dir) throws Exception {
		String insert = "INSERT INTO ORDERS (ID, CUSTOMER) VALUES (?, ?)";
		// Shard connections opened for this one write their traces into the same directory.
		try (Connection c = DriverManager.getConnection(url + "/" + dir.resolve("trace.log"), "_SYSTEM", "SYS");
				PreparedStatement ps = c.prepareStatement(insert)) {
			ps.setInt(1, 1);
			ps.setString(2, "abc");
			assertEquals(1, ps.executeUpdate());
			String[] batch = { "42", "eve", "b", "bob" };
			for (int i = 0; i < batch.length; i++) {
				ps.setInt(1, i + 2);
				ps.setString(2, batch[i]);
				ps.addBatch();
			}
			// Rows in one batch go to different shards ("42" and "b" to S2), and each still
			// reports one row.
			assertArrayEquals(new int[] { 1, 1, 1, 1 }, ps.executeBatch());
		}
		// Hashes: "abc" 632, "eve" 196, "bob" 762; "42" 1413, "b" 1761.
		assertEquals(List.of("abc", "eve", "bob"), customers(shardUrl + "S1"));
		assertEquals(List.of("42", "b"), customers(shardUrl + "S2"));
		// No sharded row lands on the master; the three files are the master's trace plus one per
		// shard.
		assertEquals(List.of(), customers(url));
		// Each shard's trace is written beside the master's.
		assertEquals(3, dir.toFile().list().length);

		// PipeJDBC=true turns the sharded path off: the row stays on the master.
		Properties p = new Properties();
		p.put("user", "_SYSTEM");
		p.put("password", "SYS");
		p.put("PipeJDBC", "true");
		try (Connection c = DriverManager.getConnection(url, p); PreparedStatement ps = c.prepareStatement(insert)) {
			ps.setInt(1, 6);
			ps.setString(2, "ann");
			assertEquals(1, ps.executeUpdate());
		}
		// The PipeJDBC row stays on the master, and S1 still holds only its three rows.
		assertEquals(List.of("ann"), customers(url));
		assertEquals(3, customers(shardUrl + "S1").size());
	}
}
