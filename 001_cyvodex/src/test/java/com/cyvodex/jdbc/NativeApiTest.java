/*
 * Drives the native API of a connection against a DatabaseServer opened once for the class:
 * IRIS.createIRIS wraps an IRISConnection from DriverManager. Each test uses it for its own area:
 * globals, locks and transactions across two connections, class methods and routines with
 * IRISReference output arguments, and server objects through IRISObject proxies. The globals test
 * builds ^native step by step, so its later walks depend on the nodes set earlier. The other tests
 * use their own globals or objects.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cyvodex.stub.DatabaseServer;

/** The native API job (IRIS, IRISObject, IRISReference, IRISList) run against the stand-in server. */
class NativeApiTest {
	static DatabaseServer server;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		server = new DatabaseServer(0, "_SYSTEM", "SYS", "USER");
		url = "jdbc:IRIS://127.0.0.1:" + server.getPort() + "/USER";
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Casts the JDBC connection to IRISConnection, which IRIS.createIRIS needs; every call opens a
	 * new connection.
	 */
	private static IRISConnection connect() throws SQLException {
		return (IRISConnection) DriverManager.getConnection(url, "_SYSTEM", "SYS");
	}

	/** A subscript as text: the driver gives 8-bit strings as bytes. */
	private static String text(Object subscript) {
		// Byte-array subscripts are decoded as ISO-8859-1, one character per byte; any other
		// subscript goes through toString, so numbers read as 2.5 or 10.
		return subscript instanceof byte[] ? new String((byte[]) subscript, StandardCharsets.ISO_8859_1) : subscript.toString();
	}

