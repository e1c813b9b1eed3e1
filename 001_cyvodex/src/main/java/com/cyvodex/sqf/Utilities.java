package com.cyvodex.sqf;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers of the sharding classes: failing, logging, clamping and the local host name.
 */
public final class Utilities {

	private Utilities() {
	}

	/**
	 * Throws an IllegalArgumentException with the formatted message.
	 */
	public static void fail(String fmt, Object... args) {
		// Always throws, though declared void; a caller that needs a value must still return or
		// throw after the call.
		throw new IllegalArgumentException(format(fmt, args));
	}

	/**
	 * Logs the formatted message at FINE level, so it is quiet unless the logger is set to show it.
	 */
	public static void log(String fmt, Object... args) {
		// The message is formatted before the level is checked.
		LOG.log(Level.FINE, format(fmt, args));
	}

	public static int clamp(int low, int value, int high) {
		// Returns low whenever low > high: clamp(0, 7, 3) is 3, but clamp(5, 1, 3) is 5.
		return Math.max(low, Math.min(value, high));
	}

	/**
	 * Returns the canonical name of the local host, or "localhost" when it cannot be found.
	 */
	public static String hostname() {
		try {
			// May need a reverse lookup; when none succeeds, the address text comes back instead
			// of a name.
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	// Messages may hold a literal '%' (server class names, server text): with no args the text is
	// used as it is; when the format is not valid, the text is followed by the args.
	private static String format(String fmt, Object... args) {
		if (args.length == 0) {
			return fmt;
		}
		try {
			return String.format(fmt, args);
		} catch (IllegalFormatException e) {
			return fmt + " " + Arrays.toString(args);
		}
	}

	private static final Logger LOG = Logger.getLogger("com.cyvodex.sqf");
}
