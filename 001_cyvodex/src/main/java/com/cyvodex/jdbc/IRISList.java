package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

/*
 *  IRISList -- A class which represents a canonical IRIS List value and provides values by position as an array.  Can be returned as a stored procedure output,
 *  to represent an IRIS list, and / or passed as input, to add an IRIS list.
 */
public class IRISList {
	
	/*
	 *  The ListItem represents the current item in the list when the list is being parsed and holds the buffer that contains the list.
	 */
	private ListItem m_item;
	
	/*
	 * A collection of offsets into the bytes that make up the list.
	 */
	private int[] m_aOffset;
	
	/*
	 * The size of the offset array.
	 */
	private int m_allocatedSize = 100;
	
	/*
	 * The current size of the incremental allocation bucket for the buffer that contains the representation of the list.
	 */
	private int m_BucketSize = 1024;
	
	/*
	 * The total length of the list
	 */
	private int m_listSize = 0;
	
	/*
	 * A place to build the pieces of the list
	 */
	byte[] m_tempBuffer = null;
	
	/*
	 * The last array position that was discovered for the list
	 */
	private int m_lastIndex;
	
	/*
	 * The character set used to convert the string list elements.
	 */
	private String m_locale;
	
	/*
	 * List items will be parsed with compact double type if and only if this flag is set.
	 */
	private boolean m_compactDoubleEnabled = false;
	
	/*
	 * The last item positioned to by a read of the list.
	 */
	private int m_currentIndex;
	
	/*
	 * Create an empty list
	 */
	public IRISList() {
		m_item = null;
		m_lastIndex = 0;
		m_currentIndex = 0;
		m_aOffset = new int[m_allocatedSize];
	}
	
	/**
	 * Create an empty list.  Used to construct embedded IRISList values.
	 * @param enableCompactDouble if true will allow the list to be parsed with CompactDouble compression enabled.
	 */
	public IRISList(boolean enableCompactDouble) {
		this(null, enableCompactDouble);
	}

	/**
	 * Create an empty list with the given character set.
	 * 
	 * @param charSet  The character set to use with the $list default is no string translation.
	 */
	public IRISList(String charSet, boolean enableCompactDouble) {
		this();
		m_locale = charSet;
		m_compactDoubleEnabled = enableCompactDouble;
	}
	
	/**
	 * Create a copy of an existing list.
	 * 
	 * @param list  An existing instance of IRISList from which to create the new instance.  Both lists will be sharing the same charset and compact double attributes.
	 */
	public IRISList (IRISList list) {
		if (null != list.m_item) {
			byte[] buffer = new byte[list.m_listSize];
			// Only the used bytes are copied, so the copy gets a right-sized buffer that is
			// independent of the source. The offset cache is not copied and is rebuilt on first
			// access.
			System.arraycopy(list.m_item.buffer, 0, buffer, 0, list.m_listSize);
			m_item = new ListItem(buffer, list.m_listSize);
			m_listSize = list.m_listSize;
			m_item.listBufferEnd = 0;
		}
		else {
			m_item = null;
			m_listSize = 0;
		}
		m_locale = list.getCharSet();
		m_allocatedSize = list.m_allocatedSize;
		m_BucketSize = list.m_BucketSize;
		m_lastIndex = 0;
		m_currentIndex = 0;
		m_aOffset = new int[m_allocatedSize];
		m_compactDoubleEnabled = list.m_compactDoubleEnabled;
	}

	/*
	 * Create a list item based of a series of bytes that represent an IRISList, the compact double compression flag is left to false.
	 * 
	 * @param buffer - The buffer to parse as an IRISList.
	 */
	public IRISList(byte[] buffer, int length) {
		m_item = new ListItem(buffer, length);
		m_item.listBufferEnd = 0;
		m_lastIndex = 0;
		m_listSize = length;
		m_currentIndex = 0;
		m_aOffset = new int[m_allocatedSize];
	}
	
	/*
	 * Create a list item based of a series of bytes that represent an IRISList, the compact double compression flag is left to false.
	 * 
	 * @param buffer - The buffer to parse as an IRISList.
	 */
	public IRISList(byte[] buffer) {
		this(buffer, buffer.length);
	}
	
	/*
	 * For use by the driver to get the parameter for a list.
	 */
	public IRISList(byte[] buffer, int length, String charSet) {
		m_item = new ListItem(buffer, length);
		m_item.listBufferEnd = 0;
		m_lastIndex = 0;
		m_listSize = length;
		m_currentIndex = 0;
		m_aOffset = new int[m_allocatedSize];
		m_locale = charSet;
	}
	
