/*
 * Drives a JavaGateway child process over a socket, playing the server's side of the conversation.
 * Each request is a 14-byte header followed by a list body, and each reply must echo the request's
 * count. The static fields hold the process, the two streams, the last count and reply tag, and
 * the XML texts the gateway reports as loaded. All tests share these fields, so counts keep rising
 * from test to test and loaded accumulates. Sample, Base and Child are the objects and classes
 * that requests name, and pingAndShutdown must run last because it ends the gateway process.
 */
package com.cyvodex.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.cyvodex.jdbc.IRISOREF;
import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.jdbc.MessageHeader;

/**
 * The gateway's jobs as the database server drives them: JavaGateway runs as a child process on a
 * free port and the test plays the server on its connection (even counts; YU and YL answered).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayJobsTest {
	static Process gateway;
	static DataInputStream in;
	static OutputStream out;
	/**
	 * Last count sent. call raises it by 2 before each request, so the first call carries 2, the
	 * next 4, and so on.
	 */
	static int count;
	/**
	 * Two-letter tag of the last reply, taken from header bytes 12 and 13; tests check it after
	 * call returns.
	 */
	static String tag;
	/**
	 * XML of each YL message, in arrival order. proxiesGenerated expects exactly two entries, so
	 * no request run before it may add to this list.
	 */
	static final List<String> loaded = new ArrayList<String>();

	/**
	 * Target of the object requests. The add and say overloads show which overload is picked from
	 * the argument values, fill writes into its array argument so the reply carries it back, and
	 * fail throws so that an error reply comes back.
	 */
	public static class Sample {
		public int count;
		public static String label = "L";
		private final String name;

		public Sample(String name, int count) {
			this.name = name;
			this.count = count;
		}
		public String getName() { return name; }
		public int add(int a, int b) { return a + b; }
		public String add(String a, String b) { return a + "+" + b; }
		public String say(String s) { return "string"; }
		public String say(char[] c) { return "chars"; }
		public static long twice(long x) { return 2 * x; }
		public void fill(int[] a) { for (int i = 0; i < a.length; i++) a[i] = i * 10; }
		public void fail() { throw new IllegalStateException("boom"); }
	}

	/**
	 * Class whose proxy export is checked: a static final constant, an instance field label, a
	 * three-argument constructor and put overloads of one and four arguments.
	 */
	public static class Base {
		public static final int SIZE = 7;
		public String label;
		public Base(int a, int b, int c) {}
		public String name() { return label; }
		public void put(int a) {}
		public void put(int a, int[] b, int c, int d) {}
	}

	/**
	 * Subclass with a one-argument constructor; asking for its proxies yields Base's export before
	 * Child's.
	 */
	public static class Child extends Base {
		public Child(int a) { super(a, a, a); }
	}

	@BeforeAll
	static void start() throws Exception {
		// Starts the gateway with the same java binary and class path as the test, passing 0 as
		// its port argument. Stderr is merged into stdout, so the first line read below is the
		// line that names the port.
		gateway = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), JavaGateway.class.getName(), "0").redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
		// The port is the text after the last space of that first line.
		Socket socket = new Socket("127.0.0.1", Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1)));
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	@AfterAll
	static void stop() {
		// Kills the child process; after a completed pingAndShutdown it has already exited.
		gateway.destroy();
	}

	static IRISOREF oref(String name) {
		IRISOREF oref = new IRISOREF();
		oref.oref = name;
		return oref;
	}

	/**
	 * Builds a request body. An IRISOREF item is written as an oref, a ListWriter as a nested
	 * list, and anything else through setObject, so list(0, 0, 0) passed as an item becomes one
	 * inner list.
	 */
	static ListWriter list(Object... items) throws Exception {
		ListWriter list = new ListWriter((String) null);
		for (Object item : items) {
			if (item instanceof IRISOREF) list.setOref(((IRISOREF) item).oref);
			else if (item instanceof ListWriter) list.set((ListWriter) item);
			else list.setObject(item);
		}
		return list;
	}

	static void send(String code, int count, ListWriter body) throws Exception {
		// The 14-byte header carries the body length, the count and the two-character code; the
		// code is encoded as ISO-8859-1 so each char becomes one byte.
		byte[] header = new byte[14];
		byte[] data = body.getData();
		MessageHeader.setMessageLength(header, data.length);
		MessageHeader.setCount(header, count);
		MessageHeader.setMsgType(header, code.getBytes(StandardCharsets.ISO_8859_1));
		// The header goes out before the body, and flush pushes both to the gateway before the
		// reply is awaited.
		out.write(header);
		out.write(data);
		out.flush();
	}

	/// Sends a request and returns the body of its reply (its tag in tag), answering the
	/// gateway's YU (not up to date) and YL (loaded; the XML kept) meanwhile.
	static ListReader request(String code, int count, Object... items) throws Exception {
		send(code, count, list(items));
		while (true) {
			MessageHeader header = new MessageHeader();
			// readFully blocks until the whole header arrives, then the whole body of
			// getMessageLength bytes; it throws EOFException if the gateway closes the socket
			// first.
			in.readFully(header.hBuffer);
			byte[] body = new byte[header.getMessageLength()];
			in.readFully(body);
			ListReader reply = new ListReader(body, body.length, null);
			// Every message must carry the count of the request being served, including the YU and
			// YL prompts.
			assertEquals(count, header.getCount());
			tag = new String(header.hBuffer, 12, 2, StandardCharsets.ISO_8859_1);
			if (tag.equals("YU")) {
				// YU is answered with a list holding 0, sent with the same count, and the loop
				// then waits for the next message.
				send("\0\0", count, list(0));
			}
			else if (tag.equals("YL")) {
				// The first string of a YL body is skipped and the second, the XML, is kept; the
				// answer is a list holding 1.
				reply.getString();
				loaded.add(reply.getString());
				send("\0\0", count, list(1));
			}
			else {
				return reply;
			}
		}
	}

	static ListReader call(String code, Object... items) throws Exception {
		// Pre-increment: the new count is stored and also sent, so replies can be matched against
		// it.
		return request(code, count += 2, items);
	}

	@Test
	void objectsCreateCallFieldsRelease() throws Exception {
		String sample = Sample.class.getName();
		// Creates the object 1@Sample with "bob" and 5, which the later getName and getcount
		// replies show. Later requests refer to it by that oref.
		call("Y0", oref("1@" + sample), sample, 2, "bob", 5);
		assertEquals("Y0", tag);
		// A call with no arguments replies with the result, then a null string, and then nothing
		// more.
		ListReader r = call("Y1", oref("1@" + sample), "getName", -1);
		assertEquals("Y1 bob null", tag + " " + r.getString() + " " + r.getString());
		assertTrue(r.isEnd());
		r = call("Y1", oref("1@" + sample), "add", 2, 2, 3);
		// add(2, 3) gives 5, and two zeros follow it in the reply.
		assertEquals("5 0 0", r.getInt() + " " + r.getInt() + " " + r.getInt());
		assertEquals("x+y", call("Y1", oref("1@" + sample), "add", 2, "x", "y").getString());
		// A String argument selects say(String) over say(char[]).
		assertEquals("string", call("Y1", oref("1@" + sample), "say", -1, "x").getString());
		// With the bare class name in place of an oref, the static twice(21) runs.
		assertEquals(42, call("Y1", sample, "twice", -1, 21).getInt());
		// The reply holds 1, then the array after fill as an inner list: 0, 10, 20.
		r = call("Y1", oref("1@" + sample), "fill", -1, list(0, 0, 0));
		assertEquals(1, r.getInt());
		ListReader items = r.getInnerList();
		assertEquals("0 10 20", items.getInt() + " " + items.getInt() + " " + items.getInt());

		// Y2 reads and Y3 writes a public field, named in lowercase after get or set; getlabel on
		// the class name reads the static label.
		assertEquals(5, call("Y2", oref("1@" + sample), "getcount").getInt());
		call("Y3", oref("1@" + sample), "setcount", 9);
		assertEquals("Y3", tag);
		assertEquals(9, call("Y2", oref("1@" + sample), "getcount").getInt());
		assertEquals("L", call("Y2", sample, "getlabel").getString());

		// An exception is answered with tag Y5 and the exception's toString as the string.
		assertEquals("java.lang.IllegalStateException: boom", call("Y1", oref("1@" + sample), "fail", -1).getString());
		assertEquals("Y5", tag);
		// Y6 takes a comma-terminated list of orefs. After it the oref is unknown, and calls on it
		// fail with Y5.
		call("Y6", "1@" + sample + ",");
		assertEquals("Y6", tag);
		assertEquals("java.sql.SQLException: Unknown object: 1@" + sample, call("Y1", oref("1@" + sample), "getName", -1).getString());
		assertEquals("Y5", tag);
		assertEquals("java.sql.SQLException: Unknown gateway request: Z1", call("Z1").getString());
	}

	@Test
	void proxiesGenerated() throws Exception {
		// Y7 with Child and a prefix list replies true and sends one YL per class, Base first and
		// then Child.
		assertTrue(call("Y7", Child.class.getName(), "java.,javax.").getBoolean());
		assertEquals(2, loaded.size());
		Map<String,Element> base = methods(loaded.get(0)), child = methods(loaded.get(1));
		// Base's export has %OnNew for the constructor, name and put, plus getlabel and setlabel
		// for the label field; the constant SIZE gets no method.
		assertEquals("[%OnNew, getlabel, name, put, setlabel]", new TreeSet<String>(base.keySet()).toString());
		// %OnNew takes four by-reference %ObjectHandle arguments in both classes, whatever the
		// constructor's own argument count.
		assertEquals("&p0:%ObjectHandle,&p1:%ObjectHandle,&p2:%ObjectHandle,&p3:%ObjectHandle", spec(base.get("%OnNew")));
		assertEquals("&p0:%ObjectHandle,&p1:%ObjectHandle,&p2:%ObjectHandle,&p3:%ObjectHandle", spec(child.get("%OnNew")));
		// put has overloads of one and four arguments, and its body branches on whether p3 is
		// defined.
		assertTrue(base.get("put").getTextContent().contains("If $D(p3) Do ..%IOL(\"put\",.p0,.p1,.p2,.p3) Quit"));
		// A second Y7 for the same class, without the prefix list, replies false.
		assertFalse(call("Y7", Child.class.getName()).getBoolean());
	}

	static Map<String,Element> methods(String xml) throws Exception {
		// A later Method element with the same name replaces an earlier one in the map.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getElementsByTagName("Method");
		Map<String,Element> methods = new HashMap<String,Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			methods.put(((Element) nodes.item(i)).getAttribute("name"), (Element) nodes.item(i));
		}
		return methods;
	}

	static String spec(Element method) {
		return method.getElementsByTagName("FormalSpec").item(0).getTextContent();
	}

	static String rows(ListReader reply) throws Exception {
		StringBuilder rows = new StringBuilder();
		// Each row starts with its column count, and -1 ends the reply. For example, two rows of
		// two columns, (1,a) and (3,z), give "1,a;3,z;".
		for (int n = reply.getInt(); n != -1; n = reply.getInt()) {
			for (int i = 0; i < n; i++) rows.append(reply.getString()).append(i < n - 1 ? "," : ";");
		}
		return rows.toString();
	}

	@Test
	void jdbcConnectUpdateBatchQuery() throws Exception {
		// The reply serves as the connection index in later requests; the URL names an in-memory
		// H2 database.
		int conn = call("Y8", 11, "jdbc:h2:mem:jobs", "sa", "").getInt();
		assertEquals("Y8", tag);
		assertTrue(conn >= 0);
		// The inner request's reply is passed as an argument of the outer request.
		assertEquals(0, call("Y8", 10, call("Y8", 33, conn, "CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(20))").getInt()).getInt());
		int insert = call("Y8", 33, conn, "INSERT INTO t VALUES (?, ?)").getInt();
		// Three rows go in one batch; the middle row carries "x" where the first and third carry
		// numbers.
		ListReader r = call("Y8", 102, insert, list(2, 3, 4, "1", 12, "a", 4, "x", 12, "b", 4, "3", 12, "c"));
		// -3 is Statement.EXECUTE_FAILED for the middle row. The other two rows insert, leaving
		// ids 1 and 3.
		assertEquals("1 -3 1", r.getInt() + " " + r.getInt() + " " + r.getInt());
		// The request with 1 returns the text of the last error.
		assertEquals("Remote JDBC error: NumberFormatException: For input string: \"x\". ", call("Y8", 1).getString());
		int update = call("Y8", 33, conn, "UPDATE t SET name = ? WHERE id = ?").getInt();
		assertEquals(0, call("Y8", 4, update, 1, "z", 12).getInt());
		assertEquals(0, call("Y8", 4, update, 2, "3", 4).getInt());
		assertEquals(1, call("Y8", 10, update).getInt());
		int query = call("Y8", 33, conn, "SELECT id, name FROM t ORDER BY id").getInt();
		assertEquals(0, call("Y8", 13, query).getInt());
		assertEquals("NAME", call("Y8", 23, query, 2).getString());
		// Row 3's name reads z after the update, and the failed row 2 is absent.
		assertEquals("1,a;3,z;", rows(call("Y8", 36, query)));
		assertTrue(call("Y8", 57, "org.h2.jdbcx.JdbcDataSource", "URL=jdbc:h2:mem:jobs;User=sa").getInt() >= 0);
		assertFalse(call("Y8", 6).getBoolean());
	}

	@Test
	void jdbcErrors() throws Exception {
		call("Y8", 27); // closes what other tests opened: indexes start at 0 again
		assertEquals(0, call("Y8", 11, "jdbc:h2:mem:errors", "sa", "").getInt());
		assertEquals(-1, call("Y8", 33, 0, "SELECT * FROM nosuch").getInt());
		assertTrue(call("Y8", 6).getBoolean());
		assertTrue(call("Y8", 1).getString().startsWith("Remote JDBC error: Table \"NOSUCH\" not found"));
		// A second read of the error text returns an empty string, so the first read clears it.
		assertEquals("", call("Y8", 1).getString());
		// a query whose result set the server closed runs again
		int query = call("Y8", 33, 0, "SELECT 1").getInt();
		assertEquals(0, call("Y8", 13, query).getInt());
		assertEquals(0, call("Y8", 26, 0).getInt());
		// After the request that takes 0, running the query again succeeds and returns its one
		// row.
		assertEquals(0, call("Y8", 13, query).getInt());
		assertEquals("1;", rows(call("Y8", 36, query)));

		// -1 marks the failure, and the error text carries the ClassNotFoundException.
		assertEquals(-1, call("Y8", 57, "no.such.DataSource", "").getInt());
		assertEquals("Remote JDBC error: java.lang.ClassNotFoundException: no.such.DataSource. ", call("Y8", 1).getString());
		assertEquals(-1, call("Y8", 11, "jdbc:nosuch:x", "sa", "").getInt());
		assertTrue(call("Y8", 1).getString().contains("No suitable driver"));
		// The test asserts these two reply texts for codes 1000 and 999.
		assertEquals("Test message: hi", call("Y8", 1000, "hi").getString());
		assertEquals("Unkown message: hi", call("Y8", 999, "hi").getString());
		assertEquals("Y8", tag);
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void pingAndShutdown() throws Exception {
		// Uses count 0 directly rather than call. After the YQ reply the gateway closes the
		// socket, so read returns -1, and the process exits with status 0.
		request("Y4", 0);
		assertEquals("Y4", tag);
		request("YQ", 0);
		assertEquals("YQ", tag);
		assertEquals(-1, in.read());
		assertTrue(gateway.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, gateway.exitValue());
	}
}
