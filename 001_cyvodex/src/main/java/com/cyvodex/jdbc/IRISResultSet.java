/*
 * Keeps each row as the reply buffer that carried it plus one element offset per column, and
 * decodes a column only when a getter asks for it at that offset. In forward mode, next calls
 * advance, which calls takeNextBatch. takeNextBatch swaps in the pending reply and sends the
 * following fetch with requestFetch before any of its rows are read, and readOOBFetch later
 * collects that reply into pending. In scroll mode, loadAll runs advance to the end once, saving
 * each row's buffer and offsets, and moveTo indexes those lists. Fetches are sent and read under
 * the connection's messageCount lock. The statement's outstandingReads and fetchDone, and the
 * connection's activeFetchStatement, record the state of the cursor.
 */
package com.cyvodex.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The rows of a statement's result, read from the replies that carry them: one element per column
 * and row. While the rows of one reply are read, the fetch of the next is already on its way; a
 * scrollable result set reads all rows when it is first moved. Updates are not supported.
 */
public class IRISResultSet extends IRISWrapper implements ResultSet {
	/**
	 * Shared state: the column descriptions, server cursor number, result set type, input and
	 * output wires and fetch bookkeeping are all read and written through the statement.
	 */
	final IRISStatement statement;
	private final IRISConnection connection;
	/**
	 * When non-null, this is written after the header of every fetch request.
	 */
	private final String oref;
	/** the reply whose rows are being read */
	BufferRO rows;
	/** a fetched reply whose rows come next */
	private BufferRO pending;
	/**
	 * The buffer that holds the current row. In scroll mode it may be an earlier reply than rows.
	 * It is null when there is no current row.
	 */
	private BufferRO rowBuffer;
	/**
	 * One element offset per column of the current row. It is null before the first row, after the
	 * last and after close, which column() reports as "No current row".
	 */
	private int[] offsets;
	/**
	 * Position just past the current row's last element in rowBuffer. advance restores it, so the
	 * next row is read from the right place wherever the getters left the buffer's position.
	 */
	private int rowEnd;
	/**
	 * 1-based number of the current row, 0 before the first. In scroll mode it becomes size + 1
	 * after the last row. In forward mode it keeps the last row's number after the end.
	 */
	private int rowNumber;
	private boolean afterLast;
	private boolean closed;
	/**
	 * Set by each getter from the buffer's NULL flag. wasNull and getObject use it to tell a NULL
	 * apart from a real 0 or false.
	 */
	private boolean lastNull;
	/**
	 * Filled only by loadAll, for scrollable sets. Index n - 1 holds row n. Null before loading
	 * and after close.
	 */
	private List<BufferRO> allBuffers;
	private List<int[]> allOffsets;
	private int fetchSize;

	IRISResultSet(IRISStatement statement, String oref) {
		this.statement = statement;
		this.connection = statement.connection;
		this.oref = oref;
		// The first rows are read from whatever reply the statement's input wire holds when the
		// result set is created.
		this.rows = statement.input.wire;
	}

	// ------------------------------------------------------------ fetching

	/** Asks for the next rows of the cursor; the reply is read later by readOOBFetch. */
	void requestFetch(int msgCount) throws SQLException {
		// The fetch tag is chosen in this order: multiple result sets first, then a prepared call
		// that returns rows, then a plain query.
		byte[] tag = statement.multipleResultSets ? IRISConnection.MULTIPLE_RESULT_SETS_FETCH_DATA
				: statement.statementType == IRISStatement.StatementType.PREPARED_CALL_QUERY ? IRISConnection.STORED_PROCEDURE_FETCH_DATA
				: IRISConnection.FETCH_DATA;
		// The header carries the statement's server cursor number, so the server knows which
		// cursor to advance.
		statement.output.wire.writeHeader(statement.serverCursorNumber, tag);
		if (oref != null)
			statement.output.wire.set(oref);
		statement.output.send(msgCount);
		// The message count sent becomes the statement's expected server number. The
		// outstanding-read count grows by one, and the connection marks this statement as the one
		// with a fetch in flight.
		statement.nextServerNumber = msgCount;
		statement.outstandingReads++;
		connection.activeFetchStatement = statement;
	}

