/*
 * Copies byte ranges with System.arraycopy, into a given array or into a new one of exactly length
 * bytes.
 */
package com.cyvodex.jdbc;

class BufferUtils {

	static void copyByteArray(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}

	static byte[] copyByteArray(byte[] src, int offset, int length) {
		byte[] b = new byte[length];
		System.arraycopy(src, offset, b, 0, length);
		return b;
	}
}
