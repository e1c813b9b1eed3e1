package com.cyvodex.jdbc;

/** A reference to a server object, as a reply element of the OREF type gives it. */
public class IRISOREF {
	/**
	 * A plain public field; nothing here checks what is stored in it.
	 */
	public String oref;
}
