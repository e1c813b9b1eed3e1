package com.cyvodex.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cyvodex.stub.DatabaseServer;

/**
 * Connection security levels 1 to 3 (Kerberos, GSSSocket) through the stand-in server, with an
 * in-process KDC on loopback.
 */
class KerberosJobsTest {
	@TempDir
	static Path dir;
	static SimpleKdcServer kdc;
	static DatabaseServer server;

	@BeforeAll
	static void start() throws Exception {
		int kdcPort;
		// Binds port 0 on loopback only to learn a free port, then frees it for the KDC.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			kdcPort = free.getLocalPort();
		}
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir.toFile());
		kdc.setKdcHost("127.0.0.1");
		kdc.setKdcRealm("EXAMPLE.COM");
		// TCP only; the krb5.conf below sets udp_preference_limit = 1, so clients never try UDP
		// either.
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(kdcPort);
		kdc.init();
		Path conf = dir.resolve("test-krb5.conf");
		Files.writeString(conf, "[libdefaults]\n default_realm = EXAMPLE.COM\n udp_preference_limit = 1\n"
				+ "[realms]\n EXAMPLE.COM = {\n  kdc = 127.0.0.1:" + kdcPort + "\n }\n");
		// Set before any login, since the Kerberos client reads its realm and KDC from this file.
		System.setProperty("java.security.krb5.conf", conf.toString());
		kdc.start();
		kdc.createPrincipal("alice", "wonderland");
		// No password given: the service key is created by the KDC and exported to the keytab
		// below.
		kdc.createPrincipal("cyvodex/localhost");
		Path keytab = dir.resolve("service.keytab");
		kdc.exportPrincipal("cyvodex/localhost", keytab.toFile());
		// The server accepts tickets for cyvodex/localhost with that keytab; alice/wonderland is
		// the database login.
		server = new DatabaseServer("cyvodex/localhost", keytab.toString(), 0, "alice", "wonderland", "USER");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
		kdc.stop();
		// Cleared so later test classes in the same JVM do not use this realm.
		System.clearProperty("java.security.krb5.conf");
	}

	private static String query(int port, int level, String principal, String user, String password) throws SQLException {
		Properties p = new Properties();
		p.put("user", user);
		p.put("password", password);
		p.put("connection security level", Integer.toString(level));
		p.put("service principal name", principal);
		try (Connection c = DriverManager.getConnection("jdbc:IRIS://127.0.0.1:" + port + "/USER", p)) {
			ResultSet rs = c.createStatement().executeQuery("SELECT 'level ' || " + level + " FROM DUAL");
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	/** Connects at level 3 to the port in args[0] without user and password, from the ticket cache KRB5CCNAME names. */
	public static void main(String[] args) throws SQLException {
		System.out.print(query(Integer.parseInt(args[0]), 3, "cyvodex/localhost", "", ""));
	}

	@Test
	void levelsOneToThreeAndRefusedLogins() throws Exception {
		for (int level = 1; level <= 3; level++)
			assertEquals("level " + level, query(server.getPort(), level, "cyvodex/localhost", "alice", "wonderland"));
		// a ticket cache, as kinit leaves it, read by a client process started with KRB5CCNAME
		Path cache = dir.resolve("krb5cc_alice");
		kdc.getKrbClient().storeTicket(kdc.getKrbClient().requestTgt("alice", "wonderland"), cache.toFile());
		// A separate JVM, because KRB5CCNAME is read from the process environment, which cannot be
		// changed for the running one; it gets the same krb5.conf and class path.
		ProcessBuilder client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.security.krb5.conf=" + System.getProperty("java.security.krb5.conf"), "-cp", System.getProperty("java.class.path"),
				KerberosJobsTest.class.getName(), Integer.toString(server.getPort())).redirectErrorStream(true);
		client.environment().put("KRB5CCNAME", cache.toString());
		Process p = client.start();
		// stderr is merged into this output, so any warning printed by the child fails the
		// comparison.
		assertEquals("level 3", new String(p.getInputStream().readAllBytes()));
		assertEquals(0, p.waitFor());
		// A wrong password and an unknown service principal must each fail with their own message.
		SQLException e = assertThrows(SQLException.class, () -> query(server.getPort(), 2, "cyvodex/localhost", "alice", "wrong"));
		assertTrue(e.getMessage().contains("Kerberos login failed"), e.getMessage());
		e = assertThrows(SQLException.class, () -> query(server.getPort(), 2, "nosuch/localhost", "alice", "wonderland"));
		assertTrue(e.getMessage().contains("Server not found in Kerberos database"), e.getMessage());
	}
}
