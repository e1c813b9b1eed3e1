package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;

/**
 * Cursor over a list buffer held in a ListItem: nextOffset is where the next read starts and
 * listBufferEnd is the end of valid data. Every getter without an offset reads the element at
 * nextOffset, which moves nextOffset past it, so calls must follow the element order of the list.
 */
public class ListReader {

	protected int BUCKET_SIZE = 1024;
	protected String m_locale;  // locale

	protected ListItem m_item;

	public static ListReader createListReader() {
        return new ListReader();
    }

	// work with list in buffer
	public ListReader()
	{
		m_locale = null;
	}

	// work with list in buffer
	public ListReader(String sLocale)
	{
		m_locale = sLocale;
	}

	// create buffer
	public ListReader(int iLength, String sLocale)
	{
		// Allocates iLength bytes with no valid data, so a read fails until listBufferEnd is
		// raised.
		m_item = new ListItem(new byte[iLength]);
		m_item.listBufferEnd = 0;
		m_locale = sLocale;
	}

	// work with existing list
	public ListReader(byte[] buffer, int length, String sLocale)
	{
		m_item = new ListItem(buffer, length);
		m_locale = sLocale;
	}

	// work with this.list as reader
	public ListReader(ListWriter wBuffer)
	{
		m_item = new ListItem(wBuffer.getBuffer(), wBuffer.getLength());
		m_locale = wBuffer.getLocale();
	}

    /**Set this reader ListWriter after creation of object
	 * @param buffer
	 */
	public void setList(byte[] buffer) {
		// The whole array is taken as list data, so any unused tail bytes would be parsed as
		// elements.
		m_item = new ListItem(buffer, buffer.length);
	}

	public ListReader (ListItem li, String sLocale) {
		m_item = li;
		m_locale = sLocale;
	}

    // get current offset
	int getOffset()
	{
		return m_item.nextOffset;
	}

	/**
	 * Any failure to parse the element at nextOffset comes out as NoMoreDataException, including a
	 * malformed element as well as the end of the data.
	 */
	public void next() throws BufferRO.NoMoreDataException
	{
		try {
			DBList.getListElement(m_item.nextOffset, m_item);
		}
		catch (Exception ex) {
			throw new BufferRO.NoMoreDataException();
		}
	}

	/**
     * Get the offset of current item and point to the next
     * @return current offset
     */
	public int getOffsetThenNext() throws BufferRO.NoMoreDataException
	{
		// Saves the offset before advancing so the caller can come back to this element with
		// setOffset or an offset getter.
		int off = m_item.nextOffset;
		next();
		return off;
	}

    /**
     * Move the next by one and get offset
     * @return new offSet
     */
	int getOffsetSkipOne() throws BufferRO.NoMoreDataException
	{
		next();
		return m_item.nextOffset;
	}

    /**
	 * Set a new offset
	 * @param value new offSet
	 */
	void setOffset(int value)
	{
		m_item.nextOffset = value;
	}

	int getEndLength()
	{
		return m_item.listBufferEnd;
	}

	/**
	 * Grows the valid data end by value and returns the new end.
	 */
	int addToEndLength(int value)
	{
		return m_item.listBufferEnd += value;
	}

    /**
     * Check if reader points to the end of input buffer
     * @return true or false
     */
	public boolean isEnd()
	{
		return (m_item.nextOffset >= m_item.listBufferEnd);
	}

	/**
     * Check if reader points to the end of input buffer
	 * If so, throws NoMoreDataException
     */
	void isEndEx() throws BufferRO.NoMoreDataException
	{
		if (isEnd())
			throw new BufferRO.NoMoreDataException();
	}

	public boolean isNull()
	{
		return m_item.isNull;
	}

	void setNull()
    {
        m_item.isNull = true;
    }

    // start next
    public boolean jump(int offset)
    {
        if (offset == -1) {
            m_item.nextOffset = -1;
            m_item.isNull = true;
            return false;
        } else {
            m_item.nextOffset = offset;
            return m_item.nextOffset >= m_item.listBufferEnd;
        }
    }

	// data offset at or past the end of the list data
	boolean isPastLastItem()
	{
		return m_item.dataOffset >= m_item.listBufferEnd;
	}