	/** Reads the reply of the fetch on its way and keeps it for when its rows are due. */
	void readOOBFetch() throws SQLException {
		// ALLOW_ERROR_100 is passed so an end-of-data reply is read as a message. takeNextBatch
		// then compares the header error with the same constant. The reply read is taken off the
		// input's message queue into pending.
		statement.input.readMessage(statement, InStream.OOB_FETCH, IRISConnection.ALLOW_ERROR_100);
		pending = statement.input.messages.poll();
	}

	/** Moves on to the next reply with rows; false when there is none. */
	private boolean takeNextBatch() throws SQLException {
		// When nothing is pending, a finished cursor means no more rows. Otherwise a fetch is sent
		// only if none is outstanding, then its reply is read. Both steps run under the
		// messageCount lock, so the count sent and the reply read belong to the same exchange.
		if (pending == null) {
			if (statement.fetchDone)
				return false;
			synchronized (connection.messageCount) {
				if (statement.outstandingReads == 0)
					requestFetch(connection.messageCount.getCount());
				readOOBFetch();
			}
		}
		// Ownership moves from pending to rows. pending is cleared so the next call knows it must
		// read another reply.
		rows = pending;
		pending = null;
		int error = rows.Header.getError();
		// A reply without error means more rows may follow, so the next fetch is sent now and
		// travels while this reply's rows are read. Any error ends the cursor: error 100 ends it
		// quietly, and any other error goes to processError. True is returned either way, and the
		// caller checks isEnd to find out whether this reply has rows.
		if (error == 0) {
			synchronized (connection.messageCount) {
				requestFetch(connection.messageCount.getCount());
			}
		} else {
			statement.fetchDone = true;
			if (error != IRISConnection.ALLOW_ERROR_100)
				connection.processError(error, 0);
		}
		return true;
	}

	/** Reads the next row; false at the end. */
	private boolean advance() throws SQLException {
		// With no column descriptions there is nothing to read per row, so the result counts as
		// empty and no fetch is made.
		int n = statement.columns == null ? 0 : statement.columns.size();
		if (n == 0)
			return false;
		// Puts the read position back past the current row. This is skipped when there is no
		// current row or when it lies in an earlier reply, whose position does not matter any
		// more.
		if (rowBuffer != null && rowBuffer == rows)
			rows.setOffset(rowEnd);
		// Skips replies that carry no rows, such as a final reply that holds only the end-of-data
		// error. It ends when takeNextBatch finds the cursor done with nothing pending.
		while (rows == null || rows.isEnd())
			if (!takeNextBatch())
				return false;
		// Records the offset of each of the n elements of the row and moves past each one without
		// decoding it. For example, a 3-column row takes 3 consecutive elements, and rowEnd ends
		// up just after the third.
		int[] o = new int[n];
		for (int i = 0; i < n; i++)
			o[i] = rows.getOffsetThenNext();
		rowEnd = rows.getOffset();
		rowBuffer = rows;
		offsets = o;
		return true;
	}

	/** Reads every row, for scrolling. */
	private void loadAll() throws SQLException {
		// Runs once. Later calls return at once, so the rows are read from the server a single
		// time.
		if (allBuffers != null)
			return;
		checkOpen();
		// Scrolling needs every row cached, so forward-only sets refuse it here. This makes first,
		// last, absolute, relative, previous, beforeFirst, afterLast and isLast throw on them.
		if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
			throw new SQLException("ResultSet is TYPE_FORWARD_ONLY.", "S1106", 468);
		allBuffers = new ArrayList<BufferRO>();
		allOffsets = new ArrayList<int[]>();
		// Each saved row keeps a reference to its own reply buffer, so the whole result stays in
		// memory for the life of the set.
		while (advance()) {
			allBuffers.add(rowBuffer);
			allOffsets.add(offsets);
		}
		// Leaves the position before the first row, ready for next() to move to row 1.
		rowBuffer = null;
		offsets = null;
		rowNumber = 0;
		afterLast = false;
	}

