package com.cyvodex.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the server side of the native API (the driver's IRIS class) in one session, and
 * hands the stream tags to StreamStore and calls to ServerClasses. A SYSIO request has opcode +
 * 0xC240 in the tag bytes; its body is the reference (global name, or class or label and member,
 * or oref and member), an argument count where IRIS writes one, the subscripts or arguments and
 * the opcode's extras. The reply's error field is 0xCA00 + rc: rc 0 with the result elements, or
 * rc and one string element, the message. Where the client code leaves the bodies open:
 * <ul>
 * <li>rc 1009: undefined node (GET_NODE; the client gives null); rc 1: any other failure.
 * <li>ORDER at the end of the level: a null subscript (and a null value with flag 1).
 * <li>LOCK mode: shared when it holds 'S', else exclusive; the timeout is in seconds, null waits
 * without limit; a lock not granted in time fails with rc 1.
 * <li>Transactions: a level counter; global changes made in a transaction are journaled and undone
 * by TROLLBACK (all levels) or TROLLBACK_ONE (the innermost). SQL work is not affected.
 * <li>GET_SUBNODES: the children of the node in order, for each its subscript (flag 2) and value
 * (flag 1, null when it has none) as in ORDER; the elements follow a bodiless reply header and end
 * with the bytes 2, 255, as the client reads them (UNFRAMED).
 * <li>XEP (448) and SYSIO_STOP get no reply, as the client reads none.
 * </ul>
 * Ending the session undoes an open transaction and releases its locks.
 */
final class NativeSession {
	/** dispatch results besides an error field: not a tag of this class; a request without reply. */
	static final int NOT_HANDLED = -1;
	static final int NO_REPLY = -2;
	/** set in a dispatch result whose body goes unframed after a bodiless header */
	static final int UNFRAMED = 0x10000;
	private static final int SYSIO = 0xC240;
	private static final int OK = 0xCA00;
	private static final int UNDEFINED = 1009;
	private static final int FAILED = 1;

	/** A request the server refuses: rc and message go back to the client. */
	static final class Failure extends RuntimeException {
		final int rc;

		Failure(int rc, String message) {
			super(message);
			this.rc = rc;
		}
	}

	final StreamStore streams = new StreamStore();
	private final ServerClasses classes = new ServerClasses();
	private Globals globals;
	private int level;
	private final List<Integer> marks = new ArrayList<Integer>();
	/** {key, previous value} of each global change made in a transaction */
	private final List<Object[]> journal = new ArrayList<Object[]>();

	static Failure fail(String message) {
		return new Failure(FAILED, message);
	}

	/** Handles a SYSIO request or stream tag: the error field to reply with, or NOT_HANDLED / NO_REPLY. */
	int dispatch(Connection db, String tag, ListCodec.Reader r, ListCodec.Writer w) throws SQLException {
		if (tag.equals("Y9"))
			return javaObject(r, w);
		int op = (tag.charAt(0) | tag.charAt(1) << 8) - SYSIO;
		if (op < 0 || op > 448)
			return streams.dispatch(tag, r, w);
		if (op == 0 || op == 448)
			return NO_REPLY;
		if (db == null)
			throw new SQLException("Not logged in");
		if (globals == null)
			globals = Globals.of(db.getCatalog());
		ListCodec.Writer out = new ListCodec.Writer();
		try {
			sysio(op, r, out);
		} catch (Failure e) {
			w.add(e.getMessage());
			return OK + e.rc;
		} catch (RuntimeException | InterruptedException e) {
			w.add(e.toString());
			return OK + FAILED;
		}
		w.raw(out.toByteArray());
		return op == 10 ? OK | UNFRAMED : OK;
	}

	/**
	 * Y9, a Java object of the client (1, class): a new object of that class (%Net.Remote.Object,
	 * RemoteObjects) stands for it. Reply, code 0: its oref, or "error" and the message.
	 */
	private int javaObject(ListCodec.Reader r, ListCodec.Writer w) {
		r.next();
		byte[] call = new ListCodec.Writer().add(r.nextString()).add("%New").add(0).toByteArray();
		try {
			classes.call(11, new ListCodec.Reader(call, 0, call.length), w);
		} catch (Failure e) {
			w.add("error").add(e.getMessage());
		}
		return 0;
	}

	/** Undoes an open transaction and releases the locks of the session. */
	void close() {
		undo(0);
		if (globals != null)
			globals.unlockAll(this);
	}

	private void sysio(int op, ListCodec.Reader r, ListCodec.Writer w) throws InterruptedException {
		switch (op) {
			case 1: { // GET_NODE
				List<Object> key = reference(r, false);
				byte[] v = globals.get(key);
				if (v == null)
					throw new Failure(UNDEFINED, "Undefined node " + Globals.name(key));
				w.raw(v);
				break;
			}
			case 2: { // SET_NODE
				List<Object> key = reference(r, false);
				int start = r.pos;
				r.next();
				byte[] v = java.util.Arrays.copyOfRange(r.buf, start, r.pos);
				changed(key, globals.set(key, v));
				break;
			}
			case 3: // KILL_NODE
				for (Map.Entry<List<Object>, byte[]> e : globals.kill(reference(r, false)).entrySet())
					changed(e.getKey(), e.getValue());
				break;
			case 5: { // ORDER: flags 2 subscript, +1 value, +4 reverse
				List<Object> key = reference(r, true);
				int flags = r.nextInt();
				if (key.size() < 2)
					throw fail("No subscript to order on " + Globals.name(key));
				List<Object> next = globals.next(key, (flags & 4) != 0);
				w.add(next == null ? null : Globals.external(next.get(next.size() - 1)));
				if ((flags & 1) != 0) {
					byte[] v = next == null ? null : globals.get(next);
					if (v == null)
						w.add(null);
					else
						w.raw(v);
				}
				break;
			}
			case 6: { // INCREMENT
				List<Object> key = reference(r, false);
				BigDecimal by = number(r.next());
				synchronized (globals) {
					byte[] old = globals.get(key);
					Object sum = canonical(number(old == null ? null : new ListCodec.Reader(old, 0, old.length).next()).add(by));
					changed(key, globals.set(key, new ListCodec.Writer().add(sum).toByteArray()));
					w.add(sum);
				}
				break;
			}
			case 9: { // DATA
				List<Object> key = reference(r, false);
				w.add(globals.data(key));
				break;
			}
			case 10: { // GET_SUBNODES
				List<Object> key = reference(r, false);
				int flags = r.nextInt();
				key.add(null);
				while ((key = globals.next(key, false)) != null) {
					if ((flags & 2) != 0)
						w.add(Globals.external(key.get(key.size() - 1)));
					if ((flags & 1) != 0) {
						byte[] v = globals.get(key);
						if (v == null)
							w.add(null);
						else
							w.raw(v);
					}
				}
				w.raw(new byte[] { 2, (byte) 0xFF });
				break;
			}
			case 14: { // LOCK
				List<Object> key = reference(r, false);
				String mode = ListCodec.text(r.next());
				Object timeout = r.next();
				globals.lock(this, key, mode != null && mode.contains("S"), timeout == null ? -1 : number(timeout).longValue());
				break;
			}
			case 15: { // UNLOCK
				List<Object> key = reference(r, false);
				String mode = ListCodec.text(r.next());
				globals.unlock(this, key, mode != null && mode.contains("S"));
				break;
			}
			case 16: // UNLOCK_ALL
				globals.unlockAll(this);
				break;
			case 17: // TSTART
				// Only global changes are journaled. SQL statements run on the same connection
				// stay outside these transactions, whereas IRIS undoes all database work of the
				// process on rollback.
				level++;
				marks.add(journal.size());
				break;
			case 18: // TCOMMIT
				if (level == 0)
					throw fail("No transaction to commit");
				level--;
				marks.remove(marks.size() - 1);
				if (level == 0)
					journal.clear();
				break;
			case 19: // TROLLBACK
				undo(0);
				break;
			case 20: // TROLLBACK_ONE
				if (level == 0)
					throw fail("No transaction to roll back");
				undo(level - 1);
				break;
			case 21: // GET_TLEVEL
				w.add(level);
				break;
			case 8: case 11: case 12: case 26: case 27: case 28: case 29: case 30:
				classes.call(op, r, w);
				break;
			default:
				throw fail("SYSIO operation " + op + " is not served by the stand-in");
		}
	}

	/** A global reference: name without "^", then the subscripts; ORDER may end it with null. */
	private static List<Object> reference(ListCodec.Reader r, boolean openEnd) {
		List<Object> key = new ArrayList<Object>();
		String name = r.nextString();
		if (name == null || name.isEmpty() || name.equals("^"))
			throw fail("Missing global name");
		key.add(name.startsWith("^") ? name.substring(1) : name);
		int n = r.nextInt();
		for (int i = 0; i < n; i++) {
			Object s = r.next();
			key.add(openEnd && i == n - 1 && s == null ? null : Globals.subscript(s));
		}
		return key;
	}

	private void changed(List<Object> key, byte[] previous) {
		if (level > 0)
			journal.add(new Object[] { key, previous });
	}

	/** Rolls back to the given level, undoing the changes journaled since it began. */
	@SuppressWarnings("unchecked")
	private void undo(int toLevel) {
		if (level <= toLevel)
			return;
		int mark = marks.get(toLevel);
		for (int i = journal.size() - 1; i >= mark; i--) {
			Object[] e = journal.remove(i);
			globals.restore((List<Object>) e[0], (byte[]) e[1]);
		}
		marks.subList(toLevel, marks.size()).clear();
		level = toLevel;
	}

	/** A value as a number: text is parsed, anything not numeric is 0. */
	static BigDecimal number(Object v) {
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof Double)
			return new BigDecimal(v.toString());
		if (v instanceof Number)
			return BigDecimal.valueOf(((Number) v).longValue());
		// Text counts only when all of it is a number, so "12abc" gives 0 here. ObjectScript takes
		// the leading numeric part instead and gives 12.
		try {
			return new BigDecimal(ListCodec.text(v).trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}

	/** A number as it goes to the client: Long when integral, else BigDecimal. */
	static Object canonical(BigDecimal d) {
		d = d.stripTrailingZeros();
		if (d.scale() <= 0 && d.toBigInteger().bitLength() < 64)
			return d.longValueExact();
		return d;
	}
}