	@Test
	void globals() throws SQLException {
		try (IRISConnection c = connect()) {
			IRIS iris = IRIS.createIRIS(c);
			IRISList list = new IRISList();
			list.add(1);
			list.add("two");
			// One value per Java type, each stored at ^native("type", i), so index i ties a value
			// to the typed getter checked below.
			Object[] values = { 42, (short) 7, 1L << 40, 1.5f, 2.25, true, "crème 日本", new byte[] { 0, 1, (byte) 255 },
					new BigDecimal("12.345"), Date.valueOf("2024-02-29"), Time.valueOf("10:20:30"),
					Timestamp.valueOf("2024-02-29 10:20:30.5"), list };
			// The value comes first, then the global name and any number of subscripts.
			for (int i = 0; i < values.length; i++)
				iris.set(values[i], "^native", "type", i);
			assertEquals(42, iris.getInteger("^native", "type", 0));
			assertEquals((short) 7, iris.getShort("^native", "type", 1));
			assertEquals(1L << 40, iris.getLong("^native", "type", 2));
			assertEquals(1.5f, iris.getFloat("^native", "type", 3));
			assertEquals(2.25, iris.getDouble("^native", "type", 4));
			assertTrue(iris.getBoolean("^native", "type", 5));
			assertEquals("crème 日本", iris.getString("^native", "type", 6));
			assertArrayEquals((byte[]) values[7], iris.getBytes("^native", "type", 7));
			assertEquals(new BigDecimal("12.345"), iris.getBigDecimal("^native", "type", 8));
			assertEquals(values[9], iris.getDate("^native", "type", 9));
			assertEquals(values[10], iris.getTime("^native", "type", 10));
			assertEquals(values[11], iris.getTimestamp("^native", "type", 11));
			assertEquals(list, iris.getIRISList("^native", "type", 12));
			// The integer stored as 42 comes back from getObject as a Long.
			assertEquals(42L, iris.getObject("^native", "type", 0));

			// undefined nodes read as null; increment creates; data and kill over several levels
			assertNull(iris.getString("^native", "nosuch"));
			// A missing node reads as null from typed getters too, not as 0.
			assertNull(iris.getInteger("^native", "type", 99));
			// increment creates an undefined node and returns the new value: 0+5 gives 5, then 5-2
			// gives 3.
			assertEquals(5, iris.increment(5, "^native", "counter"));
			assertEquals(3, iris.increment(-2, "^native", "counter"));
			iris.set("leaf", "^native", "tree", 2, "child", 1);
			// isDefined returns 10 for no value but descendants, 11 for value and descendants, 1
			// for value only and 0 for neither; tree(2) first has only its child.
			assertEquals(10, iris.isDefined("^native", "tree", 2));
			iris.set(22, "^native", "tree", 2);
			assertEquals(11, iris.isDefined("^native", "tree", 2));
			assertEquals(1, iris.isDefined("^native", "tree", 2, "child", 1));
			// kill removes the node with everything beneath it, so the child reads 0 too.
			iris.kill("^native", "tree", 2);
			assertEquals(0, iris.isDefined("^native", "tree", 2, "child"));
			assertEquals(0, iris.isDefined("^native", "tree", 2));

			// one level in collation order: numbers by value, then strings
			Object[] subscripts = { "b", 10, -1, "a", 2.5, 2 };
			for (int i = 0; i < subscripts.length; i++)
				iris.set(i, "^native", "tree", subscripts[i]);
			// A node below 10 adds no sibling at this level, so the walks below still see six
			// keys.
			iris.set("below", "^native", "tree", 10, "x");
			List<String> forward = new ArrayList<String>();
			for (IRISIterator it = iris.getIRISIterator("^native", "tree"); it.hasNext();)
				forward.add(text(it.next()));
			// Numeric keys come first by value (-1, 2, 2.5, 10), then the strings a and b.
			assertEquals(Arrays.asList("-1", "2", "2.5", "10", "a", "b"), forward);
			List<String> back = new ArrayList<String>();
			// Starting from "" with reverse set gives the last key; each key is fed back in until
			// null ends the walk.
			for (Object s = iris.nextSubscript(true, "^native", "tree", ""); s != null; s = iris.nextSubscript(true, "^native", "tree", s))
				back.add(text(s));
			assertEquals(Arrays.asList("b", "a", "10", "2.5", "2", "-1"), back);
			// getNextNode, as the iterator walks: subscript and value of each node
			List<String> nodes = new ArrayList<String>();
			Object s = "";
			// getNextNode returns the next key and its value as two ListItems, and an isNull key
			// ends the loop; the decoded key is carried into the next call as s.
			for (ListItem[] node = iris.getNextNode(false, "^native", "tree", s); !node[0].isNull; node = iris.getNextNode(false, "^native", "tree", s)) {
				s = iris.decodeObject(node[0]);
				nodes.add(text(s) + "=" + iris.decodeObject(node[1]));
			}
			// Each key paired with the index stored under it, in collation order.
			assertEquals(Arrays.asList("-1=2", "2=5", "2.5=4", "10=1", "a=3", "b=0"), nodes);
			// getNodes: the values of the level, in the same order
			List<Integer> level = new ArrayList<Integer>();
			// One ListReader per node value at this level, in the same order, so the ints match
			// the values paired above.
			for (ListReader r : iris.getNodes("^native", "tree"))
				level.add(r.getInt());
			assertEquals(Arrays.asList(2, 5, 4, 1, 3, 0), level);
		}
	}