	/**
	 * For use by the driver to get the parameter for a list.
	 */
	public IRISList(byte[] buffer, String charSet) {
		this(buffer, buffer.length, charSet);
	}
	
	/*
	 * For use by the driver to get the parameter for a list.
	 */
	public IRISList(byte[] buffer, int length, String charSet, boolean enableCompactDouble) {
		this(buffer, length, charSet);
		m_compactDoubleEnabled = enableCompactDouble;
	}
	
	public String getCharSet() {
		return m_locale;
	}
	
	public void setCharSet(String charSet) {
		m_locale = charSet;
	}
	
	public boolean isCompactDoubleEnabled() {
		return m_compactDoubleEnabled;
	}
	
	/**
	 * Sets whether double and float values are added in compact form.
	 * 
	 * @param value  if true double and float values are added in compact form.
	 */
	public void setCompactDoubleEnabled(boolean value) {
		m_compactDoubleEnabled = value;
	}
	/*
	 * Get - return the value of the list item at the specific index 
	 */
	public Object get (int index) {
		m_currentIndex = getItem(index);
		
		// A null element with type -1 reads as Java null. Any other null-marked element is the
		// empty element and reads as a zero-length byte array.
		if (m_item.isNull) {
			if (-1 == m_item.type)
				return null;
			else
				return new byte[0];
		}
		
		if (m_item.dataLength < 0)
			return null;
		
		try {
			Object ret;
			
			switch (m_item.type) {
			case 1: {
				byte[] NewArray = new byte[m_item.dataLength];
				System.arraycopy(m_item.buffer, m_item.dataOffset, NewArray, 0, m_item.dataLength);
				ret = NewArray;
			}
			break;
			case 2:
				ret = DBList.getString(m_item, m_locale);
				break;
			case 4:
			case 5: {
				long temp = DBList.getLong(m_item);
				// A value that fits in an int is boxed as Integer, otherwise as Long. For example,
				// 5 gives an Integer and 3000000000 gives a Long.
				if (temp == (int)temp)
					ret = Integer.valueOf((int) temp);
				else
					ret = Long.valueOf(temp);
			} break;
			case 6:
			case 7:
				ret = DBList.getBigDecimal(m_item);
				break;
			case 8:
			case 9:
				ret = DBList.getDouble(m_item);
				break;
			default:
				throw new SQLException("Incorrect list format, unknown type: " + m_item.type, "S1000");
			}
		
			return ret;
			
		}
		catch (SQLException e) {
			// SQLException is checked, so it is wrapped to keep get free of a throws clause. The
			// other getters do the same.
			throw new RuntimeException(e);
		}

	}
	