	/** Makes row number n (1-based; 0 before the first, size + 1 after the last) current. */
	private boolean moveTo(int n) throws SQLException {
		// Targets out of range clamp rather than fail. With 5 rows, moveTo(9) leaves rowNumber 6
		// and afterLast true, and moveTo(-3) leaves rowNumber 0. Both clear the current row and
		// return false.
		int size = allOffsets.size();
		if (n < 1 || n > size) {
			rowBuffer = null;
			offsets = null;
			rowNumber = n < 1 ? 0 : size + 1;
			afterLast = n > size;
			return false;
		}
		rowNumber = n;
		afterLast = false;
		rowBuffer = allBuffers.get(n - 1);
		offsets = allOffsets.get(n - 1);
		return true;
	}

	private void checkOpen() throws SQLException {
		if (closed)
			throw new SQLException("ResultSet is closed.", "S1010", 464);
	}

	@Override
	public boolean next() throws SQLException {
		checkOpen();
		// Scrollable sets step through the cached rows. The first call loads all of them.
		if (statement.resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
			loadAll();
			return moveTo(rowNumber + 1);
		}
		// Once the end has been seen, no further fetch is attempted.
		if (afterLast)
			return false;
		if (advance()) {
			rowNumber++;
			return true;
		}
		// Clearing offsets makes any getter called after the end throw "No current row".
		afterLast = true;
		offsets = null;
		return false;
	}

	/** Ends the result set without the statement; a fetch still on its way is read off. */
	void closeInternal() throws SQLException {
		if (closed)
			return;
		closed = true;
		// Only the statement's current result set reads off a fetch still outstanding, so its
		// reply does not stay unread on the connection. The reply is read and dropped, and nothing
		// is read once the connection is closed.
		if (statement.weakResultSetReference != null && statement.weakResultSetReference.get() == this) {
			if (statement.outstandingReads > 0 && !connection.isClosed()) {
				synchronized (connection.messageCount) {
					readOOBFetch();
				}
			}
			statement.weakResultSetReference = null;
		}
		// Drops every buffer reference so the replies can be freed. The closed flag makes later
		// calls throw through checkOpen.
		pending = null;
		rows = null;
		rowBuffer = null;
		offsets = null;
		allBuffers = null;
		allOffsets = null;
	}

	@Override
	public void close() throws SQLException {
		closeInternal();
		// With closeOnCompletion set, closing the result set also closes its statement.
		if (statement.closeOnCompletion)
			statement.close();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}

	// ------------------------------------------------------------ getters

	/** The offset of column i's element in the current row. */
	private int column(int i) throws SQLException {
		// Every getter that reads a value goes through here. It checks that the set is open, that
		// there is a current row and that i is within 1 to the column count. For example, on a
		// 3-column row i = 0 or i = 4 throws S1002.
		checkOpen();
		if (offsets == null)
			throw new SQLException("No current row.", "24000", 24000);
		if (i < 1 || i > offsets.length)
			throw new SQLException("Invalid column index: " + i, "S1002", 463);
		return offsets[i - 1];
	}

	private int typeOf(int i) {
		// Does no range check of its own. Getters that call it before column() get the list's own
		// exception for a bad index.
		return statement.columns.get(i - 1).type;
	}

	private <T> T read(T value) {
		// isNull takes no offset, so it must be asked right after the element is decoded. A
		// decoded value is replaced by null when the element was NULL.
		lastNull = rowBuffer.isNull();
		return lastNull ? null : value;
	}

