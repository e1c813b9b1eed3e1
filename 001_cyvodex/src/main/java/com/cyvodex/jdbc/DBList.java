package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Static codec of list elements. An element is a length prefix, a type byte and the data. The
 * prefix counts the whole element when it fits in one byte (3,4,1 is the integer 1); longer
 * elements start with 0 and a 2-byte count, or 0,0,0 and a 4-byte count, of the type byte and
 * data. An element of length 1 has no type and is null.
 * <p>
 * Types: -1 undefined, 0 placeholder, 1 eight-bit string or bytes, 2 Unicode (UTF-16LE), 3
 * compressed Unicode (UTF-8), 4/5 non-negative/negative integer (little-endian, high 0x00/0xFF
 * bytes left out, so 0 and -1 have no data), 6/7 decimal (a signed scale byte, value =
 * mantissa * 10^scale, then the mantissa as an integer), 8 double (8 bytes; 4 bytes is a compact
 * float), 9 compact double (the high bytes of a double, low zero bytes left out), 25 OREF, 26
 * legacy OREF. A type 1 element holding one 0x00 byte is the empty string.
 */
public class DBList {
	static final int ITEM_OREF = 25;
	static final int ITEM_LEGACY_OREF = 26;
	static final int BYREF_FLAG = 32;
	/**
	 * Integers from HOROLOG_MIN to HOROLOG_MAX are read as $horolog values by getDate and
	 * getTimestamp; all others are read as POSIX values.
	 */
	private static final long HOROLOG_MIN = -672045L;
	private static final long HOROLOG_MAX = 2980013L;

	// ---------------------------------------------------------------- element layout

	/**
	 * Decodes the element at offset into item; nextOffset is set to the end of the element.
	 */
	public static void getListElement(int offset, ListItem item) {
		byte[] b = item.buffer;
		int header;
		int length;
		// A first byte other than 0 is the length of the whole element, prefix included.
		int first = b[offset] & 0xFF;
		if (first != 0) {
			header = 1;
			length = first;
		} else {
			// A 2-byte count of 0 selects the 4-byte form.
			int len2 = (b[offset + 1] & 0xFF) | (b[offset + 2] & 0xFF) << 8;
			if (len2 != 0) {
				header = 3;
				length = 3 + len2;
			} else {
				header = 7;
				length = 7 + ((b[offset + 3] & 0xFF) | (b[offset + 4] & 0xFF) << 8 | (b[offset + 5] & 0xFF) << 16
						| (b[offset + 6] & 0xFF) << 24);
			}
		}
		item.nextOffset = offset + length;
		// An element that holds only its prefix, such as the single byte 1, is null with type -1.
		if (length <= header) {
			item.type = -1;
			item.dataOffset = offset + header;
			item.dataLength = 0;
			item.isNull = true;
			return;
		}
		item.type = b[offset + header];
		item.dataOffset = offset + header + 1;
		item.dataLength = length - header - 1;
		// Placeholders and string elements without data are null too. Integer and double elements
		// without data are not null: they hold 0, or -1 for type 5.
		item.isNull = item.type == -1 || item.type == 0 || (item.dataLength == 0 && item.type >= 1 && item.type <= 3);
	}

	/** Returns the offset of the element that follows the one at offset. */
	public static int Next(byte[] buffer, int offset) {
		ListItem item = new ListItem(buffer);
		getListElement(offset, item);
		return item.nextOffset;
	}

	/** Counts the elements between 0 and end. */
	public static int count(byte[] buffer, int end) {
		int n = 0;
		// An element that starts before end is counted even if it runs past end.
		for (int off = 0; off < end; off = Next(buffer, off))
			n++;
		return n;
	}

	/** Sets result[0] to the data length and result[1] to the data offset from the element start. */
	static void getDataLengthAndOffset(byte[] buffer, int offset, int[] result) {
		ListItem item = new ListItem(buffer);
		getListElement(offset, item);
		// For the element 3,4,1 the result is {1, 2}.
		result[0] = item.dataLength;
		result[1] = item.dataOffset - offset;
	}

