package com.cyvodex.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A callable statement whose getters read OUT values from outputParameterList. When execParams is
 * set, positional calls are resolved to parameter names first. Otherwise ordinals go through the
 * user index and list offsets kept in parameters.
 */
public final class IRISCallableStatement extends IRISPreparedStatement implements CallableStatement {

	static final int RESULT_SET_TYPE = -51; // Parameter type of an output parameter holding a result set.

	// Constructors.

	/**
	 * Creates a callable statement.
	 * @param c The associated connection
	 * @param stmt The string containing the callable statement
	 * @throws SQLException
	 */
	IRISCallableStatement(IRISConnection c, String stmt) throws SQLException {
		// Callable statements here are always forward-only and read-only.
		super(c, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, stmt, null);
	}

	/**
	 * Creates a callable statement.
	 * @param c The associated connection
	 * @param stmt The string containing the callable statement
	 * @param st The statement type
	 * @param pc Parameter count
	 * @throws SQLException
	 */
	IRISCallableStatement(IRISConnection c, String stmt, int st, long pc) throws SQLException {
		super(c, ResultSet.TYPE_FORWARD_ONLY, stmt, st, pc);
	}

	/**
	 * Creates a callable statement.
	 * @param c The associated connection
	 * @throws SQLException
	 */
	IRISCallableStatement(IRISConnection c) throws SQLException {
		super(c);
	}

	// Overrides.