	/** The stream handle of a LONGVARCHAR or LONGVARBINARY column, null for NULL. */
	private byte[] handle(int i) throws SQLException {
		// The stream handle comes as a string and is turned back into bytes with ISO-8859-1, one
		// char per byte. A NULL column gives null and sets lastNull.
		String h = rowBuffer.getString(column(i));
		lastNull = h == null;
		return h == null ? null : h.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	public boolean wasNull() throws SQLException {
		checkOpen();
		return lastNull;
	}

	@Override
	public String getString(int i) throws SQLException {
		int off = column(i);
		int type = typeOf(i);
		// LONGVARCHAR and LONGVARBINARY columns hold a stream handle, so their text comes from
		// reading the whole server stream rather than from the element itself.
		if (type == Types.LONGVARCHAR) {
			Reader r = getCharacterStream(i);
			return r == null ? null : ((IRISReader) r).toUnicodeString();
		}
		if (type == Types.LONGVARBINARY) {
			InputStream s = getBinaryStream(i);
			return s == null ? null : ((IRISInputStream) s).toUnicodeString();
		}
		return read(rowBuffer.getString(off));
	}

	@Override
	public boolean getBoolean(int i) throws SQLException {
		// A NULL column reads as false here, and as 0 in the numeric getters below. wasNull tells
		// the two apart.
		Boolean v = read(rowBuffer.getBoolean(column(i)));
		return v != null && v;
	}

	@Override
	public byte getByte(int i) throws SQLException {
		// The value is read as an int and cut to its low 8 bits, so 300 gives 44.
		Integer v = read(rowBuffer.getInt(column(i)));
		return v == null ? 0 : v.byteValue();
	}

	@Override
	public short getShort(int i) throws SQLException {
		Short v = read(rowBuffer.getShort(column(i)));
		return v == null ? 0 : v;
	}

	@Override
	public int getInt(int i) throws SQLException {
		Integer v = read(rowBuffer.getInt(column(i)));
		return v == null ? 0 : v;
	}

	@Override
	public long getLong(int i) throws SQLException {
		Long v = read(rowBuffer.getLong(column(i)));
		return v == null ? 0 : v;
	}

	@Override
	public float getFloat(int i) throws SQLException {
		Float v = read(rowBuffer.getFloat(column(i)));
		return v == null ? 0 : v;
	}

	@Override
	public double getDouble(int i) throws SQLException {
		Double v = read(rowBuffer.getDouble(column(i)));
		return v == null ? 0 : v;
	}

	@Override
	public BigDecimal getBigDecimal(int i) throws SQLException {
		// Unlike the primitive getters, a NULL column gives null here.
		return read(rowBuffer.getBigDecimal(column(i)));
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
		return read(rowBuffer.getBigDecimal(column(i), scale));
	}

	@Override
	public byte[] getBytes(int i) throws SQLException {
		// A LONGVARBINARY column holds a handle, so its bytes come from reading the server stream
		// to the end. An IOException becomes an SQLException that carries its message.
		if (typeOf(i) == Types.LONGVARBINARY) {
			InputStream s = getBinaryStream(i);
			try {
				return s == null ? null : s.readAllBytes();
			} catch (IOException e) {
				throw new SQLException(e.getMessage());
			}
		}
		return read(rowBuffer.getByteArray(column(i)));
	}

	@Override
	public Date getDate(int i) throws SQLException {
		return getDate(i, null);
	}

	@Override
	public Date getDate(int i, Calendar cal) throws SQLException {
		return read(rowBuffer.getDate(column(i), cal));
	}

	@Override
	public Time getTime(int i) throws SQLException {
		return getTime(i, null);
	}

	@Override
	public Time getTime(int i, Calendar cal) throws SQLException {
		return read(rowBuffer.getTime(column(i), cal));
	}

	@Override
	public Timestamp getTimestamp(int i) throws SQLException {
		return getTimestamp(i, null);
	}

	@Override
	public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
		return read(rowBuffer.getTimestamp(column(i), cal));
	}

