package com.cyvodex.jdbc;

import com.cyvodex.util.ListUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.sql.SQLException;

class RealStream extends Stream {

	IRISConnection connection;
	byte[] streamHandle;
	int cursorNumber = 0;
	InStream input;
	OutStream output;

	RealStream(IRISConnection conn, byte[] handle, int serverCursorNumber, int streamType, int sqlType, int maxSize)
			throws SQLException {
		super(streamType, sqlType, maxSize);
		connection = conn;
		output = new OutStream(connection);
		input = new InStream(connection);
		streamHandle = handle;
		cursorNumber = serverCursorNumber;
	}

	final synchronized void getStreamSize() throws SQLException {
		if (streamHandle == null) {
			throw new SQLException("Null stream handle");
		}
		try {
			// Holds the connection message lock so request and reply stay paired with no other
			// message in between.
			synchronized (connection.messageCount) {
				output.wire.writeHeader(cursorNumber, IRISConnection.GET_STREAM_SIZE);
				output.wire.set(streamHandle);
				output.send(connection.messageCount.getCount());
				// A reply code of 403 means the size is not available; size becomes -1, and isNull
				// then reports true.
				if (input.readMessage(cursorNumber, 0, IRISConnection.ALLOW_ERROR_403) == IRISConnection.ALLOW_ERROR_403) {
					size = -1; // size not available
				} else {
					size = input.wire.getInt();
					available = size;
				}
			}
		} catch (Exception e) {
			throw new SQLException("Error reading stream data: " + e.getMessage());
		}
	}

	synchronized byte[] getByteStream(long pos, int len) throws SQLException {
		if (closed) {
			throw new SQLException("This stream object is closed.", "08003");
		}
		if (size == 0) {
			return new byte[0];
		}
		// Positions are 1-based. When pos is past the end the result is null rather than an
		// exception.
		if (pos > size) {
			return null;
		}
		if ((len < 0) || (pos <= 0)) {
			throw new SQLException("Invalid parameters: pos = " + pos + " len = " + len);
		}

		if (size - pos < len) {
			// Clamps the length to the bytes left from pos onward: with size 10 and pos 8, len
			// becomes 3.
			len = (int) (size - pos + 1);
		}

		synchronized (connection.messageCount) {
			output.wire.writeHeader(cursorNumber, IRISConnection.STREAM_GET_BYTES);
			output.wire.set(streamHandle);
			output.wire.set(pos);
			output.wire.set(len);
			output.send(connection.messageCount.getCount());
			input.readMessage(this, connection.messageCount.count, cursorNumber, InStream.BYTE_STREAM, IRISConnection.ALLOW_ERROR_403);
			// A copy: the next read refills the receive array.
			return BufferUtils.copyByteArray(RawBytes, 0, RawBytesPtr);
		}
	}

	long getPosition(byte[] pattern, long start) throws SQLException {
		if (closed) {
			throw new SQLException("This stream object is closed.", "08003");
		}
		if (size <= 0) {
			return -1;
		}

		synchronized (connection.messageCount) {
			output.wire.writeHeader(cursorNumber, IRISConnection.STREAM_GET_POSITION);
			output.wire.set(streamHandle);
			output.wire.set(start);
			output.wire.set(pattern);
			output.send(connection.messageCount.getCount());
			input.readMessage(cursorNumber, 0, 0);
			return input.wire.getLong();
		}
	}

	@Override
	synchronized int fetchStream(Object stream, int streamType, int off, int len) throws SQLException {
		if (closed) {
			throw new SQLException("This stream object is closed.", "08003");
		}
		if (available <= 0) {
			return -1;
		}
		// Once maxStreamSize has been used up by earlier reads, no more data is fetched; a
		// negative value means no limit.
		if (maxStreamSize == 0) {
			return -1;
		}

		if (len > available) {
			len = available;
		}

		/* get the available chunk length. */
		if (maxStreamSize > 0) {
			if (len > maxStreamSize) {
				len = maxStreamSize;
			}
		}

		synchronized (connection.messageCount) {
			output.wire.writeHeader(cursorNumber, IRISConnection.READ_STREAM);
			output.wire.set(streamHandle);
			output.wire.set(len);
			output.send(connection.messageCount.getCount());
			// Recorded before the read so the reply handler knows how many bytes were asked for.
			requestedStreamLength = len;
			int rc = input.readMessage(this, connection.messageCount.count, cursorNumber, InStream.BYTE_STREAM, IRISConnection.ALLOW_ERROR_403);
			if (rc == IRISConnection.ALLOW_ERROR_403) {
				stream = null;
				return -1;
			} else {
				consumed = readStream(RawBytes, stream, off, len, streamType, sqlType);
				available -= consumed;
				if (maxStreamSize > 0) {
					maxStreamSize -= consumed;
				}
				return consumed;
			}
		}
	}

