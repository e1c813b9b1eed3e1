package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Output stream that writes into a server stream (a Blob or Clob) from a 1-based position on;
 * each write is sent at once.
 */
class IRISOutputStream extends OutputStream {

	private final RealStream stream;
	private long pos;

	/**
	 * pos is 1-based, as positions in the server stream are counted.
	 */
	IRISOutputStream(RealStream stream, long pos) {
		this.stream = stream;
		this.pos = pos;
	}

	@Override
	public void write(int b) throws IOException {
		// Only the low 8 bits of b are kept, as OutputStream.write(int) requires.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			// The next write starts after the bytes the server reports as written.
			pos += stream.sendBytes(pos, b, off, len);
		} catch (SQLException e) {
			throw new IOException("Unable to write stream data: " + e.getMessage());
		}
	}
}
