package com.cyvodex.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the database's globals and lock table in one namespace. A node is keyed by the
 * global name and its subscripts, in collation order: numbers before strings, numbers by value,
 * strings by character (a string in canonical number form is that number); it holds its value as
 * the list element the client sent. Locks are held per session; two locks conflict when one
 * reference is a prefix of the other and they are not both shared.
 */
final class Globals {
	private static final Map<String, Globals> namespaces = new ConcurrentHashMap<String, Globals>();
	private static final Object LOW = new Object();
	private static final Object HIGH = new Object();

	/** Order of subscripts: BigDecimal, then String; LOW and HIGH bound everything. */
	static final Comparator<Object> COLLATION = (a, b) -> {
		if (a == b)
			return 0;
		if (a == LOW || b == HIGH)
			return -1;
		if (a == HIGH || b == LOW)
			return 1;
		if (a instanceof BigDecimal)
			return b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) : -1;
		return b instanceof BigDecimal ? 1 : ((String) a).compareTo((String) b);
	};

	private static final Comparator<List<Object>> KEYS = (a, b) -> {
		for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
			int c = COLLATION.compare(a.get(i), b.get(i));
			if (c != 0)
				return c;
		}
		return Integer.compare(a.size(), b.size());
	};

	private final TreeMap<List<Object>, byte[]> nodes = new TreeMap<List<Object>, byte[]>(KEYS);
	private final List<Lock> locks = new ArrayList<Lock>();

	private static final class Lock {
		final Object owner;
		final List<Object> key;
		final boolean shared;
		int count;

		Lock(Object owner, List<Object> key, boolean shared) {
			this.owner = owner;
			this.key = key;
			this.shared = shared;
		}
	}

	/** The globals of the namespace with this (server-wide unique) name. */
	static Globals of(String namespace) {
		return namespaces.computeIfAbsent(namespace, k -> new Globals());
	}

	/** A subscript as the collation compares it: a BigDecimal or a String. */
	static Object subscript(Object v) {
		if (v == null || v == ListCodec.UNDEFINED)
			throw NativeSession.fail("Null subscript");
		if (v instanceof Number)
			return NativeSession.number(v).stripTrailingZeros();
		String s = ListCodec.text(v);
		try {
			BigDecimal d = new BigDecimal(s).stripTrailingZeros();
			if (d.toPlainString().equals(s))
				return d;
		} catch (NumberFormatException e) {
			// not a number
		}
		return s;
	}

	/** A subscript as it goes back to the client: Long, BigDecimal or String. */
	static Object external(Object subscript) {
		return subscript instanceof BigDecimal ? NativeSession.canonical((BigDecimal) subscript) : subscript;
	}

	static String name(List<Object> key) {
		StringBuilder sb = new StringBuilder("^").append(key.get(0));
		for (int i = 1; i < key.size(); i++)
			sb.append(i == 1 ? "(" : ",").append(external(key.get(i))).append(i == key.size() - 1 ? ")" : "");
		return sb.toString();
	}

	private static List<Object> with(List<Object> key, Object last) {
		List<Object> k = new ArrayList<Object>(key);
		k.add(last);
		return k;
	}

	private static boolean isPrefix(List<Object> prefix, List<Object> key) {
		return prefix.size() <= key.size() && KEYS.compare(prefix, key.subList(0, prefix.size())) == 0;
	}

	synchronized byte[] get(List<Object> key) {
		return nodes.get(key);
	}

	/** Sets the node; returns its previous value, null if it had none. */
	synchronized byte[] set(List<Object> key, byte[] value) {
		return nodes.put(key, value);
	}

	/** Puts back a value a journal recorded: null removes the node. */
	synchronized void restore(List<Object> key, byte[] value) {
		if (value == null)
			nodes.remove(key);
		else
			nodes.put(key, value);
	}

	/** Removes the node and its descendants; returns what was removed. */
	synchronized Map<List<Object>, byte[]> kill(List<Object> key) {
		NavigableMap<List<Object>, byte[]> tree = nodes.subMap(key, true, with(key, HIGH), false);
		Map<List<Object>, byte[]> removed = new LinkedHashMap<List<Object>, byte[]>(tree);
		tree.clear();
		return removed;
	}

	/** 0 undefined, 1 value only, 10 descendants only, 11 both. */
	synchronized int data(List<Object> key) {
		List<Object> first = nodes.ceilingKey(with(key, LOW));
		return (nodes.containsKey(key) ? 1 : 0) + (first != null && isPrefix(key, first) ? 10 : 0);
	}

	/**
	 * The sibling after (or before) the node whose last subscript is given, null at the end of the
	 * level; a null last subscript starts from the beginning (or the end).
	 */
	synchronized List<Object> next(List<Object> key, boolean reverse) {
		List<Object> parent = key.subList(0, key.size() - 1);
		boolean start = key.get(key.size() - 1) == null;
		List<Object> k;
		if (reverse)
			k = nodes.lowerKey(start ? with(parent, HIGH) : key);
		else
			k = nodes.ceilingKey(start ? with(parent, LOW) : with(key, HIGH));
		if (k == null || k.size() <= parent.size() || !isPrefix(parent, k))
			return null;
		return new ArrayList<Object>(k.subList(0, parent.size() + 1));
	}

	/** Waits up to timeout seconds (negative: no limit) for the lock; fails when it stays taken. */
	synchronized void lock(Object owner, List<Object> key, boolean shared, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout * 1000;
		while (conflicts(owner, key, shared)) {
			long left = end - System.currentTimeMillis();
			if (timeout >= 0 && left <= 0)
				throw NativeSession.fail("Lock timeout: " + name(key) + " is locked by another session");
			wait(timeout < 0 ? 0 : left);
		}
		Lock l = find(owner, key, shared);
		if (l == null)
			locks.add(l = new Lock(owner, key, shared));
		l.count++;
	}

	synchronized void unlock(Object owner, List<Object> key, boolean shared) {
		Lock l = find(owner, key, shared);
		if (l != null && --l.count == 0)
			locks.remove(l);
		notifyAll();
	}

	synchronized void unlockAll(Object owner) {
		locks.removeIf(l -> l.owner == owner);
		notifyAll();
	}

	private Lock find(Object owner, List<Object> key, boolean shared) {
		for (Lock l : locks)
			if (l.owner == owner && l.shared == shared && KEYS.compare(l.key, key) == 0)
				return l;
		return null;
	}

	private boolean conflicts(Object owner, List<Object> key, boolean shared) {
		for (Lock l : locks)
			if (l.owner != owner && !(l.shared && shared) && (isPrefix(l.key, key) || isPrefix(key, l.key)))
				return true;
		return false;
	}
}
