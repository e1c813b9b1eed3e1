/*
 * Exercises the JDBC driver end to end through DriverManager against one DatabaseServer, started
 * for the whole class on a free port. The server accepts user _SYSTEM with password SYS and serves
 * namespaces USER and SAMPLES. Each test opens its own connections, but tables persist in the
 * shared server, so each test creates tables under names of its own. The tests cover login and
 * client info, TLS, plain and prepared statements with batches and scrolling, callable statements
 * with OUT, INOUT and cursor parameters, transactions and savepoints, catalog metadata, and the
 * trace log and namespace listing.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyvodex.stub.DatabaseServer;

/** The driver's core jobs, run as a user runs them through DriverManager against the stand-in server. */
class DriverJobsTest {
	static DatabaseServer server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server pick a free port. The other arguments are the accepted user and
		// password, then the namespaces it serves, which getNamespaces later reports.
		server = new DatabaseServer(0, "_SYSTEM", "SYS", "USER", "SAMPLES");
		// The URL has the form host:port/namespace; traceLogAndNamespaces appends a further path
		// segment to it.
		url = "jdbc:IRIS://127.0.0.1:" + server.getPort() + "/USER";
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Each call opens a new connection, which the caller closes, mostly through
	 * try-with-resources.
	 */
	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(url, "_SYSTEM", "SYS");
	}

	@Test
	void connectAndLogin() throws Exception {
		Connection c = connect();
		assertTrue(c.isValid(2));
		// Each argument form of ping returns a non-negative value here.
		assertTrue(((IRISConnection) c).ping(3) >= 0);
		assertTrue(((IRISConnection) c).ping(3, 4, 2, 0, 2, true, 0) >= 0);
		assertTrue(((IRISConnection) c).ping(3, 4, 1, 1, 1, true, 0) >= 0);
		assertFalse(((IRISConnection) c).isTwoFactorEnabled());
		Properties info = new Properties();
		info.put("ApplicationName", "jobs");
		info.put("MachineName", "box");
		// Values set through a Properties object and by single name are both read back by
		// getClientInfo.
		c.setClientInfo(info);
		c.setClientInfo("ClientUser", "tester");
		assertEquals("jobs", c.getClientInfo("ApplicationName"));
		assertEquals("box", c.getClientInfo("MachineName"));
		assertTrue(c.isValid(2));
		c.close();
		// getPropertyInfo needs no open connection, and the driver reports more than ten
		// properties.
		assertTrue(DriverManager.getDriver(url).getPropertyInfo(url, new Properties()).length > 10);
		assertTrue(c.isClosed());
		// A wrong password fails with a message containing Access Denied.
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "_SYSTEM", "wrong"));
		assertTrue(e.getMessage().contains("Access Denied"), e.getMessage());
		// An unknown namespace fails with a message that names it.
		e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url.replace("USER", "NOSUCH"), "_SYSTEM", "SYS"));
		assertTrue(e.getMessage().contains("NOSUCH"), e.getMessage());
	}

	@Test
	void tlsConnection(@TempDir Path dir) throws Exception {
		Path store = dir.resolve("server.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source take the provider's defaults; the server
		// only presents its key.
		tls.init(kmf.getKeyManagers(), null, null);
		// the driver reads its TLS configuration from the file com.cyvodex.SSLConfigFile names
		Path config = dir.resolve("SSLConfig.properties");
		// The client trusts the same PKCS12 file, so the self-signed certificate validates.
		Files.writeString(config, "trustStore=" + store + "\ntrustStoreType=PKCS12\ntrustStorePassword=secret\n");
		// System properties are JVM-wide, which is why the finally block clears this one for the
		// other tests.
		System.setProperty("com.cyvodex.SSLConfigFile", config.toString());
		try (DatabaseServer secure = new DatabaseServer(tls, 0, "_SYSTEM", "SYS", "USER")) {
			String secureUrl = "jdbc:IRIS://127.0.0.1:" + secure.getPort() + "/USER";
			Properties p = new Properties();
			p.put("user", "_SYSTEM");
			p.put("password", "SYS");
			// With this property set the connection succeeds; without it the same TLS server
			// refuses the connection, as the assertion after the block checks.
			p.put("connection security level", "10");
			try (Connection c = DriverManager.getConnection(secureUrl, p)) {
				// Non-ASCII text round-trips over the encrypted connection.
				ResultSet rs = c.createStatement().executeQuery("SELECT 'über' FROM DUAL");
				assertTrue(rs.next());
				assertEquals("über", rs.getString(1));
			}
			assertThrows(SQLException.class, () -> DriverManager.getConnection(secureUrl, "_SYSTEM", "SYS"));
		} finally {
			System.clearProperty("com.cyvodex.SSLConfigFile");
		}
	}

	@Test
	void statementQueriesUpdatesAndBatches() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE people (id INT PRIMARY KEY, name VARCHAR(40), balance DECIMAL(10,2), score DOUBLE, born DATE, seen TIMESTAMP)");
			assertEquals(1, s.executeUpdate("INSERT INTO people VALUES (1, 'Zoë Łukasz 日本', 12.34, 2.5, '1990-05-17', '2024-01-05 10:20:30.5')"));
			assertEquals(1, s.executeUpdate("INSERT INTO people VALUES (2, 'Bob', -0.50, -1e3, '2000-02-29', '2000-02-29 00:00:00')"));
			assertEquals(1, s.executeUpdate("INSERT INTO people (id) VALUES (3)"));
			// Rows 1 and 2 match, and their scores become 5.0 and -2000.0.
			assertEquals(2, s.executeUpdate("UPDATE people SET score = score * 2 WHERE id < 3"));

			ResultSet rs = s.executeQuery("SELECT * FROM people ORDER BY id");
			ResultSetMetaData md = rs.getMetaData();
			assertEquals(6, md.getColumnCount());
			assertEquals("NAME", md.getColumnName(2));
			assertEquals(Types.DECIMAL, md.getColumnType(3));
			assertTrue(rs.next());
			assertEquals(1, rs.getInt("ID"));
			assertEquals("Zoë Łukasz 日本", rs.getString(2));
			assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(3));
			assertEquals(5.0, rs.getDouble(4));
			assertEquals(Date.valueOf("1990-05-17"), rs.getDate(5));
			assertEquals(Timestamp.valueOf("2024-01-05 10:20:30.5"), rs.getTimestamp(6));
			assertTrue(rs.next());
			assertEquals(-2000.0, rs.getDouble("SCORE"));
			assertTrue(rs.next());
			// Row 3 has only an id. Its null VARCHAR reads as null, its null DOUBLE reads through
			// getInt as 0, and wasNull tells these apart from real values.
			assertNull(rs.getString(2));
			assertTrue(rs.wasNull());
			assertEquals(0, rs.getInt(4));
			assertTrue(rs.wasNull());
			assertFalse(rs.next());

			// execute then getResultSet/getUpdateCount, as the cloud manager's SQL goal reads them
			assertTrue(s.execute("SELECT name FROM people WHERE id = 2"));
			// When execute yields a result set, the update count is -1.
			assertEquals(-1, s.getUpdateCount());
			ResultSet r2 = s.getResultSet();
			assertTrue(r2.isBeforeFirst());
			assertTrue(r2.next());
			assertEquals("Bob", r2.getString(1));
			// DELETE makes execute return false, with update count 1 and no result set.
			assertFalse(s.execute("DELETE FROM people WHERE id = 3"));
			assertEquals(1, s.getUpdateCount());
			assertNull(s.getResultSet());

			s.addBatch("INSERT INTO people (id, name) VALUES (10, 'b1')");
			s.addBatch("UPDATE people SET name = 'x' WHERE id > 0");
			// After the delete, ids 1 and 2 remain and the batch inserts 10, so the UPDATE touches
			// three rows.
			assertArrayEquals(new int[] { 1, 3 }, s.executeBatch());

			try (Statement scroll = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				ResultSet sr = scroll.executeQuery("SELECT id FROM people ORDER BY id");
				// Ids are 1, 2 and 10, so the last row is row 3 and holds 10.
				assertTrue(sr.last());
				assertEquals(10, sr.getInt(1));
				assertEquals(3, sr.getRow());
				assertTrue(sr.previous());
				assertTrue(sr.absolute(1));
				assertEquals(1, sr.getInt(1));
				// Moving 5 forward from row 1 passes the end, so relative returns false and the
				// cursor sits after the last row.
				assertFalse(sr.relative(5));
				assertTrue(sr.isAfterLast());
			}

			// isBeforeFirst is false on an empty result.
			assertFalse(s.executeQuery("SELECT id FROM people WHERE id < 0").isBeforeFirst());

			SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT nosuch FROM people"));
			assertTrue(e.getMessage().contains("NOSUCH"), e.getMessage());

			// SQL of another dialect goes to the server as it is
			((IRISConnection) c).setSQLDialect(IRISConnection.SQL_DIALECT_MSSQL);
			ResultSet ms = c.createStatement().executeQuery("SELECT TOP 1 [NAME] FROM people ORDER BY id DESC");
			assertTrue(ms.next());
			// The batch renamed every row to x, so the top row by descending id reads x.
			assertEquals("x", ms.getString(1));
		}
	}

	@Test
	void preparedStatementParametersBatchesAndKeys() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE items (id INT AUTO_INCREMENT PRIMARY KEY, label VARCHAR(30), price DECIMAL(8,2), weight DOUBLE, made DATE, stamp TIMESTAMP)");
			PreparedStatement ins = c.prepareStatement("INSERT INTO items (label, price, weight, made, stamp) VALUES (?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
			ins.setString(1, "crème");
			ins.setBigDecimal(2, new BigDecimal("9.99"));
			ins.setDouble(3, 0.125);
			ins.setDate(4, Date.valueOf("2021-03-04"));
			ins.setTimestamp(5, Timestamp.valueOf("2021-03-04 05:06:07.89"));
			assertEquals(1, ins.executeUpdate());
			ResultSet keys = ins.getGeneratedKeys();
			assertTrue(keys.next());
			// The first auto-increment key is 1.
			assertEquals(1, keys.getInt(1));

			for (int i = 0; i < 3; i++) {
				ins.setString(1, "batch" + i);
				ins.setBigDecimal(2, BigDecimal.valueOf(i));
				// setNull and null values for Date and Timestamp bind SQL NULL in each batched
				// set.
				ins.setNull(3, Types.DOUBLE);
				ins.setDate(4, null);
				ins.setTimestamp(5, null);
				ins.addBatch();
			}
			assertArrayEquals(new int[] { 1, 1, 1 }, ins.executeBatch());

			// Prices are 9.99, 0, 1 and 2, so price >= 1 matches crème, batch1 and batch2: three
			// rows.
			PreparedStatement q = c.prepareStatement("SELECT label, price, weight FROM items WHERE price >= ? ORDER BY id");
			q.setBigDecimal(1, new BigDecimal("1"));
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals("crème", rs.getString(1));
			assertEquals(0.125, rs.getDouble(3));
			assertTrue(rs.next());
			assertEquals("batch1", rs.getString("LABEL"));
			// The weight of batch1 was bound as null, so getObject returns null.
			assertNull(rs.getObject(3));
			assertTrue(rs.next());
			assertFalse(rs.next());

			// literals in the SQL go through the preparser's replacement and give the same rows
			PreparedStatement lit = c.prepareStatement("SELECT label FROM items WHERE price >= 1 AND label <> 'x' ORDER BY id");
			// The user sees no parameters, while the literals 1 and 'x' become two internal ones.
			assertEquals(0, lit.getParameterMetaData().getParameterCount());
			assertEquals(2, ((IRISPreparedStatement) lit).getInternalParameterMetaData().getParameterCount());
			ResultSet lr = lit.executeQuery();
			assertTrue(lr.next());
			assertEquals("crème", lr.getString(1));
			assertTrue(lr.next());
			assertEquals("batch1", lr.getString(1));

			// column-wise: one list of values per parameter makes one set per element
			PreparedStatement cols = c.prepareStatement("INSERT INTO items (label, price) VALUES (?, ?)");
			cols.setObject(1, new ArrayList<Object>(Arrays.asList("c1", "c2")));
			cols.setObject(2, new ArrayList<Object>(Arrays.asList(new BigDecimal("0.5"), new BigDecimal("0.25"))));
			cols.addBatch();
			// Each list has two elements, giving two parameter sets that insert one row each.
			assertArrayEquals(new int[] { 1, 1 }, cols.executeBatch());

			// a result larger than one reply comes in several fetches, also while another statement runs
			PreparedStatement many = c.prepareStatement("INSERT INTO items (label) VALUES (?)");
			for (int i = 0; i < 3000; i++) {
				many.setString(1, "row" + i);
				many.addBatch();
			}
			// Rows so far: 1 + 3 + 2 + 3000 = 3006, with ids 1 through 3006 in order.
			assertEquals(3000, many.executeBatch().length);
			ResultSet all = c.createStatement().executeQuery("SELECT id, label FROM items ORDER BY id");
			int n = 0;
			while (all.next()) {
				if (++n == 1000) {
					// Runs a query on statement s while the result set of another statement is
					// still being read.
					ResultSet first = s.executeQuery("SELECT label FROM items WHERE id = 1");
					assertTrue(first.next());
					assertEquals("crème", first.getString(1));
				}
				// Ids run without gaps, so each id equals its row's position n.
				assertEquals(n, all.getInt(1));
			}
			assertEquals(3006, n);

			PreparedStatement bad = c.prepareStatement("INSERT INTO items (id, label) VALUES (?, ?)");
			bad.setInt(1, 1);
			bad.setString(2, "dup");
			SQLException e = assertThrows(SQLException.class, bad::executeUpdate);
			// Id 1 already exists; 23000 is the standard SQLState for an integrity constraint
			// violation.
			assertEquals("23000", e.getSQLState());
			// A missing table fails when the statement is prepared, before any execute.
			assertThrows(SQLException.class, () -> c.prepareStatement("SELECT * FROM nosuch"));
		}
	}

	@Test
	void callableStatements() throws SQLException {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// H2's CREATE ALIAS maps MULT onto Math.multiplyExact.
			s.executeUpdate("CREATE ALIAS MULT FOR 'java.lang.Math.multiplyExact(int, int)'");
			CallableStatement f = c.prepareCall("{? = call MULT(?, ?)}");
			f.registerOutParameter(1, Types.INTEGER);
			f.setInt(2, 6);
			f.setInt(3, 7);
			// The call yields no result set, so execute returns false; the OUT value reads both as
			// an int and as a string.
			assertFalse(f.execute());
			assertEquals(42, f.getInt(1));
			assertEquals("42", f.getString(1));

			// Index 1 is the only ? marker, and the literal 3 is not counted: 5 * 3 = 15.
			CallableStatement q = c.prepareCall("{call MULT(?, 3)}");
			q.setInt(1, 5);
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals(15, rs.getInt(1));

			// An escaped call through Statement.execute gives a result set holding the value 8.
			assertTrue(s.execute("{call MULT(2, 4)}"));
			ResultSet d = s.getResultSet();
			assertTrue(d.next());
			assertEquals(8, d.getInt(1));

			CallableStatement unbound = c.prepareCall("{? = call MULT(?, ?)}");
			unbound.setInt(2, 1);
			// Executing with parameter 3 unbound fails with SQLState 07001.
			assertEquals("07001", assertThrows(SQLException.class, unbound::execute).getSQLState());

			// the stand-in's procedures (StoredProcedures): OUT and INOUT parameters, an OUT result set, a query
			CallableStatement div = c.prepareCall("{call Sample.Divide(?, ?, ?, ?)}");
			div.setInt(1, 17);
			div.setInt(2, 5);
			div.registerOutParameter(3, Types.INTEGER);
			div.setInt(4, 2);
			div.registerOutParameter(4, Types.INTEGER);
			assertFalse(div.execute());
			// 17 divided by 5 gives quotient 3, and the INOUT parameter 4, sent as 2, returns 4.
			// OUT values can be read by index or by the names quotient and remainder.
			assertEquals(3, div.getInt(3));
			assertFalse(div.wasNull());
			assertEquals(4L, div.getLong("remainder"));
			assertEquals("3", div.getString("quotient"));
			div.setNull(2, Types.INTEGER);
			// With a null divisor the quotient comes back null: getInt gives 0, wasNull is true
			// and getObject of the remainder is null.
			assertEquals(0, div.executeUpdate());
			assertEquals(0, div.getInt("quotient"));
			assertTrue(div.wasNull());
			assertNull(div.getObject(4));

			// a binds the first parameter by name, and with the literal 7 the two remaining
			// markers are quotient and remainder. 100 / 7 = 14 remainder 2, and getInt(2) reads
			// the second marker, the quotient.
			CallableStatement named = c.prepareCall("{call Sample.Divide(?, 7, ?, ?)}");
			named.setInt("a", 100);
			named.registerOutParameter("quotient", Types.INTEGER);
			named.registerOutParameter("remainder", Types.INTEGER);
			named.execute();
			assertEquals(14, named.getInt(2));
			assertEquals(2, named.getInt("remainder"));

			s.executeUpdate("CREATE SCHEMA Sample");
			s.executeUpdate("CREATE TABLE Sample.Person (Name VARCHAR(20), Age INT)");
			s.executeUpdate("INSERT INTO Sample.Person VALUES ('Cy', 63), ('Ann', 41), ('Bob', 25), ('Di', 38)");
			((IRISConnection) c).setQueryPrefetchSize(1); // one row a reply: the others come by FD with the oref (SF after SQ, FD after DS)
			CallableStatement older = c.prepareCall("{call Sample.PeopleOlder(?, ?)}");
			older.setInt("age", 30);
			older.registerOutParameter("people", Types.REF_CURSOR);
			// The people over 30 are 63, 41 and 38, and the assertion expects them as Ann, Cy, Di
			// in that order.
			assertFalse(older.execute());
			ResultSet people = (ResultSet) older.getObject("people");
			ArrayList<String> names = new ArrayList<String>();
			while (people.next())
				names.add(people.getString("Name") + people.getInt(2));
			assertEquals(Arrays.asList("Ann41", "Cy63", "Di38"), names);

			CallableStatement from = c.prepareCall("{call Sample.PeopleFrom(?, ?)}");
			from.setInt(1, 40);
			from.registerOutParameter(2, Types.DOUBLE);
			// Ages 63 and 41 are 40 or above, so the OUT averageAge is (63 + 41) / 2 = 52.0, read
			// after the rows.
			ResultSet oldest = from.executeQuery();
			assertTrue(oldest.next());
			assertEquals("Cy", oldest.getString(1));
			assertTrue(oldest.next());
			assertEquals(41, oldest.getInt("Age"));
			assertFalse(oldest.next());
			assertEquals(52.0, from.getDouble("averageAge"));
			// Only Cy is 60 or above, so the result holds one row.
			assertTrue(s.execute("{call Sample.PeopleFrom(60)}"));
			assertTrue(s.getResultSet().next());
			assertFalse(s.getResultSet().next());
		}
	}

	@Test
	void transactionsAndSavepoints() throws SQLException {
		// The second connection checks only what c committed.
		try (Connection c = connect(); Connection other = connect(); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE ledger (n INT)");
			c.setAutoCommit(false);
			s.executeUpdate("INSERT INTO ledger VALUES (1)");
			c.commit();
			s.executeUpdate("INSERT INTO ledger VALUES (2)");
			// Row 2 is rolled back and row 4 is undone to the savepoint, so the other connection
			// sees 1 and 3.
			c.rollback();
			s.executeUpdate("INSERT INTO ledger VALUES (3)");
			Savepoint sp = c.setSavepoint("before4");
			s.executeUpdate("INSERT INTO ledger VALUES (4)");
			c.rollback(sp);
			c.commit();
			// commit and rollback end the transaction's savepoints: their names are free again
			c.setSavepoint("before4");
			c.rollback();
			c.setSavepoint("before4");
			c.commit();
			c.setAutoCommit(true);
			ResultSet rs = other.createStatement().executeQuery("SELECT n FROM ledger ORDER BY n");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
			assertFalse(rs.next());

			c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
			// Serializable is accepted, but the driver's TRANSACTION_READ_VERIFIED level is
			// rejected here.
			assertThrows(SQLException.class, () -> c.setTransactionIsolation(IRISConnection.TRANSACTION_READ_VERIFIED));
		}
	}

	@Test
	void catalogMetadata() throws SQLException {
		try (Connection c = connect()) {
			c.createStatement().executeUpdate("CREATE TABLE catalog_t (k INT PRIMARY KEY, v VARCHAR(9))");
			DatabaseMetaData md = c.getMetaData();
			ResultSet t = md.getTables(null, null, "CATALOG_T", new String[] { "BASE TABLE" });
			assertTrue(t.next());
			assertEquals("CATALOG_T", t.getString("TABLE_NAME"));
			ResultSet cols = md.getColumns(null, null, "CATALOG_T", null);
			assertTrue(cols.next());
			assertEquals("K", cols.getString("COLUMN_NAME"));
			assertTrue(cols.next());
			// The second column, v, was declared VARCHAR(9).
			assertEquals(9, cols.getInt("COLUMN_SIZE"));
			ResultSet pk = md.getPrimaryKeys(null, null, "CATALOG_T");
			assertTrue(pk.next());
			assertEquals("K", pk.getString("COLUMN_NAME"));
			assertTrue(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
		}
	}

	@Test
	void traceLogAndNamespaces(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("trace.log");
		// A path segment after the namespace names a trace file, which records the sent and
		// received messages, HS among them.
		try (Connection c = DriverManager.getConnection(url + "/" + log, "_SYSTEM", "SYS")) {
			c.createStatement().executeQuery("SELECT 1").close();
		}
		String text = Files.readString(log);
		assertTrue(text.contains("Sent:") && text.contains("Received:") && text.contains("HS"), text);
		// a leading + starts the file afresh
		DriverManager.getConnection(url + "/+" + log, "_SYSTEM", "SYS").close();
		// split gives one more piece than there are separators, so this counts exactly one Started
		// At header: the file was rewritten, not appended to.
		assertEquals(1, Files.readString(log).split("Started At").length - 1);
		// The listing takes host, port and credentials but no namespace, and returns USER and
		// SAMPLES as passed to the server.
		String[] ns = IRISConnection.getNamespaces("127.0.0.1", server.getPort(), "_SYSTEM", "SYS", null);
		assertEquals(Arrays.asList("USER", "SAMPLES"), Arrays.asList(ns));
		SQLException e = assertThrows(SQLException.class, () -> IRISConnection.getNamespaces("127.0.0.1", server.getPort(), "_SYSTEM", "wrong", null));
		assertTrue(e.getMessage().contains("Access Denied"), e.getMessage());
	}
}
