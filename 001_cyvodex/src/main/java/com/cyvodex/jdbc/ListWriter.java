package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.UUID;

/**
 * Builds a list in a growing buffer, one element per set call, in the layout DBList reads. Dates,
 * times and timestamps go as their JDBC escape text (yyyy-MM-dd, HH:mm:ss, yyyy-MM-dd
 * HH:mm:ss.f); the H forms and setPosix write $horolog and POSIX numbers.
 */
public class ListWriter {
	public byte[] m_aData;
	public int m_iOffset;
	int m_lastReadOffset;
	/**
	 * When true, strings are encoded without a locale (see set(String)).
	 */
	boolean m_isUnicodeServer = true;
	private String m_locale;
	private boolean m_compactDouble;
	private int m_savedOffset;

	public ListWriter(String locale) {
		this(256, locale);
	}

	public ListWriter(int size, String locale) {
		// A size of 0 or less falls back to 256, so the buffer never starts empty.
		m_aData = new byte[size > 0 ? size : 256];
		m_locale = locale;
	}

	public ListWriter(int size, ConnectionInformation info) {
		this(size, info.serverLocale);
		m_compactDouble = info.compactDoubleEnabled;
		m_isUnicodeServer = info.isUnicodeServer;
	}

	/** Where the list starts in m_aData: a BufferWrite keeps the message header in front. */
	private int start() {
		return this instanceof BufferWrite ? 14 : 0;
	}

	public void clearList() {
		// The buffer is neither shrunk nor zeroed; later writes overwrite it.
		m_iOffset = 0;
		m_lastReadOffset = 0;
	}

	public void reset() {
		clearList();
	}

	public String getLocale() {
		return m_locale;
	}

	public void setLocale(String locale) {
		m_locale = locale;
	}

	public void setCompactDoubleEnabled(boolean enabled) {
		m_compactDouble = enabled;
	}

	public void checkBufferSize(int needed) {
		if (m_iOffset + needed > m_aData.length) {
			// Grows to twice the size, or to the need plus 256 when that is more. At length 256
			// and offset 200, needing 100 gives max(512, 556) = 556.
			byte[] b = new byte[Math.max(m_aData.length * 2, m_iOffset + needed + 256)];
			// Only bytes up to m_iOffset are carried over.
			System.arraycopy(m_aData, 0, b, 0, m_iOffset);
			m_aData = b;
		}
	}

	public void stuffRawInt(int offset, int value, int length) {
		DBList.stuffRawInt(m_aData, offset, value, length);
	}

	public byte[] getBuffer() {
		return m_aData;
	}

	public int getLength() {
		return m_iOffset;
	}

	/** A copy of the list bytes. */
	public byte[] getData() {
		// For a BufferWrite at offset 40 this copies the 26 bytes from index 14 on.
		return BufferUtils.copyByteArray(m_aData, start(), m_iOffset - start());
	}

	/** Takes over the bytes as the list, to be appended to. */
	public void setList(byte[] buffer) {
		m_aData = buffer;
		// The array is held, not copied, until a write has to grow it; offset equal to its length
		// means any write does.
		m_iOffset = buffer.length;
	}

	/** A new writer holding just the list bytes. */
	public ListWriter trim() {
		byte[] data = getData();
		// The copy is a plain ListWriter, so its list starts at 0 even when this one is a
		// BufferWrite.
		ListWriter w = new ListWriter(data.length, m_locale);
		w.m_compactDouble = m_compactDouble;
		w.m_isUnicodeServer = m_isUnicodeServer;
		System.arraycopy(data, 0, w.m_aData, 0, data.length);
		w.m_iOffset = data.length;
		return w;
	}

	@Override
	public String toString() {
		return DBList.toString(getData(), m_iOffset - start(), m_locale);
	}

	/** Appends the elements of another list. */
	public void append(ListWriter list) {
		// A null list adds nothing here, while set(ListWriter) writes a null element.
		if (list == null)
			return;
		byte[] data = list.getData();
		append(data, data.length, 0);
	}