	/*
	 * Get_Boolean - Returns the Boolean interpretation of the item at the specified offset.
	 */
	public Boolean getBoolean(int index) {
		
		m_currentIndex = getItem(index);
		
		if (m_item.isNull)
			return -1 == m_item.type ? null : Boolean.FALSE;
		
		try {
			return DBList.getBoolean(m_item);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Get_Double - returns the double interpretation of the specified item.
	 */
	public Double getDouble(int index) {
		
		m_currentIndex = getItem(index);
		
		if (m_item.isNull)
			return -1 == m_item.type ? null : Double.valueOf(0.0);
		
		try {
			return DBList.getDouble(m_item);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Get_Float - returns the float interpretation of the specified item.
	 */
	public Float getFloat(int index) {
		
		m_currentIndex = getItem(index);
		
		if (m_item.isNull)
			return -1 == m_item.type ? null : Float.valueOf(0);
		
		try {
			return DBList.getFloat(m_item);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Get_Integer - Returns the int interpretation of the item at the specified offset
	 */
	public Integer getInteger(int index) {
		
		m_currentIndex = getItem(index);
		
		if (m_item.isNull)
			return -1 == m_item.type ? null : Integer.valueOf(0);
		
		try {
			return DBList.getInt(m_item);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get - return the long interpretation of the item at the specified position.
	 * @param index the index specified
	 * @return the long, if the index is out of range, the value is not an integer, or the list is malformed - RuntimeException is thrown.
	 */
	public Long getLong(int index) {
		m_currentIndex = getItem(index);
		
		if (m_item.isNull)
			return -1 == m_item.type ? null : Long.valueOf(0);
		
		try {
			return DBList.getLong(m_item);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * get the Short interpretation of the item at the specified position
	 * @param index the index specified
	 * @return the Short value.
	 */
	public Short getShort(int index) {

		m_currentIndex = getItem(index);
		
		if (m_item.isNull)
			return -1 == m_item.type ? null : Short.valueOf((short)0);
		
		try {
			return DBList.getShort(m_item);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public BigInteger getBigInteger(int index) {

		m_currentIndex = getItem(index);
		
		if (m_item.isNull)
			return -1 == m_item.type ? null : BigInteger.ZERO;
		
		try {
			return DBList.getBigInteger(m_item);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * get the BigDecimal interpretation of the item at the specified position
	 * @param index the index specified
	 * @return the BigDecimal value.
	 */
	public BigDecimal getBigDecimal(int index) {

		m_currentIndex = getItem(index);
		
		if (m_item.isNull)
			return -1 == m_item.type ? null : BigDecimal.ZERO;
		
		try {
			return DBList.getBigDecimal(m_item);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Get - return the String interpretation of the item at the specified position.
	 * @param index the index specified
	 * @return the string, or an empty string for an empty element.
	 */
	public String getString(int index) {
		m_currentIndex = getItem(index);
		
		if (m_item.isNull)
			return -1 == m_item.type ? null : "";
		
		try {
			return DBList.getString(m_item, m_locale);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public byte[] getBytes(int index) {
		m_currentIndex = getItem(index);
		
		if (m_item.isNull)
			return -1 == m_item.type ? null : new byte[0];
		
		return DBList.getByteArray(m_item);
	}
	
	/**
	 * Get - return the list contained at a specific position.
	 * @param index the index specified
	 * @return IRISList object
	 */
	public IRISList getList(int index) {
		byte[] bytes = getBytes(index);
		// After getBytes, m_item still describes this element, so its type tells a null element
		// (Java null) from an empty one (an empty list).
		if (null == bytes)
			return -1 == m_item.type ? null : new IRISList(m_locale, m_compactDoubleEnabled);
		
		return new IRISList(bytes, bytes.length, m_locale, m_compactDoubleEnabled);
	}
	
	/**
	 * add a null element to the end of the list.
	 */
	public void addNull() {
		checkBufferSize(1);
		// A single byte with value 1 encodes a null element. addEmpty writes the two bytes 2, 1
		// for an empty one.
		m_item.buffer[m_listSize++] = 1;
	}
	
	/**
	 * add an empty element to the end of the list.
	 */
	public void addEmpty() {
		checkBufferSize(2);
		m_item.buffer[m_listSize++] = 2;
		m_item.buffer[m_listSize++] = 1;
	}
	
	/**
	 * Add - add a numeric value to the list
	 * @param value the value to add.
	 */
	public void add(int value) {
		checkBufferSize(6);
		
		try {
			m_listSize = DBList.setInt(m_item.buffer, m_listSize, value);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void add (Integer value) {
		if (value == null)
			addNull();
		else {
			checkBufferSize(6);
			
			try {
				m_listSize = DBList.setInt(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Add - add a numeric value to the list
	 * @param value the value to add.
	 */
	public void add (short value) {
		checkBufferSize(4);

		try {
			m_listSize = DBList.setShort(m_item.buffer, m_listSize, value);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void add (Short value) {
		if (value == null)
			addNull();
		else {
			checkBufferSize(4);
			
			try {
				m_listSize = DBList.setShort(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Add - Add a string value to the list
	 * @param value the value to add.
	 */
	public void add(String value) {
		if (value == null)
			addNull();
		else if (0 == value.length())
			addEmpty();
		else {
			
			// This reserves two bytes per char as an upper bound for the encoded string, whatever
			// charset setString ends up using.
			int length = value.length() * 2;
			
			// calculate the length specifier for the list item and add the length of the item to the overall length.
			checkBufferSize(length + getBytesForLength(length) + 1);
			m_listSize = DBList.setString(m_item.buffer, m_listSize, value, m_locale, true);
		}
	}
	
	/**
	 * Add long value to the list.
	 * @param value long value to add.
	 */	
	public void add(long value) {
		checkBufferSize(10);
		
		try {
			m_listSize = DBList.setLong(m_item.buffer, m_listSize, value);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Add long value to the list.
	 * @param value long value to add.
	 */	
	public void add(Long value) {
		if (value == null)
			addNull();
		else {
			checkBufferSize(10);
			
			try {
				m_listSize = DBList.setLong(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public void add(double value) {
		checkBufferSize(10);
		// Ten bytes are reserved for either encoding. The compact form is only written when the
		// flag is set, because readers must have the flag to parse it.
		if (m_compactDoubleEnabled)
			m_listSize = DBList.setCompactDouble(m_item.buffer, m_listSize, value);
		else
			m_listSize = DBList.setDouble(m_item.buffer, m_listSize, value);
	}
	
	/**
	 * Add a Double value to the list.
	 * @param value - the Double value to add.
	 */
	public void add(Double value) {
		if (value == null)
			addNull();
		else {
			checkBufferSize(10);
			if (m_compactDoubleEnabled)
				m_listSize = DBList.setCompactDouble(m_item.buffer, m_listSize, value);
			else
				m_listSize = DBList.setDouble(m_item.buffer, m_listSize, value.doubleValue());
		}
	}
	
	/**
	 * Add a Float value to the list.
	 * @param value - the Float value to add.
	 */
	public void add(float value) {
		if (m_compactDoubleEnabled) {
			checkBufferSize(6);
			m_listSize = DBList.setCompactFloat(m_item.buffer, m_listSize, value);
		}
		else {
			// Without compact mode a float is widened and stored as a double.
			double d = value;
			add(d);
		}
	}
	
	/**
	 * Add a Float value to the list.
	 * @param value - the Float value to add.
	 */
	public void add(Float value) {
		if (value == null)
			addNull();
		else if (m_compactDoubleEnabled) {
			checkBufferSize(6);
			m_listSize = DBList.setCompactFloat(m_item.buffer, m_listSize, value);
		}
		else {
			double d = value.floatValue();
			add(d);
		}
	}
	
	/**
	 * Add a byte array to the list
	 * @param value - byte array to add.
	 */
	public void add(byte[] value) {
		if (null == value)
			addNull();
		else 
			add(value, value.length);
	}
	
	/**
	 * Add a byte array to the List
	 * @param value - byte array value to add.
	 */
	public void add(byte[] value, int length) {
		if (null == value)
			addNull();
		else if (0 == length)
			addEmpty();
		else {
			// calculate the length specifier for the list item and add the length of the item to the overall length.
			checkBufferSize(length + getBytesForLength(length) + 1);
			m_listSize = DBList.setByteArray(m_item.buffer, m_listSize, value, length);
		}
	}
	
	/*
	 * Add an IRISList to the list as an embedded list.
	 */
	public void add(IRISList list) {
		// A compact-encoded list cannot be embedded in a list without compact mode, because
		// readers of the outer list would not parse it. The reverse direction is allowed.
		if (!m_compactDoubleEnabled && null != list && list.m_compactDoubleEnabled)
			throw new IllegalArgumentException("Cannot embed an IRISList with Compact Double enabled into an IRISList with Compact Double disabled");
		
		if (null == list)
			addNull();
		else if (null == list.m_item)
			addEmpty();
		else
			add(list.m_item.buffer, list.m_listSize);
	}
	
	/**
	 * Add a boolean value to the list.
	 * @param value - boolean value to add.
	 */
	public void add(boolean value) {
		checkBufferSize(4);
		try {
			m_listSize = DBList.setBoolean(m_item.buffer, m_listSize, value);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Add a Boolean value to the list.
	 * @param value - Boolean value to add.
	 */
	public void add(Boolean value) {
		if (value == null)
			addNull();
		else {
			checkBufferSize(4);
			try {
				m_listSize = DBList.setBoolean(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}	
	}
	
	/**
	 * Add a BigInteger value to the list.
	 * @param value BigInteger value to add to the list.
	 */
	public void add(BigInteger value) {
		if (value == null)
			addNull();
		else {
			checkBufferSize(11);
			try {
				m_listSize = DBList.setBigInteger(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Add a BigDecimal value to the list.
	 * @param value BigDecimal value to add to the list.
	 */
	public void add(BigDecimal value) {
		if (value == null)
			addNull();
		else {
			checkBufferSize(11);
			try {
				m_listSize = DBList.setBigDecimal(m_item.buffer, m_listSize, value);
			}
			catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Add a supported object type to the list
	 * Currently Supports: Boolean, Character, Short, Integer, Long, BigInteger, BigDecimal, Float, Double, String, char[], IRISList, and byte[],
	 * @param value - object to add.
	 */
	public void add(Object value) {
		if (value == null)
			addNull();
		else if (value instanceof java.lang.String)
			add((String) value);
		else if (value instanceof java.lang.Integer)
			add((Integer) value);
		else if (value instanceof java.lang.Double)
			add((Double) value);
		else if (value instanceof java.lang.Float)
			add((Float) value);
		else if (value instanceof byte[])
			add((byte[]) value);
		else if (value instanceof char[])
			add(new String((char[]) value));
		else if (value instanceof java.math.BigDecimal)
			add((BigDecimal) value);
		else if (value instanceof java.lang.Long)
			add((Long) value);
		else if (value instanceof BigInteger)
			add((BigInteger) value);
		else if (value instanceof Short)
			add((Short) value);
		else if (value instanceof Character)
			add(value.toString());
		else if (value instanceof Boolean)
			add(((Boolean) value).booleanValue());
		else if (value instanceof IRISList)
			add((IRISList) value);
		else
			throw new IllegalArgumentException("Type out of range: " + value.getClass().getName());
	}
	
	/**
	 * Convenience method to add an array of objects.
	 * @param array Array of objects to add.
	 */
	public void add(Object[] array) {
		for (int i = 0; i < array.length; i++)
			add(array[i]);
	}
	
	public void add(Collection collection) {
		Iterator it = collection.iterator();
		while (it.hasNext())
			add(it.next());
	}

	/*
	 * Replace the element at the specified index, padding the list with null elements if it is shorter.
	 * 
	 * @param value - the object to set at the specified index.
	 */
	public void set(int index, Object value) {
		int extra = copyExtraForSet(index, true);
		// add appends at the cut point, because copyExtraForSet has set m_listSize to the target
		// element's start.
		add(value);
		applyExtra(extra);
	}
	
	public void set(int index, Object[] value) {
		if (null == value) {
			Object temp = null;
			set(index, temp);
			return;
		}
		
		// An empty array makes no change. The element is not cleared and no padding is added.
		if (value.length > 0) {
			int extra = copyExtraForSet(index, true);
			add(value);
			applyExtra(extra);
		}
	}
	
	/*
	 * return the size of the list in bytes.
	 * 
	 * @return the size of the List in bytes.
	 */
	public int size() {
		return m_listSize;
	}
	
	/*
	 * return the length of the list in terms of number of value positions.
	 * 
	 * @return the length of the list
	 */
	public int count() {
		int n = 0;
		
		// Execute a scan of the list and count the positions.

		if (m_listSize > 0 && moveTo(1)) {
			n++;
			while (next())
				n++;
		}
		return n;
	}
	
	/*
	 * moveTo - Position to the index in the list. This method does not throw an exception for an index out of bounds situation.
	 * @param index
	 *  @return true if it was possible to move to the specified position.
	 */
	private boolean moveTo(int index) {
		try {
			m_currentIndex = getItem(index);
			if (m_currentIndex >= index)
				return true;
			else
				return false;
		}
		catch (RuntimeException e) {
			return false;
		}
	}
	
	/**
	 * next - Move one position forward in the list.  If there are no more elements - this method returns false without throwing an exception
	 * @return true if it was possible to move forward.
	 */
	private boolean next() {
		try {
			m_currentIndex = getItem(m_currentIndex + 1);
			return true;
		}
		catch (RuntimeException e) {
			return false;
		}
	}
	
	/*
	 * Clear out the existing contents of the list as a way to reuse the list on a batch.
	 */
	public void clear() {
		m_listSize = 0;
		m_lastIndex = 0;
		m_currentIndex = 0;
		// The buffer is kept and reused, so only the logical size and the cache positions are
		// reset.
		if (null != m_item)
			m_item.nextOffset = 0;
	}
	
	/**
	 * remove - remove the element at the specified position
	 * @param index the index to remove. If no such index exists, nothing is removed and false is returned.
	 * @return true if the element was removed.
	 */
	public boolean remove(int index) {
		
		// Check for the trivial case:
		if (0 == m_listSize)
			return false;
		
		try {
			getItem(index);
			
			// Save the data following the element and cut the list at the element.
			int extra = copyExtraForSet(index, false);
			// This is the offset just past the removed element. It is taken before repositioning
			// so the cut size can be computed.
			int oldOffset = m_item.nextOffset;
			
			// Removing the first element positions back to the start of the list.
			if (1 == index) {
				// Index 1 has no predecessor, so the list start, offset 0, is used as the cut
				// point.
				m_currentIndex = 0;
				m_item.nextOffset = 0;
			}
			else 
				m_currentIndex = getItem(index - 1);
		
			// This subtracts the distance between the end of the removed element and the end of
			// its predecessor, which shrinks the list by exactly that element's bytes.
			m_listSize -= oldOffset - m_item.nextOffset;
			applyExtra(extra);
			// Offsets cached past the predecessor now point into moved bytes, so they are dropped.
			if (m_lastIndex > m_currentIndex)
				m_lastIndex = m_currentIndex;
			
			if (0 != extra || m_currentIndex >= index - 1)
				return true;
			else
				return false;
		}
		catch (RuntimeException e) {
			// The cache position is reset because a failed scan may have left nextOffset and
			// m_lastIndex partly advanced.
			m_lastIndex = 0;
			m_currentIndex = 0;
			return false;
		}
	}
	
	/**
	 * Return a list that represents a subset of the original list. The sub-list is a copy of that part of the current list.
	 * @param from the starting position
	 * @param to the ending position
	 * @return the new list
	 * @exception IndexOutOfBoundsException if the start > end, or if the end position is out of range of the list.
	 */
	public IRISList subList(int from, int to) {
		if (from > to)
			throw new IndexOutOfBoundsException();
		
		int fromOffset;
		
		if (from <= 1)
			fromOffset = 0;
		else {
			// The start offset is where item from-1 ends. Reading item to fixes the end offset,
			// and an out-of-range to throws IndexOutOfBoundsException.
			getItem(from - 1);
			fromOffset = m_item.nextOffset;
		}
		
		m_currentIndex = getItem(to);
		
		int toOffset = m_item.nextOffset;
		
		int len = toOffset - fromOffset;
		byte[] newList = new byte[len];
		System.arraycopy(m_item.buffer, fromOffset, newList, 0, len);
		
		return new IRISList(newList, len, m_locale, m_compactDoubleEnabled);
	}
	
	/**
	 * Convenience method for looping through elements
	 * @return The list as an array of objects
	 */
	public Object[] toArray() {
		int n = count();
		
		if (0 == n)
			return new Object[0];
		
		Object[] a = new Object[n];
		
		for (int i = 1; i <= n; i++)
			a[i - 1] = get(i);
		
		return a;
	}
	
	// Append the contents of the passed list to the internal contents.
	private void concatInternal(IRISList list) {
		if (null == list || list.m_listSize <= 0)
			return;
		
		checkBufferSize(list.m_listSize);
		// The appended list is copied byte for byte, so its elements follow this list's last
		// element directly.
		System.arraycopy(list.m_item.buffer, 0, m_item.buffer, m_listSize, list.m_listSize);
		m_listSize += list.m_listSize;
	}
	
	/**
	 * Create a new list from two existing lists.
	 * @param list the list to append
	 * @return the new list
	 */
	public IRISList concat(IRISList list) {
		if (!m_compactDoubleEnabled && null != list && list.m_compactDoubleEnabled)
			throw new IllegalArgumentException("Cannot append an IRISList with Compact Double enabled to an IRISList with Compact Double disabled");
		
		// The copy is made first, so concat never changes this list.
		IRISList ret = new IRISList(this);
		ret.concatInternal(list);
		
		return ret;
	}

	/**
	 * Convert the iris list to an ArrayList<Object>.
	 * @return the list as an ArrayList<Object>
	 */
	public ArrayList<Object> toList() {
		ArrayList<Object> al = new ArrayList<Object>();
		
		if (null == m_item || m_listSize <= 0)
			return al;
		
		int i = 1;
		
		while (true){
			al.add(get(i));
			// The loop ends when the element just read reaches m_listSize. Unlike count, it avoids
			// throwing at the end.
			if (m_listSize > m_item.nextOffset)
				++i;
			else
				break;	
		}
		
		return al;
	}
	
	/**
	 * Returns a value indicating whether the two lists are the same byte for byte.
	 * @param list the object to compare with
	 * @return true if both lists contain the same bytes
	 */
	public boolean equals(Object list) {
		if (list instanceof IRISList) {
			if (((IRISList)list).m_listSize != m_listSize)
				return false;
			
			if (0 == m_listSize)
				return true;
			
			if (null == m_item)
				return null == (((IRISList)list).m_item);
			
			// Only the first m_listSize bytes are compared. The spare capacity past that is
			// ignored.
			return ByteBuffer.wrap(this.m_item.buffer, 0, this.m_listSize).equals(ByteBuffer.wrap(((IRISList)list).m_item.buffer, 0, m_listSize));
		}
		return false;
	}
	
	@Override
	/**
	 * Returns the size of the list
	 */
	public int hashCode() {
		// The hash is the byte size, which stays consistent with equals because equal lists have
		// equal sizes.
		return m_listSize;
	}
	
	
	/*
	 * Special Conversion methods to handle $horolog values.
	 */
	
	/**
	 * Translate a $POSIX value to a java.sql TimeStamp.
	 * @param PosixValue  The POSIX value to translate.
	 * @param calendar	instance of Calendar class to use if necessary for the conversion.
	 * @return Timestamp - a Timestamp object using the specified posix value.
	 */
	public static Timestamp PosixToTimestamp(long PosixValue, Calendar calendar) {
		return ValidateNFormat.TimestampFromPosix(PosixValue, calendar);
	}

	
	/**
	 * Translate a java.sql Timestamp to a $POSIX value.
	 * @param Value 		java.sql Timestamp value to convert.
	 * @param calendar 		instance of Calendar class to use in the conversion.
	 * @return long         Posix value generated 
	 */
	public static long TimestampToPosix(Timestamp Value, Calendar calendar) {
		return ValidateNFormat.PosixFromTimestamp(Value, calendar);
	}
	
	/**
	 * Translate a $horolog date value to a java.sql Date.
	 * @param HorologValue 	The $horolog date value to translate.
	 * @param calendar		instance of Calendar class to use in the conversion.
	 * @return	Date		An instance of java.sql.Date
	 */
	public static Date HorologToDate(int HorologValue, Calendar calendar) {
		return ValidateNFormat.DateFromHorolog(HorologValue, calendar);
	}
	
	/**
	 * Translate a java.sql Date to a $horolog date value.
	 * @param value		java.sql Date value to translate.
	 * @param calendar	instance of Calendar class to use in the conversion.
	 * @return int		$horolog date value.
	 */
	public static int DateToHorolog(Date value, Calendar calendar) {
		return ValidateNFormat.HorologFromDate(value.getTime(), calendar, false);
	}
	
	/**
	 * Translate a $horolog time value to a java.sql Time.
	 * @param HorologValue 	The $horolog time value to translate.
	 * @param calendar		instance of Calendar class to use in the conversion.
	 * @return	Time		An instance of java.sql.Time
	 */
	public static Time HorologToTime(int HorologValue, Calendar calendar) {
		return ValidateNFormat.TimeFromHorolog(HorologValue, calendar);
	}
	
	/**
	 * Translate a java.sql Time to a $horolog time value.
	 * @param value 	Time value to translate.
	 * @param calendar	instance of Calendar class to use in the conversion.
	 * @return			$horolog time value.
	 */
	public static int TimeToHorolog(Time value, Calendar calendar) {
		return ValidateNFormat.HorologFromTime(value.getTime(), calendar);
	}
	
	@Override
	public String toString() {
		if (null == m_item)
			return "$lb()";
		
		return DBList.toString(m_item.buffer, m_listSize, null);
	}
	
	/*
	 * Position - set the position to the specific point in the list.
	 */
	private int getItem(int index) {
	
		if (index < 1 || null == m_item || 0 == m_listSize)
			throw new IndexOutOfBoundsException();
		
		InitOffsetArray(index);
		
		// Parse forward to the correct item.
		int k = m_lastIndex;
		// The offset cache is filled lazily: m_aOffset[i-1] holds the start of item i, and
		// m_lastIndex counts how many starts are known. A scan resumes from the last known item
		// instead of from the head, so repeated indexed reads cost one step each.
		for (int i = k; i < index; i++) {
			m_item.nextOffset = DBList.Next(m_item.buffer, m_item.nextOffset);
			// Reaching m_listSize while stepping means the index is past the last element. The
			// exception is what moveTo, next and count rely on to find the end of the list.
			if (m_item.nextOffset >= m_listSize)
				throw new IndexOutOfBoundsException();
			m_aOffset[i] = m_item.nextOffset;
			m_lastIndex = i + 1;
		}
		
		if (m_lastIndex < index)
			throw new IndexOutOfBoundsException();
		
		// This decodes the element at nextOffset into m_item. Every getter reads type, isNull and
		// dataLength from m_item afterwards, so getItem must run before those fields are used.
		DBList.getListElement(m_item.nextOffset, m_item);
		
		return index;
	}
	
	
	// InitOffsetArray is used to make sure that the offset array of list item addresses is properly initiated out to the specified index.
	private void InitOffsetArray(int index) {
		
		// Catch the circumstance in which the position exceeds the allocated size.
		if (index > m_allocatedSize) {
			
			// Grow to twice the requested index.
			int n = m_allocatedSize;
			// The array grows to twice the requested index, not the old size. For example, asking
			// for index 150 with 100 slots allocates 300, and only the first 100 known offsets are
			// copied.
			m_allocatedSize = index * 2;
			int[] newArray = new int[m_allocatedSize];
			System.arraycopy(m_aOffset, 0, newArray, 0, n);
			m_aOffset = newArray;
		}
		
		// Create the object if this is the first access to the list.
		if (null == m_item)
			m_item = new ListItem(new byte[m_BucketSize], m_BucketSize);
		
		// In the case that we are starting fresh.
		if (0 == m_lastIndex) {
			// No offsets are cached yet, so item 1 is recorded as starting at byte 0.
			m_lastIndex = 1;
			m_aOffset[0] = 0;
			m_item.nextOffset = 0;
		}
		else if (index < m_lastIndex)
			m_item.nextOffset = m_aOffset[index - 1];
		else
			m_item.nextOffset = m_aOffset[m_lastIndex - 1];
	}
	
	/**
	 * Ensure that there is space in the buffer for the number of additional bytes needed.
	 * @param additional		the number of bytes already rendered into the object that need to be appended to the buffer.
	 */
	private void checkBufferSize(int additional) {
		
		// Create the object if this is the first access to the list.
		if (null == m_item)
			m_item = new ListItem(new byte[m_BucketSize], m_BucketSize);
		
		// In the case that we ran out of buffer room, we need to reallocate it.
		if (m_listSize + additional > m_item.buffer.length)
			growBuffer(m_listSize + additional);
	}
	
	/**
	 * Replace the buffer with a larger copy of it.
	 * @param needed 		The minimum new size of the byte array.
	 */
	private void growBuffer(int needed) {
		
		// Add some headroom and round up to a multiple of the bucket size.
		needed = (needed + (needed >> 4) + m_BucketSize - 1) & ~(m_BucketSize - 1);
		// Each grow doubles the bucket, so later reallocations take bigger steps and appends stay
		// amortised.
		m_BucketSize = m_BucketSize * 2;

		// If needed is negative, this means that we exceed for some reason the number of slots that can fit into a signed int.
		if (needed < 0)
			throw new RuntimeException("Exceeded maximum amount of memory that can be allocated for a given row.");

		
		byte[] a = new byte[needed];
		System.arraycopy( m_item.buffer,  0,  a,  0, m_listSize);
		m_item.buffer = a;
	}
	
	/*
	 * Read - return the number of bytes needed to encode the string length in an iris list.
	 */
	private int getBytesForLength (int len) {
		
		// Include one extra byte in the length being encoded.
		if (++len < 255)
			return 1;
		else if (len < 65536)
			return 3;
		else
			return 7;
	}
	
	// Cuts the list at the specified index and saves the data following that element in the temporary buffer, returns the number of bytes saved.
	private int copyExtraForSet(int index, boolean bAddNull) {
		// Create the object if this is the first access to the list or otherwise initialize.
		if (index < 1)
			throw new IndexOutOfBoundsException();
		
		// Cached offsets at or past index become stale once the tail is rewritten, so the known
		// count is cut back before parsing.
		if (index < m_lastIndex)
			m_lastIndex = index - 1;
		
		if (null == m_item)
			m_item = new ListItem(new byte[m_BucketSize], m_BucketSize);
		
		// The scratch buffer is sized to at least the whole list, so the tail after any element
		// always fits. It is kept between calls and only replaced when too small.
		int tempSize = m_BucketSize;
		if (m_listSize > m_BucketSize)
			tempSize = m_listSize;
		
		if (null == m_tempBuffer || m_tempBuffer.length < tempSize)
			m_tempBuffer = new byte[tempSize];
		
		// Initialize all of the necessary structures to support the rest of this method.
		InitOffsetArray(index);
		
		// Parse forward to the correct item.
		int k = m_lastIndex;
		for (int i = k; i < index; i++) {
			if (m_listSize <= m_item.nextOffset) {
				if (!bAddNull)
					break;
				// For set past the end, the list is padded with null elements until the target
				// index exists. For example, set(5, x) on a 2-element list adds nulls at 3 and 4,
				// and the 5th slot is then written by the caller.
				addNull();
				m_item.nextOffset = m_listSize;
			}
			else
				m_item.nextOffset = DBList.Next(m_item.buffer, m_item.nextOffset);
			
			m_aOffset[i] = m_item.nextOffset;
			m_lastIndex = i + 1;
		}
		
		// This is the start of the target element. The bytes after it are saved, and the list is
		// cut here so the caller can append the replacement and then restore the tail with
		// applyExtra.
		int savedOffset = m_item.nextOffset;
		
		// The element itself is skipped only when it exists. When the cut falls at the end,
		// nothing follows and n becomes zero.
		if (m_item.nextOffset < m_listSize)
			m_item.nextOffset = DBList.Next(m_item.buffer, m_item.nextOffset);
		
		int n = m_listSize - m_item.nextOffset;
		System.arraycopy(m_item.buffer, m_item.nextOffset, m_tempBuffer, 0, n);
		m_listSize = savedOffset;
		m_item.nextOffset = savedOffset;
		
		return n;
	}
	
	/*
	 * Apply - applies the extra at the end of the buffer.
	 */
	private void applyExtra(int extra) {
		if (extra > 0) {
			checkBufferSize(extra);
			System.arraycopy(m_tempBuffer, 0, m_item.buffer, m_listSize, extra);
			m_listSize += extra;
		}
	}
	
	public byte[] getBuffer() {
		if (null == m_item)
			return null;
		
		return m_item.buffer;
	}
}
