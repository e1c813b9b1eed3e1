package com.cyvodex.stub;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * The stand-in server's own reader and writer of list elements: a length prefix that counts the
 * whole element (or 0 and a 2-byte, or 0,0,0 and a 4-byte, count of type and data), a type byte
 * and the data. Types: 1 eight-bit text or bytes, 2 UTF-16LE text, 3 UTF-8 text, 4/5 integer,
 * 6/7 decimal (scale byte and integer mantissa), 8 double (4 bytes: float), 9 compact double,
 * 25/26 object reference; an element without type is null, undefined has type -1. A native API
 * argument passed by reference has 32 added to its type.
 */
final class ListCodec {
	/** What an undefined element (a DEFAULT parameter) reads as. */
	static final Object UNDEFINED = new Object();

	private ListCodec() {
	}

	static final class Reader {
		final byte[] buf;
		int pos;
		final int end;
		/** Type of the element next() read last (-2 for null), and whether it was passed by reference. */
		int lastType;
		boolean byRef;

		Reader(byte[] buf, int pos, int end) {
			this.buf = buf;
			this.pos = pos;
			this.end = end;
		}

		boolean atEnd() {
			return pos >= end;
		}

		int raw2() {
			int v = (buf[pos] & 0xFF) | (buf[pos + 1] & 0xFF) << 8;
			pos += 2;
			return v;
		}

		/** Type of the next element without reading it; -2 for null. */
		int peekType() {
			int[] h = header(pos);
			return h[1] <= h[0] ? -2 : buf[pos + h[0]];
		}

		/** {header length, element length} */
		private int[] header(int at) {
			int first = buf[at] & 0xFF;
			if (first != 0)
				return new int[] { 1, first };
			int len2 = (buf[at + 1] & 0xFF) | (buf[at + 2] & 0xFF) << 8;
			if (len2 != 0)
				return new int[] { 3, 3 + len2 };
			return new int[] { 7, 7 + ((buf[at + 3] & 0xFF) | (buf[at + 4] & 0xFF) << 8 | (buf[at + 5] & 0xFF) << 16 | (buf[at + 6] & 0xFF) << 24) };
		}

		/**
		 * The next value: null, UNDEFINED, Long, BigDecimal, Double, String (Unicode text and
		 * object references) or byte[] (eight-bit text and bytes: their use decides).
		 */
		Object next() {
			int[] h = header(pos);
			int start = pos;
			pos += h[1];
			lastType = -2;
			byRef = false;
			if (h[1] <= h[0])
				return null;
			int type = buf[start + h[0]];
			byRef = type >= 31 && type <= 58;
			if (byRef)
				type -= 32;
			lastType = type;
			int off = start + h[0] + 1;
			int len = h[1] - h[0] - 1;
			switch (type) {
				case -1:
					return UNDEFINED;
				case 0:
					return null;
				case 1:
					return java.util.Arrays.copyOfRange(buf, off, off + len);
				case 2:
					return new String(buf, off, len, StandardCharsets.UTF_16LE);
				case 3:
				case 25:
				case 26:
					return new String(buf, off, len, type == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
				case 4:
				case 5:
					return integer(off, len, type == 5);
				case 6:
				case 7:
					return len == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(integer(off + 1, len - 1, type == 7), -buf[off]);
				case 8:
					if (len == 4)
						return (double) Float.intBitsToFloat((int) integer(off, 4, false));
					return Double.longBitsToDouble(integer(off, 8, false));
				case 9: {
					long bits = 0;
					for (int i = 0; i < len; i++)
						bits |= (buf[off + i] & 0xFFL) << (8 * (i + 8 - len));
					return Double.longBitsToDouble(bits);
				}
				default:
					throw new IllegalArgumentException("Unknown list element type " + type);
			}
		}

		private long integer(int off, int len, boolean negative) {
			long v = negative ? -1L : 0L;
			for (int i = 0; i < len; i++) {
				v &= ~(0xFFL << (8 * i));
				v |= (buf[off + i] & 0xFFL) << (8 * i);
			}
			return v;
		}

		int nextInt() {
			return ((Number) next()).intValue();
		}

		/** Text of the next element; eight-bit text is Latin-1, one 0x00 byte is "". */
		String nextString() {
			return text(next());
		}
	}

	static String text(Object v) {
		if (v instanceof byte[]) {
			byte[] b = (byte[]) v;
			return b.length == 1 && b[0] == 0 ? "" : new String(b, StandardCharsets.ISO_8859_1);
		}
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).toPlainString();
		return v == null || v == UNDEFINED ? null : v.toString();
	}

	static final class Writer {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		int size() {
			return out.size();
		}

		byte[] toByteArray() {
			return out.toByteArray();
		}

		void raw(byte[] b) {
			out.write(b, 0, b.length);
		}

		void raw2(int v) {
			out.write(v);
			out.write(v >> 8);
		}

		private void element(int type, byte[] data) {
			int len = data.length + 1;
			if (len + 1 <= 255) {
				out.write(len + 1);
			} else if (len <= 0xFFFF) {
				out.write(0);
				raw2(len);
			} else {
				out.write(0);
				out.write(0);
				out.write(0);
				for (int i = 0; i < 4; i++)
					out.write(len >> (8 * i));
			}
			out.write(type);
			out.write(data, 0, data.length);
		}

		private static byte[] intBytes(long v) {
			int n = 8;
			long fill = v < 0 ? 0xFF : 0;
			while (n > 0 && ((v >> (8 * (n - 1))) & 0xFF) == fill)
				n--;
			byte[] b = new byte[n];
			for (int i = 0; i < n; i++)
				b[i] = (byte) (v >> (8 * i));
			return b;
		}

		/** An object reference element. */
		Writer oref(String oref) {
			element(25, oref.getBytes(StandardCharsets.ISO_8859_1));
			return this;
		}

		Writer add(Object v) {
			if (v == null) {
				out.write(1);
			} else if (v instanceof Boolean) {
				add((Boolean) v ? 1L : 0L);
			} else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
				long l = ((Number) v).longValue();
				element(l < 0 ? 5 : 4, intBytes(l));
			} else if (v instanceof BigInteger) {
				add(new BigDecimal((BigInteger) v));
			} else if (v instanceof BigDecimal) {
				BigDecimal d = (BigDecimal) v;
				if (d.unscaledValue().bitLength() > 63 || d.scale() > 128 || d.scale() < -127) {
					add(d.toPlainString());
				} else {
					long m = d.unscaledValue().longValue();
					byte[] mb = intBytes(m);
					byte[] data = new byte[mb.length + 1];
					data[0] = (byte) -d.scale();
					System.arraycopy(mb, 0, data, 1, mb.length);
					element(m < 0 ? 7 : 6, data);
				}
			} else if (v instanceof Double || v instanceof Float) {
				long bits = Double.doubleToLongBits(((Number) v).doubleValue());
				byte[] b = new byte[8];
				for (int i = 0; i < 8; i++)
					b[i] = (byte) (bits >> (8 * i));
				element(8, b);
			} else if (v instanceof byte[]) {
				element(1, (byte[]) v);
			} else {
				String s = v.toString();
				if (s.isEmpty()) {
					element(1, new byte[] { 0 });
				} else if (s.chars().allMatch(c -> c <= 0xFF)) {
					element(1, s.getBytes(StandardCharsets.ISO_8859_1));
				} else {
					element(2, s.getBytes(StandardCharsets.UTF_16LE));
				}
			}
			return this;
		}
	}
}
