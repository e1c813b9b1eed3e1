package com.cyvodex.sqf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Shard choice from a hash map or bounds (key hash) and from an id-range map read in chunks
 * (foreign id). Master itself needs a server, so the maps are laid out here as Master lays them.
 */
class KeyHashSharderTest {

	private static final int MAXHASH = 2048;

	private final List<Factor> factors = Arrays.asList(
			new Factor("q", new Address("h0", 1972, "USER")),
			new Factor("q", new Address("h1", 1972, "USER")),
			new Factor("q", new Address("h2", 1972, "USER")));

	// As Master.getSharder: factor i owns each (low, high) range of hashes given for it.
	private static int[] hashMap(int[][][] rangesByFactor) {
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
		// Case and trailing blanks do not count.
		assertEquals(0, sharder.getFactor("ABC  "));
		assertEquals("h2", sharder.getAddress("b").host);
	}

	@Test
	void keyHashWithBounds() throws SQLException {
		KeyHashSharder sharder = new KeyHashSharder(factors.subList(0, 2), new int[] { 0 },
				new int[] { 0, 1024, MAXHASH }, null, "q", null, MAXHASH);

		assertEquals(0, sharder.getFactor("abc"));
		assertEquals(1, sharder.getFactor("a"));
	}

	@Test
	void foreignIdMapFromChunks() throws SQLException {
		// Chunks "\1\2", "\1\1", "\2\2" stored one after the other from index 1.
		int[] map = { 0, 1, 2, 1, 1, 2, 2 };
		ForeignIdSharder sharder = new ForeignIdSharder(new ForeignIdInfo(map, 10, "T"), factors,
				new int[] { 0 }, null, null, "q", null);

		assertEquals(0, sharder.getFactor(5));
		assertEquals(1, sharder.getFactor(15));
		assertEquals(0, sharder.getFactor(35));
		assertEquals(1, sharder.getFactor(45));
		assertEquals(1, sharder.getFactor(55));
		assertThrows(SQLException.class, () -> sharder.getFactor(60));
	}
}
