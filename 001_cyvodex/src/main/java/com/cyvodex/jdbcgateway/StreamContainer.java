package com.cyvodex.jdbcgateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * Collects a stream parameter of a prepared statement, chunk by chunk as the server sends it:
 * bytes for a binary stream, text for a character stream. The whole value is then bound.
 */
class StreamContainer {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final StringBuilder chars = new StringBuilder();

	// Appends a chunk of bytes; 0 on success, -1 for a null chunk
	int addBytes(byte[] b) {
		if (b == null) {
			return -1;
		}
		// Appends the whole array; an empty chunk adds nothing and still returns 0.
		bytes.writeBytes(b);
		return 0;
	}

	// Appends a chunk of text; 0 on success, -1 for a null chunk
	int addString(String s) {
		if (s == null) {
			return -1;
		}
		chars.append(s);
		return 0;
	}

	/**
	 * Byte and text lengths are kept separately; each counts only its own chunks.
	 */
	int getBinaryLength() {
		return bytes.size();
	}

	/**
	 * Each call copies what has been collected so far, so later chunks do not reach a stream
	 * already handed out.
	 */
	InputStream getInputStream() {
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	int getStrLength() {
		return chars.length();
	}

	/**
	 * Also a copy: text appended afterwards is not seen by this Reader.
	 */
	Reader getReader() {
		return new StringReader(chars.toString());
	}
}
