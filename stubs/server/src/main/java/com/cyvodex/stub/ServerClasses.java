package com.cyvodex.stub;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the server classes and routines that the callers invoke through IRIS and
 * IRISObject, and for the object store of one session. A stand-in cannot run server code; it
 * serves these, computing their results here:
 * <ul>
 * <li>%SYSTEM.Version.GetVersion(); %SYSTEM.Status.GetErrorText(status).
 * <li>%Net.Remote.Gateway.%ReleaseObjects(orefs) releases the references listed (comma
 * separated) and returns the orefs of the objects that are gone (comma separated);
 * %WriteOutput(text...) writes to standard output.
 * <li>%GlobalBinaryStream, %GlobalCharacterStream: %New(); Write(data), Read(len), Rewind();
 * properties Size, AtEnd.
 * <li>%ArrayOfDataTypes: %New(); SetAt(value, key), GetAt(key), Count(), Next(key) (keys in
 * subscript order; "" before the first and after the last).
 * <li>Sample.Person: %New([name[, age]]); properties Name, Age, Friend (an object); Greet(greeting),
 * Birthday() (adds a year, returns the age), Validate() (a status).
 * <li>Cloud.Settings, the settings of a production item as the cloud adapters read them (their
 * irisHandle): %New(); any property, set by the caller (unset: null); CreateInboundInput(input)
 * returns a new Cloud.Input whose property Input is the given object. Cloud.Host, a business
 * host: %New(); any property (%ConfigName, %WaitForNextCallInterval); property Inputs, an
 * %ArrayOfDataTypes to which ProcessInput(input) adds each input under the keys 1, 2, ...
 * <li>Routine Sample: $$Sum^Sample(n...), $$Divide^Sample(a, b, .remainder) (integer quotient),
 * do Swap^Sample(.a, .b), $$Reverse^Sample(list).
 * </ul>
 * Objects are keyed by oref ("n@class"); each oref sent to the client counts one reference, and
 * %ReleaseObjects gives them back. A status is the integer 1 (OK) or the text "0 " + message. A
 * result "" is sent as an empty 8-bit element. The reply to a value call is the result, then the
 * by-reference arguments in order; to a void call, only those.
 */
final class ServerClasses {
	/** As the login reply gives it. */
	private static final String VERSION = "CyvoDex IRIS stand-in Version 2026.1";

	private static final class Obj {
		final String cls;
		final String oref;
		int refs;
		final Map<String, Object> props = new HashMap<String, Object>();
		/** stream data; a binary stream holds one char per byte */
		final StringBuilder data = new StringBuilder();
		int pos;
		final TreeMap<Object, Object> array = new TreeMap<Object, Object>(Globals.COLLATION);

		Obj(String cls, String oref) {
			this.cls = cls;
			this.oref = oref;
		}
	}

	private final Map<String, Obj> objects = new HashMap<String, Obj>();
	private int nextOref = 1;

	/** A call opcode of NativeSession: 8/26 routine, 11/12 class method, 27/28 method, 29/30 property. */
	void call(int op, ListCodec.Reader r, ListCodec.Writer w) {
		boolean instance = op >= 27;
		Obj target = instance ? object(r.next()) : null;
		String owner = instance ? null : r.nextString();
		String member = r.nextString();
		if (op == 29) {
			value(w, getProperty(target, member));
			return;
		}
		if (op == 30) {
			setProperty(target, member, arg(r));
			return;
		}
		int n = r.nextInt();
		Object[] args = new Object[n];
		boolean[] byRef = new boolean[n];
		for (int i = 0; i < n; i++) {
			args[i] = arg(r);
			byRef[i] = r.byRef;
		}
		Object result = instance ? method(target, member, args)
				: op == 8 || op == 26 ? routine(owner, member, args) : classMethod(owner, member, args);
		if (op == 8 || op == 11 || op == 27)
			value(w, result);
		for (int i = 0; i < n; i++)
			if (byRef[i])
				value(w, args[i]);
	}

	private Object arg(ListCodec.Reader r) {
		Object v = r.next();
		if (r.lastType == 25 || r.lastType == 26)
			return object(v);
		return v == ListCodec.UNDEFINED ? null : v;
	}

	private Obj object(Object oref) {
		Obj o = objects.get(ListCodec.text(oref));
		if (o == null)
			throw NativeSession.fail("Invalid oref " + ListCodec.text(oref));
		return o;
	}

