package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 * Input buffer holding the body of one received message; the reader starts at its first element.
 */
public class BufferRO extends ListReader {
	public MessageHeader Header;

	public static class NoMoreDataException extends SQLException {
		public NoMoreDataException() {
			super("No more data", "S1000");
		}
	}

	/**
	 * A buffer sized to the body that header announces; InStream appends the body after reading
	 * it. The previous buffer is not reused, since readers may still hold elements of it, and a
	 * fetch reply is read the same way as any other.
	 */
	public BufferRO(BufferRO previous, MessageHeader header, String locale, boolean isFetch) {
		super(header.getMessageLength(), locale);
		Header = header;
	}

	/** Makes room for one more chunk of the message after the data already held. */
	void growBuffer(MessageHeader header) {
		Header = header;
		// Room for the bytes already held plus this chunk; the array grows to exactly that, with
		// no slack.
		int needed = m_item.listBufferEnd + header.getMessageLength();
		if (needed > m_item.buffer.length) {
			byte[] b = new byte[needed];
			// Only the bytes up to listBufferEnd are carried over.
			System.arraycopy(m_item.buffer, 0, b, 0, m_item.listBufferEnd);
			m_item.buffer = b;
		}
	}

	/** Empties the buffer and sizes it for the body that header announces. */
	void setBuffer(MessageHeader header) {
		Header = header;
		clearList();
		growBuffer(header);
	}

	/** Reads a raw little-endian 2-byte integer at the current position. */
	int getRaw2ByteInt() {
		int off = m_item.nextOffset;
		// The position moves past both bytes, and no element prefix is read. Bytes 0x34, 0x12 give
		// 0x1234, so the result is always 0..65535.
		m_item.nextOffset += 2;
		return (m_item.buffer[off] & 0xFF) | (m_item.buffer[off + 1] & 0xFF) << 8;
	}
}
