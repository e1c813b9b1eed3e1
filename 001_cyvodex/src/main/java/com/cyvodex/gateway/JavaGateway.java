package com.cyvodex.gateway;

import com.cyvodex.jdbc.BufferRO;
import com.cyvodex.jdbc.BufferWrite;
import com.cyvodex.jdbc.Device;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISList;
import com.cyvodex.jdbc.IRISOREF;
import com.cyvodex.jdbc.IRISObject;
import com.cyvodex.jdbc.InStream;
import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.jdbc.LogFileStream;
import com.cyvodex.jdbc.OutStream;
import com.cyvodex.jdbcgateway.JDBCGateway;
import com.cyvodex.jdbcgateway.JDBCGatewayHelper;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.CodeSource;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Java gateway: serves the requests that a database server sends over a connection, by
 * reflection on Java objects it keeps for the server, by the JDBC gateway and by the proxy
 * generator. {@code main} runs it as a server process, one thread and one IRISConnection per
 * accepted server connection; every client connection also gets one, lazily, per thread, for the
 * requests the server sends while the client waits for a reply (InStream).
 *
 * <h2>Messages</h2>
 * Headers as in the list codec (14 bytes: body length, count, statement id, tag). The server's
 * requests have even counts, or count 0 for Y4 and YQ; each reply (tag as below, statement id 0)
 * carries the count of its request. Bodies are list elements. Any failure replies <b>Y5</b>,
 * body: error text ("java.lang.IllegalStateException: message"; for a failed call the exception
 * the Java code threw).
 * <ul>
 * <li><b>Y0</b> create: oref (OREF element, or string), Java class name, argument count n, n
 *     arguments. A public constructor of n parameters makes the object, kept under the oref.
 *     Reply Y0, empty.</li>
 * <li><b>Y1</b> invoke: target, method name, argument count (-1: all the elements that follow),
 *     arguments. The target is an oref (an object kept for the server: instance methods) or a
 *     Java class name string (static methods). Reply Y1: the return value (absent when the Java
 *     method is void), then per argument a flag, 1 followed by its value again for an array
 *     argument (the Java code may have changed it), 0 for others, then the post-invoke data: the
 *     output that the call printed but could not send through %WriteOutput (string, or null).</li>
 * <li><b>Y2</b> get field: target, "get" + field name. Reply Y2: the value.</li>
 * <li><b>Y3</b> set field: target, "set" + field name, value. Reply Y3, empty.</li>
 * <li><b>Y4</b> ping, no body. Reply Y4, no body.</li>
 * <li><b>Y6</b> release: orefs separated by commas (as %ReleaseObjects takes them). The gateway
 *     forgets those objects. Reply Y6, empty.</li>
 * <li><b>Y7</b> generate proxies: Java class name [, exclusions: class names, or package
 *     prefixes ending in ".", comma separated]. The class, its public supertypes and the types of
 *     its public signatures get proxy classes, except arrays, java.lang.Object, the data types of
 *     TypeMap and the exclusions. Reply Y7: 1 if the class was generated, else 0. While it
 *     generates, the gateway sends the server, with the count of the Y7 request:
 *     <ul>
 *     <li><b>YU</b> up to date?: server class name, time stamp (the class's class file or jar,
 *         ISO-8601). Reply (count as sent, code 0): 1 if that class exists with parameter
 *         IMPORTTIMESTAMP equal to the time stamp, else 0.</li>
 *     <li><b>YL</b> load: server class name, the class definition as XML (XMLClassGenerator).
 *         Reply (count as sent, code 0): 1.</li>
 *     </ul></li>
 * <li><b>Y8</b> JDBC gateway: message id, arguments (JDBCGatewayHelper). Reply Y8: its result.
 *     One JDBCGateway per session.</li>
 * <li><b>YQ</b> shut down, no body. Reply YQ, no body; the connection closes and, in a gateway
 *     process, the process exits (process exit handlers run).</li>
 * </ul>
 * The gateway also sends <b>Y9</b> (IRISConnection) with the count of the request being served,
 * to get an oref for a Java object it returns. A reply to YU, YL or Y9 may instead be "error" and
 * a message, which fails the request. Java code called by a request calls the server as a client
 * does (odd counts: SYSIO, GI on its first GatewayContext.getConnection(), %WriteOutput for what
 * it prints); the server may send further requests before replying, served the same way.
 *
 * <h2>Values</h2>
 * Strings, integers (Long), decimals (BigDecimal) and doubles map to the Java type of the
 * parameter or field; an empty element is null (0 or false for primitives); dates, times and
 * timestamps are JDBC escape text; byte[] is one binary string, char[] one string, other arrays a
 * list element holding the items; an OREF element is the Java object kept under it, or an
 * IRISObject for a server object. Returned: null and "" as an empty element, the types
 * ListWriter.setObject writes as such, arrays as above, IRISObjects as their oref, other objects
 * as an OREF, from Y9 the first time. Overloads are chosen by argument count, then by the first
 * whose parameters take the values without conversion, then with (numbers from text, text from
 * numbers).
 */