	@Override
	public InputStream getAsciiStream(int i) throws SQLException {
		// A stream column opens a server stream from its handle with last argument 0. Other
		// columns encode their string as ISO-8859-1, which turns characters above U+00FF into '?'.
		if (IRISStatement.isStreamType(typeOf(i))) {
			byte[] h = handle(i);
			return h == null ? null : new IRISInputStream(connection, h, statement.serverCursorNumber, 0);
		}
		String s = getString(i);
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public InputStream getBinaryStream(int i) throws SQLException {
		// Here the server stream is opened with last argument 1, where the ASCII form uses 0. A
		// column that is not a stream is wrapped in an in-memory stream, given the column type and
		// the statement's max field size.
		if (IRISStatement.isStreamType(typeOf(i))) {
			byte[] h = handle(i);
			return h == null ? null : new IRISInputStream(connection, h, statement.serverCursorNumber, 1);
		}
		byte[] b = getBytes(i);
		return b == null ? null : new IRISInputStream(b, 1, typeOf(i), statement.getMaxFieldSize());
	}

	@Override
	public Reader getCharacterStream(int i) throws SQLException {
		// A column that is not a stream is read as a string and wrapped. A NULL column gives null
		// rather than an empty reader.
		if (IRISStatement.isStreamType(typeOf(i))) {
			byte[] h = handle(i);
			return h == null ? null : new IRISReader(connection, h, statement.serverCursorNumber);
		}
		String s = getString(i);
		return s == null ? null : new StringReader(s);
	}

	@Override
	public Blob getBlob(int i) throws SQLException {
		// Only a LONGVARBINARY column, which carries a handle, can become a Blob. Other types
		// throw 07006 instead of being converted.
		if (typeOf(i) != Types.LONGVARBINARY)
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		byte[] h = handle(i);
		return h == null ? null : new IRISBlob(connection, h, statement.serverCursorNumber);
	}

	@Override
	public Clob getClob(int i) throws SQLException {
		// Only LONGVARCHAR columns carry a character stream handle, so other types throw 07006.
		if (typeOf(i) != Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		byte[] h = handle(i);
		return h == null ? null : new IRISClob(connection, h, statement.serverCursorNumber);
	}

	@Override
	public NClob getNClob(int i) throws SQLException {
		if (typeOf(i) != Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		byte[] h = handle(i);
		return h == null ? null : new IRISNClob(connection, h, statement.serverCursorNumber);
	}

	@Override
	public String getNString(int i) throws SQLException {
		return getString(i);
	}

	@Override
	public Reader getNCharacterStream(int i) throws SQLException {
		return getCharacterStream(i);
	}

	/** Integers give Integer or Long, decimals BigDecimal, doubles Double, dates and times their java.sql types. */
	@Override
	public Object getObject(int i) throws SQLException {
		// The primitive getters return 0 or false for NULL, so lastNull, set by that getter,
		// decides between the boxed value and null.
		switch (typeOf(i)) {
			case Types.BIT: case Types.BOOLEAN: {
				boolean v = getBoolean(i);
				return lastNull ? null : v;
			}
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: {
				int v = getInt(i);
				return lastNull ? null : v;
			}
			case Types.BIGINT: {
				long v = getLong(i);
				return lastNull ? null : v;
			}
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE: {
				double v = getDouble(i);
				return lastNull ? null : v;
			}
			case Types.NUMERIC: case Types.DECIMAL: return getBigDecimal(i);
			case Types.DATE: return getDate(i);
			case Types.TIME: return getTime(i);
			case Types.TIMESTAMP: return getTimestamp(i);
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return getBytes(i);
			default: return getString(i);
		}
	}

	@Override
	public <T> T getObject(int i, Class<T> type) throws SQLException {
		Object v;
		// Each branch uses the typed getter, except that the java.time types are decoded straight
		// from the buffer at the column's offset.
		if (type == String.class) v = getString(i);
		else if (type == Integer.class) v = getInt(i);
		else if (type == Long.class) v = getLong(i);
		else if (type == Short.class) v = getShort(i);
		else if (type == Byte.class) v = getByte(i);
		else if (type == Boolean.class) v = getBoolean(i);
		else if (type == Double.class) v = getDouble(i);
		else if (type == Float.class) v = getFloat(i);
		else if (type == BigDecimal.class) v = getBigDecimal(i);
		else if (type == Date.class) v = getDate(i);
		else if (type == Time.class) v = getTime(i);
		else if (type == Timestamp.class) v = getTimestamp(i);
		else if (type == byte[].class) v = getBytes(i);
		else if (type == java.time.LocalDate.class) v = rowBuffer.getLocalDate(column(i));
		else if (type == java.time.LocalTime.class) v = rowBuffer.getLocalTime(column(i));
		else if (type == java.time.LocalDateTime.class) v = rowBuffer.getLocalDateTime(column(i));
		else if (type == Object.class) v = getObject(i);
		else throw new SQLException("Unsupported conversion to " + type.getName(), "S1009");
		// lastNull is taken again from the buffer after whichever branch ran, so the boxed 0 that
		// getInt gives for NULL comes back as null. type.cast cannot fail here, because each
		// branch produces the requested class.
		lastNull = rowBuffer.isNull();
		return lastNull ? null : type.cast(v);
	}

	@Override
	public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
		// Type maps are not supported, not even an empty one.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Ref getRef(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Array getArray(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public URL getURL(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public RowId getRowId(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLXML getSQLXML(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	// ------------------------------------------------------------ getters by label

	@Override
	public int findColumn(String label) throws SQLException {
		checkOpen();
		// Labels are searched over all columns first, ignoring case, and only then names. So a
		// label wins over an earlier column's name, and among duplicates the first column in order
		// wins. The index returned is 1-based.
		for (int i = 0; i < statement.columns.size(); i++)
			if (label.equalsIgnoreCase(statement.columns.get(i).label))
				return i + 1;
		for (int i = 0; i < statement.columns.size(); i++)
			if (label.equalsIgnoreCase(statement.columns.get(i).name))
				return i + 1;
		throw new SQLException("Column not found: " + label, "S0022", 31);
	}

	/**
	 * Each method that takes a label finds the index with findColumn and delegates, so every call
	 * scans the columns again.
	 */
	@Override public String getString(String label) throws SQLException { return getString(findColumn(label)); }
	@Override public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
	@Override public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
	@Override public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
	@Override public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
	@Override public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
	@Override public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
	@Override public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
	@Override @Deprecated public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
	@Override public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
	@Override public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
	@Override public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
	@Override public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label), cal); }
	@Override public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
	@Override public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label), cal); }
	@Override public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
	@Override public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label), cal); }
	@Override public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
	@Override @Deprecated public InputStream getUnicodeStream(String label) throws SQLException { return getUnicodeStream(findColumn(label)); }
	@Override public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
	@Override public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
	@Override public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
	@Override public <T> T getObject(String label, Class<T> type) throws SQLException { return getObject(findColumn(label), type); }
	@Override public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(label), map); }
	@Override public Ref getRef(String label) throws SQLException { return getRef(findColumn(label)); }
	@Override public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }
	@Override public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
	@Override public NClob getNClob(String label) throws SQLException { return getNClob(findColumn(label)); }
	@Override public String getNString(String label) throws SQLException { return getNString(findColumn(label)); }
	@Override public Reader getNCharacterStream(String label) throws SQLException { return getNCharacterStream(findColumn(label)); }
	@Override public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }
	@Override public URL getURL(String label) throws SQLException { return getURL(findColumn(label)); }
	@Override public RowId getRowId(String label) throws SQLException { return getRowId(findColumn(label)); }
	@Override public SQLXML getSQLXML(String label) throws SQLException { return getSQLXML(findColumn(label)); }

	// ------------------------------------------------------------ position

	@Override
	public boolean isBeforeFirst() throws SQLException {
		checkOpen();
		// In scroll mode, the result is true only at position 0 of a cache that has rows.
		if (allOffsets != null)
			return rowNumber == 0 && !allOffsets.isEmpty();
		// In forward mode the result is false once a row has been read, after the end or with no
		// columns. Otherwise replies are taken until one has rows, so this can fetch from the
		// server, and an empty result gives false.
		if (rowNumber != 0 || afterLast || statement.columns == null || statement.columns.isEmpty())
			return false;
		while (rows == null || rows.isEnd())
			if (!takeNextBatch())
				return false;
		return true;
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		checkOpen();
		return afterLast;
	}

	@Override
	public boolean isFirst() throws SQLException {
		checkOpen();
		// Checking offsets rules out the positions before the first row and after the last, where
		// rowNumber alone could mislead.
		return rowNumber == 1 && offsets != null;
	}

	@Override
	public boolean isLast() throws SQLException {
		// Loads the whole result first, so on a forward-only set this throws.
		loadAll();
		return rowNumber > 0 && rowNumber == allOffsets.size();
	}

	@Override
	public void beforeFirst() throws SQLException {
		// Position 0 in the cache means before the first row, so the next call to next() gives row
		// 1.
		loadAll();
		moveTo(0);
	}

	@Override
	public void afterLast() throws SQLException {
		loadAll();
		// size + 1 is the position after the last row, which moveTo marks with afterLast.
		moveTo(allOffsets.size() + 1);
	}

	@Override
	public boolean first() throws SQLException {
		loadAll();
		return moveTo(1);
	}

	@Override
	public boolean last() throws SQLException {
		loadAll();
		// With an empty cache this is moveTo(0), which returns false and leaves the position
		// before the first row.
		return moveTo(allOffsets.size());
	}

	@Override
	public int getRow() throws SQLException {
		checkOpen();
		// Returns 0 whenever there is no current row, including after the end in forward mode,
		// even though rowNumber still holds the last row's number there.
		return offsets == null ? 0 : rowNumber;
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		loadAll();
		// A negative row counts from the end: with 10 rows, -1 maps to 10 and -10 to 1, and -11
		// maps to 0, before the first row. Row 0 also means before the first.
		return moveTo(row >= 0 ? row : allOffsets.size() + 1 + row);
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		loadAll();
		// From after the last row (size + 1), relative(-1) lands on the last row. A target past
		// either end clamps as in moveTo.
		return moveTo(rowNumber + rows);
	}

	@Override
	public boolean previous() throws SQLException {
		loadAll();
		// From the first row this moves to position 0 and returns false.
		return moveTo(rowNumber - 1);
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		// Only non-forward directions on forward-only sets are rejected. The direction is not
		// stored, and getFetchDirection reports forward regardless.
		if (direction != ResultSet.FETCH_FORWARD && statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
			throw new SQLException("ResultSet is TYPE_FORWARD_ONLY.", "S1106", 468);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		// Zero is accepted as a fetch size. Only negative values are refused.
		if (rows < 0)
			throw new SQLException("Fetch size cannot be negative.");
		fetchSize = rows;
	}

	@Override
	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	@Override
	public int getType() throws SQLException {
		return statement.resultSetType;
	}

	@Override
	public int getConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	}

	@Override
	public int getHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public Statement getStatement() throws SQLException {
		return statement;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		// Builds a new metadata object from the statement's column list on each call.
		return new IRISResultSetMetaData(statement);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		// Warnings are always reported as none, but a closed set still throws first.
		checkOpen();
		return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
		checkOpen();
	}

	@Override
	public String getCursorName() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		// Rows can't be changed through this set, so this and the two checks below report false.
		return false;
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return false;
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		return false;
	}

	// ------------------------------------------------------------ updates: not supported

	@Override
	public void insertRow() throws SQLException {
		// This, and every update and row-editing method below, throws without looking at its
		// arguments, which matches the read-only concurrency reported above.
		throw new SQLFeatureNotSupportedException();
	}


	@Override
	public void deleteRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void refreshRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateClob(String columnLabel, Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateClob(int columnIndex, Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNString(String columnLabel, String x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNString(int columnIndex, String x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Setting a column to NULL is refused like any other update.
	 */
	@Override
	public void updateNull(int columnIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateObject(String columnLabel, Object x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateObject(int columnIndex, Object x, int length) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateRow() throws SQLException {
		// updateRow throws even when no update method was called first.
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		// All update methods, in both index and label form, end in the same unsupported-feature
		// exception.
		throw new SQLFeatureNotSupportedException();
	}

}