	/** Appends raw bytes. */
	public void append(byte[] b, int len, int off) {
		checkBufferSize(len);
		System.arraycopy(b, off, m_aData, m_iOffset, len);
		m_iOffset += len;
	}

	// ---------------------------------------------------------------- plain elements

	private void setElement(byte[] data, int length, int type) {
		// Room is made for the whole encoded element, header included, before it is written.
		checkBufferSize(DBList.elementSize(length));
		m_iOffset = DBList.setByteArray(m_aData, m_iOffset, data, length, type);
	}

	public void setNull() {
		checkBufferSize(1);
		// A null is just the byte 1, with no type byte after it.
		m_aData[m_iOffset++] = 1;
	}

	/** A null in a validated (fixed) parameter set. */
	public void setFINull() {
		setNull();
	}

	public void setUndefined() {
		checkBufferSize(2);
		// Undefined is two bytes: 2, then -1 (0xFF) in the type position.
		m_aData[m_iOffset++] = 2;
		m_aData[m_iOffset++] = (byte) -1;
	}

	public void set(long value) {
		checkBufferSize(10);
		try {
			m_iOffset = DBList.setLong(m_aData, m_iOffset, value);
		} catch (SQLException e) {
			// Wrapped unchecked so that set(long) declares no SQLException.
			throw new RuntimeException(e);
		}
	}

	public void set(int value) throws SQLException {
		set((long) value);
	}

	/**
	 * Booleans go as the integers 1 and 0.
	 */
	public void set(boolean value) {
		set(value ? 1L : 0L);
	}

	public void set(Long value) {
		if (value == null) setNull(); else set(value.longValue());
	}

	public void set(Integer value) {
		if (value == null) setNull(); else set(value.longValue());
	}

	public void set(Short value) {
		if (value == null) setNull(); else set(value.longValue());
	}

	public void set(Boolean value) {
		if (value == null) setNull(); else set(value.booleanValue());
	}

	public void set(double value) {
		checkBufferSize(10);
		// The compact form is used only when the connection enables it.
		m_iOffset = m_compactDouble ? DBList.setCompactDouble(m_aData, m_iOffset, value) : DBList.setDouble(m_aData, m_iOffset, value);
	}

	public void set(float value) {
		checkBufferSize(10);
		// With the compact form off, a float is widened and written as a double.
		m_iOffset = m_compactDouble ? DBList.setCompactFloat(m_aData, m_iOffset, value) : DBList.setDouble(m_aData, m_iOffset, value);
	}

	public void set(Double value) {
		if (value == null) setNull(); else set(value.doubleValue());
	}

	public void set(Float value) {
		if (value == null) setNull(); else set(value.floatValue());
	}

