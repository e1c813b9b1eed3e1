package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyvodex.stub.DatabaseServer;

/**
 * A connection to 127.0.0.1 over shared memory, through the stand-in library libxdevshm that the
 * build puts in the stand-in server's install directory, and with SharedMemory=false over TCP.
 */
class SharedMemoryTest {

	@Test
	void sharedMemoryJob(@TempDir Path dir) throws Exception {
		try (DatabaseServer server = new DatabaseServer(0, "_SYSTEM", "SYS", "USER")) {
			// The shared-memory library is looked up under the server's install directory, so it
			// must point at the built one.
			server.installDir = Path.of("../stubs/server/target/shm").toAbsolutePath().normalize().toString();
			String url = "jdbc:IRIS://127.0.0.1:" + server.getPort() + "/USER";
			Path log = dir.resolve("trace.log");
			// A path after the namespace in the URL turns on a trace log there; the log shows
			// which transport was used.
			job(DriverManager.getConnection(url + "/" + log, "_SYSTEM", "SYS"), "over_shm", true);
			assertTrue(Files.readString(log).contains("Successfully connected over shared memory"));
			// A second connection to the same server takes shared memory again.
			job(DriverManager.getConnection(url, "_SYSTEM", "SYS"), "again", true);
			Properties p = new Properties();
			p.put("user", "_SYSTEM");
			p.put("password", "SYS");
			p.put("SharedMemory", "false");
			job(DriverManager.getConnection(url, p), "over_tcp", false);
		}
	}

	private static void job(Connection c, String table, boolean sharedMemory) throws SQLException {
		// try (c) closes the connection even when an assertion fails; the close is checked after
		// the block.
		try (c) {
			assertEquals(sharedMemory, ((IRISConnection) c).isUsingSharedMemory());
			c.createStatement().executeUpdate("CREATE TABLE " + table + " (id INT, text VARCHAR(1000))");
			String text = "x".repeat(1000);
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
				// 200 rows × 1000 characters = 200,000 characters, over three times the 65,536
				// bytes of one ring.
				for (int i = 0; i < 200; i++) {
					ps.setInt(1, i);
					ps.setString(2, text);
					assertEquals(1, ps.executeUpdate());
				}
			}
			// 200 rows of 1000 characters: more than one 64 KiB ring
			ResultSet rs = c.createStatement().executeQuery("SELECT id, text FROM " + table + " ORDER BY id");
			int n = 0;
			while (rs.next()) {
				assertEquals(n++, rs.getInt(1));
				assertEquals(text, rs.getString(2));
			}
			assertEquals(200, n);
		}
		assertTrue(c.isClosed());
	}
}
