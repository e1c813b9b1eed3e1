package com.cyvodex.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.ietf.jgss.GSSCredential;

/**
 * Stand-in for the database server that the JDBC driver connects to. It speaks the server side of
 * the driver's wire protocol (14-byte little-endian header, list-encoded bodies; the bodies are
 * described in the driver's IRISStatement and IRISDatabaseMetaData) and hands the SQL with its
 * parameters to an in-memory H2 database, one per namespace. It checks the login against its own
 * user and password settings. The native API's SYSIO requests, the stream tags and Y9 go to
 * NativeSession; a server class may send the client a request of its own on the session's socket
 * (callClient, RemoteObjects). A CALL that names one of StoredProcedures runs there, not in H2.
 * <p>
 * Start: {@code java -cp ... com.cyvodex.stub.DatabaseServer [port [user [password [namespaces]]]]}
 * (defaults 1972, _SYSTEM, SYS, USER,SAMPLES; port 0 picks a free one). It listens on loopback,
 * with TLS when {@code -Djavax.net.ssl.keyStore} (and its password) names the server's key, and
 * serves shared memory when {@code -Dcom.cyvodex.stub.installDir} names its install directory.
 */
public class DatabaseServer implements AutoCloseable {
	private static final AtomicInteger instances = new AtomicInteger();
	private static final AtomicInteger jobs = new AtomicInteger(1000);

	private final ServerSocket listener;
	private final String user;
	private final String password;
	private final List<String> namespaces;
	private final String dbPrefix = "standin" + instances.incrementAndGet() + "_";
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	/** The tables this server shards and its shard servers: see ShardingManager. */
	public final ShardingManager sharding = new ShardingManager();
	private volatile GSSCredential kerberos;
	/**
	 * The install directory, absolute, or null: when set, the login reply names it after the
	 * version ("version|installDir"), the driver loads the stand-in library bin/libxdevshm.so from
	 * it, and a client that asks for shared memory gets a SharedMemorySegment there.
	 */
	public volatile String installDir;

	public DatabaseServer(int port, String user, String password, String... namespaces) throws IOException {
		this(null, port, user, password, namespaces);
	}