    /**
     * reset the list to empty
     */
	public void clearList()
	{
		m_item.listBufferEnd = 0;
		m_item.nextOffset = 0;
	}

    /**
     * go to end of list
     */
	public void moveToEnd()
	{
		m_item.nextOffset = m_item.listBufferEnd;
	}

    /**
     * Get the underlying buffer.
     * There may be fewer valid bytes than the buffer length.
     * @return
     */
	public byte[] getBuffer()
	{
		return m_item.buffer;
	}

    // extract inner ListReader
	public ListReader getInnerList() throws SQLException
	{
		// The element is read before the null check so the cursor moves past it either way. A null
		// element gives null instead of a reader over an empty list.
		byte [] ba = getByteArray();
		if (isNull()) {
			return null;
		}
		// The inner reader has its own buffer and offsets, so reading it leaves this reader's
		// position unchanged.
		return new ListReader(new ListItem(ba), m_locale);
	}

	/**
     * Get bool at the given absolute offset.
     * @return
     */
	boolean getBoolean(int offset) throws SQLException
	{
		DBList.getListElement(offset, m_item);
		return DBList.getBoolean(m_item);
	}

    /**
     * Get Boolean from current position as list item then
     *  advance to the next position
     * @return
     */
	public boolean getBoolean() throws SQLException
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBoolean(m_item);
	}

	/**
     * Get nullable Boolean from current position as list item then
     *  advance to the next position
     * @return
     */
	public Boolean getNullableBoolean() throws SQLException
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		if (m_item.isNull) {
            return null;
        }
		return DBList.getBoolean(m_item);
	}

	/**
     * Get double at the given absolute offset.
     * @return double
     */
	double getDouble(int offset) throws SQLException
	{
		DBList.getListElement(offset, m_item);
		return DBList.getDouble(m_item);
	}

    /**
     * Get double from current position as list item then
     *  advance to the next position
     */
	public double getDouble() throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getDouble(m_item);
	}

    /**
     * Get nullable double from current position as list item then
     *  advance to the next position
     */
	public Double getNullableDouble() throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		if (m_item.isNull) {
            return null;
        }
		return DBList.getDouble(m_item);
	}

	Double getDoubleObject() throws SQLException
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		if (m_item.isNull) {
			return null;
		}
		return DBList.getDouble(m_item);
	}

	/**
     * Get float at the given absolute offset.
     * @return float
     */
	float getFloat(int offset) throws SQLException
	{
		DBList.getListElement(offset, m_item);
		return DBList.getFloat(m_item);
	}

    /**
     * Get float from current position as list item then
     *  advance to the next position
     */
	public float getFloat() throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getFloat(m_item);
	}

	/**
     * Get nullable float from current position as list item then
     *  advance to the next position
     */
	public Float getNullableFloat() throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		if (m_item.isNull) {
            return null;
        }
		return DBList.getFloat(m_item);
	}

	/**
     * Get int at the given absolute offset.
     * @return int
     */
	int getInt(int offset) throws SQLException
	{
		DBList.getListElement(offset, m_item);
		return DBList.getInt(m_item);
	}

    /**
     * Get int from current position as list item then
     *  advance to the next position
     */
	public int getInt() throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getInt(m_item);
	}

	/**
     * Get nullable int from current position as list item then
     *  advance to the next position
     */
	public Integer getNullableInt() throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		if (m_item.isNull) {
            return null;
        }
		return DBList.getInt(m_item);
	}

	long getLong(int offset) throws SQLException
	{
		DBList.getListElement(offset, m_item);
		return DBList.getLong(m_item);
	}

    /**
     * Get long from current position as list item then
     *  advance to the next position
     */
	public long getLong() throws SQLException
	{
        DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getLong(m_item);
	}

	/**
     * Get nullable long from current position as list item then
     *  advance to the next position
     */
	public Long getNullableLong() throws SQLException
	{
        DBList.getListElement(m_item.nextOffset, m_item);
		if (m_item.isNull) {
            return null;
        }
		return DBList.getLong(m_item);
	}

	Long getLongObject() throws SQLException
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		if (m_item.isNull) {
			return null;
		}
		return DBList.getLong(m_item);
	}

	short getShort(int offset) throws SQLException
	{
		DBList.getListElement(offset, m_item);
		return DBList.getShort(m_item);
	}

    /**
     * Get nullable short from current position as list item then
     *  advance to the next position
     */
	public Short getNullableShort() throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		if (m_item.isNull) {
            return null;
        }
		return DBList.getShort(m_item);
	}

	/**
     * Get short from current position as list item then
     *  advance to the next position
     */
	public short getShort() throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getShort(m_item);
	}

	/**
     * Get String at the given absolute offset.
     * @return
     */
	String getString(int offset) throws SQLException
	{
	    DBList.getListElement(offset, m_item);
		return DBList.getString(m_item, m_locale);
	}

	/**
     * Get String from current position as list item then
     *  advance to the next position
     */
	public String getString() throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getString(m_item, m_locale);
	}

	public String getStringWithAsciiZero() throws SQLException
	{
        DBList.getListElement(m_item.nextOffset, m_item);
		// string item holding a single zero byte
		if (m_item.type == 1 && 
			m_item.dataLength == 1 &&
			m_item.buffer[m_item.dataOffset] == (byte)0) {
            return "\0";
		}
		return DBList.getString(m_item, m_locale);
	}

	/**
     * Get String from current position as list item then
     *  advance to the next position
     */
	String getStringLen(int length) throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getString(m_item, m_locale, length);
	}

	/**
     * Get time at the given absolute offset.
     * @return time
     */
	Time getTime(int offset) throws SQLException
	{
	    DBList.getListElement(offset, m_item);
		return DBList.getTime(m_item, null);
	}

    /**
     * Get time from current position as list item then
     *  advance to the next position
     * @return time
     */
	public Time getTime() throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getTime(m_item, null);
	}

    /**
     * Get LocalTime at the given absolute offset.
     * @return LocalTime
     */
    public LocalTime getLocalTime(int offset) throws SQLException {
        Time t = getTime(offset);
        return t != null ? t.toLocalTime() : null;
    }

	/**
     * Get LocalTime from current position as list item then
     *  advance to the next position
     * @return LocalTime
     */
    public LocalTime getLocalTime() throws SQLException {
        Time t = getTime();
        return t != null ? t.toLocalTime() : null;
    }

	/**
     * Get time from current position as list item,
     * take config precision / scale into account
     *  then advance to the next position
     * @return time as string
     */
	public String getTimeAsString(int scale) throws SQLException
	{
		String TmString, subSecTime;
		int iDot, sLen;

	    DBList.getListElement(m_item.nextOffset, m_item);
		if (m_item.isNull) {
            return null;
        }

		TmString = DBList.getTime(m_item, null).toString();
		// A scale of zero returns whole seconds without looking at the text form.
		if (scale == 0) {  // no subsec part
			return TmString;
		}
		// The fractional seconds come from the text form of the same element. The Time value holds
		// whole seconds only, so its string never carries a fraction.
		subSecTime = DBList.getString(m_item, null);
		iDot = subSecTime.indexOf('.');
		if (iDot < 0) {
			return TmString;
		}
		subSecTime = subSecTime.substring(iDot);
		// A negative scale keeps every fractional digit. Otherwise the fraction is cut, not
		// rounded, to at most scale digits: ".123456" with scale 3 gives ".123".
		if (scale < 0) { // take all sub-sec
			return TmString + subSecTime;
		}
		// The minus one leaves out the dot, and the substring end adds it back.
		sLen = subSecTime.length() - 1;
		if (scale < sLen) {
			sLen = scale;
		}
		return TmString + subSecTime.substring(0, sLen + 1);
	}

	/**
     * Get date at the given absolute offset.
     * @return
     */
	Date getDate(int offset) throws SQLException
	{
	    DBList.getListElement(offset, m_item);
		return DBList.getDate(m_item, null);
	}

    /**
     * Get date from current position as list item then
     *  advance to the next position
     * @return date
     */
	public Date getDate() throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getDate(m_item, null);
	}

    /**
     * Get LocalDate at the given absolute offset.
     * @return LocalDate
     */
	public LocalDate getLocalDate(int offset) throws SQLException {
        Date d = getDate(offset);
        return d != null ? d.toLocalDate() : null;
    }

	/**
     * Get LocalDate from current position as list item then
     *  advance to the next position
     * @return LocalDate
     */
    public LocalDate getLocalDate() throws SQLException {
        Date d = getDate();
        return d != null ? d.toLocalDate() : null;
    }

	/**
     * Get timestamp at the given absolute offset.
     * @return
     */
	Timestamp getTimestamp(int offset) throws SQLException
	{
	    DBList.getListElement(offset, m_item);
		return DBList.getTimestamp(m_item, null);
	}

    /**
     * Get timestamp from current position as list item then
     *  advance to the next position
     * @return timestamp
     */
	public Timestamp getTimestamp() throws SQLException
	{
        DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getTimestamp(m_item, null);
	}

    /**
     * Get LocalDateTime at the given absolute offset.
     * @return LocalDateTime
     */
    public LocalDateTime getLocalDateTime(int offset) throws SQLException {
        Timestamp ts = getTimestamp(offset);
        return ts != null ? ts.toLocalDateTime() : null;
    }

	/**
     * Get LocalDateTime from current position as list item then
     *  advance to the next position
     * @return LocalDateTime
     */
    public LocalDateTime getLocalDateTime() throws SQLException {
        Timestamp ts = getTimestamp();
        return ts != null ? ts.toLocalDateTime() : null;
    }

	/**
     * Get date at the given absolute offset.
     * @return
     */
	Date getDate(int offset, Calendar cal) throws SQLException
	{
	    DBList.getListElement(offset, m_item);
		return DBList.getDate(m_item, cal);
	}

    Time getTime(int offset, Calendar cal) throws SQLException
	{
	    DBList.getListElement(offset, m_item);
		return DBList.getTime(m_item, cal);
	}

	/**
     * Get timestamp at the given absolute offset.
     * @return timestamp
     */
	Timestamp getTimestamp(int offset, Calendar cal) throws SQLException
	{
	    DBList.getListElement(offset, m_item);
		return DBList.getTimestamp(m_item, cal);
	}

    /**
     * Get date from current position as list item then
     *  advance to the next position
     * @return date
     */
	Date getDate(Calendar cal) throws SQLException
	{
        DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getDate(m_item, cal);
	}

    Time getTime(Calendar cal) throws SQLException
	{
        DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getTime(m_item, cal);
	}

	Timestamp getTimestamp(Calendar cal) throws SQLException
	{
        DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getTimestamp(m_item, cal);
	}

	/**
     * Get the bytes of the next list item as byte array.
     * @return byte array containing bytes
     */
	public byte[] getBytes(int length) throws SQLException
	{
	    DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBytes(m_item, length);
	}

	// silly copy
	public byte[] getRawBytes(int length) throws SQLException
	{
		// Copies length bytes starting at the cursor with no element header parsing, then moves
		// the cursor by length. The caller must know that exactly that many raw bytes follow.
		m_item.dataOffset = m_item.nextOffset;
		m_item.nextOffset += length;
		return BufferUtils.copyByteArray(m_item.buffer, m_item.dataOffset, length);
	}

	byte[] getByteArray(int offset) throws SQLException
	{
	    DBList.getListElement(offset, m_item);
		return DBList.getBytes(m_item, 0);
	}

	/**
	 * Get the next byte array from the buffer.
	 * @return byte array
	 */
	public byte[] getByteArray() throws SQLException
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBytes(m_item, 0);
	}

	byte getOneByte(int offset) throws SQLException
	{
	    DBList.getListElement(offset, m_item);
		return DBList.getOneByte(m_item);
	}

    /**
     * Get the next single byte from the buffer.
     * @return byte
     */
	public byte getOneByte() throws SQLException
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getOneByte(m_item);
	}

	public BigInteger getBigInteger() throws SQLException
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBigInteger(m_item);
	}

	public BigInteger getBigInteger(int offset) throws SQLException
	{
		DBList.getListElement(offset, m_item);
		return DBList.getBigInteger(m_item);
	}

	BigDecimal getBigDecimal(int offset, int scale) throws SQLException
	{
		DBList.getListElement(offset, m_item);
		return DBList.getBigDecimal(m_item, scale);
	}

	BigDecimal getBigDecimal(int offset) throws SQLException
	{
		DBList.getListElement(offset, m_item);
		return DBList.getBigDecimal(m_item);
	}

    BigDecimal getBigDecimal(int scale, boolean hasScale) throws SQLException
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBigDecimal(m_item, scale);
	}

    public BigDecimal getBigDecimal() throws SQLException
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getBigDecimal(m_item);
	}

    public BigDecimal getNullableBigDecimal () throws SQLException
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		if (m_item.isNull) {
			return null;
		}
		return DBList.getBigDecimal(m_item);
	}

	BigDecimal getBigDecimalScale(int offset, int scale, int precision, boolean bIgnoreZeroScale /*generated meta data*/)
		throws SQLException
	{
		int iMinPrecision;
		BigDecimal ret ;
		BigDecimal bgDec, tmp ;

		// -1 means read at the current position
		if (-1 == offset) {
			DBList.getListElement(m_item.nextOffset, m_item); 
		}
		else {
    		DBList.getListElement(offset, m_item);
		}
		bgDec = DBList.getBigDecimal(m_item);

		// A null from the decimal read returns null before any precision or scale work.
		if (bgDec == null) {
            return null;
        }

		// Counts the integer digits by dividing by ten until the value drops below one; for 123.45
		// this gives 3 (123.45, 12.345, 1.2345). Values below one give 0.
		for (iMinPrecision=0, tmp = bgDec; 
			tmp.compareTo(BigDecimal.ONE) >= 0; 
			iMinPrecision++, tmp = tmp.divide(BigDecimal.TEN)) ;

		// Rounds to the declared precision only when it exceeds both the integer digits plus scale
		// and the value's current precision. With precision 10, scale 2 and 123.45 (3 digits,
		// precision 5), 10 > 5 and 10 > 5, so it rounds with a 10-digit context.
		if ((precision > (scale + iMinPrecision)) &&
			precision > (bgDec.precision())) {

			MathContext mc = new MathContext(precision);
			bgDec = bgDec.round(mc);
		}
		// Trailing zeros are stripped only from values that have a fractional scale, so 1.500
		// becomes 1.5 and an integer such as 100 keeps its form.
		if (bgDec.scale() > 0) {
			bgDec = bgDec.stripTrailingZeros();
		}

		// A positive scale always forces the result to that scale with HALF_DOWN, so 1.245 at
		// scale 2 gives 1.24. A zero scale forces rounding to an integer only when
		// bIgnoreZeroScale is set, and a negative scale leaves the value as it is.
		if (scale > 0 || 
			(0 == scale && bIgnoreZeroScale )) {
			ret = bgDec.setScale(scale, RoundingMode.HALF_DOWN);
		}
		else {
		    ret = bgDec;
		}

		return ret;
	}

	/**
     * Returns the end offset of the list data in the buffer.
     * This does /not/ return the number of remaining bytes.
     * compare with getOffset().
     * @return int
     */
	public int getLength()
	{
		return m_item.listBufferEnd;
	}

    /**
     * Get byte from current position as list item then
     *  advance to the next position
     */
	public byte getByte()
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getByte(m_item);
	}

	/**
     * Get utilDate from current position as list item then
     *  advance to the next position
     * @return date
     */
	public java.util.Date getUtilDate() throws SQLException
	{
		String s = getString(); // advances
		if (s == null) {
            return null;
        }
		// The string must use the Timestamp.valueOf layout, or an IllegalArgumentException is
		// thrown. A null string gives null.
		return new java.util.Date(Timestamp.valueOf(s).getTime());
	}

    /**
	 * Get the next byte array from the buffer.
     * make compatible with XEP!!!!
	 * @return byte array
	 */
	public byte[] getBytesXEP()
	{
		DBList.getListElement(m_item.nextOffset, m_item);

        // A null element gives null, while an element of one zero byte gives an empty array. The
        // two cases therefore stay distinct.
        if (m_item.isNull) { 
			return null;
		}

        if (m_item.dataLength == 1 && 
			m_item.buffer[m_item.dataOffset] == 0) {
            return new byte[0];
		}

		return DBList.getByteArray(m_item);
	}

	/**
     * return the number of elements in this list
	 * @return count the number of elements in this list
     * 
     */
	public final int count()
	{
		// Counts the elements from the start of the buffer up to listBufferEnd, not from the
		// cursor. Any parse failure gives 0, so the array getters below then return empty arrays.
		try {
			return DBList.count(m_item.buffer, m_item.listBufferEnd);
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Get the next String array from the buffer.
	 * @return String array
	 */
	public String[] getStringArray() throws SQLException
	{
		// The length comes from the whole list, so these array getters assume the cursor is at the
		// start of the list. Reading from a later position runs past the end.
		int len = count();
		String[] sArray = new String[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getString();
		}

		return sArray;
	}

	/**
	 * Get the next Integer array from the buffer.
	 * @return Integer array
	 */
	public Integer[] getIntWArray() throws SQLException
	{
		int len = count();
		Integer [] sArray = new Integer[len];

		for (int i = 0; i < len; i++) {
			// A null element is decoded by DBList.getInt, not mapped to a null entry; the same
			// holds for the other wrapper arrays.
			sArray[i] = getInt();
		}

		return sArray;
	}

    /**
     * Get the next int array from the buffer.
     * @return int array
     */
	public int [] getIntArray() throws SQLException
	{
		int len = count();
		int [] sArray = new int[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getInt();
		}

		return sArray;
	}

	/**
	 * Get the next Long array from the buffer.
	 * @return Long array
	 */
	public Long[] getLongWArray() throws SQLException
	{
		int len = count();
		Long [] sArray = new Long[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getLong();
		}

		return sArray;
	}

    /**
     * Get the next long array from the buffer.
     * @return long array
     */
	public long [] getLongArray() throws SQLException
	{
		int len = count();
		long [] sArray = new long[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getLong();
		}

		return sArray;
	}

	/**
	 * Get the next Short array from the buffer.
	 * @return Short array
	 */
	public Short[] getShortWArray() throws SQLException
	{
		int len = count();
		Short [] sArray = new Short[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getShort();
		}

		return sArray;
	}

    /**
     * Get the next short array from the buffer.
     * @return short array
     */
	public short [] getShortArray() throws SQLException
	{
		int len = count();
		short [] sArray = new short[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getShort();
		}

		return sArray;
	}

	/**
	 * Get the next Double wrapper array from the buffer.
	 * @return Double wrapper array
	 */
	public Double[] getDoubleWArray() throws SQLException
	{
		int len = count();
		Double [] sArray = new Double[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getDouble();
		}

		return sArray;
	}

    /**
     * Get the next double array from the buffer.
     * @return double array
     */
	public double [] getDoubleArray() throws SQLException
	{
		int len = count();
		double [] sArray = new double[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getDouble();
		}

		return sArray;
	}

	/**
	 * Get the next Float array from the buffer.
	 * @return Float array
	 */
	public Float[] getFloatWArray() throws SQLException
	{
		int len = count();
		Float [] sArray = new Float[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getFloat();
		}

		return sArray;
	}

    /**
     * Get the next float array from the buffer.
     * @return float array
     */
	public float [] getFloatArray() throws SQLException
	{
		int len = count();
		float [] sArray = new float[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getFloat();
		}

		return sArray;
	}

	/**
	 * Get the next Date array from the buffer.
	 * @return Date array
	 */
	public Date[] getDateArray() throws SQLException
	{
		int len = count();
		Date [] sArray = new Date[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getDate();
		}

		return sArray;
	}

	/**
	 * Get the next Time array from the buffer.
	 * @return Time array
	 */
	public Time[] getTimeArray() throws SQLException
	{
		int len = count();
		Time [] sArray = new Time[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getTime();
		}

		return sArray;
	}

	/**
	 * Get the next Timestamp array from the buffer.
	 * @return Timestamp array
	 */
	public Timestamp[] getTimestampArray() throws SQLException
	{
		int len = count();
		Timestamp [] sArray = new Timestamp[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getTimestamp();
		}

		return sArray;
	}

	/**
	 * Get the next utilDate array from the buffer.
	 * @return utilDate array
	 */
	public java.util.Date[] getUtilDateArray() throws SQLException
	{
		int len = count();
		java.util.Date [] sArray = new java.util.Date[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getUtilDate();
		}

		return sArray;
	}

	/**
	 * Get the next BigDecimal array from the buffer.
	 * @return BigDecimal array
	 */
	public BigDecimal[] getBigDecimalArray() throws SQLException
	{
		int len = count();
		BigDecimal [] sArray = new BigDecimal[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getBigDecimal();
		}

		return sArray;
	}

    /**
	 * Get the next Boolean array from the buffer.
	 * @return Boolean array
	 */
	public Boolean[] getBooleanWArray() throws SQLException
	{
		int len = count();
		Boolean [] sArray = new Boolean[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getBoolean();
		}

		return sArray;
	}

    /**
     * Get the next boolean array from the buffer.
     * @return boolean array
     */
	public boolean [] getBooleanArray() throws SQLException
	{
		int len = count();
		boolean [] sArray = new boolean[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getBoolean();
		}

		return sArray;
	}

	/**
	 * Get the next byte array wrapper from the buffer.
	 * @return byte array wrapper
	 */
	public byte[] getByteWArray() 
	{
		int len = count();
		byte [] sArray = new byte[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = getByte();
		}

		return sArray;
	}

    /**
     * Get the next Character array wrapper from the buffer.
     * @return Character array wrapper
     */
	public Character [] getCharWArray() 
	{
		int len = count();
		Character [] sArray = new Character[len];

		for (int i = 0; i < len; i++) {
			sArray[i] = (char)getByte();
		}

		return sArray;
	}

    /**
	 * Provide a String representation of the list contents.
     * @return String
     */
	@Override
	public String toString()
	{
		 // Describes the whole list up to listBufferEnd, whatever the cursor position.
		 return DBList.toString(m_item.buffer, m_item.listBufferEnd, m_locale);
	}

    /**
     * Get object from current position as list item then
     *  advance to the next position
     */
    public Object getObject() throws SQLException 
	{
		return getObject(false);
	}

    /**
     * supportOREF is passed through to DBList.getObject, which decides how OREF elements are
     * returned.
     */
    public Object getObject(boolean supportOREF) throws SQLException
	{
		DBList.getListElement(m_item.nextOffset, m_item);
		return DBList.getObject(m_item, m_locale, supportOREF);
	}

	public Object getObjectWithAsciiZero(boolean supportOREF) throws SQLException
	{
        DBList.getListElement(m_item.nextOffset, m_item);
		// string item holding a single zero byte
		if (m_item.type == 1 && 
			m_item.dataLength == 1 &&
			m_item.buffer[m_item.dataOffset] == (byte)0) {
            return "\0";
		}
		return DBList.getObject(m_item, m_locale, supportOREF);
	}


    public String getNextOREF()
    {
        String oref = null;
        // Uses a separate ListItem so this reader's cursor does not move. The return is null when
        // the next element is not an OREF or cannot be read as a string.
        ListItem temp_listitem = new ListItem(m_item.buffer);

        DBList.getListElement(m_item.nextOffset, temp_listitem);
        if (DBList.isOREF(temp_listitem.type)) {
            try{
                oref = DBList.getString(temp_listitem, m_locale);
            }
            catch (SQLException e) {
                oref = null;
            }
        }

        return oref;
    }

    public String[] peekListTypeFamilies(int count) throws SQLException {
        // This look-ahead works on a copy that starts at the cursor, so the reader's position is
        // left unchanged. An "%oref" family is replaced by the element's own string value.
        ListItem temp_listitem = new ListItem(m_item.buffer);
        temp_listitem.nextOffset = m_item.nextOffset;

        String[] typeFamilies = new String[count];
        // Reads count elements ahead, so the caller must not ask for more elements than remain.
        for (int i=0; i < count; i++) {
            // get list element
            DBList.getListElement(temp_listitem.nextOffset, temp_listitem);
            String typeFamily = DBList.getListTypeFamily(temp_listitem);
            if (typeFamily != null && typeFamily.equals("%oref")) {
                typeFamily = DBList.getString(temp_listitem, m_locale);
            }
            typeFamilies[i] = typeFamily;
        }
        return typeFamilies;
    }
}