	/** Writes the prefix and type of an element with dataLength bytes; returns the data offset. */
	static int setHeader(byte[] buffer, int offset, int dataLength, int type) {
		// length counts the type byte and the data. The 1-byte prefix also counts itself, hence
		// length + 1.
		int length = dataLength + 1;
		// Up to 253 data bytes fit the 1-byte form: 253 + type + prefix = 255.
		if (length + 1 <= 255) {
			buffer[offset++] = (byte) (length + 1);
		} else if (length <= 0xFFFF) {
			buffer[offset++] = 0;
			buffer[offset++] = (byte) length;
			buffer[offset++] = (byte) (length >> 8);
		} else {
			buffer[offset++] = 0;
			buffer[offset++] = 0;
			buffer[offset++] = 0;
			stuffRawInt(buffer, offset, length, 4);
			offset += 4;
		}
		buffer[offset++] = (byte) type;
		return offset;
	}

	/** Room a whole element with dataLength bytes of data takes. */
	static int elementSize(int dataLength) {
		// This must agree with setHeader: 2, 4 or 8 bytes of overhead for the 1-, 3- and 7-byte
		// prefixes.
		if (dataLength + 2 <= 255)
			return dataLength + 2;
		return dataLength + (dataLength + 1 <= 0xFFFF ? 4 : 8);
	}

	public static void stuffRawInt(byte[] buffer, int offset, int value, int length) {
		// Low byte first. Only length bytes are written, so the higher bytes of value are dropped.
		for (int i = 0; i < length; i++)
			buffer[offset + i] = (byte) (value >> (8 * i));
	}

	static boolean isOREF(int type) {
		return type == ITEM_OREF || type == ITEM_LEGACY_OREF;
	}

	static String getListTypeFamily(ListItem item) {
		// Types outside these families give null, as a null element does.
		if (item.isNull)
			return null;
		if (isOREF(item.type))
			return "%oref";
		switch (item.type) {
			case 1: case 2: case 3: return "%String";
			case 4: case 5: return "%Integer";
			case 6: case 7: return "%Numeric";
			case 8: case 9: return "%Double";
			default: return null;
		}
	}

	// ---------------------------------------------------------------- writers

	/** Number of bytes of the integer, leaving out high bytes that sign extension restores. */
	private static int intBytes(long value) {
		// High bytes equal to the sign fill are dropped. 1 and 128 take one byte each, and 0 and
		// -1 take none, since the type byte carries the sign.
		int n = 8;
		long fill = value < 0 ? 0xFF : 0;
		while (n > 0 && ((value >> (8 * (n - 1))) & 0xFF) == fill)
			n--;
		return n;
	}

	public static int setLong(byte[] buffer, int offset, long value) throws SQLException {
		int n = intBytes(value);
		// Writing 1 gives 3,4,1; writing -1 gives 2,5.
		offset = setHeader(buffer, offset, n, value < 0 ? 5 : 4);
		for (int i = 0; i < n; i++)
			buffer[offset++] = (byte) (value >> (8 * i));
		return offset;
	}

	public static int setInt(byte[] buffer, int offset, int value) throws SQLException {
		return setLong(buffer, offset, value);
	}

	public static int setShort(byte[] buffer, int offset, short value) throws SQLException {
		return setLong(buffer, offset, value);
	}

	public static int setBoolean(byte[] buffer, int offset, boolean value) throws SQLException {
		return setLong(buffer, offset, value ? 1 : 0);
	}

	public static int setBigInteger(byte[] buffer, int offset, BigInteger value) throws SQLException {
		return setBigDecimal(buffer, offset, new BigDecimal(value));
	}

	/**
	 * A mantissa that does not fit in 8 bytes is written as its text, which the numeric getters
	 * read back.
	 */
	public static int setBigDecimal(byte[] buffer, int offset, BigDecimal value) throws SQLException {
		BigInteger mantissa = value.unscaledValue();
		// The stored scale is the negated BigDecimal scale: 1.25 is the mantissa 125 with scale
		// byte -2.
		int scale = -value.scale();
		// A scale outside a signed byte also takes the text path.
		if (mantissa.bitLength() > 63 || scale < -128 || scale > 127)
			return setByteArray(buffer, offset, value.toPlainString().getBytes(StandardCharsets.ISO_8859_1), -1, 1);
		long m = mantissa.longValue();
		int n = intBytes(m);
		offset = setHeader(buffer, offset, n + 1, m < 0 ? 7 : 6);
		buffer[offset++] = (byte) scale;
		for (int i = 0; i < n; i++)
			buffer[offset++] = (byte) (m >> (8 * i));
		return offset;
	}

