package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The list codec: an IRISList passed on as bytes, and the element encoding the wire code fixes. */
class ListCodecTest {

	@Test
	void irisListRoundTripsThroughItsBytes() {
		IRISList inner = new IRISList();
		inner.add("x");
		inner.add(7);
		IRISList list = new IRISList();
		list.add("héllo wörld");
		list.add("日本語");
		list.add(42);
		list.add(-5_000_000_000L);
		list.add(2.5);
		list.add(new BigDecimal("-123.4500"));
		list.add(new byte[] { 1, 2, 3 });
		list.add((Object) null);
		list.add("");
		list.add(inner);
		list.add(0);

		// Only the first size() bytes of the buffer belong to the list.
		byte[] bytes = Arrays.copyOf(list.getBuffer(), list.size());
		IRISList copy = new IRISList(bytes);

		assertEquals(11, copy.count());
		assertEquals("héllo wörld", copy.getString(1));
		assertEquals("日本語", copy.get(2));
		assertEquals(42, copy.get(3));
		// -5e9 is outside the int range and comes back as a Long, while 42 stays an Integer.
		assertEquals(-5_000_000_000L, copy.get(4));
		assertEquals(2.5, copy.getDouble(5));
		assertEquals(new BigDecimal("-123.4500"), copy.getBigDecimal(6));
		assertArrayEquals(new byte[] { 1, 2, 3 }, copy.getBytes(7));
		assertNull(copy.get(8));
		assertEquals("", copy.getString(9));
		assertEquals(inner, copy.getList(10));
		assertEquals(7, copy.getList(10).getInteger(2));
		assertEquals(0, copy.get(11));
		assertEquals(list, copy);
		assertEquals(list.toString(), copy.toString());
		// toString prints -123.45, yet getBigDecimal above keeps the scale of 4, because
		// BigDecimal.equals compares scale.
		assertTrue(copy.toString().startsWith("$lb(\"héllo wörld\",\"日本語\",42,-5000000000,2.5,-123.45"));
	}

	@Test
	void elementEncodingFixedByTheWireCode() throws Exception {
		// Device's reset message carries the integers 1 and 0 as 3,4,1 and 2,4.
		ListWriter w = new ListWriter((String) null);
		w.set(1);
		w.set(0);
		assertArrayEquals(new byte[] { 3, 4, 1, 2, 4 }, w.getData());
		// Bytes 14..18 of resetConnBuffer must stay equal to what the writer produces.
		assertArrayEquals(Arrays.copyOfRange(Device.resetConnBuffer, 14, 19), w.getData());

		// null is an element without type; the empty string is one 0x00 byte.
		w = new ListWriter((String) null);
		w.set((String) null);
		w.set("");
		assertArrayEquals(new byte[] { 1, 3, 1, 0 }, w.getData());
		ListReader r = new ListReader(w);
		assertNull(r.getString());
		assertEquals("", r.getString());

		// An element past 255 bytes takes the long prefix: 0 and the 2-byte length of type and data.
		char[] text = new char[300];
		Arrays.fill(text, 'a');
		w = new ListWriter((String) null);
		w.set(new String(text));
		w.set(-1);
		byte[] data = w.getData();
		// The length covers 300 chars plus the type byte: 301 = 45 + 1 × 256, low byte first.
		assertArrayEquals(new byte[] { 0, 45, 1, 1, 'a' }, Arrays.copyOf(data, 5));
		r = new ListReader(w);
		assertEquals(new String(text), r.getString());
		assertEquals(-1, r.getInt());
		assertTrue(r.isEnd());
	}
}
