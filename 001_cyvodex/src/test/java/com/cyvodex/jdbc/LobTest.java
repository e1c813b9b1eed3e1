/*
 * Exercises CLOB and BLOB columns end to end over JDBC against a DatabaseServer opened once for
 * the class. Rows go in through character, ASCII and binary stream parameters and through setNull.
 * They are read back as strings, bytes, streams and Clob/Blob locators, then edited through the
 * locators and stored again with an UPDATE. The single test relies on its step order: locators
 * from rows 1 and 2 are used after the cursor has moved on, edits pile up on the same clob and
 * blob, and the final SELECT checks exactly that edited state.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cyvodex.stub.DatabaseServer;

/** CLOB and BLOB columns, their locators and stream parameters, run against the stand-in server. */
class LobTest {
	/**
	 * Shared by the test method; created in start and closed in stop.
	 */
	static DatabaseServer server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 is passed, and the URL below reads the real port back from getPort; user,
		// password and namespace match what the test connects with.
		server = new DatabaseServer(0, "_SYSTEM", "SYS", "USER");
		url = "jdbc:IRIS://127.0.0.1:" + server.getPort() + "/USER";
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Drains a Reader into one String so a clob's character stream can be compared with the
	 * inserted text.
	 */
	private static String readAll(Reader r) throws Exception {
		StringWriter w = new StringWriter();
		r.transferTo(w);
		return w.toString();
	}

	@Test
	void lobColumnsLocatorsAndStreamParameters() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "SYS"); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE docs (id INT PRIMARY KEY, body CLOB, data BLOB)");
			// Mixes non-Latin-1 characters with 300 x's, so the value is neither pure ASCII nor
			// under 256 characters.
			String text = "Grüße, 日本 — " + "x".repeat(300);
			byte[] big = new byte[150_000];
			new Random(3).nextBytes(big);
			PreparedStatement ins = c.prepareStatement("INSERT INTO docs VALUES (?, ?, ?)");
			ins.setInt(1, 1);
			ins.setCharacterStream(2, new StringReader(text));
			ins.setBinaryStream(3, new ByteArrayInputStream(big), big.length);
			assertEquals(1, ins.executeUpdate());
			ins.setInt(1, 2);
			ins.setAsciiStream(2, new ByteArrayInputStream("Grüße".getBytes(StandardCharsets.ISO_8859_1)), 5);
			// Row 2's blob is the 20 bytes of big starting at index 500, which the locator search
			// later finds at 1-based position 501.
			ins.setBinaryStream(3, new ByteArrayInputStream(big, 500, 20), 20);
			assertEquals(1, ins.executeUpdate());
			ins.setInt(1, 3);
			ins.setNull(2, Types.CLOB);
			ins.setNull(3, Types.BLOB);
			assertEquals(1, ins.executeUpdate());

			// ORDER BY id returns rows 1, 2, 3 in insert order, which the next() calls below
			// assume.
			ResultSet rs = s.executeQuery("SELECT id, body, data FROM docs ORDER BY id");
			assertEquals(Types.LONGVARCHAR, rs.getMetaData().getColumnType(2));
			assertEquals(Types.LONGVARBINARY, rs.getMetaData().getColumnType(3));
			assertTrue(rs.next());
			assertEquals(text, rs.getString(2));
			assertArrayEquals(big, rs.getBytes(3));
			// These locators are taken before next() and stay usable after the cursor moves on;
			// the rest of the method reads and edits through them.
			Clob clob = rs.getClob(2);
			Blob blob = rs.getBlob(3);
			assertTrue(rs.next());
			assertEquals("Grüße", rs.getString("BODY"));
			assertEquals("Grüße", new String(rs.getAsciiStream(2).readAllBytes(), StandardCharsets.ISO_8859_1));
			// A second locator on row 2's Grüße, used later as a search pattern inside the first
			// clob.
			Clob word = rs.getNClob(2);
			Blob part = rs.getBlob(3);
			assertTrue(rs.next());
			// Row 3's SQL NULLs come back as a null Clob and null bytes, and wasNull reports on
			// the last read.
			assertNull(rs.getClob(2));
			assertNull(rs.getBytes(3));
			assertTrue(rs.wasNull());

			// reading through the locators
			assertEquals(text.length(), clob.length());
			// Positions are 1-based: G, r, ü, ß, e, the comma and the space fill 1 to 7, so 日本
			// starts at 8.
			assertEquals("日本", clob.getSubString(8, 2));
			assertEquals(8, clob.position("日本", 1));
			// The text begins with Grüße, the content of word, so a search from 1 finds it at 1.
			assertEquals(1, clob.position(word, 1));
			assertEquals(text, readAll(clob.getCharacterStream()));
			assertEquals(big.length, blob.length());
			byte[] head = blob.getBytes(1, 4);
			byte[] next = blob.getBytes(5, 4);
			assertArrayEquals(Arrays.copyOfRange(big, 0, 4), head);
			assertArrayEquals(Arrays.copyOfRange(big, 4, 8), next);
			// part is big[500..519], so it sits at position 501; likewise big[1000..1015] sits at
			// 1001.
			assertEquals(501, blob.position(part, 1));
			assertEquals(1001, blob.position(Arrays.copyOfRange(big, 1000, 1016), 1));
			assertArrayEquals(big, blob.getBinaryStream().readAllBytes());

			// writing through them, then storing them back
			try (Writer w = clob.setCharacterStream(1)) {
				w.write("Hallo");
			}
			// Writing at length()+1 appends; setString returns the number of characters written, 7
			// for " Straße".
			assertEquals(7, clob.setString(clob.length() + 1, " Straße"));
			String edited = "Hallo" + text.substring(5) + " Straße";
			assertEquals(edited, clob.getSubString(1, (int) clob.length()));
			clob.truncate(edited.length() - 2);
			edited = edited.substring(0, edited.length() - 2);
			// Bytes 1–2 become 7,7 and the stream from position 3 writes 8,8; truncate(10) then
			// keeps big[4..9] after them, which is what bytes lists.
			blob.setBytes(1, new byte[] { 7, 7 });
			try (OutputStream o = blob.setBinaryStream(3)) {
				o.write(new byte[] { 8, 8 });
			}
			blob.truncate(10);
			byte[] bytes = { 7, 7, 8, 8, big[4], big[5], big[6], big[7], big[8], big[9] };
			// Asking for 100 bytes of a 10-byte blob returns only the 10 that exist.
			assertArrayEquals(bytes, blob.getBytes(1, 100));
			SQLException e = assertThrows(SQLException.class, () -> blob.setBytes(20, new byte[] { 1 }));
			assertTrue(e.getMessage().contains("past the end"), e.getMessage());
			PreparedStatement upd = c.prepareStatement("UPDATE docs SET body = ?, data = ? WHERE id = ?");
			// The edited locators are bound as parameters, so their current content is what the
			// UPDATE stores.
			upd.setClob(1, clob);
			upd.setBlob(2, blob);
			upd.setInt(3, 1);
			assertEquals(1, upd.executeUpdate());
			// After free the locator rejects further use; the stored row keeps the edits, as the
			// SELECT shows.
			clob.free();
			assertThrows(SQLException.class, clob::length);
			rs = s.executeQuery("SELECT body, data FROM docs WHERE id = 1");
			assertTrue(rs.next());
			assertEquals(edited, rs.getString(1));
			assertArrayEquals(bytes, rs.getBytes(2));
		}
	}
}
