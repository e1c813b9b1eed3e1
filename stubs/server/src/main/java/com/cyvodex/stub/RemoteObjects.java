package com.cyvodex.stub;

import java.util.function.Function;

/**
 * Stands in for %Net.Remote.Object, the server object that stands for a Java object of the
 * client, and for a server class Sample.Callback whose method calls back into that Java object
 * while the client waits for its own request:
 * <ul>
 * <li>%Net.Remote.Object.%New(): a new object in the session's object store (ServerClasses). The
 * client asks for one with Y9 (NativeSession) and keeps its Java object under the oref.
 * <li>Sample.Callback.Invoke(object, method, args...): sends the client, on its socket with an
 * even count, Y1: the object's oref, the method name, the argument count and the arguments. The
 * first element of the Y1 reply is the Java method's return value (an oref as its object), the
 * result; a Y5 reply fails the call with its text (the Java exception).
 * </ul>
 */
final class RemoteObjects {
	static final String OBJECT = "%Net.Remote.Object";
	static final String CALLBACK = "Sample.Callback";

	/** A message the client sent back: its tag and body. */
	static final class Reply {
		final String tag;
		final ListCodec.Reader body;

		Reply(String tag, ListCodec.Reader body) {
			this.tag = tag;
			this.body = body;
		}
	}

	/** Sends the client a server-initiated message and returns its reply (DatabaseServer's session). */
	interface Client {
		Reply call(String tag, ListCodec.Writer body);
	}

	/** The client of the session served on this thread. */
	static final ThreadLocal<Client> CLIENT = new ThreadLocal<Client>();

	private RemoteObjects() {
	}

	/**
	 * A class method of OBJECT or CALLBACK; create, oref and object are those of the object store
	 * (a new object of a class, the oref of an object, the object of an oref).
	 */
	static Object classMethod(String cls, String method, Object[] a, Function<String, Object> create, Function<Object, String> oref,
			Function<Object, Object> object) {
		if (cls.equals(OBJECT) && method.equals("%New"))
			return create.apply(cls);
		if (!cls.equals(CALLBACK) || !method.equals("Invoke"))
			throw NativeSession.fail("Class method " + cls + "." + method + " does not exist");
		ListCodec.Writer w = new ListCodec.Writer().oref(oref.apply(a[0]));
		w.add(a[1]).add(a.length - 2);
		for (int i = 2; i < a.length; i++) {
			if (a[i] instanceof String || a[i] == null || a[i] instanceof Number || a[i] instanceof byte[])
				w.add(a[i]);
			else
				w.oref(oref.apply(a[i]));
		}
		Reply reply = CLIENT.get().call("Y1", w);
		if (!reply.tag.equals("Y1"))
			throw NativeSession.fail(ListCodec.text(reply.body.next()));
		Object result = reply.body.next();
		return reply.body.lastType == 25 || reply.body.lastType == 26 ? object.apply(result) : result;
	}
}