	public static int setDouble(byte[] buffer, int offset, double value) {
		long bits = Double.doubleToLongBits(value);
		offset = setHeader(buffer, offset, 8, 8);
		stuffRawLong(buffer, offset, bits, 8);
		return offset + 8;
	}

	public static int setCompactDouble(byte[] buffer, int offset, double value) {
		long bits = Double.doubleToLongBits(value);
		// Low zero bytes are left out. 1.0 (0x3FF0000000000000) keeps only F0, 3F, and 0.0 keeps
		// no data.
		int skip = 0;
		while (skip < 8 && ((bits >> (8 * skip)) & 0xFF) == 0)
			skip++;
		// Type 9 is used even when 4 bytes remain, since type 8 with 4 bytes reads as a float.
		offset = setHeader(buffer, offset, 8 - skip, 9);
		for (int i = skip; i < 8; i++)
			buffer[offset++] = (byte) (bits >> (8 * i));
		return offset;
	}

	public static int setCompactFloat(byte[] buffer, int offset, float value) {
		offset = setHeader(buffer, offset, 4, 8);
		stuffRawInt(buffer, offset, Float.floatToIntBits(value), 4);
		return offset + 4;
	}

	private static void stuffRawLong(byte[] buffer, int offset, long value, int length) {
		for (int i = 0; i < length; i++)
			buffer[offset + i] = (byte) (value >> (8 * i));
	}

	public static int setByteArray(byte[] buffer, int offset, byte[] value, int length) {
		return setByteArray(buffer, offset, value, length, 1);
	}

	static int setByteArray(byte[] buffer, int offset, byte[] value, int length, int type) {
		// A negative length means the whole array.
		if (length < 0)
			length = value.length;
		offset = setHeader(buffer, offset, length, type);
		System.arraycopy(value, 0, buffer, offset, length);
		return offset + length;
	}

	/**
	 * Writes a string: in the locale's charset when one is given, else as eight-bit bytes when
	 * allowed and every char fits, else as UTF-16LE.
	 */
	public static int setString(byte[] buffer, int offset, String value, String locale, boolean allow8bit) {
		// The empty string is sent as one 0x00 byte, because a type 1 element with no data reads
		// as null.
		if (value.isEmpty())
			return setByteArray(buffer, offset, new byte[1], 1, 1);
		return setByteArray(buffer, offset, encode(value, locale, allow8bit), -1, stringType(value, locale, allow8bit));
	}

	static int stringType(String value, String locale, boolean allow8bit) {
		// A named charset always gives type 1, even when it encodes one char as several bytes.
		if (charset(locale) != null)
			return 1;
		if (allow8bit) {
			for (int i = 0; i < value.length(); i++)
				if (value.charAt(i) > 0xFF)
					return 2;
			return 1;
		}
		return 2;
	}

	static byte[] encode(String value, String locale, boolean allow8bit) {
		Charset cs = charset(locale);
		if (cs != null)
			return value.getBytes(cs);
		return value.getBytes(stringType(value, null, allow8bit) == 1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE);
	}