	@Test
	void locksAndTransactions() throws SQLException {
		try (IRISConnection c1 = connect(); IRISConnection c2 = connect()) {
			IRIS a = IRIS.createIRIS(c1);
			IRIS b = IRIS.createIRIS(c2);
			// a's exclusive lock ("" type) on ^account(1) blocks b; with timeout 0, b's attempt
			// throws at once and the message names the node.
			assertTrue(a.lock("", 5, "^account", 1));
			RuntimeException e = assertThrows(RuntimeException.class, () -> b.lock("", 0, "^account", 1));
			assertTrue(e.getMessage().contains("^account(1)"), e.getMessage());
			// Locking the parent ^account conflicts with a's lock on its child, while the sibling
			// ^account(2) is free.
			assertThrows(RuntimeException.class, () -> b.lock("", 0, "^account"));
			assertTrue(b.lock("", 0, "^account", 2));
			// Shared ("S") locks from both connections coexist, but a's exclusive request fails
			// while b still shares the node.
			assertTrue(a.lock("S", 0, "^rates") && b.lock("S", 0, "^rates"));
			assertThrows(RuntimeException.class, () -> a.lock("", 0, "^rates"));
			a.unlock("", "^account", 1);
			assertTrue(b.lock("", 0, "^account", 1));
			b.releaseAllLocks();
			a.unlock("S", "^rates");
			// After b releases all of its locks and a drops its shared one, the parent ^account is
			// free for an exclusive lock.
			assertTrue(a.lock("", 0, "^account"));
			a.releaseAllLocks();

			a.set(1, "^tx");
			// Nested levels: level 1 sets ^tx to 2, and level 2 sets it to 3 and adds a child.
			a.tStart();
			a.set(2, "^tx");
			a.tStart();
			a.set(3, "^tx");
			a.set("x", "^tx", "sub");
			assertEquals(2, a.getTLevel());
			// Rolling back one level undoes only the level-2 changes, so ^tx is 2 again for b too,
			// and without sub isDefined gives 1.
			a.tRollbackOne();
			assertEquals(1, a.getTLevel());
			assertEquals(2, b.getInteger("^tx"));
			assertEquals(1, a.isDefined("^tx"));
			a.tCommit();
			assertEquals(0, a.getTLevel());
			a.tStart();
			a.increment(5, "^tx");
			a.kill("^tx");
			// A full rollback undoes both the increment and the kill, leaving ^tx at 2 and the
			// level at 0.
			a.tRollback();
			assertEquals(0, a.getTLevel());
			assertEquals(2, a.getInteger("^tx"));
			// Committing with no open transaction throws.
			e = assertThrows(RuntimeException.class, a::tCommit);
			assertTrue(e.getMessage().contains("No transaction"), e.getMessage());
		}
	}

	@Test
	void classMethodsAndRoutines() throws SQLException {
		try (IRISConnection c = connect()) {
			IRIS iris = IRIS.createIRIS(c);
			assertTrue(iris.getServerVersion().contains("Version"), iris.getServerVersion());
			// Sum of 1, 2 and 3 gives 6; the next call mixes a double and a numeric string, 1.5 +
			// 3.25 = 4.75.
			assertEquals(6L, iris.functionLong("Sum", "Sample", 1, 2, 3));
			assertEquals(new BigDecimal("4.75"), iris.functionBigDecimal("Sum", "Sample", 1.5, "3.25"));
			// An IRISReference passes an output argument: Divide returns 17 / 5 = 3 and puts the
			// remainder 2 into it.
			IRISReference remainder = new IRISReference(null);
			assertEquals(3L, iris.functionLong("Divide", "Sample", 17, 5, remainder));
			assertEquals(2L, remainder.getLong());
			IRISReference x = new IRISReference("left");
			IRISReference y = new IRISReference(7);
			// Both references go by reference, so Swap exchanges their values, and the integer
			// comes back as a Long.
			iris.procedure("Swap", "Sample", x, y);
			assertEquals(7L, x.getValue());
			assertEquals("left", y.getString());
			IRISList list = new IRISList();
			list.add(1);
			list.add("two");
			list.add(3.5);
			// IRISList positions are 1-based, so the reversed list holds 3.5 at 1 and "two" at 2.
			IRISList reversed = iris.functionIRISList("Reverse", "Sample", list);
			assertEquals(3, reversed.count());
			assertEquals(3.5, reversed.getDouble(1));
			assertEquals("two", reversed.getString(2));

			// Server errors surface as RuntimeException with the server's message, for a division
			// by zero as for an unknown class method.
			RuntimeException e = assertThrows(RuntimeException.class, () -> iris.functionLong("Divide", "Sample", 1, 0));
			assertTrue(e.getMessage().contains("Division by zero"), e.getMessage());
			e = assertThrows(RuntimeException.class, () -> iris.classMethodString("No.Such", "Thing"));
			assertTrue(e.getMessage().contains("No.Such.Thing"), e.getMessage());
		}
	}