	/** A server that speaks TLS (connection security level 10) with the given context's key. */
	public DatabaseServer(SSLContext tls, int port, String user, String password, String... namespaces) throws IOException {
		this.user = user;
		this.password = password;
		this.namespaces = Arrays.asList(namespaces);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		listener = tls == null ? new ServerSocket(port, 50, loopback) : tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
		Thread t = new Thread(this::acceptLoop, "stand-in server " + listener.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A server that accepts only Kerberos connections (security levels 1 to 3, GssTransport) to the service principal whose key
	 * is in the keytab; the Kerberos context, not the user and password, authenticates the login.
	 */
	public DatabaseServer(String principal, String keytab, int port, String user, String password, String... namespaces) throws IOException {
		this(null, port, user, password, namespaces);
		kerberos = GssTransport.login(principal, keytab);
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		listener.close();
		for (Session s : sessions.values()) {
			if (s.shm != null)
				s.shm.close();
			s.socket.close();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1972;
		String u = args.length > 1 ? args[1] : "_SYSTEM";
		String p = args.length > 2 ? args[2] : "SYS";
		String ns = args.length > 3 ? args[3] : "USER,SAMPLES";
		SSLContext tls = System.getProperty("javax.net.ssl.keyStore") != null ? SSLContext.getDefault() : null;
		DatabaseServer server = new DatabaseServer(tls, port, u, p, ns.split(","));
		server.installDir = System.getProperty("com.cyvodex.stub.installDir");
		System.out.println("Stand-in database server listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (!listener.isClosed()) {
			try {
				Socket s = listener.accept();
				s.setTcpNoDelay(true);
				Session session = new Session(s);
				Thread t = new Thread(session, "stand-in session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reverses the driver's login encoding of the user and password. */
	static String decode(String s) {
		if (s == null)
			return "";
		int len = s.length();
		char[] out = new char[len];
		for (int i = 0; i < len; i++) {
			int c = s.charAt(len - 1 - i);
			int low = c & 0xFF;
			int t = ((low >> 5) | (low << 3)) & 0xFF;
			out[i] = (char) ((c & 0xFF00) | (((t - (len - 1 - i)) & 0xFF) ^ 0xA7));
		}
		return new String(out);
	}

	/** A statement the client opened: its SQL, the H2 statement and an open result. */
	private static final class Cursor {
		String sql;
		PreparedStatement statement;
		ResultSet rows;
		int[] types;
		List<Object[]> keys;
		byte[] keyColumns;
		boolean returnValue;
		/** a CALL of a stand-in procedure (StoredProcedures), and the orefs of the result sets its output values gave */
		StoredProcedures.Call call;
		final List<String> orefs = new ArrayList<String>();
	}

	private final class Session implements Runnable {
		final Socket socket;
		final String job = Integer.toString(jobs.incrementAndGet());
		Connection db;
		boolean autoCommit = true;
		boolean dirty;
		int prefetch = 32768;
		/** feature options granted at login: fast select (1) when asked for; PP replies then carry feature info */
		int features;
		String lastError = "";
		final Map<Integer, Cursor> cursors = new HashMap<Integer, Cursor>();
		/** result sets that procedures gave as output values, by oref (FR, FD with the oref) */
		final Map<String, Cursor> results = new HashMap<String, Cursor>();
		int nextResult;
		final NativeSession natives = new NativeSession();
		/** count of the last message this server sent on its own (even) */
		int serverCount;
		DataInputStream in;
		OutputStream out;
		/** the session's shared memory, from a login that asked for it */
		volatile SharedMemorySegment shm;

		Session(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			sessions.put(job, this);
			ShardingManager.SESSION.set(sharding);
			RemoteObjects.CLIENT.set(this::callClient);
			try {
				GssTransport gss = kerberos == null ? null : new GssTransport(kerberos, socket);
				in = new DataInputStream(gss == null ? socket.getInputStream() : gss.getInputStream());
				out = gss == null ? socket.getOutputStream() : gss.getOutputStream();
				byte[] header = new byte[14];
				while (true) {
					byte[] b = readMessage(header);
					String tag = new String(header, 12, 2, StandardCharsets.ISO_8859_1);
					if (!dispatch(tag, le(header, 4), le(header, 8), new ListCodec.Reader(b, 0, b.length)))
						break;
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				sessions.remove(job);
				natives.close();
				closeDb();
				try {
					if (shm != null)
						shm.close();
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		/** Reads a message, all its chunks: returns the body; header holds the last chunk's header. */
		private byte[] readMessage(byte[] header) throws IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			do {
				in.readFully(header);
				body.write(readBody(le(header, 0)));
			} while ((le(header, 8) & 0x80000000) != 0);
			return body.toByteArray();
		}

		/**
		 * Sends the client a server-initiated message (an even count of the session's own) and
		 * returns its reply, the message with that count and another tag than Y9; the client's
		 * requests that come first (Y9 for a Java object the called Java code returns, calls that
		 * Java code makes) are served meanwhile.
		 */
		private RemoteObjects.Reply callClient(String tag, ListCodec.Writer body) {
			try {
				int count = serverCount += 2;
				reply(count, 0, tag.charAt(0) | tag.charAt(1) << 8, body);
				byte[] header = new byte[14];
				while (true) {
					byte[] b = readMessage(header);
					String got = new String(header, 12, 2, StandardCharsets.ISO_8859_1);
					ListCodec.Reader r = new ListCodec.Reader(b, 0, b.length);
					if (le(header, 4) == count && !got.equals("Y9"))
						return new RemoteObjects.Reply(got, r);
					dispatch(got, le(header, 4), le(header, 8), r);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private byte[] readBody(int len) throws IOException {
			byte[] b = new byte[len];
			in.readFully(b);
			return b;
		}

		private void closeDb() {
			try {
				if (db != null)
					db.close();
			} catch (SQLException e) {
			}
		}

		private void reply(int count, int id, int error, ListCodec.Writer body) throws IOException {
			byte[] b = body == null ? new byte[0] : body.toByteArray();
			byte[] h = new byte[14];
			setLe(h, 0, b.length);
			setLe(h, 4, count);
			setLe(h, 8, id);
			h[12] = (byte) error;
			h[13] = (byte) (error >> 8);
			synchronized (this) {
				out.write(h);
				out.write(b);
				out.flush();
			}
		}

		/** Handles one request; false ends the session. */
		private boolean dispatch(String tag, int count, int id, ListCodec.Reader r) throws IOException {
			ListCodec.Writer w = new ListCodec.Writer();
			try {
				switch (tag) {
					case "HS":
						r.raw2();
						w.raw2(65);
						w.raw2(1);
						w.add("UNICODE");
						break;
					case "CN":
						if (!login(r, w)) {
							reply(count, id, 417, w);
							return false;
						}
						if (shm != null) {
							reply(count, id, 0, w);
							useSharedMemory();
							return true;
						}
						break;
					case "CI": {
						String u = r.nextString();
						String p = r.nextString();
						if (!user.equals(u) || !password.equals(p)) {
							lastError = "Access Denied";
							reply(count, id, 402, null);
							return true;
						}
						w.add(namespaces.size());
						for (String ns : namespaces)
							w.add(ns);
						break;
					}
					case "DC":
						return false;
					case "RN":
						resetSession();
						return true;
					case "AN":
					case "AF":
						autoCommit = tag.equals("AN");
						db.setAutoCommit(autoCommit);
						return true;
					case "UC": {
						int n = r.nextInt();
						if (n == 0)
							closeCursors();
						for (int i = 0; i < n; i++)
							closeCursor(r.nextInt());
						return true;
					}
					case "TC":
						db.commit();
						dirty = false;
						break;
					case "TR":
						db.rollback();
						dirty = false;
						break;
					case "IT":
						reply(count, id, dirty && !autoCommit ? 1 : 0, null);
						return true;
					case "IL": {
						int level = r.nextInt();
						if (level != 0)
							db.setTransactionIsolation(level);
						w.add(db.getTransactionIsolation());
						break;
					}
					case "GS":
						w.add(db.getSchema());
						break;
					case "PG":
					case "SN":
					case "2F":
						break;
					case "P2": { // flavor, reserved, item type, then a count and items (type 0) or a size and one item
						int flavor = r.nextInt();
						r.next();
						boolean items = r.nextInt() == 0;
						int n = items ? r.nextInt() : 1;
						if (!items)
							r.next();
						if (flavor == 3) // echoes the item count, and the items of type 0
							w.add(n);
						for (int i = 0; i < n; i++) {
							Object item = r.next();
							if (flavor == 3 && items)
								w.add(item);
						}
						break;
					}
					case "PB":
						prefetch = r.nextInt();
						break;
					case "2E":
						w.add(0);
						break;
					case "CG":
						for (int i = r.nextInt(); i > 0; i--) {
							r.next();
							r.next();
						}
						break;
					case "OE":
						w.add(lastError);
						break;
					case "EI":
						cancel(r.nextString(), r.nextInt());
						break;
					case "PP":
						prepare(id, sqlText(r), w);
						break;
					case "PQ":
					case "EX":
						query(id, r, w, tag.equals("EX"));
						reply(count, id, rowsDone ? 100 : 0, w);
						return true;
					case "FD":
					case "SF":
						fetch(r.atEnd() ? cursors.get(id) : results.get(r.nextString()), w, false);
						reply(count, id, rowsDone ? 100 : 0, w);
						return true;
					case "FR": {
						Cursor c = results.get(r.nextString());
						columnInfo(c.rows.getMetaData(), w);
						fetch(c, w, false);
						reply(count, id, rowsDone ? 100 : 0, w);
						return true;
					}
					case "PU":
						update(id, r, w);
						break;
					case "GG":
						keys(cursors.get(id), w);
						reply(count, id, 100, w);
						return true;
					case "CC":
						closeCursor(id);
						break;
					case "DQ":
					case "DX":
						direct(id, r, w, tag.equals("DX"));
						reply(count, id, rowsDone ? 100 : 0, w);
						return true;
					case "DU":
						directUpdate(id, r, w);
						break;
					case "EB":
						batch(r, w);
						break;
					case "SP":
						prepareCall(id, sqlText(r), r.nextInt() != 0, w);
						break;
					case "SQ":
						callQuery(id, r, w);
						reply(count, id, rowsDone ? 100 : 0, w);
						return true;
					case "SU":
						callUpdate(id, r, w);
						break;
					case "DD":
						dialect(id, r, w);
						reply(count, id, rowsDone ? 100 : 0, w);
						return true;
					case "DS":
						directCall(id, r, w);
						reply(count, id, rowsDone ? 100 : 0, w);
						return true;
					default:
						int code = natives.dispatch(db, tag, r, w); // SYSIO opcodes and stream tags
						if (code == NativeSession.NO_REPLY)
							return true;
						if (code > 0 && (code & NativeSession.UNFRAMED) != 0) {
							reply(count, id, code & 0xFFFF, null);
							synchronized (this) {
								out.write(w.toByteArray());
								out.flush();
							}
							return true;
						}
						if (code != NativeSession.NOT_HANDLED) {
							reply(count, id, code, w);
							return true;
						}
						if (catalog(tag, r, w)) {
							reply(count, id, 100, w);
							return true;
						}
						lastError = "[%msg: <Unknown xDBC function: " + tag + ">]";
						reply(count, id, 409, null);
						return true;
				}
				reply(count, id, 0, w);
			} catch (CursorLost e) {
				reply(count, id, 404, null);
			} catch (SQLException e) {
				lastError = e.getMessage();
				reply(count, id, errorCode(e), null);
			} catch (RuntimeException e) {
				lastError = e.toString();
				reply(count, id, 460, null);
			}
			return true;
		}

		/** The error number for an H2 failure, as the driver maps numbers to SQL states. */
		private int errorCode(SQLException e) {
			String state = e.getSQLState() == null ? "" : e.getSQLState();
			if (state.equals("42S02") || state.equals("42S04"))
				return 30;
			if (state.equals("42S22"))
				return 31;
			if (state.startsWith("42"))
				return 1;
			if (state.startsWith("23"))
				return 104;
			if (state.startsWith("22"))
				return 22005;
			return 460;
		}

		private boolean login(ListCodec.Reader r, ListCodec.Writer w) throws SQLException, IOException {
			String ns = r.nextString();
			String u = decode(r.nextString());
			String p = decode(r.nextString());
			for (int i = 0; i < 4; i++)
				r.next();
			String host = r.nextString(); // the client's address, or "SHM|||||<timeout>" for shared memory
			r.next();
			autoCommit = r.nextInt() == 1;
			int isolation = r.nextInt();
			features = r.nextInt() & 1;
			if (kerberos == null && (!user.equals(u) || !password.equals(p))) {
				w.add("Access Denied");
				return false;
			}
			String namespace = ns == null ? "" : ns.toUpperCase();
			if (!namespaces.contains(namespace)) {
				w.add("Namespace " + ns + " does not exist");
				return false;
			}
			db = DriverManager.getConnection("jdbc:h2:mem:" + dbPrefix + namespace + ";DB_CLOSE_DELAY=-1");
			db.setAutoCommit(autoCommit);
			if (isolation != 0)
				db.setTransactionIsolation(isolation);
			// a third version part keeps the minor version a number before "|installDir"
			w.add("CyvoDex IRIS stand-in Version 2026.1" + (installDir == null ? "" : ".0|" + installDir));
			if (installDir != null && host.startsWith("SHM|"))
				shm = new SharedMemorySegment(Path.of(installDir, "xdevshm." + job));
			w.add(1);
			w.add(0);
			w.add(Connection.TRANSACTION_READ_UNCOMMITTED | Connection.TRANSACTION_READ_COMMITTED
					| Connection.TRANSACTION_REPEATABLE_READ | Connection.TRANSACTION_SERIALIZABLE);
			w.add(job);
			w.add(0);
			w.add(features);
			return true;
		}

		/**
		 * After the login reply to a client that asked for shared memory: a client that attached
		 * closes its TCP socket and the session goes on over the segment; one that could not attach
		 * goes on over TCP.
		 */
		private void useSharedMemory() throws IOException {
			int first = in.read();
			if (first < 0) {
				in = new DataInputStream(shm.getInputStream());
				out = shm.getOutputStream();
			} else {
				shm.close();
				shm = null;
				in = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) first }), in));
			}
		}

		private void resetSession() {
			try {
				db.rollback();
				db.setAutoCommit(true);
			} catch (SQLException e) {
			}
			autoCommit = true;
			closeCursors();
		}

		private void cancel(String jobNumber, int cursor) throws SQLException {
			Session s = sessions.get(jobNumber);
			Cursor c = s == null ? null : s.cursors.get(cursor);
			if (c != null && c.statement != null)
				c.statement.cancel();
		}

		private void closeCursors() {
			for (Integer k : new ArrayList<Integer>(cursors.keySet()))
				closeCursor(k);
		}

		private void closeCursor(int id) {
			Cursor c = cursors.remove(id);
			try {
				if (c != null && c.statement != null)
					c.statement.close();
				if (c != null)
					closeResults(c);
			} catch (SQLException e) {
			}
		}

		/** Closes the rows of a procedure's call and the result sets its output values gave. */
		private void closeResults(Cursor c) throws SQLException {
			if (c.call != null && c.rows != null)
				c.rows.close();
			for (String oref : c.orefs) {
				Cursor o = results.remove(oref);
				if (o.rows != null)
					o.rows.close();
			}
			c.orefs.clear();
		}

		/** SQL sent as BufferWrite.setSQLText writes it: a chunk count and chunks, or one empty string. */
		private String sqlText(ListCodec.Reader r) {
			if (r.peekType() != 4)
				return r.nextString();
			StringBuilder sb = new StringBuilder();
			for (int n = r.nextInt(); n > 0; n--)
				sb.append(r.nextString());
			return sb.toString();
		}

		private boolean isQuery(String sql) {
			String s = sql.trim().toUpperCase();
			while (s.startsWith("("))
				s = s.substring(1).trim();
			return s.startsWith("SELECT") || s.startsWith("WITH");
		}

		private void prepare(int id, String sql, ListCodec.Writer w) throws SQLException {
			closeCursor(id);
			Cursor c = new Cursor();
			c.sql = sql;
			c.statement = db.prepareStatement(sql);
			cursors.put(id, c);
			if (features != 0)
				w.add(features).add(sharding.shardedInsert(sql) ? 1 : 0).add(0).add(0);
			if (isQuery(sql))
				columnInfo(c.statement.getMetaData(), w);
			parameterInfo(c, w);
		}

		private void parameterInfo(Cursor c, ListCodec.Writer w) throws SQLException {
			ParameterMetaData pm = c.statement.getParameterMetaData();
			int n = pm.getParameterCount();
			c.types = new int[n];
			w.add(n);
			for (int i = 1; i <= n; i++) {
				int type = parameterType(pm, i);
				c.types[i - 1] = type;
				w.add(type);
				w.add(pm.getPrecision(i));
				w.add(pm.getScale(i));
				w.add(pm.isNullable(i));
				w.add(null);
			}
		}

		/** A parameter's type as the driver writes it: NUMERIC for DECIMAL. */
		private int parameterType(ParameterMetaData pm, int i) throws SQLException {
			int type = pm.getParameterType(i);
			return type == Types.DECIMAL ? Types.NUMERIC : streamType(type);
		}

		/** Large objects are the protocol's long types. */
		private int streamType(int type) {
			return type == Types.CLOB || type == Types.NCLOB ? Types.LONGVARCHAR : type == Types.BLOB ? Types.LONGVARBINARY : type;
		}

		private void columnInfo(ResultSetMetaData m, ListCodec.Writer w) throws SQLException {
			int n = m == null ? 0 : m.getColumnCount();
			w.add(n);
			for (int i = 1; i <= n; i++) {
				w.add(m.getColumnName(i));
				w.add(m.getColumnLabel(i));
				w.add(streamType(m.getColumnType(i)));
				w.add(m.getColumnTypeName(i));
				w.add(m.getColumnClassName(i));
				w.add(m.getPrecision(i));
				w.add(m.getScale(i));
				w.add(m.isNullable(i));
				w.add(m.getColumnDisplaySize(i));
				w.add(m.getTableName(i));
				w.add(m.getSchemaName(i));
				w.add((m.isAutoIncrement(i) ? 1 : 0) | (m.isCaseSensitive(i) ? 2 : 0) | (m.isCurrency(i) ? 4 : 0)
						| (m.isSigned(i) ? 8 : 0) | (m.isReadOnly(i) ? 16 : 0) | (m.isSearchable(i) ? 32 : 0));
			}
		}

		/** Reads a parameter count and binds that many values. */
		private void bind(PreparedStatement ps, int[] types, ListCodec.Reader r) throws SQLException {
			int n = r.nextInt();
			for (int i = 1; i <= n; i++)
				bindValue(ps, i, types == null || i > types.length ? Types.VARCHAR : types[i - 1], r.next());
		}

		private void bindValue(PreparedStatement ps, int i, int type, Object v) throws SQLException {
			v = natives.streams.bound(type, v);
			if (v == null || v == ListCodec.UNDEFINED)
				ps.setNull(i, type == Types.LONGVARCHAR ? Types.CLOB : type == Types.LONGVARBINARY ? Types.BLOB : type);
			else if (v instanceof byte[] && (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY))
				ps.setBytes(i, (byte[]) v);
			else if (v instanceof byte[] || v instanceof String)
				ps.setString(i, ListCodec.text(v));
			else
				ps.setObject(i, v);
		}

		private boolean rowsDone;

		private void query(int id, ListCodec.Reader r, ListCodec.Writer w, boolean all) throws SQLException {
			Cursor c = cursors.get(id);
			if (c == null)
				throw new CursorLost();
			if (c.rows != null)
				c.rows.close();
			bind(c.statement, c.types, r);
			c.statement.setQueryTimeout(r.nextInt());
			c.statement.setMaxRows(r.nextInt());
			c.rows = c.statement.executeQuery();
			fetch(c, w, all);
		}

		/** Writes the next rows of the cursor: up to the prefetch size, or all. */
		private void fetch(Cursor c, ListCodec.Writer w, boolean all) throws SQLException {
			rowsDone = true;
			if (c == null || c.rows == null)
				return;
			ResultSetMetaData m = c.rows.getMetaData();
			int n = m.getColumnCount();
			while (all || w.size() < prefetch) {
				if (!c.rows.next()) {
					c.rows.close();
					c.rows = null;
					return;
				}
				for (int i = 1; i <= n; i++)
					w.add(value(c.rows, i, m.getColumnType(i)));
			}
			rowsDone = false;
		}

		/** A column value as the driver reads it: dates and times as JDBC escape text, large objects as stream handles. */
		private Object value(ResultSet rs, int i, int type) throws SQLException {
			if (type == Types.CLOB || type == Types.NCLOB || type == Types.BLOB)
				return natives.streams.rowValue(rs, i, type);
			switch (type) {
				case Types.DATE:
				case Types.TIME:
					return rs.getString(i);
				case Types.TIMESTAMP:
					return rs.getTimestamp(i);
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.BLOB:
					return rs.getBytes(i);
				case Types.CLOB:
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					return rs.getString(i);
				default:
					Object o = rs.getObject(i);
					return o instanceof Number || o instanceof Boolean || o == null ? o : o.toString();
			}
		}

		private void update(int id, ListCodec.Reader r, ListCodec.Writer w) throws SQLException {
			Cursor c = cursors.get(id);
			if (c == null)
				throw new CursorLost();
			String keyColumn = ListCodec.text(r.next());
			r.next();
			int sets = r.nextInt();
			int n = r.nextInt();
			PreparedStatement ps = keyColumn == null ? c.statement : keyStatement(c.sql, keyColumn);
			c.keys = new ArrayList<Object[]>();
			for (int j = 0; j < sets; j++) {
				for (int i = 1; i <= n; i++)
					bindValue(ps, i, i <= c.types.length ? c.types[i - 1] : Types.VARCHAR, r.next());
				try {
					w.add(ps.executeUpdate());
					dirty = true;
					if (keyColumn != null)
						collectKeys(c, ps);
				} catch (SQLException e) {
					if (sets == 1)
						throw e;
					lastError = e.getMessage();
					w.add(Statement.EXECUTE_FAILED);
				}
			}
			if (ps != c.statement)
				ps.close();
		}

		private PreparedStatement keyStatement(String sql, String keyColumn) throws SQLException {
			if (keyColumn.equals("-1"))
				return db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			if (keyColumn.chars().allMatch(Character::isDigit))
				return db.prepareStatement(sql, new int[] { Integer.parseInt(keyColumn) });
			return db.prepareStatement(sql, new String[] { keyColumn });
		}

		private void collectKeys(Cursor c, Statement s) throws SQLException {
			try (ResultSet k = s.getGeneratedKeys()) {
				ResultSetMetaData m = k.getMetaData();
				ListCodec.Writer info = new ListCodec.Writer();
				columnInfo(m, info);
				c.keyColumns = info.toByteArray();
				while (k.next()) {
					Object[] row = new Object[m.getColumnCount()];
					for (int i = 0; i < row.length; i++)
						row[i] = value(k, i + 1, m.getColumnType(i + 1));
					c.keys.add(row);
				}
			}
		}

		private void keys(Cursor c, ListCodec.Writer w) throws SQLException {
			if (c == null || c.keyColumns == null) {
				w.add(0);
				return;
			}
			w.raw(c.keyColumns);
			for (Object[] row : c.keys)
				for (Object v : row)
					w.add(v);
		}

		private void direct(int id, ListCodec.Reader r, ListCodec.Writer w, boolean all) throws SQLException {
			closeCursor(id);
			Cursor c = new Cursor();
			c.sql = sqlText(r);
			c.statement = db.prepareStatement(c.sql);
			cursors.put(id, c);
			bind(c.statement, null, r);
			c.statement.setQueryTimeout(r.nextInt());
			c.statement.setMaxRows(r.nextInt());
			c.rows = c.statement.executeQuery();
			columnInfo(c.rows.getMetaData(), w);
			fetch(c, w, all);
		}

		private void directUpdate(int id, ListCodec.Reader r, ListCodec.Writer w) throws SQLException {
			closeCursor(id);
			Cursor c = new Cursor();
			c.sql = sqlText(r);
			List<Object> values = new ArrayList<Object>();
			for (int n = r.nextInt(); n > 0; n--)
				values.add(r.next());
			int timeout = r.nextInt();
			String keyColumn = ListCodec.text(r.next());
			c.statement = keyColumn == null ? db.prepareStatement(c.sql) : keyStatement(c.sql, keyColumn);
			cursors.put(id, c);
			for (int i = 0; i < values.size(); i++)
				bindValue(c.statement, i + 1, Types.VARCHAR, values.get(i));
			c.statement.setQueryTimeout(timeout);
			w.add(c.statement.executeUpdate());
			dirty = true;
			if (keyColumn != null) {
				c.keys = new ArrayList<Object[]>();
				collectKeys(c, c.statement);
			}
		}

		/**
		 * SP: a CALL. With a return value the client counts one more parameter, slot 0, which
		 * gets the first column of the call's result; a call that returns rows otherwise is a query.
		 */
		private void prepareCall(int id, String sql, boolean returnValue, ListCodec.Writer w) throws SQLException {
			closeCursor(id);
			Cursor c = new Cursor();
			c.sql = sql;
			c.call = StoredProcedures.of(sql, returnValue);
			if (c.call != null) {
				cursors.put(id, c);
				c.call.describe(w);
				return;
			}
			c.statement = db.prepareStatement(sql);
			c.returnValue = returnValue;
			cursors.put(id, c);
			ResultSetMetaData m = c.statement.getMetaData();
			boolean rows = m != null && m.getColumnCount() > 0;
			w.add(returnValue || !rows ? 0 : 1);
			ParameterMetaData pm = c.statement.getParameterMetaData();
			c.types = new int[pm.getParameterCount()];
			w.add(c.types.length + (returnValue ? 1 : 0));
			if (returnValue) {
				w.add(rows ? m.getColumnType(1) : Types.VARCHAR).add(rows ? m.getPrecision(1) : 0).add(rows ? m.getScale(1) : 0);
				w.add(ResultSetMetaData.columnNullable).add(null).add(5);
			}
			for (int i = 1; i <= c.types.length; i++) {
				c.types[i - 1] = parameterType(pm, i);
				w.add(c.types[i - 1]).add(pm.getPrecision(i)).add(pm.getScale(i)).add(pm.isNullable(i)).add(null).add(1);
			}
		}

		private Cursor cursor(int id) {
			Cursor c = cursors.get(id);
			if (c == null)
				throw new CursorLost();
			return c;
		}

		/** Reads a parameter count and that many values; binds those of the call, past a return value slot. */
		private int bindCall(Cursor c, ListCodec.Reader r) throws SQLException {
			List<Object> values = new ArrayList<Object>();
			for (int n = r.nextInt(); n > 0; n--)
				values.add(r.next());
			int slot = c.returnValue ? 1 : 0;
			for (int i = 0; i < c.types.length; i++)
				bindValue(c.statement, i + 1, c.types[i], values.get(i + slot));
			return values.size();
		}

		/** The value the call returned: the first column of its first row. */
		private Object returned(Statement s) throws SQLException {
			try (ResultSet rs = s.getResultSet()) {
				return rs.next() ? value(rs, 1, rs.getMetaData().getColumnType(1)) : null;
			}
		}

		/**
		 * Runs the call of a stand-in procedure with the parameters read and writes its output
		 * values, a result set as the oref it is kept under; a query's rows become the cursor's.
		 */
		private void callProcedure(Cursor c, ListCodec.Reader r, ListCodec.Writer w) throws SQLException {
			closeResults(c);
			List<Object> values = new ArrayList<Object>();
			for (int n = r.nextInt(); n > 0; n--)
				values.add(r.next());
			for (Object v : c.call.run(db, values)) {
				if (!(v instanceof ResultSet)) {
					w.add(v);
					continue;
				}
				Cursor o = new Cursor();
				o.rows = (ResultSet) v;
				String oref = ++nextResult + "@ResultSet";
				results.put(oref, o);
				c.orefs.add(oref);
				w.oref(oref);
			}
			c.rows = c.call.rows;
		}

		/** SQ: output values (none but slot 0 has one, and a query call has no return value), column info, rows. */
		private void callQuery(int id, ListCodec.Reader r, ListCodec.Writer w) throws SQLException {
			Cursor c = cursor(id);
			if (c.rows != null)
				c.rows.close();
			if (c.call != null) {
				callProcedure(c, r, w);
				columnInfo(c.rows.getMetaData(), w);
				fetch(c, w, false);
				return;
			}
			int slots = bindCall(c, r);
			c.statement.setQueryTimeout(r.nextInt());
			c.statement.setMaxRows(r.nextInt());
			c.rows = c.statement.executeQuery();
			for (int i = 0; i < slots; i++)
				w.add(null);
			columnInfo(c.rows.getMetaData(), w);
			fetch(c, w, false);
		}

		/** SU: the sets; then the output values of the last (the return value in slot 0) and a count per set. */
		private void callUpdate(int id, ListCodec.Reader r, ListCodec.Writer w) throws SQLException {
			Cursor c = cursor(id);
			if (c.call != null) {
				int sets = r.nextInt();
				ListCodec.Writer out = new ListCodec.Writer();
				for (int j = 0; j < sets; j++) {
					out = new ListCodec.Writer();
					callProcedure(c, r, out);
				}
				w.raw(out.toByteArray());
				for (int j = 0; j < sets; j++)
					w.add(0);
				return;
			}
			List<Integer> counts = new ArrayList<Integer>();
			Object ret = null;
			int slots = 0;
			for (int j = r.nextInt(); j > 0; j--) {
				slots = bindCall(c, r);
				boolean rows = c.statement.execute();
				if (rows)
					ret = returned(c.statement);
				counts.add(rows ? 0 : c.statement.getUpdateCount());
				dirty = true;
			}
			for (int i = 0; i < slots; i++)
				w.add(i == 0 && c.returnValue ? ret : null);
			for (Integer n : counts)
				w.add(n);
		}

		/** DS: sql, int has return value, parameters, timeout, max rows; output values, then rows or a count. */
		private void directCall(int id, ListCodec.Reader r, ListCodec.Writer w) throws SQLException {
			closeCursor(id);
			Cursor c = new Cursor();
			c.sql = sqlText(r);
			c.returnValue = r.nextInt() != 0;
			c.call = StoredProcedures.of(c.sql, c.returnValue);
			if (c.call != null) {
				cursors.put(id, c);
				rowsDone = true;
				callProcedure(c, r, w);
				if (c.rows == null) {
					w.add(0).add(0);
					return;
				}
				w.add(1);
				columnInfo(c.rows.getMetaData(), w);
				fetch(c, w, false);
				return;
			}
			c.statement = db.prepareStatement(c.sql);
			c.types = new int[c.statement.getParameterMetaData().getParameterCount()];
			Arrays.fill(c.types, Types.VARCHAR);
			cursors.put(id, c);
			int slots = bindCall(c, r);
			c.statement.setQueryTimeout(r.nextInt());
			c.statement.setMaxRows(r.nextInt());
			rowsDone = true;
			boolean rows = c.statement.execute();
			Object ret = null;
			if (rows && c.returnValue) {
				ret = returned(c.statement);
				rows = false;
			}
			for (int i = 0; i < slots; i++)
				w.add(i == 0 && c.returnValue ? ret : null);
			w.add(rows ? 1 : 0);
			if (!rows) {
				w.add(Math.max(c.statement.getUpdateCount(), 0));
				return;
			}
			c.rows = c.statement.getResultSet();
			columnInfo(c.rows.getMetaData(), w);
			fetch(c, w, false);
		}

		/** DD: SQL of the MSSQL (1) or Sybase (2) dialect, run in H2's MSSQLServer mode. */
		private void dialect(int id, ListCodec.Reader r, ListCodec.Writer w) throws SQLException {
			closeCursor(id);
			r.nextInt();
			Cursor c = new Cursor();
			c.sql = sqlText(r);
			try (Statement mode = db.createStatement()) {
				mode.execute("SET MODE MSSQLServer");
				try {
					c.statement = db.prepareStatement(c.sql);
				} finally {
					mode.execute("SET MODE REGULAR");
				}
			}
			cursors.put(id, c);
			c.statement.setQueryTimeout(r.nextInt());
			c.statement.setMaxRows(r.nextInt());
			rowsDone = true;
			if (!c.statement.execute()) {
				w.add(0).add(Math.max(c.statement.getUpdateCount(), 0));
				dirty = true;
				return;
			}
			c.rows = c.statement.getResultSet();
			w.add(1);
			columnInfo(c.rows.getMetaData(), w);
			fetch(c, w, false);
		}

		private void batch(ListCodec.Reader r, ListCodec.Writer w) throws SQLException {
			try (Statement s = db.createStatement()) {
				for (int n = r.nextInt(); n > 0; n--) {
					String sql = sqlText(r);
					try {
						w.add(s.executeUpdate(sql));
						dirty = true;
					} catch (SQLException e) {
						lastError = e.getMessage();
						w.add(Statement.EXECUTE_FAILED);
					}
				}
			}
		}

		/** A catalog tag: the matching DatabaseMetaData call with the arguments in order. */
		private boolean catalog(String tag, ListCodec.Reader r, ListCodec.Writer w) throws SQLException {
			DatabaseMetaData md = db.getMetaData();
			ResultSet rs;
			switch (tag) {
				case "TA": {
					String c = str(r), s = str(r), t = str(r);
					String[] types = null;
					if (r.peekType() != -2) {
						types = new String[r.nextInt()];
						for (int i = 0; i < types.length; i++)
							types[i] = r.nextString();
					} else {
						r.next();
					}
					rs = md.getTables(c, s, t, types);
					break;
				}
				case "CO": rs = md.getColumns(str(r), str(r), str(r), str(r)); break;
				case "PK": rs = md.getPrimaryKeys(str(r), str(r), str(r)); break;
				case "IK": rs = md.getImportedKeys(str(r), str(r), str(r)); break;
				case "EK": rs = md.getExportedKeys(str(r), str(r), str(r)); break;
				case "CR": rs = md.getCrossReference(str(r), str(r), str(r), str(r), str(r), str(r)); break;
				case "II": rs = md.getIndexInfo(str(r), str(r), str(r), r.nextInt() != 0, r.nextInt() != 0); break;
				case "PR": rs = md.getProcedures(str(r), str(r), str(r)); break;
				case "PC": rs = md.getProcedureColumns(str(r), str(r), str(r), str(r)); break;
				case "SC": rs = md.getSchemas(str(r), str(r)); break;
				case "CA": rs = md.getCatalogs(); break;
				case "TT": rs = md.getTableTypes(); break;
				case "TI": rs = md.getTypeInfo(); break;
				case "BR": rs = md.getBestRowIdentifier(str(r), str(r), str(r), r.nextInt(), r.nextInt() != 0); break;
				case "VC": rs = md.getVersionColumns(str(r), str(r), str(r)); break;
				case "CP": rs = md.getColumnPrivileges(str(r), str(r), str(r), str(r)); break;
				case "TP": rs = md.getTablePrivileges(str(r), str(r), str(r)); break;
				case "UT": {
					String c = str(r), s = str(r), t = str(r);
					int[] types = null;
					if (r.peekType() != -2) {
						types = new int[r.nextInt()];
						for (int i = 0; i < types.length; i++)
							types[i] = r.nextInt();
					} else {
						r.next();
					}
					rs = md.getUDTs(c, s, t, types);
					break;
				}
				case "SY": rs = md.getSuperTypes(str(r), str(r), str(r)); break;
				case "SL": rs = md.getSuperTables(str(r), str(r), str(r)); break;
				case "AT": rs = md.getAttributes(str(r), str(r), str(r), str(r)); break;
				case "FC": rs = md.getFunctionColumns(str(r), str(r), str(r), str(r)); break;
				case "FN": rs = md.getFunctions(str(r), str(r), str(r)); break;
				case "CF": rs = md.getClientInfoProperties(); break;
				case "CH": rs = md.getPseudoColumns(str(r), str(r), str(r), str(r)); break;
				default: return false;
			}
			try {
				ResultSetMetaData m = rs.getMetaData();
				columnInfo(m, w);
				while (rs.next())
					for (int i = 1; i <= m.getColumnCount(); i++)
						w.add(value(rs, i, m.getColumnType(i)));
			} finally {
				rs.close();
			}
			return true;
		}

		private String str(ListCodec.Reader r) {
			return ListCodec.text(r.next());
		}
	}

	/** The client used a cursor this server does not know. */
	private static final class CursorLost extends RuntimeException {
	}

	static int le(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	static void setLe(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}
}
