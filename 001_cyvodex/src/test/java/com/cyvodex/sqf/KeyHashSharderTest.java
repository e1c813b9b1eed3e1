package com.cyvodex.sqf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.stub.DatabaseServer;

/**
 * Shard choice as Master plans it from a stand-in master: key hash by bounds, foreign ids by an
 * id-range map read in chunks, round robin, the fallback to the master itself; and the hash map,
 * which the stand-in does not plan, laid out as Master lays it.
 */
class KeyHashSharderTest {

	/**
	 * Hashes index a map of MAXHASH + 1 = 2049 entries, 0 to 2048.
	 */
	private static final int MAXHASH = 2048;

	static DatabaseServer server;
	static IRISConnection conn;
	static Master master;

	@BeforeAll
	static void start() throws Exception {
		server = new DatabaseServer(0, "_SYSTEM", "SYS", "USER");
		// Planned only, never reached. LINES holds ids of ORDERS: 9 ranges of 10 ids, dealt to S1
		// and S2 in turn; the stand-in gives 3 ranges a reply, so Master reads the map in 3 chunks.
		server.sharding.shards("127.0.0.1:1/S1", "127.0.0.1:2/S2").table("ORDERS", "CUSTOMER")
				.table("LINES", "ORDERID", "ORDERS", 10, 9).table("EVENTS", null);
		conn = (IRISConnection) DriverManager.getConnection("jdbc:IRIS://127.0.0.1:" + server.getPort() + "/USER", "_SYSTEM", "SYS");
		master = conn.getMaster();
	}

	@AfterAll
	static void stop() throws Exception {
		conn.close();
		server.close();
	}

	private final List<Factor> factors = Arrays.asList(
			new Factor("q", new Address("h0", 1972, "USER")),
			new Factor("q", new Address("h1", 1972, "USER")),
			new Factor("q", new Address("h2", 1972, "USER")));

	// As Master.getSharder: factor i owns each (low, high) range of hashes given for it.
	private static int[] hashMap(int[][][] rangesByFactor) {
		// Entries no range names stay 0, so factor 0 owns them; here only 2048 is left out.
		int[] map = new int[MAXHASH + 1];
		for (int i = 0; i < rangesByFactor.length; ++i)
			for (int[] range : rangesByFactor[i])
				for (int kk = range[0]; kk <= range[1]; kk++)
					map[kk] = i;
		return map;
	}

	@Test
	void keyHashWithMap() throws SQLException {
		int[] map = hashMap(new int[][][] {
				{ { 0, 999 } },
				{ { 1000, 1699 }, { 1900, 2047 } },
				{ { 1700, 1899 } } });
		KeyHashSharder sharder = new KeyHashSharder(factors, new int[] { 0 }, null, map, "q", null, MAXHASH);

		// Hashes: "abc" 632, "42" 1413, "b" 1761, "a" 1883, "2" 2013.
		assertEquals(0, sharder.getFactor("abc"));
		assertEquals(1, sharder.getFactor("42"));
		assertEquals(2, sharder.getFactor("b"));
		assertEquals(2, sharder.getFactor("a"));
		assertEquals(1, sharder.getFactor("2"));
		assertEquals("h2", sharder.getAddress("b").host);
	}

	@Test
	void keyHashWithBounds() throws SQLException {
		// S1 and S2 split the hashes at 1024.
		Sharder sharder = master.getSharder("ORDERS", new String[] { "CUSTOMER" });
		assertEquals(0, sharder.getFactor("abc"));
		// "a" hashes to 1883, at or above 1024, so S2; "abc" at 632 is below, so S1.
		assertEquals(1, sharder.getFactor("a"));
		// Case and trailing blanks do not count.
		assertEquals(0, sharder.getFactor("ABC  "));
		assertEquals("S2", sharder.getAddress("a").namespace);
		// The key is found by its ordinal among the parameters.
		assertEquals(1, master.getSharder("INSERT INTO ORDERS (ID, CUSTOMER) VALUES (?, ?)").getFactor(7, "a"));
	}

	@Test
	void foreignIdMapFromChunks() throws SQLException {
		Sharder sharder = master.getSharder("INSERT INTO LINES (ORDERID, QTY) VALUES (?, ?)");
		// Ids 0 to 89 fall in ranges of 10 dealt S1, S2 in turn: id 35 is range 3, 3 % 2 = 1, so
		// S2.
		for (int id = 5; id < 90; id += 10)
			assertEquals(id / 10 % 2, sharder.getFactor(id, 1), "id " + id);
		// Ids outside any range are rejected.
		assertThrows(SQLException.class, () -> sharder.getFactor(90, 1));
		assertThrows(SQLException.class, () -> sharder.getFactor(-1, 1));
	}

	@Test
	void roundRobinAndFallback() throws SQLException {
		Sharder sharder = master.getSharder("INSERT INTO EVENTS (NOTE) VALUES (?)");
		assertEquals(2, sharder.getFactors().size());
		// Round robin: two calls in a row give the two different factors.
		assertNotEquals(sharder.getFactor("x"), sharder.getFactor("x"));
		// With no key fields the master asks with SELECT %ID FROM the table.
		assertEquals(2, master.getSharder("EVENTS", null).getFactors().size());
		// %BrokerShardOp fails for a table that is not sharded: the master itself is the one factor.
		List<Factor> one = master.getSharder("INSERT INTO PLAIN (A) VALUES (?)").getFactors();
		assertEquals(1, one.size());
		// The fallback factor is the master's own port and namespace.
		assertEquals(server.getPort(), one.get(0).address.port);
		assertEquals("USER", one.get(0).address.namespace);
	}

	@Test
	void masterApi() throws SQLException {
		assertTrue(master.isEntitySharded("ORDERS"));
		assertFalse(master.isEntitySharded("PLAIN"));
		// Two queries on two shards give four factors, all shards for q1 before q2.
		assertEquals(List.of(new Address("127.0.0.1", 1, "S1"), new Address("127.0.0.1", 2, "S2")), master.listShardAddresses());
		// qsetpart^%apiSQL: each query on each shard.
		assertEquals(List.of("q1 S1", "q1 S2", "q2 S1", "q2 S2"),
				master.getFactors(List.of("q1", "q2"), 1).stream().map(f -> f.query + " " + f.address.namespace).toList());
	}
}