	private void value(ListCodec.Writer w, Object v) {
		if (v instanceof Obj) {
			Obj o = (Obj) v;
			objects.put(o.oref, o);
			o.refs++;
			w.oref(o.oref);
		} else {
			w.add("".equals(v) ? new byte[0] : v);
		}
	}

	private Obj create(String cls) {
		return new Obj(cls, nextOref++ + "@" + cls);
	}

	private static String text(Object v) {
		String s = ListCodec.text(v);
		return s == null ? "" : s;
	}

	private static String text(Object[] a, int i) {
		return text(i < a.length ? a[i] : null);
	}

	private Object classMethod(String cls, String method, Object[] a) {
		if (cls.equals(ShardingManager.CLASS))
			return ShardingManager.SESSION.get().classMethod(method, a);
		if (cls.equals(RemoteObjects.OBJECT) || cls.equals(RemoteObjects.CALLBACK))
			return RemoteObjects.classMethod(cls, method, a, this::create, o -> ((Obj) o).oref, this::object);
		switch (cls + "." + method) {
			case "%SYSTEM.Version.GetVersion":
				// A fixed string: IRIS reports the version of the server actually running.
				return VERSION;
			case "%SYSTEM.Status.GetErrorText": {
				String status = text(a, 0);
				// This stub takes the status as "0 " plus the plain message and returns that
				// message as it stands. In IRIS the part after "0 " is an encoded list, and
				// GetErrorText formats an error number and message from it.
				return status.startsWith("0 ") ? status.substring(2) : "";
			}
			case "%Net.Remote.Gateway.%ReleaseObjects": {
				StringBuilder gone = new StringBuilder();
				for (String oref : text(a, 0).split(",")) {
					Obj o = objects.get(oref);
					if (o != null && --o.refs <= 0) {
						objects.remove(oref);
						gone.append(oref).append(',');
					}
				}
				return gone.toString();
			}
			case "%Net.Remote.Gateway.%WriteOutput":
				for (int i = 0; i < a.length; i++)
					System.out.print(text(a, i));
				System.out.flush();
				return null;
			case "%GlobalBinaryStream.%New":
			case "%GlobalCharacterStream.%New":
			case "%ArrayOfDataTypes.%New":
			case "Cloud.Settings.%New":
				return create(cls);
			case "Cloud.Host.%New": {
				Obj o = create(cls);
				o.props.put("Inputs", create("%ArrayOfDataTypes"));
				return o;
			}
			case "Sample.Person.%New": {
				Obj o = create(cls);
				o.props.put("Name", a.length > 0 ? a[0] : null);
				o.props.put("Age", a.length > 1 ? a[1] : null);
				return o;
			}
			default:
				throw NativeSession.fail("Class method " + cls + "." + method + " does not exist");
		}
	}

	private Object method(Obj o, String method, Object[] a) {
		switch (o.cls + "." + method) {
			case "%GlobalBinaryStream.Write": {
				byte[] b = a.length > 0 && a[0] instanceof byte[] ? (byte[]) a[0] : text(a, 0).getBytes(StandardCharsets.UTF_8);
				o.data.append(new String(b, StandardCharsets.ISO_8859_1));
				return 1L;
			}
			case "%GlobalCharacterStream.Write":
				o.data.append(text(a, 0));
				return 1L;
			case "%GlobalBinaryStream.Read":
			case "%GlobalCharacterStream.Read": {
				int len = a.length > 0 && a[0] != null ? NativeSession.number(a[0]).intValue() : 32000;
				String part = o.data.substring(o.pos, Math.min(o.data.length(), o.pos + len));
				o.pos += part.length();
				return o.cls.equals("%GlobalBinaryStream") ? part.getBytes(StandardCharsets.ISO_8859_1) : part;
			}
			case "%GlobalBinaryStream.Rewind":
			case "%GlobalCharacterStream.Rewind":
				o.pos = 0;
				return 1L;
			case "%ArrayOfDataTypes.SetAt":
				o.array.put(Globals.subscript(a.length > 1 ? a[1] : null), a[0]);
				return 1L;
			case "%ArrayOfDataTypes.GetAt": {
				Object v = o.array.get(Globals.subscript(a.length > 0 ? a[0] : null));
				return v == null ? "" : v;
			}
			case "%ArrayOfDataTypes.Count":
				return (long) o.array.size();
			case "%ArrayOfDataTypes.Next": {
				Object key = a.length == 0 || a[0] == null ? null : Globals.subscript(a[0]);
				Object next = key == null ? (o.array.isEmpty() ? null : o.array.firstKey()) : o.array.higherKey(key);
				return next == null ? "" : Globals.external(next);
			}
			case "Cloud.Settings.CreateInboundInput": {
				Obj input = create("Cloud.Input");
				input.props.put("Input", a.length > 0 ? a[0] : null);
				if (input.props.get("Input") instanceof Obj)
					((Obj) input.props.get("Input")).refs++; // the input holds it: not gone when the client releases it
				return input;
			}
			case "Cloud.Host.ProcessInput": {
				Obj inputs = (Obj) o.props.get("Inputs");
				inputs.array.put(Globals.subscript((long) inputs.array.size() + 1), a.length > 0 ? a[0] : null);
				return 1L;
			}
			case "Sample.Person.Greet":
				return text(a, 0) + ", " + text(o.props.get("Name")) + "!";
			case "Sample.Person.Birthday": {
				Object age = NativeSession.canonical(NativeSession.number(o.props.get("Age")).add(BigDecimal.ONE));
				o.props.put("Age", age);
				return age;
			}
			case "Sample.Person.Validate": {
				if (text(o.props.get("Name")).isEmpty())
					return "0 Sample.Person: Name is required";
				if (NativeSession.number(o.props.get("Age")).signum() < 0)
					return "0 Sample.Person: Age must not be negative";
				return 1L;
			}
			default:
				throw NativeSession.fail("Method " + method + " of " + o.cls + " does not exist");
		}
	}