public class JavaGateway {

	/// Tag of a JDBC gateway request and its reply.
	public static final byte[] MESSAGE_JDBC_GATEWAY = {'Y', '8'};
	static final byte[] MESSAGE_ERROR = {'Y', '5'};
	static final byte[] MESSAGE_PROXY_UP_TO_DATE = {'Y', 'U'};
	static final byte[] MESSAGE_PROXY_LOAD = {'Y', 'L'};

	/// Gateway session threads by thread id: true while serving a request, false while waiting.
	public static Map<Long,Boolean> activeThreadStatus = new ConcurrentHashMap<Long,Boolean>();

	/// Set by main: a shutdown request then ends the process.
	private static boolean isGatewayProcess = false;

	private static final Set<String> DATA_TYPES = TypeMap.getIRISTypes().keySet();

	private static final Map<Class<?>,Class<?>> WRAPPERS = new HashMap<Class<?>,Class<?>>();
	static {
		WRAPPERS.put(boolean.class, Boolean.class);
		WRAPPERS.put(byte.class, Byte.class);
		WRAPPERS.put(short.class, Short.class);
		WRAPPERS.put(int.class, Integer.class);
		WRAPPERS.put(long.class, Long.class);
		WRAPPERS.put(float.class, Float.class);
		WRAPPERS.put(double.class, Double.class);
		WRAPPERS.put(char.class, Character.class);
	}

	/// Classes the proxy generator has handled on this gateway, by name.
	Map<String,String> alreadyGenerated = new HashMap<String,String>();

	private final IRISConnection connection;
	private final ClassLoader classLoader;
	// created on first use
	private JDBCGateway jdbcGateway;
	private InStream callbackIn;
	private OutStream callbackOut;
	// exclusions and count of the generate request being served
	private List<String> exclusions = Collections.emptyList();
	private int generateCount;
	private boolean shutdownRequested = false;

	public JavaGateway(IRISConnection conn) {
		connection = conn;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		classLoader = (loader != null) ? loader : JavaGateway.class.getClassLoader();
	}

