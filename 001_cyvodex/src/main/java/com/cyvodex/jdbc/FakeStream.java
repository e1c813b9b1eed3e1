package com.cyvodex.jdbc;

/**
 * Stream over a byte[] or char[] already held in memory; reads need no server.
 */
class FakeStream extends Stream {

	// byte[] or char[]; null for a null value
	private final Object data;

	FakeStream(byte[] bytes, int streamType, int sqlType, int maxLen) {
		super(streamType, sqlType, maxLen);
		data = bytes;
		// A null array gives size 0, so reads end at once while isNull reports true.
		size = (bytes == null) ? 0 : bytes.length;
		available = size;
	}

	FakeStream(char[] chars, int streamType, int sqlType, int maxLen) {
		super(streamType, sqlType, maxLen);
		data = chars;
		size = (chars == null) ? 0 : chars.length;
		available = size;
	}

	@Override
	int fetchStream(Object dst, int type, int off, int len) {
		// The end is reached when all data is read or the max size is used up.
		if (available <= 0 || maxStreamSize == 0) {
			return -1;
		}
		if (len > available) {
			len = available;
		}
		// A negative maxStreamSize means no limit; a positive one caps this read and is reduced by
		// it.
		if (maxStreamSize > 0 && len > maxStreamSize) {
			len = maxStreamSize;
		}
		// dst is an array of the same kind as data.
		System.arraycopy(data, size - available, dst, off, len);
		available -= len;
		if (maxStreamSize > 0) {
			maxStreamSize -= len;
		}
		return len;
	}

	@Override
	boolean isNull() {
		return data == null;
	}

	@Override
	void close() {
		// Later reads return -1 because available is 0.
		available = 0;
		closed = true;
	}
}