	private Object getProperty(Obj o, String name) {
		boolean stream = o.cls.equals("%GlobalBinaryStream") || o.cls.equals("%GlobalCharacterStream");
		if (stream && name.equals("Size"))
			return (long) o.data.length();
		if (stream && name.equals("AtEnd"))
			return o.pos >= o.data.length();
		if (o.cls.equals("Sample.Person") && (name.equals("Name") || name.equals("Age") || name.equals("Friend")))
			return o.props.get(name);
		if (o.cls.startsWith("Cloud."))
			return o.props.get(name);
		throw NativeSession.fail("Property " + name + " of " + o.cls + " does not exist");
	}

	private void setProperty(Obj o, String name, Object v) {
		if (o.cls.startsWith("Cloud.")) {
			o.props.put(name, v);
			return;
		}
		if (!o.cls.equals("Sample.Person") || !(name.equals("Name") || name.equals("Age") || name.equals("Friend")))
			throw NativeSession.fail("Property " + name + " of " + o.cls + " cannot be set");
		if (name.equals("Friend") && v != null && !(v instanceof Obj))
			throw NativeSession.fail("Friend must be an object");
		o.props.put(name, v);
	}

	private Object routine(String label, String routine, Object[] a) {
		switch (label + "^" + routine) {
			case "qsetpart^%apiSQL":
				return ShardingManager.SESSION.get().qsetpart(a);
			case "Sum^Sample": {
				BigDecimal sum = BigDecimal.ZERO;
				for (Object v : a)
					sum = sum.add(NativeSession.number(v));
				return NativeSession.canonical(sum);
			}
			case "Divide^Sample": {
				BigDecimal divisor = NativeSession.number(a.length > 1 ? a[1] : null);
				if (divisor.signum() == 0)
					throw NativeSession.fail("Division by zero");
				BigDecimal[] qr = NativeSession.number(a[0]).divideAndRemainder(divisor);
				if (a.length > 2)
					a[2] = NativeSession.canonical(qr[1]);
				return NativeSession.canonical(qr[0]);
			}
			case "Swap^Sample": {
				Object t = a[0];
				a[0] = a[1];
				a[1] = t;
				return null;
			}
			case "Reverse^Sample": {
				byte[] list = a.length > 0 && a[0] instanceof byte[] ? (byte[]) a[0] : new byte[0];
				ListCodec.Reader r = new ListCodec.Reader(list, 0, list.length);
				List<byte[]> elements = new ArrayList<byte[]>();
				while (!r.atEnd()) {
					int start = r.pos;
					r.next();
					elements.add(java.util.Arrays.copyOfRange(list, start, r.pos));
				}
				Collections.reverse(elements);
				ListCodec.Writer out = new ListCodec.Writer();
				for (byte[] e : elements)
					out.raw(e);
				return out.toByteArray();
			}
			default:
				throw NativeSession.fail("Routine " + label + "^" + routine + " does not exist");
		}
	}
}
