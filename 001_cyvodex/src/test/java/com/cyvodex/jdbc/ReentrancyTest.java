/*
 * Passes plain Java objects into native API calls and lets the server call methods on them while a
 * call is in progress, over a connection to a DatabaseServer opened once for the class. Counter is
 * that object: the server reaches it through the connection's registry of remote objects. Its
 * methods cover a plain result, returning itself, returning a new object, calling the server from
 * inside the callback, and throwing.
 */
package com.cyvodex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.stub.DatabaseServer;

/**
 * Java objects as native API arguments (Y9) and the server calling back into them while the client
 * waits (Y1, served by the connection's JavaGateway), against the stand-in server.
 */
class ReentrancyTest {
	static DatabaseServer server;
	static String url;

	/**
	 * Public, with public methods the server calls by name; total keeps state across calls, so add
	 * returns the running sum.
	 */
	public static class Counter {
		public int total;
		public int add(int n) { return total += n; }
		public Counter self() { return this; }
		public StringBuilder label(String s) { return new StringBuilder(s); }
		/**
		 * Calls back into the server from inside a callback, through the IRIS that GatewayContext
		 * supplies.
		 */
		public String version() { return GatewayContext.getIRIS().getServerVersion(); }
		public void fail() { throw new IllegalStateException("boom"); }
	}

	@BeforeAll
	static void start() throws Exception {
		server = new DatabaseServer(0, "_SYSTEM", "SYS", "USER");
		url = "jdbc:IRIS://127.0.0.1:" + server.getPort() + "/USER";
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void javaObjectArguments() throws SQLException {
		try (IRISConnection c = (IRISConnection) DriverManager.getConnection(url, "_SYSTEM", "SYS")) {
			IRIS iris = IRIS.createIRIS(c);
			Counter counter = new Counter();
			IRISObject ann = (IRISObject) iris.classMethodObject("Sample.Person", "%New", "Ann");
			ann.set("Friend", counter);
			// The registry names the object with an OREF ending in @%Net.Remote.Object, and
			// reading Friend back returns the same Java instance.
			String oref = c.registry_NetRemoteObject_get_oref_from_object(counter);
			assertTrue(oref.endsWith("@%Net.Remote.Object"), oref);
			assertSame(counter, ann.get("Friend"));
			// Once the releases are processed, the registry no longer maps that OREF to an object.
			iris.releaseClosedIrisObjects(true);
			assertNull(c.registry_NetRemoteObject_get_object_from_oref(oref));
		}
	}

	@Test
	void callbacks() throws SQLException {
		try (IRISConnection c = (IRISConnection) DriverManager.getConnection(url, "_SYSTEM", "SYS")) {
			IRIS iris = IRIS.createIRIS(c);
			Counter counter = new Counter();
			// Invoke calls the named method on counter with the remaining arguments; total goes
			// 0+5=5, then 5+2=7.
			assertEquals(5L, iris.classMethodLong("Sample.Callback", "Invoke", counter, "add", 5));
			assertEquals(7L, iris.classMethodLong("Sample.Callback", "Invoke", counter, "add", 2));
			assertEquals(7, counter.total);
			assertSame(counter, iris.classMethodObject("Sample.Callback", "Invoke", counter, "self"));
			// a new Java object returned (Y9 while the gateway serves Y1); a server call made by the callback
			assertEquals("new", iris.classMethodObject("Sample.Callback", "Invoke", counter, "label", "new").toString());
			assertEquals(iris.getServerVersion(), iris.classMethodString("Sample.Callback", "Invoke", counter, "version"));
			// A Java exception in the callback comes back as a RuntimeException naming its class
			// and message, and the counter keeps working afterwards: 7+1=8.
			RuntimeException e = assertThrows(RuntimeException.class, () -> iris.classMethodString("Sample.Callback", "Invoke", counter, "fail"));
			assertTrue(e.getMessage().contains("java.lang.IllegalStateException: boom"), e.getMessage());
			assertEquals(8L, iris.classMethodLong("Sample.Callback", "Invoke", counter, "add", 1));
		}
	}
}
