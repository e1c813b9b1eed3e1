package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/*
 * Character reader over a Stream object in the IRIS server.
 * It implements the <code>Reader</code> interface to read
 * character data from the stream.
 */
public class IRISReader extends Reader {
	Stream stream;
	// Reader closed or not
	private boolean closed = false;

	private boolean ready = false;


	IRISReader(IRISConnection c, byte[] h, int scn,
			int sqlType, int maxSize) throws SQLException {
		init(c, h, scn, sqlType, maxSize);
	}

	/**
	 * The size is refreshed from the server only when it differs from available.
	 */
	IRISReader(Stream s) throws SQLException {
		stream = s;
		if (stream.size > 0)
			ready = true;
		if (stream.size > 0 && stream.size != stream.available)
			((RealStream) stream).getStreamSize();
	}

	IRISReader(IRISConnection c, byte[] h, int scn) throws SQLException {
		init(c, h, scn, -1, 0);
	}

	// fake stream: String to Readable
	IRISReader(String str) throws SQLException  {
		// Wraps the string's chars so reads go through the same fetchStream path as server
		// streams.
		stream = new FakeStream(str.toCharArray(), 4, -1, 0);
		if (stream.size > 0)
			ready = true;
	}

	private void init(IRISConnection c, byte[] h, int scn, int sqlType, int maxSize)
		throws SQLException {

		stream = new RealStream(c, h, scn, 4, sqlType, maxSize);
		((RealStream) stream).getStreamSize();
		if (stream.size > 0)
			ready = true;
	}

	
	/** {@inheritDoc} */
	public boolean ready() throws IOException {
		if (closed)
			throw new java.io.IOException("This reader object has been closed.");
		return ready;
	}

	/**
	 * @return Returns a character represented by Unicode code points if EOS has
	 *         not being reached yet; otherwise, return -1.
	 * 
	 */
	public int read() throws IOException {
		char c[] = new char[1];
		if (read(c, 0, 1) <= 0)
			return -1;
		return c[0];
	}

	/**
	 * @return Returns the total number of codepoints read into the buffer, 0 if
	 *         the requested length is zero, or -1 if an EOS is reached.
	 * 
	 * @param c
	 *     A character array/buffer receives the result of read. 
	 * @param off
	 *     The offset into the character buffer.
	 * @param len
	 *     The requested length of data to read.
	 * @throws java.io.IOException
	 *     Thrown if the reader is closed, or any other error reading the stream.
	 */

	public synchronized int read(char[] c, int off, int len )
		throws IOException {
		if (closed)
			throw new java.io.IOException("This reader object has been closed.");
		// An empty stream reports end of stream without calling the stream.
		if (!ready)
			return -1;
		if (len == 0)
			return 0; // nothing requested
		try {
			int l, ret = 0;

			// Keeps fetching until len chars are filled, so a short fetch alone does not end the
			// read.
			do {
				l = stream.fetchStream(c, 4, off + ret, len - ret);
				// At end of stream, returns what this call gathered, or -1 only when nothing was
				// read.
				if (l < 0)
					return (ret == 0) ? l : ret; // EOF
				ret += l;
			} while (ret < len);
			return ret;
		} catch (Exception e) {
			// Any failure, runtime exceptions included, surfaces as this IOException.
			throw new java.io.IOException("Unable to read stream data.");
		}
    }

	/**
	 * return whether the underlying stream is null
	 **/
	boolean isNull() {
		return stream.isNull();
	}

	/**
	 * Closes the IRISReader to release the lock on the underlying
	 * stream.
	 * 
	 * @throws IOException
	 *     Thrown on any error closing the stream.
	 */
	public void close() throws IOException {
		// Closing twice does nothing.
		if (closed)
			return;
		closed = true;
		ready = false;
		// release lock for IRISBlob and IRISClob stream
		if (stream instanceof IRISBlob || stream instanceof IRISClob)
			((RealStream) stream).releaseReadLock();
		else
			stream.close();
	}

	// get ALL unicode string from the stream
	final String toUnicodeString() throws SQLException {
		try {
			if (stream.size == 0)
				return "";
			// The buffer is sized to the whole stream, so one read fills it unless end of stream
			// comes early. In that case i is smaller than size.
			char cb[] = new char[stream.size];
			int i = this.read(cb);
			return new String(cb, 0, i);
		} catch (Exception ex) {
			// Every failure, a closed reader included, becomes an SQLException with state S1000.
			throw new SQLException("Error read stream data "+ ex.getMessage(), "S1000");
		}
	}
}