	/** The charset of a locale name; null or "" (and Latin-1) mean none. */
	static Charset charset(String locale) {
		// Latin-1 is named so it takes the same path as no locale. An unknown or malformed name
		// also falls back, without error.
		if (locale == null || locale.isEmpty() || locale.equalsIgnoreCase("ISO8859_1"))
			return null;
		try {
			return Charset.forName(locale);
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- readers

	private static long rawLong(ListItem item, int offset, int length, boolean negative) {
		// Type 5 starts from all ones so the omitted bytes read back as 0xFF: the byte 0x7F read
		// as type 5 is -129.
		long v = negative ? -1L : 0L;
		for (int i = 0; i < length; i++) {
			v &= ~(0xFFL << (8 * i));
			v |= (item.buffer[offset + i] & 0xFFL) << (8 * i);
		}
		return v;
	}

	private static double rawDouble(ListItem item) {
		// Only type 8 with 4 bytes is a float; type 9 with 4 bytes is the high half of a double.
		if (item.type == 8 && item.dataLength == 4)
			return Float.intBitsToFloat((int) rawLong(item, item.dataOffset, 4, false));
		// The bytes present are the high ones, so they are shifted up past the omitted low bytes.
		int skip = 8 - item.dataLength;
		long bits = 0;
		for (int i = 0; i < item.dataLength; i++)
			bits |= (item.buffer[item.dataOffset + i] & 0xFFL) << (8 * (i + skip));
		return Double.longBitsToDouble(bits);
	}

	private static BigDecimal rawDecimal(ListItem item) {
		// No data, not even a scale byte, reads as 0.
		if (item.dataLength == 0)
			return BigDecimal.ZERO;
		int scale = item.buffer[item.dataOffset];
		long m = rawLong(item, item.dataOffset + 1, item.dataLength - 1, item.type == 7);
		return BigDecimal.valueOf(m, -scale);
	}

	private static String text(ListItem item, String locale) {
		switch (item.type) {
			case 2:
				return new String(item.buffer, item.dataOffset, item.dataLength, StandardCharsets.UTF_16LE);
			case 3:
				return new String(item.buffer, item.dataOffset, item.dataLength, StandardCharsets.UTF_8);
			default:
				// A single 0x00 byte is the empty string, matching setString.
				if (item.dataLength == 1 && item.buffer[item.dataOffset] == 0)
					return "";
				Charset cs = charset(locale);
				return new String(item.buffer, item.dataOffset, item.dataLength, cs == null ? StandardCharsets.ISO_8859_1 : cs);
		}
	}

	private static boolean isText(ListItem item) {
		return item.type == 1 || item.type == 2 || item.type == 3 || isOREF(item.type);
	}

	/** The number an element holds; text is parsed. Null for a null element. */
	private static BigDecimal number(ListItem item) throws SQLException {
		if (item.isNull)
			return null;
		switch (item.type) {
			case 4: case 5:
				return BigDecimal.valueOf(rawLong(item, item.dataOffset, item.dataLength, item.type == 5));
			case 6: case 7:
				return rawDecimal(item);
			case 8: case 9:
				// This goes through Double.toString, so 0.1 stays 0.1 instead of the long
				// expansion of its binary value.
				return new BigDecimal(Double.toString(rawDouble(item)));
			default:
				String s = text(item, null).trim();
				// Blank text reads as 0. Text that is not a number fails with SQLState 22018.
				if (s.isEmpty())
					return BigDecimal.ZERO;
				try {
					return new BigDecimal(s);
				} catch (NumberFormatException e) {
					throw new SQLException("Invalid numeric value: " + s, "22018");
				}
		}
	}

	public static String getString(ListItem item, String locale) throws SQLException {
		if (item.isNull)
			return null;
		if (isText(item))
			return text(item, locale);
		if (item.type == 8 || item.type == 9) {
			double d = rawDouble(item);
			// NaN and the infinities have no BigDecimal form, so they keep Double's text.
			if (Double.isNaN(d) || Double.isInfinite(d))
				return Double.toString(d);
			return canonical(new BigDecimal(Double.toString(d)));
		}
		return canonical(number(item));
	}

	private static String canonical(BigDecimal d) {
		// Any zero, whatever its scale, prints as "0".
		if (d.signum() == 0)
			return "0";
		d = d.stripTrailingZeros();
		// Trailing zeros are dropped without exponent form: 1.50 gives "1.5", and 100 (1E+2 after
		// stripping) gives "100".
		return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
	}

	static String getString(ListItem item, String locale, int length) throws SQLException {
		String s = getString(item, locale);
		// A length of 0 or less means no limit; longer strings are cut to length chars.
		if (s != null && length > 0 && s.length() > length)
			return s.substring(0, length);
		return s;
	}

	public static long getLong(ListItem item) throws SQLException {
		if (item.isNull)
			return 0;
		if (item.type == 4 || item.type == 5)
			return rawLong(item, item.dataOffset, item.dataLength, item.type == 5);
		if (item.type == 8 || item.type == 9)
			return (long) rawDouble(item);
		return number(item).longValue();
	}

	public static int getInt(ListItem item) throws SQLException {
		// The cast keeps the low 32 bits, so a larger value wraps instead of failing.
		return (int) getLong(item);
	}

	public static short getShort(ListItem item) throws SQLException {
		return (short) getLong(item);
	}

	static byte getByte(ListItem item) {
		try {
			// Wrapped for callers that cannot throw SQLException.
			return (byte) getLong(item);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	static byte getOneByte(ListItem item) throws SQLException {
		// A one-byte string gives its raw byte, so "A" gives 65 instead of failing as a number.
		if (item.type == 1 && item.dataLength == 1)
			return item.buffer[item.dataOffset];
		return (byte) getLong(item);
	}

	public static double getDouble(ListItem item) throws SQLException {
		if (item.isNull)
			return 0;
		if (item.type == 8 || item.type == 9)
			return rawDouble(item);
		if (isText(item)) {
			String s = text(item, null).trim();
			if (s.isEmpty())
				return 0;
			try {
				// Double.parseDouble accepts "NaN" and "Infinity" here, though number() rejects
				// them.
				return Double.parseDouble(s);
			} catch (NumberFormatException e) {
				throw new SQLException("Invalid numeric value: " + s, "22018");
			}
		}
		return number(item).doubleValue();
	}

	public static float getFloat(ListItem item) throws SQLException {
		return (float) getDouble(item);
	}

	public static boolean getBoolean(ListItem item) throws SQLException {
		if (item.isNull)
			return false;
		if (isText(item)) {
			String s = text(item, null).trim();
			// Only "true" and "false" are special, in any case. Other text must be numeric, and
			// any non-zero value is true.
			if (s.equalsIgnoreCase("true"))
				return true;
			if (s.equalsIgnoreCase("false"))
				return false;
		}
		return number(item).signum() != 0;
	}

	public static BigDecimal getBigDecimal(ListItem item) throws SQLException {
		return number(item);
	}

	static BigDecimal getBigDecimal(ListItem item, int scale) throws SQLException {
		BigDecimal d = number(item);
		if (d != null && scale >= 0)
			d = d.setScale(scale, java.math.RoundingMode.HALF_UP);
		return d;
	}

	public static BigInteger getBigInteger(ListItem item) throws SQLException {
		BigDecimal d = number(item);
		return d == null ? null : d.toBigInteger();
	}

	/** The element's data bytes. */
	public static byte[] getByteArray(ListItem item) {
		return BufferUtils.copyByteArray(item.buffer, item.dataOffset, item.dataLength);
	}

	/** The element's data bytes, at most length of them (0 = all); null for a null element. */
	static byte[] getBytes(ListItem item, int length) throws SQLException {
		if (item.isNull)
			return item.type == -1 ? null : new byte[0];
		// A length of 0 or less, or one beyond the data, returns all bytes.
		int n = length > 0 && length < item.dataLength ? length : item.dataLength;
		return BufferUtils.copyByteArray(item.buffer, item.dataOffset, n);
	}

	/** An integer holds $horolog days, or a POSIX value outside their range. */
	static Date getDate(ListItem item, Calendar cal) throws SQLException {
		if (item.isNull)
			return null;
		if (isText(item)) {
			String s = text(item, null).trim();
			// Text with no '-' after its first char holds no date, so it is read through
			// getTimestamp, which dates it 1970-01-01.
			if (s.indexOf('-') < 1)
				return new Date(getTimestamp(item, cal).getTime());
			// Only the first 10 chars, "yyyy-MM-dd", are parsed, and any time part is ignored.
			return new Date(parse(s.length() > 10 ? s.substring(0, 10) : s, "yyyy-MM-dd", cal).getTime());
		}
		long v = getLong(item);
		if (v >= HOROLOG_MIN && v <= HOROLOG_MAX)
			return ValidateNFormat.DateFromHorolog((int) v, cal);
		return ValidateNFormat.DateFromPosix(v, cal);
	}

	/** An integer or decimal holds $horolog seconds of the day, or a POSIX value. */
	static Time getTime(ListItem item, Calendar cal) throws SQLException {
		if (item.isNull)
			return null;
		if (isText(item)) {
			String s = text(item, null).trim();
			int space = s.indexOf(' ');
			// A date part before the first space is dropped, and so is any fraction of a second.
			if (space > 0)
				s = s.substring(space + 1);
			int dot = s.indexOf('.');
			return new Time(parse(dot > 0 ? s.substring(0, dot) : s, "HH:mm:ss", cal).getTime());
		}
		if (item.type == 6 || item.type == 7)
			return ValidateNFormat.TimeFromHorolog(rawDecimal(item), cal);
		long v = getLong(item);
		// Values 0 to 86399 are seconds of the day (86400 = 24 * 60 * 60).
		if (v >= 0 && v < 86400)
			return ValidateNFormat.TimeFromHorolog((int) v, cal);
		return ValidateNFormat.TimeFromPosix(v, cal);
	}

	static Timestamp getTimestamp(ListItem item, Calendar cal) throws SQLException {
		if (item.isNull)
			return null;
		if (isText(item)) {
			String s = text(item, null).trim();
			if (s.indexOf('-') < 1)
				s = "1970-01-01 " + s;
			else if (s.indexOf(' ') < 0)
				s = s + " 00:00:00";
			int dot = s.indexOf('.');
			Timestamp ts = new Timestamp(parse(dot > 0 ? s.substring(0, dot) : s, "yyyy-MM-dd HH:mm:ss", cal).getTime());
			if (dot > 0)
				ts.setNanos(Integer.parseInt((s.substring(dot + 1) + "000000000").substring(0, 9)));
			return ts;
		}
		long v = getLong(item);
		if (v >= HOROLOG_MIN && v <= HOROLOG_MAX)
			return ValidateNFormat.TimeStampFromHorolog(v, cal);
		return ValidateNFormat.TimestampFromPosix(v, cal);
	}

	private static java.util.Date parse(String s, String pattern, Calendar cal) throws SQLException {
		TLSimpleDateFormat format = new TLSimpleDateFormat(pattern);
		if (cal != null)
			format.setCalendar(cal);
		try {
			// An unparsable value fails with SQLState 22007.
			return format.parse(s);
		} catch (java.text.ParseException e) {
			throw new SQLException("Invalid date/time value: " + s, "22007");
		}
	}

	/**
	 * Integers give Long, decimals BigDecimal, doubles Double, text String; an OREF gives an
	 * IRISOREF when supportOREF is set.
	 */
	static Object getObject(ListItem item, String locale, boolean supportOREF) throws SQLException {
		if (item.isNull)
			return null;
		if (isOREF(item.type)) {
			String oref = text(item, locale);
			// Without OREF support the reference is returned as its text.
			if (!supportOREF)
				return oref;
			IRISOREF o = new IRISOREF();
			o.oref = oref;
			return o;
		}
		switch (item.type) {
			case 4: case 5:
				return getLong(item);
			case 6: case 7:
				return rawDecimal(item);
			case 8: case 9:
				return rawDouble(item);
			default:
				return text(item, locale);
		}
	}

	static Object getObjectWithAsciiZero(ListItem item, String locale, boolean supportOREF) throws SQLException {
		// getObject would return "" for this element; here the 0x00 byte is kept as "\0".
		if (item.type == 1 && item.dataLength == 1 && item.buffer[item.dataOffset] == 0)
			return "\0";
		return getObject(item, locale, supportOREF);
	}

	/** The list as $lb(...) text; strings are quoted, nulls left empty. */
	static String toString(byte[] buffer, int end, String locale) {
		StringBuilder sb = new StringBuilder("$lb(");
		ListItem item = new ListItem(buffer, end);
		try {
			for (int off = 0; off < end; off = item.nextOffset) {
				if (off > 0)
					sb.append(',');
				getListElement(off, item);
				// A null element leaves its slot empty, as in $lb("a",,1).
				if (item.isNull && item.type == -1)
					continue;
				String s = getString(item, locale);
				if (isText(item))
					sb.append('"').append(s == null ? "" : s.replace("\"", "\"\"")).append('"');
				else
					sb.append(s);
			}
		} catch (Exception e) {
			// A malformed list ends the text with "..." instead of throwing.
			sb.append("...");
		}
		return sb.append(')').toString();
	}
}
