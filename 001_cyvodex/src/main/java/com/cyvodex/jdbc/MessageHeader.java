package com.cyvodex.jdbc;

/**
 * The 14-byte little-endian message header: body length (0-3), message count (4-7), statement id
 * (8-11, bit 31 marks a continuation chunk) and the two-letter type of a request or the error code
 * of a reply (12-13).
 */
public class MessageHeader {
	public byte[] hBuffer = new byte[14];

	private static int getInt(byte[] b, int off) {
		// Little-endian: the bytes 10 00 00 00 read as 16.
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	private static void setInt(byte[] b, int off, int value) {
		b[off] = (byte) value;
		b[off + 1] = (byte) (value >> 8);
		b[off + 2] = (byte) (value >> 16);
		b[off + 3] = (byte) (value >> 24);
	}

	public int getMessageLength() {
		return getInt(hBuffer, 0);
	}

	public int getCount() {
		return getInt(hBuffer, 4);
	}

	public int getStatementID() {
		// The continuation bit is masked off, so the id always reads as non-negative.
		return getInt(hBuffer, 8) & 0x7FFFFFFF;
	}

	/** 1 when more chunks of the same message follow. */
	public int getHighBit() {
		// Bit 31 of the statement id is the top bit of byte 11 in this layout.
		return (hBuffer[11] & 0x80) != 0 ? 1 : 0;
	}

	public int getError() {
		return (hBuffer[12] & 0xFF) | (hBuffer[13] & 0xFF) << 8;
	}

	public void setError(int error) {
		hBuffer[12] = (byte) error;
		hBuffer[13] = (byte) (error >> 8);
	}

	public static void setMsgType(byte[] buffer, byte[] type) {
		buffer[12] = type[0];
		buffer[13] = type[1];
	}

	public static void setCount(byte[] buffer, int count) {
		setInt(buffer, 4, count);
	}

	public static void setMessageLength(byte[] buffer, int length) {
		setInt(buffer, 0, length);
	}

	public static void setStatementID(byte[] buffer, int statementID) {
		// The value is written as given, so bit 31 is set only if statementID carries it.
		setInt(buffer, 8, statementID);
	}
}