	/**
	 * Registers the OUT parameter in ordinal position parameterIndex to the JDBC type sqlType.
	 * @param parameterIndex
	 * @param sqlType
	 * @throws SQLException
	 */
	public synchronized void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		if (execParams != null) {
			// Scale -1 is passed where the caller gave no scale. The three-argument overload
			// passes the caller's scale instead.
			setExecParamMode(parameterIndex, -1);
		}
		else {
			setParameterMode(parameters.getUserParameterIndex(parameterIndex));
		}
	}

	/**
	 * Registers the parameter in ordinal position parameterIndex to be of JDBC type sqlType.
	 * Defined by {@link java.sql.CallableStatement CallableStatement}.
	 * @param parameterIndex
	 * @param sqlType
	 * @param scale The scale for the decimal type.
	 * @throws SQLException
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		if (execParams != null) {
			setExecParamMode(parameterIndex, scale);
		}
		else {
			setParameterModeAndScale(parameters.getUserParameterIndex(parameterIndex), scale);
		}
	}

	/**
	 * Return whether the last column read was NULL.
	 * Defined by {@link java.sql.CallableStatement CallableStatement}.
	 * @return Whether the last column read was NULL
	 * @throws SQLException 
	 */
	public boolean wasNull() throws SQLException {
		// This reports the null state of the most recent read on outputParameterList. It is only
		// meaningful after a getter has run.
		return outputParameterList.isNull();
	}

	// Getters.

	/**
	 * Get boolean value in parameter i.
	 * @param i 1-based index
	 * @return The boolean value
	 * @throws SQLException 
	 */
	public boolean getBoolean(int i) throws SQLException {
		if (execParams != null) {
			return getBoolean(getExecParam(i).name);
		}
		else {
			return outputParameterList.getBoolean(parameters.getUserListOffset(i));
		}
	}

	/**
	 * Get byte value in column i without doing number conversions.
	 * @param i
	 * @return The byte value
	 * @throws SQLException
	 */
	public byte getByte(int i) throws SQLException {
		if (execParams != null) {
			return getByte(getExecParam(i).name);
		}
		else {
			return outputParameterList.getOneByte(parameters.getUserListOffset(i));
		}
	}

	/**
	 * Get short value in column i without doing number conversions.
	 * @param i
	 * @return The short value
	 * @throws SQLException
	 */
	public short getShort(int i) throws SQLException {
		if (execParams != null) {
			return getShort(getExecParam(i).name);
		}
		else {
			return outputParameterList.getShort(parameters.getUserListOffset(i));
		}
	}

	/**
	 * Get int value in column i without doing number conversions.
	 * @param i
	 * @return The int value
	 * @throws SQLException
	 */
	public int getInt(int i) throws SQLException {
		if (execParams != null) {
			return getInt(getExecParam(i).name);
		}
		else {
			return outputParameterList.getInt(parameters.getUserListOffset(i));
		}
	}

	/**
	 * Get long value in column i without doing number conversions.
	 * @param i
	 * @return The long value
	 * @throws SQLException
	 */
	public long getLong(int i) throws SQLException {
		if (execParams != null) {
			return getLong(getExecParam(i).name);
		}
		else {
			return outputParameterList.getLong(parameters.getUserListOffset(i));
		}
	}

	/**
	 * Get float value in column i without doing number conversions.
	 * @param i
	 * @return The float value
	 * @throws SQLException
	 */
	public float getFloat(int i) throws SQLException {
		// The double is narrowed to float. Values beyond float range become Infinity, e.g. 1e40
		// reads back as Float.POSITIVE_INFINITY, and small fractions lose digits.
		return (float) getDouble(i);
	}

	/**
	 * Get double value in column i without doing number conversions.
	 * @param i
	 * @return The double value
	 * @throws SQLException
	 */
	public double getDouble(int i) throws SQLException {
		if (execParams != null) {
			return getDouble(getExecParam(i).name);
		}
		else {
			return outputParameterList.getDouble(parameters.getUserListOffset(i));
		}
	}

	/**
	 * Get BigDecimal for column i.
	 * @param i The 1-based column index
	 * @return The BigDecimal data in this column
	 * @throws SQLException
	 */
	@Deprecated
	public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
		// In the named-execution branch the scale argument is not passed on. The named
		// getBigDecimal uses the scale stored on the parameter.
		if (execParams != null) {
			return getBigDecimal(getExecParam(i).name);
		}
		else {
			return outputParameterList.getBigDecimal(parameters.getUserListOffset(i), scale);
		}
	}

	/**
	 * Get String from column i.
	 * @param i The 1-based column index
	 * @return The String data in this column
	 * @throws SQLException
	 */
	public String getString(int i) throws SQLException {
		if (execParams != null) {
			return getString(getExecParam(i).name);
		}
		String str;

		Parameter param = parameters.getUserParameter(i);
		switch (param.type) {

			// For long types the list holds a server stream OID, not the data. A null OID means
			// SQL NULL. Otherwise the stream is opened on the server, read fully as text, and
			// closed by try-with-resources before the value is returned.
			case Types.LONGVARBINARY:

				try {
					String binaryOid = outputParameterList.getString(parameters.getUserListOffset(i));
					if (binaryOid == null) {
						str = null;
					}
					else {
						try (IRISInputStream x = new IRISInputStream(
								this.connection,
								binaryOid.getBytes(),
								this.serverCursorNumber,
								1)) {
							if (x.isNull()) {
								str = null;
							}
							else {
								str = x.toUnicodeString();
							}
						}
					}
				}
				catch (Exception ex) {
					throw new SQLException(ex.getMessage());
				}

				break;

			case Types.LONGVARCHAR:

				try {
					String readerOid = outputParameterList.getString(parameters.getUserListOffset(i));
					if (readerOid == null) {
						str = null;
					}
					else {
						try (IRISReader x = new IRISReader(this.connection,
								readerOid.getBytes(),
								this.serverCursorNumber)) {
							if (x.isNull()) {
								str = null;
							}
							else {
								str = x.toUnicodeString();
							}
						}
					}
				}
				catch (Exception ex) {
					throw new SQLException(ex.getMessage());
				}
				break;

			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
				BigDecimal bd = outputParameterList.getBigDecimalScale(
						parameters.getUserListOffset(i), param.scale, param.precision, true);
				if (bd == null) {
					str = null;
				}
				else {
					// toPlainString never uses exponent notation. A value with unscaled 1 and
					// scale -3 prints "1000" here, where toString would give "1E+3".
					str = bd.toPlainString();
				}
				break;
			// getDouble returns a primitive, so a SQL NULL cannot be seen in its return value.
			// isNull() is checked after the read to tell NULL from a real number. String.valueOf
			// gives Java's double format, e.g. 1.0E10 for ten billion.
			case Types.DOUBLE:
				double dbl = getDouble(i);
				if(outputParameterList.isNull()){
					str = null;
				}else{
					str = String.valueOf(dbl);
				}
				break;
			default:
				str = outputParameterList.getString(parameters.getUserListOffset(i));
		}

		return str;
	}

	/**
	 * Get byte array for column i. For stream types the stream OID is read
	 * through the binary server into a byte array; other types are returned
	 * directly from the output parameter list.
	 * @param i The 1-based column index
	 * @return The column as a byte array
	 */
	public byte[] getBytes(int i) throws SQLException {
		if (execParams != null) {
			return outputParameterList.getByteArray(parameters.getListOffset(getExecParam(i).name));
		}

		byte[] buf;
		int jdbcType = getUserParameterType(i);
		// LONGVARCHAR is read through the same byte stream as LONGVARBINARY, so character data
		// comes back as the stream's bytes.
		if ((jdbcType == Types.LONGVARBINARY) || (jdbcType == Types.LONGVARCHAR)) {
			String oid = outputParameterList.getString(parameters.getUserListOffset(i));
			if (oid == null) {
				buf = null;
			}
			else {
				try {
					try (IRISInputStream x = new IRISInputStream(
							connection,
							oid.getBytes(), serverCursorNumber,
							1)) {
						if (x.isNull()) {
							buf = null;
						}
						else {
							buf = x.toByte();
						}
					}
					// The return sits inside the outer try, so the stream is closed before the
					// method returns and any read failure becomes a SQLException.
					return buf;
				}
				catch (Exception ex) {
					throw new SQLException(ex.getMessage());
				}
			}
		}
		else {
			buf = outputParameterList.getByteArray(parameters.getUserListOffset(i));
		}

		return buf;
	}

	/**
	 * Get Date value in column i.
	 * @param i
	 * @return The Date value
	 * @throws SQLException
	 */
	public Date getDate(int i) throws SQLException {
		if (execParams != null) {
			return getDate(getExecParam(i).name);
		}
		else {
			return outputParameterList.getDate(parameters.getUserListOffset(i));
		}
	}

	/**
	 * Get Time value in column i.
	 * @param i
	 * @return The Time value
	 * @throws SQLException
	 */
	public Time getTime(int i) throws SQLException {
		if (execParams != null) {
			return getTime(getExecParam(i).name);
		}
		else {
			return outputParameterList.getTime(parameters.getUserListOffset(i));
		}
	}

	/**
	 * Get Timestamp value in column i.
	 * @param i
	 * @return The Timestamp value
	 * @throws SQLException
	 */
	public Timestamp getTimestamp(int i) throws SQLException {
		if (execParams != null) {
			return getTimestamp(getExecParam(i).name);
		}
		else {
			return outputParameterList.getTimestamp(parameters.getUserListOffset(i));
		}
	}

	/**
	 * Get Object from column i.
	 * @param i The 1-based column index
	 * @return The Object data in this column
	 * @throws SQLException
	 */
	public synchronized Object getObject(int i) throws SQLException {
		// Unlike the other positional getters, this method does not check execParams before
		// resolving the ordinal through parameters.
		Object obj;
		int index = parameters.getUserParameterIndex(i);
		Descriptor desc = parameters.get(index);
		int offset = parameters.getListOffset(index);

		switch (desc.type) {

			// For a result-set parameter the list holds a server OREF string, which getResultSet
			// turns into a live forward-only result set.
			case (IRISCallableStatement.RESULT_SET_TYPE):
				obj = getResultSet(outputParameterList.getString(offset));
				break;

			case (Types.VARCHAR):
				obj = outputParameterList.getString(offset);
				break;

			case (Types.BINARY):
			case (Types.VARBINARY):
				obj = outputParameterList.getByteArray(offset);
				break;

			// TINYINT and SMALLINT are widened and returned as Integer.
			case (Types.INTEGER):
			case (Types.TINYINT):
			case (Types.SMALLINT):
				obj = outputParameterList.getInt(offset);
				break;

			case (Types.BIGINT):
				obj = outputParameterList.getLong(offset);
				break;

			case (Types.DOUBLE):
				obj = outputParameterList.getDouble(offset);
				break;

			case (Types.NUMERIC):
				obj = outputParameterList.getBigDecimal(offset, desc.scale);
				break;

			case (Types.BIT):// Used by TRUE/FALSE
				obj = outputParameterList.getBoolean(offset);
				break;

			case (Types.DATE):
				obj = outputParameterList.getDate(offset);
				break;

			case (Types.TIME):
				obj = outputParameterList.getTime(offset);
				break;

			case (Types.TIMESTAMP):
				obj = outputParameterList.getTimestamp(offset);
				break;

			case (Types.STRUCT):
				throw new SQLException("java.sql.Types.STRUCT not supported.", "IM001");

			// Long types are returned as streams opened on demand, not read into memory.
			case (Types.LONGVARBINARY):
				obj = getBinaryStream(i);
				break;

			case (Types.LONGVARCHAR):
				obj = getCharacterStream(i);
				break;

			// Any type without its own case, DECIMAL and FLOAT among them, is returned as its
			// String form.
			default:
				obj = outputParameterList.getString(offset);
				break;
		}

		// outputParameterList.isNull() reflects the last read, which was the one the chosen case
		// just made. Any placeholder a primitive getter returned for SQL NULL is therefore
		// replaced by null. For example, an INTEGER NULL comes back as null, not as a boxed
		// number.
		if (outputParameterList.isNull()) {
			obj = null;
		}
		
		return obj;
	}

	// Prepare.

	/**
	 * Prepares the passed SQL statement.
	 * @param stmt The SQL statement
	 * @param st The statement type
	 * @param pc The number of parameters
	 * @throws SQLException
	 */
    final synchronized void prepare(String stmt, StatementType st, long pc) throws SQLException {

	    preparse(stmt, st, pc);

	    // A non-zero SQL dialect always prepares through the dialect path and never consults the
	    // cache. For dialect 0, prepareStoredProcedure runs only when getCachedInfo finds nothing
	    // for sqlText.
	    if(getSQLDialect() != 0) {
	        prepareDialect();
		} else if (!getCachedInfo(sqlText)) {
			prepareStoredProcedure();
		}
	}

	/**
	 * Prepares the passed SQL statement.
	 * @param stmt The SQL statement
	 * @throws SQLException
	 */
    final synchronized void prepare(String stmt) throws SQLException {

		// preparse runs first, as in the overload above, before the dialect and cache decision.
		preparse(stmt);

		if(getSQLDialect() != 0) {
			prepareDialect();
		} else if (!getCachedInfo(sqlText)) {
			prepareStoredProcedure();
		}
	}

	// Result set.

	/**
	 * Get ResultSet object.
	 * @param oref The OREF of saved ResultSet instance
	 * @return ResultSet The ResultSet object associated with this CallableStatement
	 * @throws SQLException
	 */
	private synchronized ResultSet getResultSet(String oref) throws SQLException {
		if (oref == null) {
			return null;
		}

		IRISStatement statement = new IRISStatement(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);

		// The request and its reply are exchanged while holding connection.messageCount. This
		// keeps another thread's message from interleaving on the connection, and the message
		// count used in send() stays consistent with what is read back.
		synchronized (connection.messageCount) {
			statement.output.wire.writeHeader(this.serverCursorNumber, IRISConnection.GET_RESULT_SET_OBJECT);
			statement.output.wire.set(oref);
			statement.output.wire.set(0);
			statement.output.send(connection.messageCount.getCount());
			int error = statement.input.readMessage(this, InStream.SEND_DATA, IRISConnection.ALLOW_ERROR_100);
			// A reply code of 100 marks the result set as exhausted. The fetch request and weak
			// reference further down are then skipped.
			if (error == IRISConnection.ALLOW_ERROR_100) {
				statement.fetchDone = true;
			}
			// Column metadata is read from the same reply, still inside the lock, before the
			// IRISResultSet is built on it.
			statement.columnInfo(statement.input.wire);
		}

		IRISResultSet crs = new IRISResultSet(statement, oref);

		// More rows are requested only while the fetch is not done. The statement keeps just a
		// weak reference to the result set, so holding the statement does not keep the result set
		// reachable.
		if (!statement.fetchDone) {
			crs.requestFetch(connection.messageCount.getCount());
			statement.weakResultSetReference = new WeakReference<>(crs);
		}

		return crs;
	}

	/**
	 * Returns the decimal data for parameterIndex.
	 * @param parameterIndex
	 * @return The BigDecimal object
	 * @throws SQLException
	 */
	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		if (execParams != null) {
			return getBigDecimal(getExecParam(parameterIndex).name);
		}

		int index = parameters.getUserParameterIndex(parameterIndex);
		Parameter p = parameters.get(index);
		// NUMERIC, DECIMAL and FLOAT read with the last flag true, as getString does for the same
		// types. Every other type reads with it false.
		switch (p.type) {
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
				return outputParameterList.getBigDecimalScale(parameters.getListOffset(index), p.scale, p.precision, true);
			default:
				return outputParameterList.getBigDecimalScale(parameters.getListOffset(index), p.scale, p.precision, false);
		}
	}

	/**
	 * Returns the date data for parameterIndex.
	 * @param parameterIndex
	 * @param cal Calendar object
	 * @return The Date object for parameterIndex
	 * @throws SQLException
	 */
	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		if (execParams != null) {
			return getDate(getExecParam(parameterIndex).name, cal);
		}
		return outputParameterList.getDate(parameters.getUserListOffset(parameterIndex), cal);
	}

	/**
	 * Returns the time data for parameterIndex.
	 * @param parameterIndex
	 * @return The Time object for parameterIndex
	 * @throws SQLException
	 */
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		if (execParams != null) {
			return getTime(getExecParam(parameterIndex).name, cal);
		}

		return outputParameterList.getTime(parameters.getUserListOffset(parameterIndex), cal);
	}

	/**
	 * Returns the timestamp data for parameterIndex.
	 * @param parameterIndex
	 * @return The Timestamp object for parameterIndex
	 * @throws SQLException
	 */
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		if (execParams != null) {
			return getTimestamp(getExecParam(parameterIndex).name, cal);
		}
		return outputParameterList.getTimestamp(parameters.getUserListOffset(parameterIndex), cal);
	}

	/**
	 * Registers the OUT parameter in ordinal position parameterIndex to the JDBC type sqlType.
	 * @param paramIndex
	 * @param sqlType
	 * @param typeName
	 * @throws SQLException
	 */
	public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
		if (execParams != null) {
			setExecParamMode(paramIndex, -1);
			return;
		}
		// STRUCT, DISTINCT, JAVA_OBJECT and REF are refused with SQLState IM001. In named
		// execution the early return above skips this check.
		if (sqlType == Types.STRUCT || sqlType == Types.DISTINCT || sqlType == Types.JAVA_OBJECT || sqlType == Types.REF) {
			throw new SQLException("Type not supported: " + sqlType, "IM001");
		}
		else {
			this.registerOutParameter(paramIndex, sqlType);
		}
	}

	// Unsupported types.

	public Array getArray(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Ref getRef(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Object getObject(int i, java.util.Map map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Return data from column i as an JDBC 2.0 Blob object.
	 * @param i The 1-based column index
	 * @return Blob The OID as a Blob object
	 * @throws SQLException
	 */
	public Blob getBlob(int i) throws SQLException {
		if (execParams != null) {
			return getBlob(getExecParam(i).name);
		}

		// Only LONGVARBINARY parameters can be read as a Blob. Anything else fails with SQLState
		// 07006.
		if (getUserParameterType(i) != Types.LONGVARBINARY) {
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		}
		String str = outputParameterList.getString(parameters.getUserListOffset(i));
		if (str == null) {
			return null;
		}
		// The Blob is built from the OID's bytes. isNull() on it reports SQL NULL, which is
		// returned as null.
		IRISBlob blob = new IRISBlob(connection, str.getBytes(), serverCursorNumber);
		if (blob.isNull()) {
			return null;
		}
		else {
			return blob;
		}
	}

	/**
	 * Return data from column i as an JDBC 2.0 Clob object.
	 * @param i The 1-based column index
	 * @return Clob The OID as a Clob object
	 * @throws SQLException
	 */
	public Clob getClob(int i) throws SQLException {
		if (execParams != null) {
			return getClob(getExecParam(i).name);
		}

		if (getUserParameterType(i) != Types.LONGVARCHAR) {
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		}
		String str = outputParameterList.getString(parameters.getUserListOffset(i));
		if (str == null) {
			return null;
		}
		// As with Blob, the Clob wraps the OID, and a null Clob is reported as null.
		IRISClob clob = new IRISClob(connection, str.getBytes(), serverCursorNumber);
		if (clob.isNull()) {
			return null;
		}
		else {
			return clob;
		}
	}

	// Parameter.

	/**
	 * Find and set the <code>Parameter</code> mode for a given input parameter index
	 * 
	 * @param parameterIndex
	 * @throws SQLException
	 */
	private void setExecParamMode(int parameterIndex, int scale) throws SQLException {
		Parameter execParameter = getExecParam(parameterIndex);
		// Only an UNKNOWN or OUTPUT parameter becomes OUTPUT. A parameter already known as INPUT
		// or INPUT_OUTPUT keeps its mode and is still marked bound with the new scale.
		if (execParameter.mode == Parameter.ParameterMode.UNKNOWN || execParameter.mode == Parameter.ParameterMode.OUTPUT) {
			execParameter.mode = Parameter.ParameterMode.OUTPUT;
		}
		execParameter.bound = true;
		execParameter.scale = scale;
	}

	/**
	 * Find and set the <code>Parameter</code> mode for a given input parameter name
	 * 
	 * @param parameterName
	 * @throws SQLException
	 */
	private void setExecParamMode(String parameterName, int scale) throws SQLException {
		Parameter execParameter = getExecParamByName(parameterName);
		// Unlike the positional form, registering by name always sets INPUT_OUTPUT, whatever mode
		// the parameter had before.
		execParameter.mode = Parameter.ParameterMode.INPUT_OUTPUT;
		execParameter.bound = true;
		execParameter.scale = scale;
	}
	
	/**
	 * Set the value of the named parameter.
	 * Long character or binary parameters that are not given as a stream are set
	 * through their ordinal position; all others are bound directly.
	 * @param parameterName
	 * @param obj
	 * @throws SQLException
	 */
	private void setNamedGeneric(String parameterName, Object obj, Object extra) throws SQLException {

		if (this.execParams != null) {
			// In named execution only the value and the bound flag are recorded on the Parameter;
			// the extra argument is not stored here.
			Parameter execParameter = getExecParamByName(parameterName);
			execParameter.value = obj;
			execParameter.bound = true;
			return;
		}

		// Binding is done while holding the parameters object, so the lookup, the array flag and
		// bind() are seen together by other threads using the same lock.
		synchronized (this.parameters) {
			Parameter par = parameters.get(parameterName);
			// A long character or binary parameter given a plain value rather than a StreamWrapper
			// is routed through the positional setObject, and only StreamWrapper values are bound
			// directly here. The ordinal comes from getUserParameterNumber.
			if ((par.type == Types.LONGVARCHAR || par.type == Types.LONGVARBINARY)
					&& !(obj instanceof StreamWrapper)) {
				setObject(this.parameters.getUserParameterNumber(parameterName), obj);
				return;
			}
			// An ArrayList value marks the whole parameter set as array-bound before the value
			// itself is bound.
			if (obj instanceof ArrayList) {
				parameters.arrayBound = true;
			}
			par.bind(obj, extra, this.parameterSets);
		}
	}

	// Setters

	/**
	 * Register an output parameter by name.
	 * @param parameterName
	 * @param sqlType
	 * @throws SQLException
	 */
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		if (execParams != null) {
			setExecParamMode(parameterName, -1);
			return;
		}

		//  Find the parameter ordinal position in parameters list
		this.setParameterMode(this.parameters.getParameterIndex(parameterName));
	}

	/**
	 * Register an output parameter by name.
	 * @param parameterName
	 * @param sqlType
	 * @param scale
	 * @throws SQLException
	 */
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		if (execParams != null) {
			setExecParamMode(parameterName, scale);
			return;
		}

		//  Find the parameter ordinal position in parameters list
		this.setParameterModeAndScale(this.parameters.getParameterIndex(parameterName), scale);
	}

	/**
	 * Register an output parameter by name.
	 * @param parameterName
	 * @param sqlType
	 * @param typeName
	 * @throws SQLException
	 */
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		if (execParams != null) {
			setExecParamMode(parameterName, -1);
			return;
		}

		//  Find the parameter ordinal position in parameters list
		this.setParameterMode(this.parameters.getParameterIndex(parameterName));
	}

	/**
	 * Set the named parameter to null
	 * @param parameterName
	 * @param sqlType
	 * @throws SQLException
	 */
	public void setNull(String parameterName, int sqlType) throws SQLException {
		setNamedGeneric(parameterName, null, null);
	}

	/**
	 * Set the named parameter to null
	 * @param parameterName
	 * @param sqlType
	 * @param typeName
	 * @throws SQLException
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		setNamedGeneric(parameterName, null, null);
	}

	/**
	 * Set the named input parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		setNamedGeneric(parameterName, Boolean.valueOf(x), null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setByte(String parameterName, byte x) throws SQLException {
		setNamedGeneric(parameterName, Byte.valueOf(x), null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setShort(String parameterName, short x) throws SQLException {
		setNamedGeneric(parameterName, Short.valueOf(x), null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setInt(String parameterName, int x) throws SQLException {
		setNamedGeneric(parameterName, Integer.valueOf(x), null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setLong(String parameterName, long x) throws SQLException {
		setNamedGeneric(parameterName, Long.valueOf(x), null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setFloat(String parameterName, float x) throws SQLException {
		setNamedGeneric(parameterName, Float.valueOf(x), null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setDouble(String parameterName, double x) throws SQLException {
		setNamedGeneric(parameterName, Double.valueOf(x), null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		setNamedGeneric(parameterName, x, null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setString(String parameterName, String x) throws SQLException {
		setNamedGeneric(parameterName, x, null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		setNamedGeneric(parameterName, x, null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setDate(String parameterName, java.sql.Date x) throws SQLException {
		setNamedGeneric(parameterName, x, null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setTime(String parameterName, Time x) throws SQLException {
		setNamedGeneric(parameterName, x, null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException {
		setNamedGeneric(parameterName, x, null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @param length
	 * @throws SQLException
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		if (x == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else {
			// Where the stream supports marking, the current position is marked before the stream
			// is wrapped.
			if (x.markSupported()) {
				x.mark(0);
			}
			setNamedGeneric(parameterName, new StreamWrapper(x, 0, length), null);
		}
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @param length
	 * @throws SQLException
	 */
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		if (x == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else if (parameters.get(parameterName).type == Types.LONGVARCHAR) {
			throw new SQLException("Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR.",
					"S1000");
		}
		else {
			if (x.markSupported()) {
				x.mark(0);
			}
			setNamedGeneric(parameterName, new StreamWrapper(x, 1, length), null);
		}
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @param targetSqlType
	 * @param scale
	 * @throws SQLException
	 */
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		if (x == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else if (targetSqlType == Types.DECIMAL || targetSqlType == Types.NUMERIC) {
			setNamedGeneric(parameterName, x, scale);
		}
		else {
			setNamedGeneric(parameterName, x, null);
		}
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @param targetSqlType
	 * @throws SQLException
	 */
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		setNamedGeneric(parameterName, x, null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @throws SQLException
	 */
	public void setObject(String parameterName, Object x) throws SQLException {
		setNamedGeneric(parameterName, x, null);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param reader
	 * @param length
	 * @throws SQLException
	 */
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		if (reader == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else {
			setNamedGeneric(parameterName, new StreamWrapper(reader, 4, length), null);
		}
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @param cal
	 * @throws SQLException
	 */
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		setNamedGeneric(parameterName, x, cal);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @param cal
	 * @throws SQLException
	 */
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		setNamedGeneric(parameterName, x, cal);
	}

	/**
	 * Set the named parameter to x.
	 * @param parameterName
	 * @param x
	 * @param cal
	 * @throws SQLException
	 */
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		setNamedGeneric(parameterName, x, cal);
	}

	// Getters

	/**
	 * Get value of the named parameter as a String.
	 * @param parameterName
	 * @return the value in the named parameter
	 * @throws SQLException
	 */
	public String getString(String parameterName) throws SQLException {
		// The OID or value is read first, and a null return skips the type check entirely. Long
		// types are then resolved through a server stream; other types return the list string as
		// is.
		int index = parameters.getParameterIndex(parameterName);
		String str = outputParameterList.getString(parameters.getListOffset(index));
		if (str == null) {
			return null;
		}

		int jdbcType = parameters.get(index).type;
		if (jdbcType == Types.LONGVARBINARY) {
			try {
				try (IRISInputStream x = new IRISInputStream(
						connection,
						str.getBytes(), serverCursorNumber,
						1)) {
					if (x.isNull()) {
						return null;
					}
					return x.toUnicodeString();
				}
			}
			catch (Exception ex) {
				throw new SQLException(ex.getMessage());
			}

		}
		else if (jdbcType == Types.LONGVARCHAR) {
			try {
				try (IRISReader x = new IRISReader(connection, str.getBytes(),
						serverCursorNumber)) {
					if (x.isNull()) {
						return null;
					}
					return x.toUnicodeString();
				}

			}
			catch (Exception ex) {
				throw new SQLException(ex.getMessage());
			}
		}
		else {
			return str;
		}
	}

	/**
	 * Return data at parameterName as a boolean.
	 * @param parameterName
	 * @return The named Boolean datum
	 * @throws SQLException
	 */
	public boolean getBoolean(String parameterName) throws SQLException {
		return outputParameterList.getBoolean(parameters.getListOffset(parameterName));
	}

	/**
	 * Get byte value in parameterName without doing number conversions.
	 * @param parameterName
	 * @return The named byte datum
	 * @throws SQLException
	 */
	public byte getByte(String parameterName) throws SQLException {
		return outputParameterList.getOneByte(parameters.getListOffset(parameterName));
	}

	/**
	 * Get short value in parameterName without doing number conversions.
	 * @param parameterName
	 * @return The named short datum
	 * @throws SQLException
	 */
	public short getShort(String parameterName) throws SQLException {
		return outputParameterList.getShort(parameters.getListOffset(parameterName));
	}

	/**
	 * Get int value in parameterName without doing number conversions.
	 * @param parameterName
	 * @return The named int datum
	 * @throws SQLException
	 */
	public int getInt(String parameterName) throws SQLException {
		return outputParameterList.getInt(parameters.getListOffset(parameterName));
	}

	/**
	 * Get long value in parameterName without doing number conversions.
	 * @param parameterName
	 * @return The named long datum
	 * @throws SQLException
	 */
	public long getLong(String parameterName) throws SQLException {
		return outputParameterList.getLong(parameters.getListOffset(parameterName));
	}

	/**
	 * Get float value in parameterName without doing number conversions.
	 * @param parameterName
	 * @return The named float datum
	 * @throws SQLException
	 */
	public float getFloat(String parameterName) throws SQLException {
		// The named form reads a float straight from the list instead of narrowing a double as
		// getFloat(int) does.
		return outputParameterList.getFloat(parameters.getListOffset(parameterName));
	}

	/**
	 * Get double value in parameterName without doing number conversions.
	 * @param parameterName
	 * @return The named double datum
	 * @throws SQLException
	 */
	public double getDouble(String parameterName) throws SQLException {
		return outputParameterList.getDouble(parameters.getListOffset(parameterName));
	}

	/**
	 * Return data from parameterName as a byte array.
	 * @param parameterName
	 * @return The named byte array
	 * @throws SQLException
	 */
	public byte[] getBytes(String parameterName) throws SQLException {
		if (execParams != null) {
			return outputParameterList.getByteArray(parameters.getListOffset(parameterName));
		}
		// Outside named execution, the name is mapped to its user ordinal, so long types resolve
		// their stream exactly as in getBytes(int).
		return getBytes(this.parameters.getUserParameterNumber(parameterName));
	}

	/**
	 * Return data from parameterName as a Date object.
	 * @param parameterName
	 * @return The named Date datum
	 * @throws SQLException
	 */
	public java.sql.Date getDate(String parameterName) throws SQLException {
		return outputParameterList.getDate(parameters.getListOffset(parameterName));
	}

	/**
	 * Return data from parameterName as a Time object.
	 * @param parameterName
	 * @return The named Time datum
	 * @throws SQLException
	 */
	public Time getTime(String parameterName) throws SQLException {
		return outputParameterList.getTime(parameters.getListOffset(parameterName));
	}

	/**
	 * Return data from parameterName as a Timestamp object.
	 * @param parameterName
	 * @return The named Timestamp datum
	 * @throws SQLException
	 */
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return outputParameterList.getTimestamp(parameters.getListOffset(parameterName));
	}

	/**
	 * Return data from parameterName as a Object.
	 * @param parameterName
	 * @return The named Object datum
	 * @throws SQLException
	 */
	public Object getObject(String parameterName) throws SQLException {
		// The name is mapped to its user ordinal so the typed dispatch and the null handling of
		// getObject(int) apply.
		return this.getObject(this.parameters.getUserParameterNumber(parameterName));
	}

	/**
	 * Return data from parameterName as a BigDecimal value.
	 * @param parameterName
	 * @return The named BigDecimal data
	 * @throws SQLException
	 */
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		int index = parameters.getParameterIndex(parameterName);
		// The scale comes from the parameter metadata; no caller scale is involved.
		int scale = parameters.get(index).scale;
		return outputParameterList.getBigDecimal(parameters.getListOffset(index), scale);
	}

	/**
	 * Return data from parameterName as a Date object.
	 * @param parameterName
	 * @return The named Date datum
	 * @throws SQLException
	 */
	public java.sql.Date getDate(String parameterName, java.util.Calendar cal) throws SQLException {
		return outputParameterList.getDate(parameters.getListOffset(parameterName), cal);
	}

	/**
	 * Return data from parameterName as a Time object.
	 * @param parameterName
	 * @return The named Time datum
	 * @throws SQLException
	 */
	public Time getTime(String parameterName, java.util.Calendar cal) throws SQLException {
		return outputParameterList.getTime(parameters.getListOffset(parameterName), cal);
	}

	/**
	 * Return data from parameterName as a Timestamp object.
	 * @param parameterName
	 * @return The named Timestamp datum
	 * @throws SQLException
	 */
	public Timestamp getTimestamp(String parameterName, java.util.Calendar cal) throws SQLException {
		return outputParameterList.getTimestamp(parameters.getListOffset(parameterName), cal);
	}

	/**
	 * Return data from parameterName as a Blob object.
	 * @param parameterName
	 * @return Blob The named Blob datum
	 * @throws SQLException
	 */
	public Blob getBlob(String parameterName) throws SQLException {
		int index = parameters.getParameterIndex(parameterName);
		// Only LONGVARBINARY parameters can be read as a Blob by name; others fail with SQLState
		// 07006.
		if (parameters.get(index).type != Types.LONGVARBINARY) {
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		}
		String str = outputParameterList.getString(parameters.getListOffset(index));
		if (str == null) {
			return null;
		}
		IRISBlob blob = new IRISBlob(connection, str.getBytes(), serverCursorNumber);
		if (blob.isNull()) {
			return null;
		}
		else {
			return blob;
		}
	}

	/**
	 * Return data from parameterName as a Clob object.
	 * @param parameterName
	 * @return Clob The named Clob datum
	 * @throws SQLException
	 */
	public Clob getClob(String parameterName) throws SQLException {
		int index = parameters.getParameterIndex(parameterName);
		if (parameters.get(index).type != Types.LONGVARCHAR) {
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		}
		String str = outputParameterList.getString(parameters.getListOffset(index));
		if (str == null) {
			return null;
		}
		IRISClob clob = new IRISClob(connection, str.getBytes(), serverCursorNumber);
		if (clob.isNull()) {
			return null;
		}
		else {
			return clob;
		}
	}

	// Unsupported
	public URL getURL(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Array getArray(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Ref getRef(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public Object getObject(String parameterName, java.util.Map map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	// Unsupported
	public java.net.URL getURL(int i) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	// Unsupported
	public void setURL(String name, java.net.URL val) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Return data from column i as an stream of bytes.
	 * @param i The 1-based column index
	 * @return The column as binary stream
	 * @throws SQLException
	 */
	public synchronized InputStream getBinaryStream(int i) throws SQLException {
		if (execParams != null) {
			return getBinaryStream(getExecParam(i).name);
		}
		String str = outputParameterList.getString(parameters.getUserListOffset(i));
		if (str == null) {
			return null;
		}
		IRISInputStream stream;
		int type = getUserParameterType(i);
		switch (type) {
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
			// Both long types are opened on the server by their OID, so a LONGVARCHAR parameter
			// yields its content as a byte stream. VARBINARY is wrapped locally from getBytes,
			// limited by getMaxFieldSize(). Any other type is refused with SQLState 07006.
			stream = new IRISInputStream(connection, str.getBytes(), serverCursorNumber, 1);
			break;
		case Types.VARBINARY:
			// getBytes(i) reads the same list entry again to supply the local stream's content.
			stream = new IRISInputStream(getBytes(i), 1, type, getMaxFieldSize());
			break;
		default:
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		}
		if (stream.isNull()) {
			return null;
		}
		else {
			return stream;
		}
	}

	/**
	 * Retrieve the binary data for the named parameter.
	 * @param parameterName The parameter name
	 * @return The parameter as binary stream
	 * @throws SQLException
	 */
	public synchronized InputStream getBinaryStream(String parameterName) throws SQLException {
		int index = parameters.getParameterIndex(parameterName);
		String str = outputParameterList.getString(parameters.getListOffset(index));
		if (str == null) {
			return null;
		}
		IRISInputStream stream;
		int type = parameters.get(index).type;
		switch (type) {
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
			stream = new IRISInputStream(connection, str.getBytes(), serverCursorNumber, 1);
			break;
		case Types.VARBINARY:
			// VARBINARY is read as bytes and wrapped locally, limited by getMaxFieldSize().
			byte[] buf = outputParameterList.getByteArray(parameters.getListOffset(parameterName));
			stream = new IRISInputStream(buf, 1, type, getMaxFieldSize());
			break;
		default:
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		}
		if (stream.isNull()) {
			return null;
		}
		else {
			return stream;
		}
	}

	/**
	 * Return data from column i as an IRISReader object.
	 * @param i The 1-based column index
	 * @return The column as character stream
	 * @throws SQLException
	 */
	public synchronized Reader getCharacterStream(int i) throws SQLException {
		if (execParams != null) {
			return getCharacterStream(getExecParam(i).name);
		}
		String str = outputParameterList.getString(parameters.getUserListOffset(i));
		if (str == null) {
			return null;
		}
		IRISReader reader;
		switch (getUserParameterType(i)) {
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
			reader = new IRISReader(connection, str.getBytes(), serverCursorNumber);
			break;
		case Types.VARBINARY:
		case Types.VARCHAR:
			// VARBINARY and VARCHAR values are already in the list as strings, so the Reader wraps
			// that string locally without a server call.
			reader = new IRISReader(str);
			break;
		default:
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		}
		if (reader.isNull()) {
			return null;
		}
		else {
			return reader;
		}
	}

	/**
	 * Enable a Character Stream to be used for clob data with the data being streamed as required.
	 */
	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		if (reader == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else {
			int index = parameters.getParameterIndex(parameterName);
			// A Reader is accepted as Clob data only for LONGVARCHAR parameters.
			if (parameters.get(index).type != Types.LONGVARCHAR) {
				throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
			}
			setCharacterStream(parameterName, reader, length);
		}
	}

	/**
	 * Enable a Binary Stream to be used for blob data with the data being streamed as required.
	 */
	public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
		if (x == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else {
			int index = parameters.getParameterIndex(parameterName);
			// An InputStream is accepted as Blob data only for LONGVARBINARY parameters.
			if (parameters.get(index).type != Types.LONGVARBINARY) {
				throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
			}
			setBinaryStream(parameterName, x, length);
		}
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		int index = parameters.getParameterIndex(parameterName);
		String str = outputParameterList.getString(parameters.getListOffset(index));
		if (str == null) {
			return null;
		}
		IRISReader reader;
		switch (parameters.get(index).type) {
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
			reader = new IRISReader(connection, str.getBytes(), serverCursorNumber);
			break;
		case Types.VARBINARY:
		case Types.VARCHAR:
			reader = new IRISReader(str);
			break;
		default:
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		}
		if (reader.isNull()) {
			return null;
		}
		else {
			return reader;
		}
	}

	/**
	 * Set the named parameter from a Blob.
	 */
	public void setBlob(String parameterName, Blob x) throws SQLException {
		if (x == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else {
			int index = parameters.getParameterIndex(parameterName);
			if (parameters.get(index).type != Types.LONGVARBINARY) {
				throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
			}
			// The long Blob length is narrowed to int. A Blob of 3,000,000,000 bytes would arrive
			// as -1,294,967,296.
			setBinaryStream(parameterName, x.getBinaryStream(), (int) x.length());
		}
	}

	/**
	 * Set the named parameter from a Clob.
	 */
	public void setClob(String parameterName, Clob x) throws SQLException {
		if (x == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else {
			int index = parameters.getParameterIndex(parameterName);
			if (parameters.get(index).type != Types.LONGVARCHAR) {
				throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
			}
			// The same int narrowing applies to the Clob length.
			setCharacterStream(parameterName, x.getCharacterStream(), (int) x.length());
		}
	}

	/**
	 * Enable streaming (i.e. no truncation) for ASCII Stream.
	 */
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		// Lengths above Integer.MAX_VALUE (2,147,483,647) fall back to the stream's available()
		// count. If available() throws or reports 0, the call fails with "Stream too long".
		if (length > Integer.MAX_VALUE) {
			int available = 0;
			try {
				available = x.available();
			}
			catch (Exception ex) {
			}
			if (available == 0 || available > Integer.MAX_VALUE) {
				throw new SQLException("Stream too long: " + length);
			}
			else {
				length = available;
			}
		}

		setAsciiStream(parameterName, x, (int) length);
	}

	/**
	 * Enable streaming (i.e. no truncation) for Binary Stream.
	 */
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		if (length > Integer.MAX_VALUE) {
			int available = 0;
			try {
				available = x.available();
			}
			catch (Exception ex) {
			}
			if (available == 0 || available > Integer.MAX_VALUE) {
				throw new SQLException("Stream too long: " + length);
			}
			else {
				length = available;
			}
		}

		setBinaryStream(parameterName, x, (int) length);
	}

	/**
	 * Enable streaming (i.e. no truncation) for Character Stream.
	 */
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		// Character streams have no available() fallback, so a length over Integer.MAX_VALUE is
		// always rejected.
		if (length > Integer.MAX_VALUE) {
			throw new SQLException("Stream too long: " + length);
		}
		else {
			setCharacterStream(parameterName, reader, (int) length);
		}
	}

	/**
	 * Enable streaming (i.e. no truncation) for ASCII Stream.
	 */
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		if (x == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else {
			if (x.markSupported()) {
				x.mark(0);
			}
			// -1 is passed as the length when the caller gave none.
			setNamedGeneric(parameterName, new StreamWrapper(x, 0, -1), null);
		}
	}

	/**
	 * Enable streaming (i.e. no truncation) for Binary Stream.
	 */
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		if (x == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else if (parameters.get(parameters.getParameterIndex(parameterName)).type == Types.LONGVARCHAR) {
			throw new SQLException("Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR.",
					"S1000");
		}
		else {
			if (x.markSupported()) {
				x.mark(0);
			}
			setNamedGeneric(parameterName, new StreamWrapper(x, 1, -1), null);
		}
	}

	/**
	 * Enable streaming (i.e. no truncation) for Character Stream.
	 */
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		if (reader == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else {
			setNamedGeneric(parameterName, new StreamWrapper(reader, 4, -1), null);
		}
	}

	/**
	 * Enable a Character Stream to be used for clob data with the data being streamed as required.
	 */
	public void setClob(String parameterName, Reader reader) throws SQLException {
		if (reader == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else {
			int index = parameters.getParameterIndex(parameterName);
			if (parameters.get(index).type != Types.LONGVARCHAR) {
				throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
			}
			setCharacterStream(parameterName, reader);
		}
	}

	/**
	 * Enable a Binary Stream to be used for blob data with the data being streamed as required.
	 */
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		if (inputStream == null) {
			setNamedGeneric(parameterName, null, null);
		}
		else {
			int index = parameters.getParameterIndex(parameterName);
			if (parameters.get(index).type != Types.LONGVARBINARY) {
				throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
			}
			setBinaryStream(parameterName, inputStream);
		}
	}

	/**
	 * Sets the designated parameter to the given String.
	 * Defined by {@link java.sql.CallableStatement CallableStatement}.
	 */
	@Override
	public void setNString(String parameterName, String value) throws SQLException {
		// Each N-method checks for a Unicode server first and then delegates to the matching non-N
		// method.
		throwIfNotUnicodeServer();
		setString(parameterName, value);
	}

	/**
	 * Sets the designated ParameterName to the given Reader object, which is the given number of characters long. 
	 * When a very large Unicode value is input to a LONGVARCHAR parameter, 
	 * it may be more practical to send it via a java.io.Reader object.
	 * Defined by {@link java.sql.CallableStatement CallableStatement}.
	 */
	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		throwIfNotUnicodeServer();
		setCharacterStream(parameterName, value, length);
	}

	/**
	 * Retrieves the value of the designated parameter as a String.
	 * Defined by {@link java.sql.CallableStatement CallableStatement}.
	 */
	@Override
	public String getNString(int parameterIndex) throws SQLException {
		throwIfNotUnicodeServer();
		return getString(parameterIndex);
	}

	/**
	 * Retrieves the value of the designated JDBC NCHAR, NVARCHAR or LONGVARCHAR parameter as a String in the Java programming language.
	 * Defined by {@link java.sql.CallableStatement CallableStatement}.
	 */
	@Override
	public String getNString(String parameterName) throws SQLException {
		throwIfNotUnicodeServer();
		return getString(parameterName);
	}

	/**
	 * Retrieves the value of the designated parameter as a java.io.Reader object.
	 * Defined by {@link java.sql.CallableStatement CallableStatement}.
	 */
	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		throwIfNotUnicodeServer();
		return getCharacterStream(parameterIndex);
	}

	/**
	 * Sets the designated parameter to the given Reader object.
	 * Defined by {@link java.sql.CallableStatement CallableStatement}.
	 */
	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		throwIfNotUnicodeServer();
		setCharacterStream(parameterName, value);
	}

	/**
	 * Retrieves the value of the designated JDBC NCHAR, NVARCHAR or LONGVARCHAR parameter as a java.io.Reader object in the Java programming language. 
	 * It is intended for use when accessing NCHAR,NVARCHAR and LONGVARCHAR parameters.
	 */
	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		throwIfNotUnicodeServer();
		return getCharacterStream(parameterName);
	}

	/**
	 * Sets the designated parameter to a java.io.Reader object of the given length as clob data.
	 * 
	 * Defined by {@link java.sql.CallableStatement CallableStatement}.
	 */
	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		throwIfNotUnicodeServer();
		setClob(parameterName, reader, length);
	}

	/**
	 * Sets the designated parameter to a Reader object as clob data.
	 * Defined by {@link java.sql.CallableStatement CallableStatement}.
	 */
	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException {
		throwIfNotUnicodeServer();
		setClob(parameterName, reader);
	}

	/**
	 * Retrieves the value of the designated JDBC ROWID parameter as a java.sql.RowId object.
	 */
	@Override
	public RowId getRowId(int index) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}
	
	/**
	 * Retrieves the value of the designated JDBC ROWID parameter as a java.sql.RowId object.
	 */
	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Sets the designated ParameterName to the given java.sql.RowId object.
	 */
	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Sets the designated ParameterName to the given java.sql.NClob object.
	 */
	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		throwIfNotUnicodeServer();
		setClob(parameterName, value);
	}

	/**
	 * Returns the value of the designated ParameterIndex as a java.sql.NClob object in the Java programming language.
	 */
	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		// The Unicode check runs before the named-execution branch, so both paths fail on a
		// non-Unicode server.
		throwIfNotUnicodeServer();
		
		if (execParams != null) {
			return getNClob(getExecParam(parameterIndex).name);
		}

		if (getUserParameterType(parameterIndex) != Types.LONGVARCHAR) {
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		}
		String str = outputParameterList.getString(parameters.getUserListOffset(parameterIndex));
		if (str == null) {
			return null;
		}
		// The NClob is built from the OID in the same way as getClob and returns null for SQL
		// NULL.
		IRISNClob nClob = new IRISNClob(connection, str.getBytes(), serverCursorNumber);
		if (nClob.isNull()) {
			return null;
		}
		else {
			return nClob;
		}
	
	}

	/**
	 * Returns the value of the designated ParameterName as a java.sql.NClob object in the Java programming language.
	 */
	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		throwIfNotUnicodeServer();

		int index = parameters.getParameterIndex(parameterName);
		if (parameters.get(index).type != Types.LONGVARCHAR) {
			throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
		}
		String str = outputParameterList.getString(parameters.getListOffset(index));
		if (str == null) {
			return null;
		}
		IRISNClob nClob = new IRISNClob(connection, str.getBytes(), serverCursorNumber);
		if (nClob.isNull()) {
			return null;
		}
		else {
			return nClob;
		}
	}

	/**
	 * Sets the designated ParameterName to the given java.sql.SQLXML object.
	 */
	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Returns the value of the designated ParameterName as a java.sql.SQLXML object in the Java programming language.
	 */
	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Returns an object representing the parameterIndex that is coerced to the specified type.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		
		// Dispatch is on the exact class name. A supertype such as java.lang.Object or
		// java.lang.Number is not matched and falls to the String default. Because T is erased,
		// the (T) casts are unchecked, so a mismatch shows up as ClassCastException in the caller,
		// not here.
		String sType = type.getName();
		T obj = null;
		int index;
		Descriptor desc;
		int offset;
		
		// Type-coerced reads are rejected under named execution, before any index lookup.
		if (execParams != null) {
			throw new SQLFeatureNotSupportedException();
		}
		else {
			index = parameters.getUserParameterIndex(parameterIndex);
			desc = parameters.get(index);
			offset = parameters.getListOffset(index);
		}
		
		switch(sType){
			case "java.lang.String": 
				obj = (T) outputParameterList.getString(offset);
				break;
			case "java.sql.Date":
				obj =  (T) outputParameterList.getDate(offset);
				break;
			case "java.sql.Time":
				obj = (T) outputParameterList.getTime(offset);
				break;
			case "java.sql.Timestamp":
				obj = (T) outputParameterList.getTimestamp(offset);
				break;
			case "java.time.LocalDate":
				obj = (T) outputParameterList.getLocalDate(offset);
				break;
			case "java.time.LocalTime":
				obj = (T) outputParameterList.getLocalTime(offset);
				break;
			case "java.time.LocalDateTime":
				obj = (T) outputParameterList.getLocalDateTime(offset);
				break;
			case "java.lang.Byte":
				// There is no isNull check in this method. A SQL NULL read as a boxed primitive
				// yields whatever the primitive getter returns rather than null.
				obj = (T) Byte.valueOf(outputParameterList.getOneByte(offset));
				break;
			case "java.lang.Short":
				obj = (T) Short.valueOf(outputParameterList.getShort(offset));
				break;
			case "java.lang.Integer":
				obj = (T) Integer.valueOf(outputParameterList.getInt(offset));
				break;
			case "java.lang.Long":
				obj = (T) Long.valueOf(outputParameterList.getLong(offset));
				break;
			case "java.lang.Float":
				obj = (T) Float.valueOf(outputParameterList.getFloat(offset));
				break;
			case "java.lang.Double":
				obj = (T) Double.valueOf(outputParameterList.getDouble(offset));
				break;
			case "java.lang.Boolean":
				obj = (T) Boolean.valueOf(outputParameterList.getBoolean(offset));
				break;
			case "java.math.BigInteger":
				obj = (T) outputParameterList.getBigInteger(offset);
				break;
			case "java.math.BigDecimal":
				obj = (T) outputParameterList.getBigDecimal(offset, desc.scale);
				break;
			// "[B" is the runtime name of byte[], and "[C" below is that of char[].
			case "[B":
				obj = (T) outputParameterList.getByteArray(offset);
				break;
			case "java.io.InputStream":
				obj = (T) getBinaryStream(parameterIndex);
				break;
			case "java.sql.Blob":
				obj = (T) getBlob(parameterIndex);
				break;
			case "java.io.Reader":
				obj = (T) getCharacterStream(parameterIndex);
				break;
			case "java.sql.Clob":
				obj = (T) getClob(parameterIndex);
				break;
			case "java.sql.NClob":
				obj = (T) getNClob(parameterIndex);
				break;
			case "java.lang.Character":
				String tempVal = outputParameterList.getString(offset);
				// Only the first character is kept. An empty string would make charAt(0) throw
				// StringIndexOutOfBoundsException.
				obj = tempVal != null ? (T) Character.valueOf(tempVal.charAt(0)) : null;
				break;
			case "[C":
				String charArrayVal = outputParameterList.getString(offset);
				obj = charArrayVal != null ? (T) charArrayVal.toCharArray() : null; 
				break;
			default:
				try {
					obj = (T) this.outputParameterList.getString(offset);
				} catch (SQLException sqlex){
					throw sqlex;
				} catch (Exception e){
					throw new SQLException("Failed to convert to Type: " + sType);
				}
				break;
		}
		return obj;
		
	}
	
	/**
	 * Returns an object representing the parameterName that is coerced to the specified type.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		// The name is mapped to its user ordinal, so named execution is rejected here too.
		return getObject(this.parameters.getUserParameterNumber(parameterName),type);
	}
}
