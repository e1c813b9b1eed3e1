package com.cyvodex.jdbc;

/** A stream bound as a parameter value: type 0 ASCII, 1 binary, 4 character (Reader). */
class StreamWrapper {
	final Object stream;
	final int type;
	final int length;

	/**
	 * Stores the three values as given; length is not checked against the stream.
	 */
	StreamWrapper(Object stream, int type, int length) {
		this.stream = stream;
		this.type = type;
		this.length = length;
	}
}