	/// Starts the gateway server: {@code JavaGateway <port> [logfile]}. Port 0 takes a free port;
	/// the port is printed once the gateway listens, on loopback only, for the server on this machine.
	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 2) {
			System.err.println("Usage: java com.cyvodex.gateway.JavaGateway <port> [logfile]");
			System.exit(1);
		}
		LogFileStream logFile = (args.length > 1) ? new LogFileStream(args[1]) : null;
		ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 0, InetAddress.getLoopbackAddress());
		isGatewayProcess = true;
		Runtime.getRuntime().addShutdownHook(new Thread(GatewayEvent::invokeGatewayProcessExitHandlers));
		System.out.println("JavaGateway listening on port " + listener.getLocalPort());
		System.setOut(new JGPrintStream(System.out));
		while (true) {
			Socket socket = listener.accept();
			new Thread(() -> runSession(socket, logFile), "JavaGateway-" + socket.getPort()).start();
		}
	}

	/// One server connection, on its own thread.
	private static void runSession(Socket socket, LogFileStream logFile) {
		try {
			socket.setTcpNoDelay(true);
			IRISConnection conn = new IRISConnection();
			conn.isGateway = true;
			conn.skipDC = true;
			conn.initializationRequiredForXDBC = true;
			if (logFile != null) {
				conn.setLogFile(logFile);
			}
			new Device(conn, socket);
			conn.inMessage = new InStream(conn);
			conn.outMessage = new OutStream(conn);
			JavaGateway gateway = new JavaGateway(conn);
			conn.setGateway(gateway);
			GatewayContext.setConnection(conn);
			gateway.run();
		}
		catch (Exception e) {
			LogFileStream.log(logFile, " <<>> Gateway session failed: " + e);
			try {
				socket.close();
			}
			catch (Exception e1) {
			}
		}
	}

	/// Serves the requests of this gateway's connection until it closes.
	private void run() {
		long thread = Thread.currentThread().getId();
		activeThreadStatus.put(thread, false);
		if (System.out instanceof JGPrintStream) {
			((JGPrintStream) System.out).register();
		}
		try {
			while (!connection.isClosed()) {
				InStream in = connection.inMessage;
				in.readMessage();
				activeThreadStatus.put(thread, true);
				serve(in, in.wire.Header.getError());
				activeThreadStatus.put(thread, false);
			}
		}
		catch (SQLException e) {
			log(" <<>> Gateway session ended: " + e.getMessage());
		}
		finally {
			if (System.out instanceof JGPrintStream) {
				((JGPrintStream) System.out).unregister();
			}
			if (jdbcGateway != null) {
				jdbcGateway.closeAll();
			}
			GatewayEvent.invokeGatewayThreadExitHandlers();
			activeThreadStatus.remove(thread);
			try {
				connection.close();
			}
			catch (SQLException e) {
			}
			GatewayContext.setConnection(null);
			if (shutdownRequested && isGatewayProcess) {
				System.exit(0);
			}
		}
	}

	/// Serves the server's request that arrived while a reply was awaited; functionCode is its
	/// tag as the header's error field holds it ('Y' | second character << 8).
	public void dispatchReentrancy(InStream in, int functionCode) throws SQLException {
		IRISConnection previous = GatewayContext.getConnection(false);
		GatewayContext.setConnection(connection);
		try {
			serve(in, functionCode);
		}
		finally {
			GatewayContext.setConnection(previous);
		}
	}

	/// Serves the request held in in.wire and sends the reply with its count.
	private void serve(InStream in, int functionCode) throws SQLException {
		BufferRO request = in.wire;
		int count = request.Header.getCount();
		byte[] tag = {(byte) functionCode, (byte) (functionCode >> 8)};
		OutStream out = new OutStream(connection);
		boolean shutdown = false;
		try {
			if (tag[0] != 'Y') {
				throw new SQLException("Unknown gateway request: " + (char) tag[0] + (char) tag[1]);
			}
			switch (tag[1]) {
			case '0':
				create(request);
				out.wire.writeHeader(tag);
				break;
			case '1':
				invoke(request, out.wire, tag, count);
				break;
			case '2':
				getField(request, out.wire, tag, count);
				break;
			case '3':
				setField(request);
				out.wire.writeHeader(tag);
				break;
			case '4':
				out.wire.writeHeader(tag);
				break;
			case '6':
				release(request);
				out.wire.writeHeader(tag);
				break;
			case '7':
				boolean generated = generate(request, count);
				out.wire.writeHeader(tag);
				out.wire.set(generated);
				break;
			case '8':
				JDBCGatewayHelper.processMessage(jdbcGateway(), request, out.wire, connection.getLogFile());
				break;
			case 'Q':
				out.wire.writeHeader(tag);
				shutdown = true;
				break;
			default:
				throw new SQLException("Unknown gateway request: Y" + (char) tag[1]);
			}
		}
		catch (InvocationTargetException e) {
			error(out.wire, e.getCause());
		}
		catch (Exception | LinkageError e) {
			error(out.wire, e);
		}
		out.send(count);
		if (shutdown) {
			shutdownRequested = true;
			connection.close();
		}
	}

	private void error(BufferWrite reply, Throwable e) throws SQLException {
		log(" <<>> Request failed: " + e);
		reply.writeHeader(MESSAGE_ERROR);
		reply.set(e.toString());
	}

	// ******************************************************************************
	//  requests
	// ******************************************************************************

	private void create(BufferRO request) throws Exception {
		String oref = oref(request.getObjectWithAsciiZero(true));
		Class<?> clazz = loadClass(request.getString());
		int[] offsets = argumentOffsets(request, request.getInt());
		List<Constructor<?>> candidates = new ArrayList<Constructor<?>>();
		for (Constructor<?> constructor : clazz.getConstructors()) {
			if (constructor.getParameterCount() == offsets.length) {
				candidates.add(constructor);
			}
		}
		Object[][] args = new Object[1][];
		Constructor<?> constructor = (Constructor<?>) choose(candidates, request, offsets, args, clazz.getName());
		connection.registry_NetRemoteObject_insert(oref, constructor.newInstance(args[0]), clazz);
	}

	private void invoke(BufferRO request, BufferWrite reply, byte[] tag, int count) throws Exception {
		Object target = request.getObjectWithAsciiZero(true);
		Object instance = instance(target);
		Class<?> clazz = targetClass(target, instance);
		String name = request.getString();
		int[] offsets = argumentOffsets(request, request.getInt());
		List<Method> candidates = new ArrayList<Method>();
		for (Method method : clazz.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == offsets.length
					&& (instance != null || Modifier.isStatic(method.getModifiers()))) {
				candidates.add(method);
			}
		}
		Object[][] args = new Object[1][];
		Method method = callable((Method) choose(candidates, request, offsets, args, clazz.getName() + "." + name));
		Object result = method.invoke(instance, args[0]);
		reply.writeHeader(tag);
		if (method.getReturnType() != void.class) {
			writeValue(reply, result, count);
		}
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++) {
			reply.set(types[i].isArray());
			if (types[i].isArray()) {
				writeValue(reply, args[0][i], count);
			}
		}
		reply.set(bufferedOutput());
	}

	private void getField(BufferRO request, BufferWrite reply, byte[] tag, int count) throws Exception {
		Object target = request.getObjectWithAsciiZero(true);
		Object instance = instance(target);
		Field field = targetClass(target, instance).getField(request.getString().substring(3));
		Object value = field.get(instance);
		reply.writeHeader(tag);
		writeValue(reply, value, count);
	}

	private void setField(BufferRO request) throws Exception {
		Object target = request.getObjectWithAsciiZero(true);
		Object instance = instance(target);
		Field field = targetClass(target, instance).getField(request.getString().substring(3));
		field.set(instance, readValue(request, field.getType(), false, new HashMap<String,Object>()));
	}

	private void release(BufferRO request) throws SQLException {
		String orefs = request.getString();
		if (orefs == null) {
			return;
		}
		for (String oref : orefs.split(",")) {
			if (!oref.isEmpty()) {
				connection.registry_NetRemoteObject_remove_by_oref(oref);
			}
		}
	}

	private boolean generate(BufferRO request, int count) throws Exception {
		String className = request.getString();
		String excluded = request.isEnd() ? null : request.getString();
		exclusions = new ArrayList<String>();
		if (excluded != null) {
			for (String name : excluded.split(",")) {
				if (!name.trim().isEmpty()) {
					exclusions.add(name.trim());
				}
			}
		}
		generateCount = count;
		return new Generator(this).generate(className, count);
	}

	private JDBCGateway jdbcGateway() {
		if (jdbcGateway == null) {
			jdbcGateway = new JDBCGateway();
		}
		return jdbcGateway;
	}

	// ******************************************************************************
	//  class loading and proxy generation (Generator)
	// ******************************************************************************

	public Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, classLoader);
	}

	/// The class loader of this gateway: the context class loader of the thread that made it.
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	void log(String message) {
		connection.writeToLog(message);
	}

	/// True for classes that get no proxy: arrays, java.lang.Object, data types and the
	/// exclusions of the generate request.
	boolean exclude(String className) {
		if (className.startsWith("[") || className.equals("java.lang.Object") || DATA_TYPES.contains(className)) {
			return true;
		}
		for (String excluded : exclusions) {
			if (excluded.endsWith(".") ? className.startsWith(excluded) : className.equals(excluded)) {
				return true;
			}
		}
		return false;
	}

	/// Names of the public types in the public signatures (fields, constructors, methods)
	/// declared by the class, array types by their element type, without excluded ones.
	List<String> getDependencies(Class<?> clazz) {
		Set<String> names = new LinkedHashSet<String>();
		for (Field field : clazz.getDeclaredFields()) {
			if (Modifier.isPublic(field.getModifiers())) {
				addDependency(names, field.getType(), clazz);
			}
		}
		for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
			if (Modifier.isPublic(constructor.getModifiers())) {
				for (Class<?> type : constructor.getParameterTypes()) {
					addDependency(names, type, clazz);
				}
			}
		}
		for (Method method : clazz.getDeclaredMethods()) {
			if (Modifier.isPublic(method.getModifiers())) {
				addDependency(names, method.getReturnType(), clazz);
				for (Class<?> type : method.getParameterTypes()) {
					addDependency(names, type, clazz);
				}
			}
		}
		return new ArrayList<String>(names);
	}

	private void addDependency(Set<String> names, Class<?> type, Class<?> clazz) {
		while (type.isArray()) {
			type = type.getComponentType();
		}
		if (!type.isPrimitive() && type != clazz && Modifier.isPublic(type.getModifiers()) && !exclude(type.getName())) {
			names.add(type.getName());
		}
	}

	/// Asks the server (YU) whether the proxy of the class is current. Returns null if it is,
	/// else the time stamp the new proxy gets as IMPORTTIMESTAMP.
	String upToDate(String className, String name, int sequenceNumber) throws Exception {
		String timestamp = timestamp(loadClass(className));
		Object current = callServer(MESSAGE_PROXY_UP_TO_DATE, sequenceNumber, TypeMap.getIRISClassName(className), timestamp);
		if ("1".equals(String.valueOf(current))) {
			log(" <<>> Up to date: " + name);
			return null;
		}
		return timestamp;
	}

	/// Sends the server (YL) the XML definition of a proxy class to load.
	void loadCOSClass(String className, String serverClassName, String xml) throws Exception {
		callServer(MESSAGE_PROXY_LOAD, generateCount, serverClassName, xml);
		log(" <<>> Loaded: " + className + " as " + serverClassName);
	}

	/// Last change of the class: its class file, or the jar holding it (0 when unknown).
	private static String timestamp(Class<?> clazz) throws Exception {
		long modified = 0;
		CodeSource source = clazz.getProtectionDomain().getCodeSource();
		if (source != null && source.getLocation() != null && source.getLocation().getProtocol().equals("file")) {
			File file = new File(source.getLocation().toURI());
			if (file.isDirectory()) {
				file = new File(file, clazz.getName().replace('.', '/') + ".class");
			}
			modified = file.lastModified();
		}
		return Instant.ofEpochMilli(modified).toString();
	}

	/// Sends the server a message with the count of the request being served and returns the
	/// first element of its reply.
	private Object callServer(byte[] tag, int sequenceNumber, String... values) throws SQLException {
		synchronized (connection.messageCount) {
			OutStream out = callbackOut();
			InStream in = callbackIn();
			out.wire.writeHeader(tag);
			for (String value : values) {
				out.wire.set(value);
			}
			out.send(sequenceNumber);
			in.readMessage(sequenceNumber);
			Object result = in.wire.getObject();
			if ("error".equals(result)) {
				throw new SQLException(in.wire.getString());
			}
			return result;
		}
	}

	private InStream callbackIn() {
		if (callbackIn == null) {
			callbackIn = new InStream(connection);
		}
		return callbackIn;
	}

	private OutStream callbackOut() {
		if (callbackOut == null) {
			callbackOut = new OutStream(connection);
		}
		return callbackOut;
	}

	// ******************************************************************************
	//  targets, arguments and values
	// ******************************************************************************

	private static String oref(Object element) {
		return (element instanceof IRISOREF) ? ((IRISOREF) element).oref : (String) element;
	}

	/// The object an OREF target names, or null for a class name target.
	private Object instance(Object target) throws SQLException {
		if (!(target instanceof IRISOREF)) {
			return null;
		}
		Object instance = connection.registry_NetRemoteObject_get_object_from_oref(((IRISOREF) target).oref);
		if (instance == null) {
			throw new SQLException("Unknown object: " + ((IRISOREF) target).oref);
		}
		return instance;
	}

	/// The class an object is kept as (see Utility.castAs), or the class a class name target names.
	private Class<?> targetClass(Object target, Object instance) throws ClassNotFoundException {
		if (instance == null) {
			return loadClass((String) target);
		}
		Type type = connection.registry_NetRemoteObject_get_type_from_oref(((IRISOREF) target).oref);
		return (type instanceof Class) ? (Class<?>) type : instance.getClass();
	}

	/// A public method of a class that is not public, as a public supertype declares it, so that
	/// it can be called (e.g. hasNext of a private Iterator class).
	private static Method callable(Method method) {
		Deque<Class<?>> types = new ArrayDeque<Class<?>>();
		types.add(method.getDeclaringClass());
		while (!types.isEmpty()) {
			Class<?> type = types.poll();
			if (Modifier.isPublic(type.getModifiers()) && type.getModule().isExported(type.getPackageName())) {
				try {
					return type.getMethod(method.getName(), method.getParameterTypes());
				}
				catch (NoSuchMethodException e) {
				}
			}
			if (type.getSuperclass() != null) {
				types.add(type.getSuperclass());
			}
			types.addAll(Arrays.asList(type.getInterfaces()));
		}
		return method;
	}

	/// Offsets of the arguments that follow; a count of -1 takes all remaining elements.
	private static int[] argumentOffsets(ListReader request, int count) throws SQLException {
		List<Integer> offsets = new ArrayList<Integer>();
		while ((count < 0) ? !request.isEnd() : offsets.size() < count) {
			offsets.add(request.getOffsetThenNext());
		}
		int[] result = new int[offsets.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = offsets.get(i);
		}
		return result;
	}

	/// The first candidate whose parameters take the arguments, first without conversions, then
	/// with; args[0] gets the argument values.
	private Executable choose(List<? extends Executable> candidates, ListReader request, int[] offsets, Object[][] args, String name) throws Exception {
		if (candidates.isEmpty()) {
			throw new NoSuchMethodException(name + " with " + offsets.length + " arguments");
		}
		Map<String,Object> objects = new HashMap<String,Object>();
		Exception mismatch = null;
		for (boolean strict : new boolean[] {true, false}) {
			for (Executable candidate : candidates) {
				try {
					Class<?>[] types = candidate.getParameterTypes();
					Object[] values = new Object[types.length];
					for (int i = 0; i < types.length; i++) {
						request.jump(offsets[i]);
						values[i] = readValue(request, types[i], strict, objects);
					}
					args[0] = values;
					return candidate;
				}
				catch (IllegalArgumentException | SQLException e) {
					mismatch = e;
				}
			}
		}
		throw mismatch;
	}

	/// Reads the next element as a value of the type; objects maps the orefs met in this request
	/// to their objects, so each is looked up once.
	private Object readValue(ListReader in, Class<?> type, boolean strict, Map<String,Object> objects) throws SQLException {
		if (type == byte[].class) {
			return in.getByteArray();
		}
		if (type == char[].class) {
			String text = in.getString();
			if (strict && text != null) {
				throw mismatch(text, type);
			}
			return (text == null) ? null : text.toCharArray();
		}
		if (type.isArray()) {
			ListReader items = in.getInnerList();
			if (items == null) {
				return null;
			}
			int n = items.count();
			Object array = Array.newInstance(type.getComponentType(), n);
			for (int i = 0; i < n; i++) {
				Array.set(array, i, readValue(items, type.getComponentType(), strict, objects));
			}
			return array;
		}
		Object value = in.getObjectWithAsciiZero(true);
		if (value instanceof IRISOREF) {
			String oref = ((IRISOREF) value).oref;
			if (!objects.containsKey(oref)) {
				objects.put(oref, connection.registry_map_oref_to_object(oref));
			}
			value = objects.get(oref);
		}
		return convert(value, type, strict);
	}

	/// A decoded element (null, Long, BigDecimal, Double, String or an object) as the type.
	private static Object convert(Object value, Class<?> type, boolean strict) {
		Class<?> t = type.isPrimitive() ? WRAPPERS.get(type) : type;
		if (value == null) {
			if (!type.isPrimitive()) {
				return null;
			}
			if (strict) {
				throw mismatch(null, type);
			}
			value = 0L;
		}
		if (t.isInstance(value)) {
			return value;
		}
		if (value instanceof String) {
			String text = (String) value;
			if (t == Character.class && text.length() == 1) {
				return text.charAt(0);
			}
			if (t == Date.class) {
				return Date.valueOf(text);
			}
			if (t == Time.class) {
				return Time.valueOf(text);
			}
			if (t == Timestamp.class) {
				return Timestamp.valueOf(text);
			}
			if (strict) {
				throw mismatch(value, type);
			}
			if (t == Boolean.class && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))) {
				return Boolean.valueOf(text);
			}
			value = new BigDecimal(text.trim());
		}
		else if (!(value instanceof Number)) {
			throw mismatch(value, type);
		}
		else if (t == String.class && !strict) {
			return value.toString();
		}
		Number number = (Number) value;
		boolean integral = (value instanceof Long);
		if (t == Long.class && (integral || !strict)) {
			return number.longValue();
		}
		if (t == Integer.class && (integral || !strict) && (!integral || fits(number, Integer.MIN_VALUE, Integer.MAX_VALUE))) {
			return number.intValue();
		}
		if (t == Short.class && (integral || !strict) && (!integral || fits(number, Short.MIN_VALUE, Short.MAX_VALUE))) {
			return number.shortValue();
		}
		if (t == Byte.class && (integral || !strict) && (!integral || fits(number, Byte.MIN_VALUE, Byte.MAX_VALUE))) {
			return number.byteValue();
		}
		if (t == Boolean.class && (integral || !strict)) {
			return number.doubleValue() != 0;
		}
		if (t == Double.class) {
			return number.doubleValue();
		}
		if (t == Float.class) {
			return number.floatValue();
		}
		if (t == BigDecimal.class) {
			return (value instanceof BigDecimal) ? value : new BigDecimal(value.toString());
		}
		if (t == BigInteger.class) {
			return (value instanceof BigDecimal) ? ((BigDecimal) value).toBigInteger() : new BigDecimal(value.toString()).toBigInteger();
		}
		throw mismatch(value, type);
	}

	private static boolean fits(Number number, long min, long max) {
		long v = number.longValue();
		return v >= min && v <= max;
	}

	private static IllegalArgumentException mismatch(Object value, Class<?> type) {
		return new IllegalArgumentException("Cannot pass " + value + " as " + type.getName());
	}

	/// Writes a value for the server: see Values above. count is that of the request served, for Y9.
	private void writeValue(ListWriter wire, Object value, int count) throws SQLException {
		if (value == null || "".equals(value) || (value instanceof byte[] && ((byte[]) value).length == 0)) {
			wire.setNull();
		}
		else if (value.getClass().isArray() && !(value instanceof byte[]) && !(value instanceof char[])) {
			ListWriter items = new ListWriter(64, connection.connectionInfo);
			for (int i = 0; i < Array.getLength(value); i++) {
				writeValue(items, Array.get(value, i), count);
			}
			wire.set(items);
		}
		else if (isDataValue(value)) {
			wire.setObject(value);
		}
		else {
			String oref = connection.registry_NetRemoteObject_IRISObject_get_oref_from_object(value);
			if (oref == null) {
				oref = connection.registry_map_object_to_oref(callbackIn(), callbackOut(), "%Net.Remote.Object", value, value.getClass(), count);
			}
			if (oref == null) {
				throw new SQLException("Unable to map object: " + value);
			}
			wire.setOref(oref);
		}
	}

	/// The values ListWriter.setObject writes as data (or, for IRISObject, as its oref).
	private static boolean isDataValue(Object value) {
		return value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Short
				|| value instanceof Byte || value instanceof Boolean || value instanceof Double || value instanceof Float
				|| value instanceof BigDecimal || value instanceof BigInteger || value instanceof byte[] || value instanceof char[]
				|| value instanceof Character || value instanceof java.util.Date || value instanceof LocalDate
				|| value instanceof LocalTime || value instanceof LocalDateTime || value instanceof UUID
				|| value instanceof IRISList || value instanceof IRISObject;
	}

	/// Output this thread printed but could not send to the server, or null.
	private static String bufferedOutput() {
		if (System.out instanceof JGPrintStream && ((JGPrintStream) System.out).wasWrittenTo()) {
			return ((JGPrintStream) System.out).getBufferContents();
		}
		return null;
	}
}
