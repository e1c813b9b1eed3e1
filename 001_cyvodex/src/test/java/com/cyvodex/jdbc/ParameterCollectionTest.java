package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** User ordinals skip the replaced literals; slot 0 may hold the return value of a {?=call}. */
class ParameterCollectionTest {

	@Test
	void userOrdinalsMapToSlots() throws SQLException {
		// "RET" takes slot 0 and the unnamed literal slot 2, which user ordinals skip, so user
		// ordinals 1, 2, 3 map to slots 0, 1, 3.
		ParameterCollection pc = new ParameterCollection();
		String[] names = { "RET", "A", null, "B" };
		for (String name : names) {
			Parameter p = new Parameter();
			p.name = name;
			if (name == null) {
				p.mode = Parameter.ParameterMode.REPLACED_LITERAL;
				p.values.set(0, "lit");
			}
			pc.add(p);
		}
		assertEquals(3, pc.userParametersSize());
		assertEquals(0, pc.getUserParameterIndex(1));
		assertEquals(1, pc.getUserParameterIndex(2));
		assertEquals(3, pc.getUserParameterIndex(3));
		// Name lookup ignores case: "b" finds B, user ordinal 3.
		assertEquals(3, pc.getUserParameterNumber("b"));
		// Only three user parameters exist, so ordinal 4 is out of range.
		assertThrows(SQLException.class, () -> pc.getUserParameterIndex(4));

		// a parameter keeps a value slot, also once its values are dropped or sent as DEFAULT
		pc.getUserParameter(2).bind(Arrays.asList(1, 2), null, 0);
		pc.getUserParameter(2).unbind();
		pc.getUserParameter(2).mode = Parameter.ParameterMode.DEFAULT_PARAMETER;
		assertNull(pc.getUserParameter(2).values.get(0));

		// the copy a cache keeps has the literal but no bound value
		pc.getUserParameter(3).bind(5, null, 0);
		// With false, literals are carried into the copy but bound values are not.
		ParameterCollection copy = new ParameterCollection(pc, false);
		assertEquals("lit", copy.get(2).values.get(0));
		assertNull(copy.get(3).values.get(0));
		// Set through the slot index, read back through the user ordinal (3 maps to slot 3).
		pc.get(3).listOffset = 7;
		assertEquals(7, pc.getUserListOffset(3));
		assertThrows(SQLException.class, () -> pc.getListOffset("A"));
	}
}