	public void set(BigDecimal value) {
		if (value == null) {
			setNull();
			return;
		}
		// Room is reserved for the plain text plus one byte: 6 for 12.50.
		checkBufferSize(DBList.elementSize(value.toPlainString().length() + 1));
		try {
			m_iOffset = DBList.setBigDecimal(m_aData, m_iOffset, value);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/** The empty string goes as one 0x00 byte, null as a null element. */
	public void set(String value) throws SQLException {
		if (value == null) {
			setNull();
		} else if (value.isEmpty()) {
			// The empty string is one 0 byte of type 1, kept apart from null.
			setElement(new byte[] { 0 }, 1, 1);
		} else {
			// Only a non-Unicode server has strings encoded with its locale.
			String locale = m_isUnicodeServer ? null : m_locale;
			byte[] b = DBList.encode(value, locale, true);
			setElement(b, b.length, DBList.stringType(value, locale, true));
		}
	}

	public void set(byte[] value) {
		if (value == null) setNull(); else set(value, value.length);
	}

	public void set(byte[] value, int length) {
		if (value == null) setNull(); else setElement(value, length, 1);
	}

	public void set(int[] values) {
		// Each int becomes its own element; an empty array adds nothing.
		for (int v : values)
			set((long) v);
	}

	/** Adds another list as one element. */
	public void set(ListWriter list) {
		set(list, true);
	}

	/** Adds another list as one element, or with asElement false appends its elements. */
	public void set(ListWriter list, boolean asElement) {
		if (!asElement) {
			// With asElement false, a null list adds nothing.
			append(list);
		} else if (list == null) {
			setNull();
		} else {
			byte[] data = list.getData();
			// The nested list goes as one element of type 1, without any BufferWrite header.
			setElement(data, data.length, 1);
		}
	}

	public void setOref(String oref) {
		// The oref text goes as ISO-8859-1, one byte per char.
		byte[] b = oref.getBytes(StandardCharsets.ISO_8859_1);
		setElement(b, b.length, DBList.ITEM_OREF);
	}

	/** Remembers where the next element starts, for the setSavedOffsetType methods. */
	public void saveCurrentOffset() {
		m_savedOffset = m_iOffset;
	}

	private int savedTypeOffset() {
		// A nonzero first byte is a one-byte length, so the type follows it. A 0 byte and then a
		// nonzero two-byte length puts the type at +3. 0 0 0 and then a four-byte length puts it
		// at +7.
		if (m_aData[m_savedOffset] != 0)
			return m_savedOffset + 1;
		return m_aData[m_savedOffset + 1] != 0 || m_aData[m_savedOffset + 2] != 0 ? m_savedOffset + 3 : m_savedOffset + 7;
	}

	public void setSavedOffsetTypeAsLegacyOref() {
		m_aData[savedTypeOffset()] = DBList.ITEM_LEGACY_OREF;
	}

	/** Marks the saved element as an argument passed by reference. */
	public void setSavedOffsetTypeAsPassByReference() {
		if (m_aData[m_savedOffset] == 1) {
			// a null has no type byte: give it the undefined type first
			m_iOffset = m_savedOffset;
			setUndefined();
		}
		// The flag is added to the type byte, so calling this twice adds it twice.
		m_aData[savedTypeOffset()] += DBList.BYREF_FLAG;
	}

	public void set(Date value) {
		set(value, null);
	}

	public void set(Time value) {
		set(value, null);
	}

	public void set(Timestamp value) {
		set(value, null);
	}

	public void set(Date value, Calendar cal) {
		// Without a Calendar, toString gives the text in the JVM's default zone; with one, it is
		// formatted in the Calendar's zone.
		setText(value == null ? null : cal == null ? value.toString() : format("yyyy-MM-dd", value, cal));
	}

	public void set(Time value, Calendar cal) {
		setText(value == null ? null : cal == null ? value.toString() : format("HH:mm:ss", value, cal));
	}

	public void set(Timestamp value, Calendar cal) {
		if (value == null || cal == null) {
			setText(value == null ? null : value.toString());
			return;
		}
		String s = value.toString();
		// Timestamp.toString always has a '.' fraction, so the nanos are kept as printed:
		// 12:00:00.5 keeps ".5".
		setText(format("yyyy-MM-dd HH:mm:ss", value, cal) + s.substring(s.indexOf('.')));
	}

	private static String format(String pattern, java.util.Date value, Calendar cal) {
		TLSimpleDateFormat f = new TLSimpleDateFormat(pattern);
		f.setCalendar(cal);
		return f.format(value);
	}

	private void setText(String s) {
		try {
			set(s);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes a value by its Java type. */
	public void setObject(Object value) throws SQLException {
		// Order matters: Timestamp, Date and Time are tested before java.util.Date, which they all
		// extend, and a plain java.util.Date goes as a Timestamp. Byte goes as a long, and
		// BigInteger as a BigDecimal of scale 0.
		if (value == null) setNull();
		else if (value instanceof String) set((String) value);
		else if (value instanceof Integer) set((Integer) value);
		else if (value instanceof Long) set((Long) value);
		else if (value instanceof Short) set((Short) value);
		else if (value instanceof Byte) set(((Byte) value).longValue());
		else if (value instanceof Boolean) set((Boolean) value);
		else if (value instanceof Double) set((Double) value);
		else if (value instanceof Float) set((Float) value);
		else if (value instanceof BigDecimal) set((BigDecimal) value);
		else if (value instanceof BigInteger) set(new BigDecimal((BigInteger) value));
		else if (value instanceof byte[]) set((byte[]) value);
		else if (value instanceof Timestamp) set((Timestamp) value);
		else if (value instanceof Date) set((Date) value);
		else if (value instanceof Time) set((Time) value);
		else if (value instanceof java.util.Date) set(new Timestamp(((java.util.Date) value).getTime()));
		else if (value instanceof LocalDate) set(Date.valueOf((LocalDate) value));
		else if (value instanceof LocalTime) set(Time.valueOf((LocalTime) value));
		else if (value instanceof LocalDateTime) set(Timestamp.valueOf((LocalDateTime) value));
		else if (value instanceof IRISList) set(((IRISList) value).getBuffer(), ((IRISList) value).size());
		else if (value instanceof char[]) set(new String((char[]) value));
		else if (value instanceof Character || value instanceof UUID) set(value.toString());
		else if (value instanceof IRISObject) setOref(((IRISObject) value).oref);
		else throw new SQLException("Unsupported object type: " + value.getClass().getName(), "S1009");
	}

	// ---------------------------------------------------------------- validating writers
	// truncate: 0 rejects a value that is too long, 1 cuts it, 2 does not check.

	private static SQLValidationException invalid(Object value, String what) {
		// Messages read like "(abc) is not a number".
		return new SQLValidationException("(" + value + ") " + what);
	}

	private static BigDecimal toDecimal(Object value) throws SQLValidationException {
		try {
			if (value instanceof BigDecimal) return (BigDecimal) value;
			if (value instanceof BigInteger) return new BigDecimal((BigInteger) value);
			// Floats and doubles go through their decimal text, so 0.1 stays 0.1 rather than its
			// binary expansion. NaN and Infinity have no decimal form and fail as not a number.
			if (value instanceof Double || value instanceof Float) return new BigDecimal(value.toString());
			// Any other Number goes through longValue, so a fraction in it is dropped.
			if (value instanceof Number) return BigDecimal.valueOf(((Number) value).longValue());
			if (value instanceof Boolean) return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
			if (value instanceof String) return new BigDecimal(((String) value).trim());
		} catch (NumberFormatException e) {
			throw invalid(value, "is not a number");
		}
		// Any other type, such as a Date, is rejected.
		throw new SQLValidationException("Unsupported numeric conversion: " + value.getClass().getName());
	}

	private static void checkRange(Object value, Comparable<?> v, Object min, Object max) throws SQLValidationException {
		@SuppressWarnings("unchecked")
		Comparable<Object> c = (Comparable<Object>) v;
		// Either bound may be null to leave that side open. A bound must be the same boxed type as
		// v (Long for long, Double for double), else compareTo throws ClassCastException.
		if ((min != null && c.compareTo(min) < 0) || (max != null && c.compareTo(max) > 0))
			throw invalid(value, "out of range (" + min + ", " + max + ")");
	}

	private long integer(Object value, Long min, Long max, long low, long high) throws SQLValidationException {
		long v;
		if (value instanceof String) {
			// Strings are parsed by parseLongTruncate. Other values are cut toward zero: 3.9 gives
			// 3, -3.9 gives -3.
			v = ValidateNFormat.parseLongTruncate(((String) value).trim());
		} else {
			BigDecimal d = toDecimal(value).setScale(0, RoundingMode.DOWN);
			// Checked as BigDecimal first, since longValue would wrap on overflow.
			if (d.compareTo(BigDecimal.valueOf(low)) < 0 || d.compareTo(BigDecimal.valueOf(high)) > 0)
				throw invalid(value, "out of range");
			v = d.longValue();
		}
		// The type's own range also applies to parsed strings: 40000 fails for setShort.
		if (v < low || v > high)
			throw invalid(value, "out of range");
		checkRange(value, v, min, max);
		return v;
	}

	public void setLong(Object value, Long min, Long max) throws SQLException {
		set(integer(value, min, max, Long.MIN_VALUE, Long.MAX_VALUE));
	}

	public void setInt(Object value, Long min, Long max) throws SQLException {
		set(integer(value, min, max, Integer.MIN_VALUE, Integer.MAX_VALUE));
	}

	public void setShort(Object value, Long min, Long max) throws SQLException {
		set(integer(value, min, max, Short.MIN_VALUE, Short.MAX_VALUE));
	}

	public void setByte(Object value, Long min, Long max) throws SQLException {
		set(integer(value, min, max, Byte.MIN_VALUE, Byte.MAX_VALUE));
	}

	public void setBit(Object value) throws SQLException {
		// Booleans, and "true" or "false" in any case, go as such. Anything else is true when its
		// number is nonzero, so "0.0" is false and "abc" fails.
		if (value instanceof Boolean) {
			set((Boolean) value);
		} else if (value instanceof String && (((String) value).equalsIgnoreCase("true") || ((String) value).equalsIgnoreCase("false"))) {
			set(((String) value).equalsIgnoreCase("true"));
		} else {
			set(toDecimal(value).signum() != 0);
		}
	}

	public void setDouble(Object value, Double min, Double max) throws SQLException {
		// Numbers go through doubleValue; other values through toDecimal, so "1e3" gives 1000.0.
		double d = value instanceof Number ? ((Number) value).doubleValue() : toDecimal(value).doubleValue();
		checkRange(value, d, min, max);
		set(d);
	}

	/** extraScale, when given, cuts the value to that scale; else it is rounded to scale. */
	public void setBigDecimal(Object value, Integer extraScale, BigDecimal min, BigDecimal max, int scale) throws SQLException {
		BigDecimal d = toDecimal(value);
		// extraScale cuts: 2.567 gives 2.56. Without it, scale 2 rounds to 2.57; a negative scale,
		// or a value with no more digits than scale, is left as is.
		if (extraScale != null)
			d = d.setScale(extraScale, RoundingMode.DOWN);
		else if (scale >= 0 && d.scale() > scale)
			d = d.setScale(scale, RoundingMode.HALF_UP);
		checkRange(value, d, min, max);
		set(d);
	}

	public void setString(Object value, int precision, Long minLength, int truncate) throws SQLException {
		// Bytes map one to one onto chars through ISO-8859-1.
		String s = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.ISO_8859_1)
				: value instanceof char[] ? new String((char[]) value) : value.toString();
		// truncate 2, or a precision of 0 or less, skips the length check. truncate 1 with
		// precision 4 cuts "abcdef" to "abcd".
		if (truncate != 2 && precision > 0 && s.length() > precision) {
			if (truncate == 0)
				throw invalid(value, "exceeds maximum length of " + precision);
			s = s.substring(0, precision);
		}
		// The minimum length is checked after any cut.
		if (minLength != null && s.length() < minLength)
			throw invalid(value, "shorter than minimum length of " + minLength);
		set(s);
	}

	public void setBinary(Object value, int precision, int truncate) throws SQLException {
		byte[] b;
		if (value instanceof byte[])
			b = (byte[]) value;
		else if (value instanceof String)
			b = ((String) value).getBytes(StandardCharsets.ISO_8859_1);
		else
			throw new SQLValidationException("Unsupported binary conversion: " + value.getClass().getName());
		// Same rules as setString, applied to the byte count.
		if (truncate != 2 && precision > 0 && b.length > precision) {
			if (truncate == 0)
				throw invalid(value, "exceeds maximum length of " + precision);
			b = BufferUtils.copyByteArray(b, 0, precision);
		}
		set(b);
	}

	/**
	 * Any form UUID.fromString accepts is resent in canonical upper-case form.
	 */
	public void setGUID(Object value) throws SQLException {
		try {
			set(UUID.fromString(value.toString().trim()).toString().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw invalid(value, "is not a GUID");
		}
	}

	private static Timestamp toTimestamp(Object value, Calendar cal) throws SQLValidationException {
		try {
			// Timestamp is tested before java.util.Date, which it extends.
			if (value instanceof Timestamp) return (Timestamp) value;
			if (value instanceof java.util.Date) return new Timestamp(((java.util.Date) value).getTime());
			if (value instanceof LocalDateTime) return Timestamp.valueOf((LocalDateTime) value);
			// A LocalDate goes as midnight; a LocalTime goes as 1970-01-01 at that time, as
			// Time.valueOf gives.
			if (value instanceof LocalDate) return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
			if (value instanceof LocalTime) return new Timestamp(Time.valueOf((LocalTime) value).getTime());
			if (value instanceof String)
				return ValidateNFormat.parseTimestampStringToTimestamp(((String) value).trim(), 0, cal, false);
		} catch (Exception e) {
			// Every parsing failure, of any kind, is reported as not a valid timestamp.
			throw invalid(value, "is not a valid timestamp");
		}
		throw new SQLValidationException("Unsupported timestamp conversion: " + value.getClass().getName());
	}

	public void setTimestamp(Object value, Calendar cal, Timestamp min, Timestamp max, int truncate) throws SQLException {
		Timestamp ts = toTimestamp(value, cal);
		checkRange(value, ts, min, max);
		set(ts, cal);
	}

	public void setPosix(Object value, Calendar cal, Long min, Long max, int truncate) throws SQLException {
		// A Long is taken as a POSIX value already; anything else is converted from its timestamp
		// in cal.
		long posix = value instanceof Long ? (Long) value : ValidateNFormat.PosixFromTimestamp(toTimestamp(value, cal), cal);
		checkRange(value, posix, min, max);
		set(posix);
	}

	public void setPosix(java.util.Date value) {
		Timestamp ts = value instanceof Timestamp ? (Timestamp) value : new Timestamp(value.getTime());
		set(ValidateNFormat.PosixFromTimestamp(ts, null));
	}

	public void setDateH(Object value, Calendar cal, Long min, Long max) throws SQLException {
		// Numbers are taken as $horolog already. A string with no '-' after its first char
		// ("66000", "-5") is parsed as one; other strings and values are converted as dates.
		long h;
		if (value instanceof Number)
			h = ((Number) value).longValue();
		else if (value instanceof String && ((String) value).indexOf('-') < 1)
			h = ValidateNFormat.parseLongTruncate(((String) value).trim());
		else
			h = ValidateNFormat.HorologFromDate(toTimestamp(value, cal).getTime(), cal, value instanceof String);
		checkRange(value, h, min, max);
		set(h);
	}

	public void setH(Date value) {
		set((long) ValidateNFormat.HorologFromDate(value.getTime(), null, false));
	}

	public void setH(Time value) {
		set((long) ValidateNFormat.HorologFromTime(value.getTime(), null));
	}

	/** Seconds of the day with the given fraction digits. */
	public void setH(Time value, String fraction, Calendar cal) {
		// Seconds 45000 with fraction "25" give 45000.25; a null or empty fraction gives 45000.
		int seconds = ValidateNFormat.HorologFromTime(value.getTime(), cal);
		set(new BigDecimal(seconds + (fraction == null || fraction.isEmpty() ? "" : "." + fraction)));
	}

	public void setTimeH(Object value, Calendar cal, BigDecimal min, BigDecimal max, int scale) throws SQLException {
		BigDecimal h;
		if (value instanceof Number)
			h = toDecimal(value);
		else if (value instanceof Time)
			h = ValidateNFormat.TimeHorologFromTime((Time) value, cal);
		else if (value instanceof String && ((String) value).indexOf(':') < 0)
			h = toDecimal(value);
		else if (value instanceof String)
			try {
				h = ValidateNFormat.TimeHorologFromTime(ValidateNFormat.parseTimeStringToTime(((String) value).trim(), cal), cal);
			} catch (Exception e) {
				throw invalid(value, "is not a valid time");
			}
		else
			h = ValidateNFormat.TimeHorologFromTimestamp(toTimestamp(value, cal), cal);
		// Extra digits are cut, not rounded: 3600.129 at scale 2 gives 3600.12.
		if (scale >= 0 && h.scale() > scale)
			h = h.setScale(scale, RoundingMode.DOWN);
		// After the range check, a value whose fraction is all zeros goes as an integer: 3600.00
		// is sent as 3600.
		checkRange(value, h, min, max);
		set(h.scale() <= 0 || h.stripTrailingZeros().scale() <= 0 ? BigDecimal.valueOf(h.longValue()) : h);
	}
}
