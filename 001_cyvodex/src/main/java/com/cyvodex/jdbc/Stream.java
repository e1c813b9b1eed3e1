package com.cyvodex.jdbc;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Base of the readable streams: a server stream (RealStream) or data already held in memory
 * (FakeStream). The readers IRISInputStream and IRISReader pull from it through fetchStream.
 */
abstract class Stream {

	// 0 = ASCII, 1 = binary, 4 = character
	int streamType;
	int sqlType;
	// Total length, -1 when not available
	int size = 0;
	// Length not read yet
	int available = 0;
	// Length still allowed to be read; negative means no limit
	int maxStreamSize;
	// Length of the last read
	int consumed = 0;
	// Length asked of the server by the last read
	int requestedStreamLength = 0;
	// Receive buffer filled by InStream; RawBytesPtr is the count of bytes in it
	byte[] RawBytes = new byte[0];
	int RawBytesPtr = 0;
	boolean closed = false;

	/**
	 * maxSize 0 is stored as -1, so maxStreamSize is never 0 after construction; every other
	 * value, negative included, is kept as given.
	 */
	Stream(int streamType, int sqlType, int maxSize) {
		this.streamType = streamType;
		this.sqlType = sqlType;
		// A max size of 0 means no limit.
		maxStreamSize = (maxSize == 0) ? -1 : maxSize;
	}

	/**
	 * Returns the field as it stands, without reading from any source, so it never blocks.
	 */
	int available() {
		return available;
	}

	/**
	 * Reads up to len units into dst (byte[] or char[]) at off.
	 * @return the count read, or -1 at the end of the stream.
	 */
	abstract int fetchStream(Object dst, int type, int off, int len) throws SQLException;

	abstract boolean isNull();

	abstract void close() throws IOException;
}
