/*
 * An unchecked exception whose message Main and Runnable report alone, without a stack trace.
 */
package com.cyvodex.cloud.manager;

public class ICMException extends RuntimeException {
	private static final long serialVersionUID = -2158635187703043201L;

	public ICMException(String message) {
		super(message);
	}

	public ICMException(Throwable exception) {
		super(exception);
	}
}
