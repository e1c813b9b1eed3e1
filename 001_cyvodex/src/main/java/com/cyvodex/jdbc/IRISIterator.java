package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the subscripts of one level of a global, below the subscripts given, in
 * collation order; each step asks the server for the next node.
 */
public class IRISIterator implements Iterator<Object> {

	private final IRIS iris;
	private final String globalName;
	// The subscripts given plus one more: the last subscript returned, "" before the first
	private final Object[] subscripts;
	private Object next;
	private boolean fetched = false;

	IRISIterator(IRIS iris, String globalName, Object... subscripts) {
		this.iris = iris;
		this.globalName = globalName;
		// One extra slot holds the last subscript returned; "" in it asks for the first node of
		// the level.
		this.subscripts = Arrays.copyOf(subscripts, subscripts.length + 1);
		this.subscripts[subscripts.length] = "";
	}

	IRISIterator(IRIS iris, int prefetchSizeHint, String globalName, Object... subscripts) {
		// Each node comes in its own round trip, so the hint has nothing to size.
		this(iris, globalName, subscripts);
	}

	@Override
	public boolean hasNext() {
		// Only the first call after next goes to the server; further calls return the node already
		// fetched.
		if (!fetched) {
			ListItem[] node = iris.getNextNode(Boolean.FALSE, globalName, subscripts);
			try {
				next = iris.decodeObject(node[0]);
			} catch (SQLException e) {
				// Iterator methods cannot throw SQLException, so it is wrapped in an unchecked
				// exception.
				throw new RuntimeException(e);
			}
			// The level ends with a null or empty subscript.
			if ("".equals(next) || (next instanceof byte[] && ((byte[]) next).length == 0)) {
				next = null;
			}
			fetched = true;
		}
		return next != null;
	}

	/**
	 * @return the next subscript of the level.
	 */
	@Override
	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// The server finds the following node from this slot, so it must hold the subscript just
		// returned.
		subscripts[subscripts.length - 1] = next;
		fetched = false;
		return next;
	}
}
