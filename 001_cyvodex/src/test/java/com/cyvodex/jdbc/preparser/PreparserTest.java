package com.cyvodex.jdbc.preparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Statement type, markers, literal replacement and call escapes. */
class PreparserTest {

	@Test
	void valuesBecomeMarkersWhereTheyAreValues() {
		// TOP 5, the alias literal 'x', the typed DATE literal and ORDER BY 1 stay as text; only
		// compared values become markers, and the user's own ? shows as null.
		Preparser p = new Preparser("SELECT TOP 5 name, 'x' AS k FROM t WHERE id = 12.5 AND n = 'O''Brien' AND d = DATE '2024-01-02' AND c = ? ORDER BY 1", false);
		assertEquals("QUERY", kind(p));
		assertEquals("SELECT TOP 5 name, 'x' AS k FROM t WHERE id = ? AND n = ? AND d = DATE '2024-01-02' AND c = ? ORDER BY 1", p.sql);
		assertEquals(Arrays.asList(new BigDecimal("12.5"), "O'Brien", null), p.markers);

		p = new Preparser("insert into t (a, b) values (-3, 'it''s') -- 7 'x'", false);
		// The minus sign stays in the text and only 3 becomes a marker; nothing after -- is
		// touched.
		assertEquals("insert into t (a, b) values (-?, ?) -- 7 'x'", p.sql);
		assertEquals(Arrays.asList(new BigDecimal("3"), "it's"), p.markers);

		// A DDL default value is not replaced, so no markers.
		p = new Preparser("CREATE TABLE t (a VARCHAR(20) DEFAULT 'z')", false);
		assertEquals("CREATE", p.keyword);
		assertTrue(p.markers.isEmpty());
	}

	@Test
	void callEscapes() {
		Preparser p = new Preparser("{call proc(?, 5)}", false);
		assertEquals("CALL proc(?, 5)", p.sql);
		assertEquals("CALL", p.keyword);
		assertFalse(p.returnValue);
		assertEquals(1, p.markers.size());

		// A leading blank is accepted; ?= adds a marker for the return value, hence 2.
		p = new Preparser(" { ? = call f(?)}", false);
		assertEquals("CALL f(?)", p.sql);
		assertTrue(p.returnValue);
		assertEquals(2, p.markers.size());
	}

	private static String kind(Preparser p) {
		return p.keyword.equals("SELECT") ? "QUERY" : p.keyword;
	}
}
