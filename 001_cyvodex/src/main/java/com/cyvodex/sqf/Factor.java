package com.cyvodex.sqf;

import java.io.Serializable;

/**
 * One target of a sharded statement: the query to run and the address that serves it.
 */
public final class Factor implements Serializable {

	/** Serial Version */
	private static final long serialVersionUID = 1L;

	public final String query;
	public final Address address;

	/**
	 * Both values are stored as given, without checks.
	 */
	public Factor(String query, Address address) {
		this.query = query;
		this.address = address;
	}

	@Override
	public String toString() {
		// Address, a space, then the query; a null address prints as "null".
		return address + " " + query;
	}
}
