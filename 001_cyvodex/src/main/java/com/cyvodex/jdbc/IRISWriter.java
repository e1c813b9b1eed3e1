package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Writer that writes characters into a server Clob from a 1-based position on; each write is
 * sent at once as UTF-8, the encoding the Clob is read back with.
 */
class IRISWriter extends Writer {

	private final RealStream stream;
	private long pos;

	IRISWriter(RealStream stream, long pos) {
		this.stream = stream;
		this.pos = pos;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// The length sent counts bytes, not chars: "é" is one char but two UTF-8 bytes.
		byte[] bytes = new String(cbuf, off, len).getBytes(StandardCharsets.UTF_8);
		try {
			// The server counts a Clob's positions in characters and replies with the characters
			// written (SZ), so the next write starts after them.
			pos += stream.sendBytes(pos, bytes, 0, bytes.length);
		} catch (SQLException e) {
			// Writer methods may only throw IOException, so the SQL error is rethrown as one.
			throw new IOException("Unable to write stream data: " + e.getMessage());
		}
	}

	@Override
	public void flush() {
		// Nothing is held back: every write has already been sent.
	}

	@Override
	public void close() {
		// The Clob stays open; it is closed by its own free().
	}
}