	@Test
	void serverObjects() throws SQLException, IOException {
		try (IRISConnection c = connect()) {
			IRIS iris = IRIS.createIRIS(c);
			// %New with arguments creates a server object and returns a proxy; Ann starts at 30,
			// and Birthday returns 31.
			IRISObject ann = (IRISObject) iris.classMethodObject("Sample.Person", "%New", "Ann", 30);
			IRISObject bob = (IRISObject) iris.classMethodObject("Sample.Person", "%New", "Bob");
			assertEquals("Ann", ann.get("Name"));
			assertEquals(30L, ann.getLong("Age"));
			assertEquals("Hello, Ann!", ann.invokeString("Greet", "Hello"));
			assertEquals(31L, ann.invokeLong("Birthday"));
			ann.set("Age", 40);
			assertEquals(40L, ann.getLong("Age"));
			bob.set("Friend", ann);
			// Reading back a proxy stored as a property returns the same Java instance.
			assertSame(ann, bob.get("Friend"));
			ann.invokeStatusCode("Validate");
			bob.set("Name", "");
			// invokeStatusCode returns normally for a valid object and throws with the status text
			// once Name is empty.
			RuntimeException e = assertThrows(RuntimeException.class, () -> bob.invokeStatusCode("Validate"));
			assertTrue(e.getMessage().contains("Name is required"), e.getMessage());
			e = assertThrows(RuntimeException.class, () -> ann.invokeVoid("Fly"));
			assertTrue(e.getMessage().contains("Fly"), e.getMessage());

			// released by the client, ann lives on as bob's friend and comes back as a new proxy
			String oref = ann.getOREF();
			// close invalidates the proxy at once; after the release, bob still refers to the
			// server object, so Friend yields a new proxy with the same OREF.
			ann.close();
			assertThrows(RuntimeException.class, () -> ann.get("Name"));
			iris.releaseClosedIrisObjects(true);
			IRISObject friend = (IRISObject) bob.get("Friend");
			assertEquals(oref, friend.getOREF());
			assertEquals("Ann", friend.getString("Name"));

			// streams and arrays as the cloud adapters use them
			byte[] data = new byte[70000];
			new Random(7).nextBytes(data);
			IRISObject bin = (IRISObject) iris.classMethodObject("%GlobalBinaryStream", "%New");
			bin.invoke("Write", Arrays.copyOfRange(data, 0, 32000));
			bin.invoke("Write", Arrays.copyOfRange(data, 32000, data.length));
			assertEquals(70000L, bin.getLong("Size"));
			bin.invoke("Rewind");
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			while (!bin.getBoolean("AtEnd"))
				read.write(bin.invokeBytes("Read", 32000));
			assertArrayEquals(data, read.toByteArray());
			IRISObject chars = (IRISObject) iris.classMethodObject("%GlobalCharacterStream", "%New");
			chars.invoke("Write", "crème ");
			chars.invoke("Write", "日本");
			// Size counts characters: "crème " is 6 and 日本 is 2, so 8.
			assertEquals(8L, chars.getLong("Size"));
			chars.invoke("Rewind");
			assertEquals("crème 日本", chars.invokeString("Read", 100));
			assertTrue(chars.getBoolean("AtEnd"));
			IRISObject array = (IRISObject) iris.classMethodObject("%ArrayOfDataTypes", "%New");
			array.invoke("SetAt", "red", "b");
			array.invoke("SetAt", "blue", "a");
			array.invoke("SetAt", "one", 1);
			assertEquals(3L, array.invokeLong("Count"));
			Map<String, String> map = new LinkedHashMap<String, String>();
			// Next from "" gives the first key and null after the last; keys come as 1, a, b, and
			// the LinkedHashMap keeps that order.
			for (String k = array.invokeString("Next", ""); k != null; k = array.invokeString("Next", k))
				map.put(k, array.invokeString("GetAt", k));
			assertEquals("{1=one, a=blue, b=red}", map.toString());
		}
	}
}