	@Override
	boolean isNull() {
		if (size == -1) {
			return true;
		}
		return (input.wire.isNull());
	}

	/**
	 * Closes the stream on the server; further calls do nothing.
	 */
	@Override
	synchronized void close() throws IOException {
		if (closed) {
			return;
		}
		// Size is zeroed before the server call, so the stream reads as empty even when the close
		// request fails.
		size = 0;

		try {
			synchronized (connection.messageCount) {
				output.wire.writeHeader(cursorNumber, IRISConnection.CLOSE_STREAM);
				output.wire.set(streamHandle);
				output.send(connection.messageCount.getCount());
			}
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		streamHandle = null; // Set ptr for gc
		connection = null;
		available = 0;
		closed = true;
		return;
	}

	/**
	 * Sends a stream to the server. An ASCII stream (when the server is Unicode)
	 * or a binary stream of modest length is read into a byte array which is
	 * returned to be sent immediately; otherwise the stream is written to the
	 * server and the stream handle is returned.
	 */
	static Object sendStream(IRISConnection connection, Object stream, int length, int streamType, int sqlType,
			int serverCursorNumber) throws SQLException {
		// streamType: 0 = ASCII, 1 = binary
		if (((streamType == 0) && (connection.isServerUnicode()))
				|| (streamType == 1)) {
			// Small ASCII or binary values are sent inline as bytes instead of as a server stream.
			if ((length > 0) && (length <= connection.getSendStreamImmeadiateSize())) {
				Object tmpByteArray = sendStreamImmediate((InputStream) stream, length, streamType);
				// a stream holding a single zero byte is written to the server as a stream
				if ((length == 1) && (((byte[]) tmpByteArray)[0] == 0)) {
					return sendStream(connection, new ByteArrayInputStream((byte[]) tmpByteArray), length, streamType,
							sqlType, serverCursorNumber, null);
				}
				return tmpByteArray;
			}
		}
		return sendStream(connection, stream, length, streamType, sqlType, serverCursorNumber, null);
	}

	static Object sendStreamImmediate(InputStream stream, int length, int streamType) throws SQLException {
		byte[] byteArray = new byte[length];
		int bytesToRead = length;
		while (bytesToRead > 0) {
			try {
				int bytesRead = stream.read(byteArray, length - bytesToRead, bytesToRead);
				if (bytesRead == -1) { // end of stream
					break;
				}
				bytesToRead -= bytesRead;
			} catch (IOException ex) {
				throw new SQLException("Error sending stream: " + ex.getMessage());
			}
		}
		// Rewinds mark-capable streams so the caller can read them again; a failed reset is
		// ignored.
		if (stream.markSupported()) {
			// Do not re-set BufferedInputStreams
			if (!(stream instanceof BufferedInputStream)) {
				try {
					stream.reset();
				} catch (Exception e) {
				}
			}
		}
		return byteArray;
	}

	/**
	 * Writes a stream to the server if not passed a stream handle. Otherwise write
	 * to the handle passed. Returns the next stream handle.
	 * <p>
	 *
	 * Synchronisation: This method locks the message count object while each
	 * chunk is exchanged with the server.
	 *
	 * @exception SQLException
	 *                may be thrown as a result of a read error from the stream or
	 *                Server error.
	 */
	static Object sendStream(IRISConnection connection, Object stream, int length, int streamType, int sqlType,
			int serverCursorNumber, byte[] streamHandle) throws SQLException {
		int bytesToSend;
		int maxSendBuffSize = connection.getMaxSendBuffSize();

		try {
			do {
				// Send at most the send buffer size per chunk.
				if ((length >= 0) && (length <= maxSendBuffSize)) {
					bytesToSend = length;
				} else {
					bytesToSend = maxSendBuffSize;
				}
				synchronized (connection.messageCount) {
					// streamType 4 = character stream read through a Reader
					if (streamType == 4) {
						connection.outMessage.wire.writeHeader(serverCursorNumber,
								IRISConnection.STORE_CHARACTER_STREAM);
						if (streamHandle == null) {
							// A zero in place of the handle asks the server to create a new
							// stream; the handle in the reply is sent with the next chunk.
							connection.outMessage.wire.set(0);
						} else {
							connection.outMessage.wire.set(streamHandle);
						}
						connection.outMessage.wire.writeReader((Reader) stream, bytesToSend);
					} else {
						// 1 = binary stream, otherwise ASCII stream
						if (streamType == 1) {
							connection.outMessage.wire.writeHeader(serverCursorNumber,
									IRISConnection.STORE_BINARY_STREAM);
						} else {
							connection.outMessage.wire.writeHeader(serverCursorNumber,
									IRISConnection.STORE_CHARACTER_STREAM);
						}
						if (streamHandle == null) {
							connection.outMessage.wire.set(0);
						} else {
							connection.outMessage.wire.set(streamHandle);
						}
						connection.outMessage.wire.writeInputStream(
								(InputStream) stream,
								// Send this much!
								bytesToSend,
								streamType,
								sqlType);
					}

					connection.outMessage.send(connection.messageCount.getCount());
					connection.inMessage.readMessage(serverCursorNumber, 0, 0);
					// The write buffer is reset before the next chunk reuses it.
					connection.outMessage.wire.reset();
					streamHandle = connection.inMessage.wire.getByteArray();
				}
				if (length >= 0) {
					length -= bytesToSend;
					if (length == 0) {
						break;
					}
				} else {
					if (streamType != 4) {
						throw new SQLException("Negative length supported only with Reader.", "S1000");
					}
					// unknown length: peek one character to see if more data follows
					Reader r = (Reader) stream;
					int c = r.read();
					if (c < 0) {
						break;
					}
					// The read character is pushed back so the next chunk starts with it; an
					// existing PushbackReader is reused so earlier pushed-back characters are not
					// lost.
					PushbackReader pb = (r instanceof PushbackReader) ? (PushbackReader) r : new PushbackReader(r);
					pb.unread(c);
					stream = pb;
				}
			} while (true);
			//
			// Reset the stream.
			//
			if ((streamType != 4) && ((InputStream) stream).markSupported()) {
				// Do not re-set BufferedInputStreams
				if (!(stream instanceof BufferedInputStream)) {
					try {
						((InputStream) stream).reset();
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			throw new SQLException("Error writing stream: " + e.getMessage());
		}
		return streamHandle;
	}

	/**
	 * sends a series of bytes to the server. Closed and SQLException instances are
	 * thrown for error conditions.
	 */
	int sendBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		if (closed) {
			throw new SQLException("This stream object is closed.", "08003");
		}
		if (pos < 1) {
			throw new SQLException("pos cannot be less than 1: " + pos);
		}
		if (offset > bytes.length) {
			throw new SQLException("Offset value greater then the length of the byte array: " + offset);
		}
		if (offset + len > bytes.length) {
			len = bytes.length - offset;
		}

		synchronized (connection.messageCount) {
			output.wire.writeHeader(cursorNumber, IRISConnection.STREAM_SET_BYTES);
			output.wire.set(streamHandle);
			// Callers pass a 1-based pos; the server gets a 0-based one.
			output.wire.set(pos - 1);
			output.wire.set(len);
			output.wire.append(bytes, len, offset);
			output.send(connection.messageCount.getCount());
			input.readMessage(cursorNumber, 0, 0);
			return input.wire.getInt();
		}
	}

	/**
	 * truncate the stream length to the new length specified.
	 */
	void truncateStream(long len) throws SQLException {
		// A stream that is empty or of unknown size is left alone, even when it is closed.
		if (size <= 0) {
			return;
		}

		if (closed) {
			throw new SQLException("This stream object is closed.", "08003");
		}
		if (len < 0) {
			throw new SQLException("value for len cannot be negative: " + len);
		}

		synchronized (connection.messageCount) {
			output.wire.writeHeader(cursorNumber, IRISConnection.STREAM_TRUNCATE);
			output.wire.set(streamHandle);
			output.wire.set(len);
			output.send(connection.messageCount.getCount());
			input.readMessage(cursorNumber, 0, 0);
		}
	}

	void releaseReadLock() throws IOException {

		try {
			synchronized (connection.messageCount) {
				output.wire.writeHeader(cursorNumber, IRISConnection.STREAM_RELEASE_READ_LOCK);
				output.wire.set(streamHandle);
				output.send(connection.messageCount.getCount());
				input.readMessage(cursorNumber, 0, 0);
			}
		} catch (Exception e) {
			String msg = e.getMessage();

			// a server that does not know the SR function is ignored
			if (msg.contains("[%msg: <Unknown xDBC function: SR>]"))
				return;

			throw new IOException(e.getMessage());
		}

	}

	static int readStream(byte[] ucs2, Object stream, int offset, int length, int streamType, int sqlType)
			throws SQLException {
		// streamType: 0 = ASCII, 1 = binary, 4 = character
		if (streamType == 0) {
			return ListUtil.readAsciiStream(ucs2, (byte[]) stream, offset, length, sqlType);
		} else if (streamType == 1) {
			// The arrays are compared by identity hash; when the same array was passed twice, no
			// copy is made.
			if (ucs2.hashCode() != stream.hashCode()) { // copy unless it is the same array
				System.arraycopy(ucs2, 0, (byte[]) stream, offset, length);
			}
			return length;
		} else if (streamType == 4) {
			return ListUtil.readCharacterStream(ucs2, (char[]) stream, offset, length, sqlType);
		} else {
			throw new SQLException("Unknown stream type: " + streamType);
		}
	}
}
