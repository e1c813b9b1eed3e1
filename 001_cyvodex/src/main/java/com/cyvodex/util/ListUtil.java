package com.cyvodex.util;

import java.nio.charset.Charset;
import java.sql.Types;

/**
 * Character conversions of stream data. Stream data sent to the server is UTF-8 (or the server
 * locale's charset); character data read from a stream is UCS-2, two little-endian bytes a char,
 * binary data one byte a unit.
 */
public class ListUtil {

	/**
	 * Any type not listed, unknown ones included, is taken as character data.
	 */
	private static boolean isCharacter(int sqlType) {
		// LONGVARBINARY, VARBINARY, BINARY and BLOB hold bytes; the rest hold characters
		return sqlType != Types.LONGVARBINARY && sqlType != Types.VARBINARY && sqlType != Types.BINARY && sqlType != Types.BLOB;
	}

	/** Copies len units of src into dst at off as one byte each; returns len. */
	public static int readAsciiStream(byte[] src, byte[] dst, int off, int len, int sqlType) {
		if (!isCharacter(sqlType)) {
			// Binary: one byte a unit, copied as is; src must hold at least len bytes.
			System.arraycopy(src, 0, dst, off, len);
			return len;
		}
		// Character: src holds 2*len bytes, low byte first; bytes 41 00 give 'A', and a char above
		// 0xFF becomes '?'.
		for (int i = 0; i < len; i++) {
			int c = (src[2 * i] & 0xFF) | (src[2 * i + 1] & 0xFF) << 8;
			dst[off + i] = (byte) (c > 0xFF ? '?' : c);
		}
		return len;
	}

	/** Decodes exactly len units of src into dst at off; returns len. */
	public static int readCharacterStream(byte[] src, char[] dst, int off, int len, int sqlType) {
		// One char per unit: from two little-endian bytes for character types, from one
		// zero-extended byte for binary ones.
		for (int i = 0; i < len; i++)
			dst[off + i] = isCharacter(sqlType) ? (char) ((src[2 * i] & 0xFF) | (src[2 * i + 1] & 0xFF) << 8) : (char) (src[i] & 0xFF);
		return len;
	}

	/**
	 * Writes the char src[i] into dst at off, in UTF-8 or the locale's charset; returns the bytes
	 * written, or 0 when more than max would be needed.
	 */
	public static int getUTF8FromAscii(byte[] src, int i, byte[] dst, int off, int max, String locale) {
		// Only the byte src[i] is used, as a char from 0 to 255.
		char c = (char) (src[i] & 0xFF);
		// Without a locale UTF-8 is used, where chars 0x80 to 0xFF take 2 bytes; an unknown
		// charset name makes Charset.forName throw.
		if (locale == null || locale.isEmpty()) {
			int n = getUTFBytes(c, dst, off, max);
			return n < 0 ? 0 : n;
		}
		byte[] b = String.valueOf(c).getBytes(Charset.forName(locale));
		if (b.length > max)
			return 0;
		System.arraycopy(b, 0, dst, off, b.length);
		return b.length;
	}

	/** Writes c in UTF-8 into dst at off; returns the bytes written, or -1 when max is too small. */
	public static int getUTFBytes(char c, byte[] dst, int off, int max) {
		// 0xE9 gives C3 A9 and 0x20AC gives E2 82 AC; each surrogate char is encoded separately as
		// 3 bytes.
		if (c < 0x80) {
			if (max < 1) return -1;
			dst[off] = (byte) c;
			return 1;
		}
		if (c < 0x800) {
			if (max < 2) return -1;
			dst[off] = (byte) (0xC0 | c >> 6);
			dst[off + 1] = (byte) (0x80 | (c & 0x3F));
			return 2;
		}
		if (max < 3) return -1;
		dst[off] = (byte) (0xE0 | c >> 12);
		dst[off + 1] = (byte) (0x80 | (c >> 6 & 0x3F));
		dst[off + 2] = (byte) (0x80 | (c & 0x3F));
		return 3;
	}
}
