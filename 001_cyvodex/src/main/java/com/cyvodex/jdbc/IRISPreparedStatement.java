/*
 * Implements a JDBC prepared statement that talks to the server over the connection's shared wire.
 * Construction prepares the SQL at once: prepareInternal either reuses cached prepare info or
 * sends a PREPARE message and reads back column and parameter descriptions. Most setters go
 * through setGeneric, which stores the value in execParams or binds it into `parameters` at the
 * current batch row, `parameterSets`. addBatch then fixes that row, or accepts column-wise arrays.
 * executeQuery goes through Query, while executeUpdate, execute and executeBatch go through
 * Update. Each request is written, sent and answered while holding the lock on
 * `connection.messageCount`.
 */
package com.cyvodex.jdbc;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

public class IRISPreparedStatement extends IRISStatement implements PreparedStatement {

    /**
     * Prepares immediately after the superclass is set up, so a bad statement fails the
     * constructor with SQLException and no unprepared object is returned.
     */
    IRISPreparedStatement(IRISConnection conn, int rst, int rsc, String sql, String agk) throws SQLException {
        super(conn, rst, rsc, agk);
        LogMessage( "IRISPreparedStatement", sql );
        prepare(sql);
    }
    
    /**
     * stmtType is used as an ordinal into StatementType.values(), so it must be a valid ordinal.
     * Concurrency is fixed to read-only and the prepare uses the given type and parameter count.
     */
    IRISPreparedStatement(IRISConnection conn, int rst, String sql, int stmtType, long paramCount) throws SQLException {
        super (conn, rst, ResultSet.CONCUR_READ_ONLY, null);
        prepare(sql, StatementType.values()[stmtType], paramCount);
    }
       
    /**
     * Builds a forward-only, read-only statement without preparing anything; prepare must be
     * called before executing.
     */
    IRISPreparedStatement(IRISConnection conn) throws SQLException {
        super (conn, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
    }

    synchronized void Query() throws SQLException {
        fetchDone = false; // make fetchRow stop
        // Only the three query kinds may run here; any other type fails with SQLState 24000 before
        // anything is sent.
        if (statementType != StatementType.QUERY && statementType!=StatementType.PREPARED_CALL_QUERY && statementType!=StatementType.DIRECT_CALL_QUERY)
            throw new SQLException("executeQuery called with a non-query.", "24000", 24000);

        // Values set while execParams is non-null are held there by setGeneric and are bound now,
        // so validateParameters sees their modes.
        if(execParams != null) {
            bindExecParameters();
        }

        validateParameters();
        
        createResultSet();
                
        // Callable statements and prepared call queries always take the stored-procedure path,
        // whatever the result-set type.
        if ((this instanceof IRISCallableStatement) || (statementType == StatementType.PREPARED_CALL_QUERY)) {
            storedProcedureQuery();
        } else {
            // Holding the connection's message counter lock keeps the header write, the send and
            // the reply read together, so another statement on this connection cannot interleave
            // its own message.
            synchronized (connection.messageCount) {
                if(resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
                    //If the Result Set type is TYPE_SCROLL_INSENSITIVE, then send a EXECUTE_STATIC_CURSOR to the server.
                    output.wire.writeHeader(serverCursorNumber, IRISConnection.EXECUTE_STATIC_CURSOR);
                } else {
                    //Else, send PREPARED_QUERY_EXECUTE to the server.
                    output.wire.writeHeader(serverCursorNumber, IRISConnection.PREPARED_QUERY_EXECUTE);
                }
                // The write order here is the message layout: parameter values, then queryTimeout,
                // then maxRows.
                writeParameters(output.wire);
                output.wire.set(queryTimeout);
                output.wire.set(maxRows);
                output.send(connection.messageCount.getCount());
                // readMessage tolerates errors 100 and 404; its result is passed on to
                // handleError504.
                handleError504(input.readMessage(this, InStream.FETCH_DATA, IRISConnection.ALLOW_ERRORS_100_AND_404));
            }
        }
    }

    @Override
    public synchronized ResultSet executeQuery() throws SQLException {
        // Checks run in order: a closed statement first, then a missing or closed connection, both
        // with SQLState 08003.
        if (closed == true) 
            throw new SQLException("This Statement object is closed.", "08003");
        if (null == connection || connection.isClosed())
            throw new SQLException("Connection not open.", "08003");
        // Clearing genericExecuteCalled marks this run as executeQuery rather than execute().
        genericExecuteCalled = false;
        Query();
        // With multiple result sets still pending, column info for the current result is read from
        // the input wire before the result set is handed back.
        if (multipleResultSets && !mrsDone ) {
            columnInfo( input.wire);
        }
        updateCnt = -1; // There are no more updates.
        return (myResultSet);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // A prepared statement runs only its prepared SQL, so the string forms of the execute
        // methods always throw.
        throw new SQLException("executeQuery(String sql) form not allowed.", "S1000");
    }

    @Override
    public synchronized int executeUpdate() throws SQLException {
        // Statements that return multiple result sets must go through execute(); this check runs
        // before the closed checks.
        if (multipleResultSets)
            throw new SQLException("execute() must be used to retrieve multiple result sets.", "08003");
        if (closed == true) 
            throw new SQLException("This Statement object is closed.", "08003");
        if (null == connection || connection.isClosed())
            throw new SQLException("Connection not open.", "08003");
        genericExecuteCalled = false;
        Update();
        // With no batch rows (parameterSets is 0), the single update count is the next int in the
        // reply. Batches leave their per-row counts on the wire for executeBatch to read instead.
        if(parameterSets == 0 && (!multipleResultSets || getSQLDialect() == 0)) {
            updateCnt = input.wire.getInt();
        }
        // After a STMT_USE statement the connection's resetOnUse is called.
        if (statementType == StatementType.STMT_USE) {
            connection.resetOnUse();
        }
        return updateCnt;
    }

    @Override
    public synchronized int executeUpdate(String sql) throws SQLException {
        throw new SQLException("executeUpdate(String sql) form not allowed.", "S1000");
    }

    synchronized void Update() throws SQLException {
        // Plain queries and prepared call queries are rejected with SQLState 24000; the update
        // path never builds a result set.
        if (statementType == StatementType.QUERY || statementType==StatementType.PREPARED_CALL_QUERY)
            throw new SQLException("executeUpdate called with a query.", "24000", 24000);

        if(execParams != null) {
            bindExecParameters();
        }
                
        validateParameters();

        // Callable statements and both call-update kinds go to the stored-procedure update path
        // instead of PREPARED_UPDATE_EXECUTE.
        if ((this instanceof IRISCallableStatement) || statementType == StatementType.PREPARED_CALL_UPDATE || statementType==StatementType.DIRECT_CALL_UPDATE) {
            storedProcedureUpdate();
        } else {
            // -1 means "use the connection's own message count"; only the fast-insert writer can
            // supply a different count.
            int messageCount = -1;
            output.wire.writeHeader(serverCursorNumber, IRISConnection.PREPARED_UPDATE_EXECUTE);
            // If the fast-insert writer fails partway, clearList drops the partly built message
            // and the cached prepare is released before the error is rethrown, so nothing
            // half-written is sent.
            if (IRISConnection.Feature.isFastInsertOption(statementFeatureOption)) {
                try {
                    messageCount = writeFastInsertParameters(output.wire);
                } catch (SQLException e) {
                    output.wire.clearList(); // rollback
                    connection.cachedPrepares.markAsNotBeingExecuted(serverCursorNumber, this);
                    throw e;
                }
            } else {
                // writePSUpdateParameters always returns -1, so this path always sends with the
                // connection's counter.
                messageCount = writePSUpdateParameters(output.wire);
            }
            synchronized (connection.messageCount) {
                if(messageCount!=-1){
                    output.send(messageCount);
                } else {
                    output.send(connection.messageCount.getCount());
                }
                try {                    
                    int error = input.readMessage(this, InStream.SEND_DATA, IRISConnection.ALLOW_ERRORS_100_AND_404);
                    // On error 404, any batch status is reset for parameterSets rows with fill 1
                    // and the fast-insert option is cleared for this statement. update404 then
                    // handles the statement and the method returns without marking the cached
                    // prepare.
                    if (error == IRISConnection.ALLOW_ERROR_404) {
                        if (bus != null) {
                            bus.init(parameterSets, 1);
                            statementFeatureOption = 0;
                        }
                        update404();
                        return;
                    } else if (statementType == StatementType.STMT_USE) {
                        connection.resetOnUse();
                    }
                } catch (Exception e) {
                    connection.cachedPrepares.markAsNotBeingExecuted(serverCursorNumber, this);
                    throw e;
                }
                if (autoGeneratedKeyColumn == null) {
                    connection.cachedPrepares.markAsNotBeingExecuted(serverCursorNumber, this);
                } else
                    connection.cachedPrepares.markAsBeingExecuted(serverCursorNumber, this);
            }
        }
    }

    synchronized int writePSUpdateParameters(BufferWrite wire) throws SQLException {
        Parameter p;
        int i, j, sets = parameterSets;
        int messageCount = -1;

        if (parameterSets == 0) {
            sets = 1;
        }

        wire.set(autoGeneratedKeyColumn);
        wire.set(0); //No more auto generated keys
        wire.set(sets);
        wire.set(parameters.size());
        
        for (j = 0; j < sets; j++) {
            for (i = 0; i < parameters.size(); i++) {
                // Only each parameter's first value is type-checked, once per row; later batch
                // values are not checked against the type.
                p = parameters.get(i);
                // throws exception if not compatible
                checkDataType(p.type, p.values.get(0));

                // Replaced literals, and parameters holding fewer values than row j needs, always
                // send their first value. Default parameters send undefined, and stream values are
                // sent through sendStream. For example, a parameter with one value sends value 0
                // for every row.
                if (p.mode == Parameter.ParameterMode.REPLACED_LITERAL || p.values.size() < j+1) {
                    wire.setParameter(p, 0,false);
                } else  if (p.mode == Parameter.ParameterMode.DEFAULT_PARAMETER) {
                    wire.setUndefined();
                } else if (p.values.get(j) instanceof StreamWrapper) {
                    wire.setObject(sendStream(i,(StreamWrapper) p.values.get(j)));
                } else {
                    wire.setParameter(p, j,false);
                }
            }
        }
        return messageCount;
    }

    /**
     * Rejects Java value classes that the parameter's server type cannot take; a null value is
     * never rejected. Each group of types lists the classes it refuses, and any class not listed
     * passes.
     */
    private void checkDataType(int iServerType, Object value) throws SQLException {
        if(null!=value)
            switch (iServerType) {
                case Types.BIT:
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                case Types.BIGINT:
                case Types.FLOAT:
                case Types.BOOLEAN:
                case Types.DOUBLE:
                case Types.NUMERIC:
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.DECIMAL:
                    // Numeric, boolean and character types refuse only byte arrays.
                    if (value instanceof byte[])
                        throw new SQLException("Unsupported type conversion of Byte Array ", "S1000");
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.ARRAY:
                case Types.BLOB:
                case Types.CLOB:
                    // Binary, array and LOB types refuse boxed numbers and date/time values;
                    // strings, byte arrays and streams pass.
                    if (value instanceof Byte || value instanceof Short
                            || value instanceof Float || value instanceof Long || value instanceof Integer
                            || value instanceof Date || value instanceof Time || value instanceof Timestamp
                            || value instanceof Double)
                        throw new SQLException("Unsupported type conversion", "S1000");
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                // Codes 1091, 1092 and 1093 are checked the same way as DATE, TIME and TIMESTAMP.
                case 1091:
                case 1092:
                case 1093:
                    if (value instanceof BigDecimal) {
                        throw new SQLException("Unsupported type conversion for  BigDecimal","S1000");
                    }
                    if (value instanceof byte[]) {
                        throw new SQLException("Unsupported type conversion of Byte Array ", "S1000");
                    }

                    if (value instanceof Byte ||
                            value instanceof Short || value instanceof Float || value instanceof Long || value instanceof Integer
                            || value instanceof Double) {
                        throw new SQLException("Unsupported type conversion",
                                "S1000");
                    }
                    break;
                // Every other server type accepts any value.
                default:
                    
            }
    }

    // Methods for setting a Parameter.
    @Override
    public void setNull(int i, int jdbcType) throws SQLException {
        // The JDBC type argument is ignored; the parameter is bound to null whatever its declared
        // type.
        setGeneric(i, null);
    }

    @Override
    public void setBoolean(int i, boolean x) throws SQLException {
        setGeneric(i, Boolean.valueOf(x));
    }

    @Override
    public void setByte(int i, byte x) throws SQLException {
        // A byte is widened to Short before binding, so it reaches the server as a short value.
        setGeneric(i, (short) x);
    }

    @Override
    public void setShort(int i, short x) throws SQLException {
        setGeneric(i, x);
    }

    @Override
    public void setInt(int i, int x) throws SQLException {
        setGeneric(i, x);
    }

    @Override
    public void setLong(int i, long x) throws SQLException {
        setGeneric(i, x);
    }

    @Override
    public void setFloat(int i, float x) throws SQLException {
        setGeneric(i, x);
    }

    @Override
    public void setDouble(int i, double x) throws SQLException {
        setGeneric(i, x);
    }

    @Override
    public void setBigDecimal(int i, BigDecimal x) throws SQLException {
        setGeneric(i, x);
    }

    @Override
    public void setString(int i, String x) throws SQLException {
        setGeneric(i, x);
    }

    @Override
    public void setBytes(int i, byte[] x) throws SQLException {
        // A byte array for a LONGVARCHAR parameter is refused. For LONGVARBINARY, arrays over
        // 10000 bytes are sent as a binary stream: 10001 bytes become a stream, while 10000 bytes
        // bind directly. Other declared types bind the array as-is.
        if(getUserParameterType(i)==Types.LONGVARCHAR)
            throw new SQLException("Unsupported type conversion: byte[] to java.sql.Types.LONGVARCHAR.", "S1000");
        else if (getUserParameterType(i)==Types.LONGVARBINARY) {
            if (x == null) {
                setGeneric(i, null);
            } else if (x.length > 10000 ) {
                setBinaryStream(i, new ByteArrayInputStream(x), x.length);
            } else {
                setGeneric(i, x);
            }
        } else {
            setGeneric(i, x);
        }
    }

    @Override
    public void setDate(int i, Date x) throws SQLException {
        setGeneric(i, x);
    }

    @Override
    public void setTime(int i, Time x) throws SQLException {
        setGeneric(i, x);
    }

    @Override
    public void setTimestamp(int i, Timestamp x) throws SQLException {
        setGeneric(i, x);
    }

    @Override
    public void setAsciiStream(int i, InputStream x, int length) throws SQLException {
        // A null stream binds SQL null. Otherwise a stream that supports marking records its start
        // position, with a readlimit of 0, before being wrapped.
        if(x==null){
            setGeneric( i, null);
            return;
        }
        if(x.markSupported()){
            x.mark(0);
        }
        // The stream is wrapped with kind 0, distinct from 1 in setBinaryStream and 4 in
        // setCharacterStream, together with the caller's length, which may be -1.
        setGeneric(i, new StreamWrapper(x, 0, length));
    }
    
    @Deprecated
    @Override
    public void setUnicodeStream(int i, InputStream x, int length) throws SQLException {
        // Always throws, whatever the arguments.
        throw new SQLException("This api is no longer supported.", "S1000");        
    }

    @Override
    public void setBinaryStream(int i, InputStream x, int length) throws SQLException {
        if (x == null) {
            setGeneric(i, null);
            return;
        }
        
        // The LONGVARCHAR check runs only after the null check, so a null stream still binds null
        // for such a parameter.
        if (getUserParameterType(i) == Types.LONGVARCHAR) {
            throw new SQLException("Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR.", "S1000");
        }

        if (x.markSupported()) {
            x.mark(0);
        }
        setGeneric(i, new StreamWrapper(x, 1, length));
    }

    @Override
    public synchronized void clearParameters() throws SQLException {
        int i;

        // Parameters are unbound only while no batch rows exist. Once addBatch has run,
        // parameterSets is at least 1 and this call leaves every binding in place.
        if (parameterSets < 1) {
            for (i = 0; i < parameters.size(); i++) {
                unbindParameter(i);
            }
            parameterSets = 0;
        }
    }

    @Override
    public void setObject(int i, Object x, int targetJdbcType) throws SQLException {
        // The target type is ignored and the value is bound by its own class.
        setObject( i, x);
    }

    @Override
    public void setObject(int i, Object x, int targetJdbcType, int scale) throws SQLException {
        if (x == null) {
            setGeneric( i, null);
            return;
        }
        // Scale is passed on only for DECIMAL and NUMERIC targets; for any other target it is
        // dropped.
        if(targetJdbcType==Types.DECIMAL||targetJdbcType==Types.NUMERIC)
            setGeneric(i, x, scale);
        else
            setObject( i, x); //use the default method.
    }

    // Strings and Binary streams that are too big are converted to streams.
    @Override
    public synchronized void setObject(int i, Object x) throws SQLException {
        if(x==null) {
            setGeneric(i, null);
            return;
        }
        // An ArrayList binds directly, which marks the parameters as array-bound for column-wise
        // batching in addBatch.
        if( x instanceof ArrayList){
            setGeneric(i, x);
            return;
        }
        // Conversion depends on the parameter's declared type. For LONGVARCHAR and LONGVARBINARY,
        // values are checked by class and large ones are turned into streams; STRUCT is refused;
        // any other type binds the value unchanged.
        int jdbcType = getUserParameterType(i);
        if(jdbcType==Types.LONGVARCHAR||jdbcType==Types.LONGVARBINARY) {
            if( x instanceof String ) {
                // Strings over 10000 characters go as a character stream with unknown length -1;
                // shorter strings bind directly.
                if(((String) x).length() > 10000)
                    setCharacterStream(i, new StringReader((String) x), -1);
                else
                    setGeneric(i, x);
            } else if( x instanceof byte[]) {
                // Byte arrays over 10000 bytes become a binary stream with their exact length.
                if(((byte[]) x).length > 10000)
                    setBinaryStream(i, new ByteArrayInputStream((byte[]) x), ((byte[]) x).length);
                else
                    setGeneric(i, x);
            } else if (x instanceof char[]) {
                // Char arrays over 10000 chars become a character stream with their exact length.
                if(((char[]) x).length > 10000)
                    setCharacterStream( i, new CharArrayReader((char[]) x), ((char[]) x).length);
                else
                    setGeneric(i, x);                                
            } else if( x instanceof InputStream) {
                // An InputStream is sent as ASCII for LONGVARCHAR and as binary for LONGVARBINARY,
                // with unknown length -1 in both cases.
                if(jdbcType==Types.LONGVARCHAR)
                    setAsciiStream( i, (InputStream) x, -1);
                else
                    setBinaryStream( i, (InputStream) x, -1);
            } else if( x instanceof Reader && jdbcType==Types.LONGVARCHAR ) {
                setCharacterStream(i, (Reader) x, -1);
            } else if( x instanceof Clob && jdbcType==Types.LONGVARCHAR ) {
                setClob( i, (Clob) x);
            } else if( x instanceof Blob && jdbcType==Types.LONGVARBINARY ) {
                setBlob( i, (Blob) x);
            } else if (x instanceof StreamWrapper ) {
                setGeneric(i, x);
            } else if (jdbcType==Types.LONGVARBINARY) {
                throw new SQLException("Unsupported type conversion: "+x.getClass().getName()+" to java.sql.Types.LONGVARBINARY.", "S1000");
            } else if( x instanceof Integer || x instanceof Long || x instanceof Short || x instanceof Float
                    || x instanceof Double || x instanceof BigDecimal || x instanceof Boolean || x instanceof Date
                    || x instanceof Time || x instanceof Timestamp || x instanceof Byte) {
                setGeneric(i, x);
            } else
                throw new SQLException("Unsupported type conversion: "+x.getClass().getName()+" to java.sql.Types.LONGVARCHAR.", "S1000");
        } else if(jdbcType==Types.STRUCT) {
            throw new SQLException("java.sql.Types.STRUCT not supported.", "IM001");
        } else {
            setGeneric(i, x);
        }
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // The metadata is built over this statement's parameters list.
        return new IRISParameterMetaData(this.parameters);
    }

    @Override
    public synchronized boolean execute() throws SQLException {
        if (closed == true) 
            throw new SQLException("This Statement object is closed.", "08003");
        if (null == connection || connection.isClosed()) 
            throw new SQLException("Connection not open.", "08003");
        genericExecuteCalled = true;

        // When multiple result sets are pending, the whole execution goes through
        // executeMultipleResultSets.
        if(multipleResultSets) return executeMultipleResultSets(true);

      // Only QUERY and PREPARED_CALL_QUERY take the query path and return true. Every other type
      // runs as an update and returns false, as JDBC execute requires.
      if(statementType != StatementType.QUERY && statementType!=StatementType.PREPARED_CALL_QUERY) {
          Update();
          // The update count is read exactly as in executeUpdate: only when there are no batch
          // rows.
          if(parameterSets == 0 && (!multipleResultSets || getSQLDialect() == 0)) {
              updateCnt = input.wire.getInt();
          }
          if (statementType == StatementType.STMT_USE) {
              connection.resetOnUse();
          }                  
      } else {
          Query();
          updateCnt = -1; // There are no more updates
          return true;
      }
      return false;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        throw new SQLException("execute(String sql) form not allowed.", "S1000");
    }

    /**
     * prepareInternal reads the statementType and sqlText left by the preparse step, so the three
     * calls must stay in this order.
     */
    synchronized void prepare(String sql) throws SQLException {
        cleanUp();
        preparse(sql);
        prepareInternal();
    }

    /**
     * Same as prepare(String), except that the statement type and parameter count are given by the
     * caller rather than worked out from the SQL alone.
     */
    synchronized void prepare(String sql, StatementType statementType, long paramCount) throws SQLException {
        cleanUp();
        preparse(sql, statementType, paramCount);
        prepareInternal();
    }
    
    synchronized void prepareInternal() throws SQLException {
        // CALLWITHRESULT statements are refused here because this class takes no output
        // parameters.
        if (statementType == StatementType.CALLWITHRESULT) {
            throw new SQLException("No output parameters allowed.");
        }
        // Any non-zero SQL dialect skips the cache and the PREPARE message and goes through
        // prepareDialect.
        if (getSQLDialect() != 0) {
            prepareDialect();
            return;
        } else if (statementType == StatementType.CALL) {
            // CALL statements use cached info when present and otherwise run
            // prepareStoredProcedure; they never reach the PREPARE message below.
            if (!getCachedInfo(sqlText))
                prepareStoredProcedure();
            return;
        } else if (statementType == StatementType.DDL_ALTER_DROP || statementType == StatementType.DDL_OTHER) {
            // DDL statements are always prepared on the server, never taken from the cache
        } else if (getCachedInfo(sqlText)) {
            return;
        }
        // A server cursor number is taken only when nothing came from the cache.
        serverCursorNumber = connection.getServerCursorNumber();

        connection.updateCache();
        
        synchronized (connection.messageCount) {
            output.wire.writeHeader(serverCursorNumber, IRISConnection.PREPARE);
            output.wire.setSQLText(sqlText);
            // The PREPARE message carries the header, the SQL text and any
            // additionalParameterInfo, in that order.
            output.wire.append(additionalParameterInfo);
            output.send(connection.messageCount.getCount());
            try {
                input.readMessage(this, InStream.SEND_DATA, 0);

                // Replies are read in sequence from input.wire: statement feature flags (fast
                // option only), then column info for queries, then parameter info. Changing this
                // order would misread the reply.
                if (connection.isFastOption()) {
                    checkStatementFeature(input.wire);
                }

                if (statementType == StatementType.QUERY) {
                    columnInfo( input.wire);
                    parameterInfo( input.wire);
                } else {
                    parameterInfo( input.wire);
                }
            } catch (SQLException e) {
                // On a failed prepare, the cursor number is handed back through
                // recycledServerCursorNumber before the error is rethrown.
                connection.recycledServerCursorNumber = serverCursorNumber;
                throw e;
            }
        }
        // A successful prepare is added to the connection's cache only when addToServerCache is
        // set; otherwise its cursor number is handed back for reuse.
        if (addToServerCache) {
            connection.addCachedPrepare(this, statementType == StatementType.QUERY);
        } else
            connection.recycledServerCursorNumber = serverCursorNumber;
    }
    
    /**
     * Sends the dialect and the SQL text and then reads a parameter count. That many new Parameter
     * entries are appended and filled by readParameterData; for example, a count of 3 appends
     * three. This path never uses the prepare cache.
     */
    protected synchronized void prepareDialect() throws SQLException {
        serverCursorNumber = connection.getServerCursorNumber();
        synchronized (connection.messageCount) {
            output.wire.writeHeader(serverCursorNumber, IRISConnection.PREPARE_DIALECT);
            output.wire.set(sqlDialect);
            output.wire.set(sqlText);
            output.send(connection.messageCount.getCount());
            input.readMessage(this, 0, IRISConnection.ALLOW_ERROR_0);
            int parameterCount = input.wire.getInt();
            for (int i = 0; i < parameterCount; i++) {
                parameters.add(new Parameter());
            }
            readParameterData( input.wire, parameterCount, false);
            mrsDone = false;
        }
    }

    /**
     * With execParams set, the value is stored as a bound INPUT parameter there; otherwise binding
     * goes through the three-argument form with no extra detail.
     */
    synchronized void setGeneric(int i, Object obj) throws SQLException {
        if(execParams != null) {
            Parameter p =getExecParam(i);            
            p.value = obj;
            p.mode = Parameter.ParameterMode.INPUT;            
            p.bound = true;
        } else 
            setGeneric( i, obj, null);
    }
    
    /**
     * extra carries the extra binding detail, such as a Calendar for date/time setters or the
     * scale for DECIMAL/NUMERIC.
     */
    void setGeneric(int i, Object obj, Object extra) throws SQLException {
        // In the execParams path the extra detail is dropped; only the value and mode are kept.
        if(execParams != null) {
            Parameter p =getExecParam(i);            
            p.value = obj;
            p.mode = Parameter.ParameterMode.INPUT;            
            p.bound = true;
        } else {
            // The lock on parameters keeps the arrayBound flag and the bind consistent. Binding
            // uses parameterSets, so values land in the current batch row.
            synchronized (parameters) {
                if ( obj instanceof ArrayList ){
                   parameters.arrayBound = true;
                }
                parameters.getUserParameter(i).bind(obj, extra, parameterSets);
           }
        }
    }

    @Override
    void validateParameters() throws SQLException {
        Parameter p;

        // When hasReturnValue is 1 or 3, index 0 is skipped and never checked.
        for (int i = (hasReturnValue==1||hasReturnValue==3)?1:0; i < parameters.size(); i++) {
            p = parameters.get(i);
            // An unbound parameter becomes a default parameter, later sent as undefined, when the
            // statement has named parameters. Otherwise the cached prepare is released and
            // SQLState 07001 is thrown.
            if (Parameter.ParameterMode.UNKNOWN == p.mode  ) {
                if ( parameters.hasNamedParameters()) {
                    p.mode = Parameter.ParameterMode.DEFAULT_PARAMETER;
                } else {
                    connection.cachedPrepares.markAsNotBeingExecuted(serverCursorNumber, this);
                    throw new SQLException("Not all parameters bound/registered.", "07001", 7001);
                }
            }
        }
    }

    public synchronized void setDefault(int i) throws SQLException {
        // The parameter keeps this mode until it is bound again; writePSUpdateParameters sends it
        // as undefined.
        parameters.getUserParameter(i).mode = Parameter.ParameterMode.DEFAULT_PARAMETER;
    }

    @Override
    public synchronized void addBatch() throws SQLException//aka addRow, rows, addSet, sets, batches
    {
        if(closed) throw new SQLException("This Statement object is closed", "08003");
        int i, cnt;

        // Column-wise mode: every user parameter holding more than one value must hold the same
        // number, and that number becomes parameterSets. For example, two parameters with 3 values
        // each set parameterSets to 3 and return. If the second has 2 values, the call fails with
        // "3 rows expected, but found only 2 in 2 parameter".
        if( parameters.arrayBound && parameters.size()>0) {
            cnt=0;
            boolean setupParameterSets = true;
            for( i=1; i<= parameters.userParametersSize(); i++) {
                cnt = parameters.getUserParameter(i).values.size();
                if( cnt>1 ) {
                    if (setupParameterSets) {
                        parameterSets = cnt;
                        setupParameterSets=false; // do only the first time
                    } else if (parameterSets != cnt) {
                       throw new SQLException("Unmatched columnwise parameter values: "+parameterSets+" rows expected, but found only "+cnt+" in "+i+" parameter!", "S1000");
                    }
                }
            }
            if(parameterSets > 1 )
                return; // All arrays are bound columnwise.
        }

        // Row-wise mode: each call closes one row. Every parameter must hold exactly parameterSets
        // values, or one fewer, in which case its last value is repeated. Example: after one
        // addBatch, only p1 is set again, so p1 has 2 values and p2 has 1. The next addBatch makes
        // parameterSets 2 and copies p2's value.
        parameterSets++;
        for (i = 0; i < parameters.size(); i++) {
            Parameter p = parameters.get(i);
            // Replaced literals are exempt; on the first row any missing value releases the cached
            // prepare and fails.
            if (Parameter.ParameterMode.REPLACED_LITERAL != p.mode && p.values.size() != parameterSets) {
                if (parameterSets == 1 || p.values.size()+1 != parameterSets) {
                    connection.cachedPrepares.markAsNotBeingExecuted(serverCursorNumber, this);
                    throw new SQLException("Not all parameters bound for this addBatch.", "S1000");
                }
                // extras is copied first because both indexes come from values.size(). Adding to
                // values first would shift the index by one.
                p.extras.add(p.extras.get(p.values.size()-1));
                p.values.add(p.values.get(p.values.size()-1)); // make all the parameters arrays.
            }
        }
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        throw new SQLException("addBatch(String sql) form not allowed.", "S1000");
    }

    @Override
    public void setCharacterStream(int i, Reader reader, int streamLen) throws SQLException {
        if (reader == null) {
            setGeneric(i, null);
            return;
        }
        
        // The reader is wrapped with kind 4 and the given length; the no-length overloads pass -1.
        setGeneric(i, new StreamWrapper(reader, 4, streamLen));
    }

    
    @Override
    public void setBlob(int i, Blob x) throws SQLException {
        if (x == null) {
            setGeneric(i, null);
            return;
        }
        // Only LONGVARBINARY parameters take a Blob, otherwise SQLState 07006; the Blob's stream
        // and length go to setBinaryStream.
        if (getUserParameterType(i) != Types.LONGVARBINARY) {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        setBinaryStream(i, x.getBinaryStream(), (int) x.length());
    }

    @Override
    public void setClob(int i, Clob x) throws SQLException {
        if (x == null) {
            setGeneric(i, null);
            return;
        }
        // Only LONGVARCHAR parameters take a Clob, otherwise SQLState 07006; the Clob's reader and
        // length go to setCharacterStream.
        if (getUserParameterType(i) != Types.LONGVARCHAR) {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        setCharacterStream(i, x.getCharacterStream(), (int) x.length());
    }

    @Override
    public void setRef(int i, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setArray(int i, Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public synchronized ResultSetMetaData getMetaData() throws SQLException {
        return new IRISResultSetMetaData(this);
    }

    @Override
    public void setDate(int i, Date x, Calendar cal) throws SQLException {
        // The Calendar travels as the extra binding detail next to the value.
        setGeneric(i, x, cal);
    }

    @Override
    public void setTime(int i, Time x, Calendar cal) throws SQLException {
        setGeneric(i, x, cal);
    }

    @Override
    public void setTimestamp( int i, Timestamp x, Calendar cal) throws SQLException {
        setGeneric(i, x, cal);

    }

    @Override
    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
        // The SQL type and type name are ignored; null is bound.
        setGeneric(paramIndex, null);
    }

    @Override
    public void setURL(int i, URL x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    
    public InternalParameterMetaData getInternalParameterMetaData() throws SQLException {
        return new InternalParameterMetaData(this.parameters);
    }
    
    /** JDBC 4.0 Methods **/
    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        // Each N-variant first requires a Unicode server connection and then binds exactly like
        // its non-N counterpart.
        throwIfNotUnicodeServer();
        setString(parameterIndex, value);
    }
    
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throwIfNotUnicodeServer();
        setCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setClob(int i, Reader reader, long streamLen) throws SQLException {
        if (reader == null) {
            setGeneric(i, null);
            return;
        }
        // The null check comes first, so a null reader binds null even when the declared type is
        // not LONGVARCHAR.
        if (getUserParameterType(i) != Types.LONGVARCHAR) {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        setCharacterStream(i, reader, streamLen);
    }

    @Override
    public void setBlob(int i, InputStream inputStream, long streamLen) throws SQLException {
        if (inputStream == null) {
            setGeneric(i, null);
            return;
        }
        if (getUserParameterType(i) != Types.LONGVARBINARY) {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        setBinaryStream(i, inputStream, streamLen);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throwIfNotUnicodeServer();
        setClob(parameterIndex, reader, length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        // Lengths beyond the int range fall back to x.available() when that is non-zero. For
        // example, 3000000000 with 4096 available binds length 4096. A zero result, or any
        // exception from available() including a null stream, throws "Stream too long".
        if(length>Integer.MAX_VALUE){
            int total = 0;
            try {
                total = x.available(); 
            }catch(Exception e) {}
            if(total!=0 && total<=Integer.MAX_VALUE)
                length = total;
            else
                throw new SQLException("Stream too long: "+length);
        }            
        setAsciiStream(parameterIndex, x, (int) length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        // Same int-range fallback to available() as setAsciiStream, before delegating to the
        // int-length form.
        if(length>Integer.MAX_VALUE){
            int total = 0;
            try {
                total = x.available(); 
            }catch(Exception e){}
            if(total!=0 && total<=Integer.MAX_VALUE)
                length = total;
            else
                throw new SQLException("Stream too long: "+length);
        }    
        setBinaryStream(parameterIndex, x, (int) length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        // Readers have no available() fallback, so any length beyond the int range is refused at
        // once.
        if(length > Integer.MAX_VALUE) throw new SQLException("Stream too long: "+length);
        setCharacterStream(parameterIndex, reader, (int) length);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
            // The length is passed as -1, meaning unknown.
            this.setAsciiStream(parameterIndex, x, -1);   
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
            this.setBinaryStream(parameterIndex, x, -1);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
            this.setCharacterStream(parameterIndex, reader, -1);
        
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throwIfNotUnicodeServer();
        setCharacterStream(parameterIndex, value);
    }

    @Override
    public void setClob(int i, Reader reader) throws SQLException {
        if (reader == null) {
            setGeneric(i, null);
            return;
        }
        if (getUserParameterType(i) != Types.LONGVARCHAR) {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        setCharacterStream(i, reader);
    }

    @Override
    public void setBlob(int i, InputStream inputStream) throws SQLException {
        if (inputStream == null)  {
            setGeneric(i, null);
            return;
        }
        if (getUserParameterType(i) != Types.LONGVARBINARY) {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        setBinaryStream(i, inputStream);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throwIfNotUnicodeServer();
        setClob(parameterIndex, reader);
    }
    
    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throwIfNotUnicodeServer();
        setClob(parameterIndex, value);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
    
    protected void throwIfNotUnicodeServer() throws SQLException {
        // The check uses the Unicode flag held in the connection's connectionInfo.
        if (!connection.connectionInfo.isUnicodeServer) {
            throw new SQLException("Not connected to Unicode server.");
        }
    }

    @Override
    public synchronized int[] executeBatch() throws SQLException {
        if(closed) throw new SQLException("This Statement object is closed.", "08003");

        if(null == connection || connection.isClosed())
            throw new SQLException("Connection not open.", "08003");

        int i;
        // With no rows added, an empty array is returned and nothing is sent to the server.
        if( parameterSets == 0 )
            return new int[0];

        // Any INOUT or OUT parameter refuses the whole batch before anything is sent.
        for( i = 0; i < parameters.size(); i++ ) {
            if (isOutParameter(i)) {
                throw new SQLException("INOUT/OUT parameters not permitted.", "S1000");
            }
        }
        
        // fill is 1 under the fast-insert option and 0 otherwise. The batch status is created on
        // first use and reinitialised for parameterSets rows afterwards.
        int fill = IRISConnection.Feature.isFastInsertOption(statementFeatureOption) ? 1:0;
        if(bus==null)
            bus = new BatchUpdateStatus(parameterSets, fill);
        else
            bus.init(parameterSets, fill);
        try {
            // A failing update does not escape here. The cached prepare is dropped, its cursor is
            // recycled, and the error is recorded in bus together with whether the reply has been
            // read to its end.
            executeUpdate();
        } catch (SQLException sqlExc) {
            connection.cachedPrepares.remove(Integer.valueOf(serverCursorNumber));
            connection.recycledServerCursorNumber=serverCursorNumber;
            if(null != input.wire)
                bus.setException(sqlExc, input.wire.isEnd());
            else {
                bus.setException(sqlExc, true);
            }
        }

        // Without fast insert, the reply holds one int per row; any row reported as EXECUTE_FAILED
        // marks the batch as failed.
        if( !IRISConnection.Feature.isFastInsertOption(statementFeatureOption)) {   // PQE
            for( i = 0; i < parameterSets; i++) {
                bus.updateCount[i] = input.wire.getInt();
                if (bus.updateCount[i] == Statement.EXECUTE_FAILED) {
                    bus.hadException = true;
                }
            }
        } else if (fiParamSetsSent > 1) {   // fast option
            // Under fast insert with more than one set sent, an empty or finished reply means only
            // client-side results exist, and the recorded client exception is thrown.
            if(input.wire==null || input.wire.isEnd()) {
                    // throw the client-side values we built
                    throw bus.btuException;
            }
            int numErrors = input.wire.getInt();
            if ( numErrors != 0) {  // there are server-side errors.
                // SQLCODE reported by the server
                int SqlCode = input.wire.getInt();
                String sqlState= null;
                String errMsg = input.wire.getString();
                
                int serverRow;
                int clientErrorCnt=0;
                int k=0;
                boolean fileFirstSvrError = true;
                boolean clientError = bus.hadException;
                //     there are server-side and client-side errors
                for (int e = 0; e < numErrors; e++) {
                    serverRow = input.wire.getInt();
                    // Server row numbers count only the rows the server received, so client rows
                    // already marked EXECUTE_FAILED are skipped while mapping. k carries on
                    // between errors. For example, with counts [1, FAILED, 1, 1] and server row 2,
                    // one client failure is found and index 2+1-1 = 2 is marked.
                    if (clientError) {
                        for (; k < serverRow + clientErrorCnt; k++)
                            if (bus.updateCount[k] == Statement.EXECUTE_FAILED)
                                clientErrorCnt++;
                    }
                    bus.updateCount[serverRow + clientErrorCnt-1] = Statement.EXECUTE_FAILED;
                    // Only the first server error is recorded as the batch exception; later ones
                    // only mark their rows.
                    if( fileFirstSvrError) {
                       // throw the first server exception 
                       bus.setException(new SQLException(errMsg, sqlState, SqlCode), false);
                       fileFirstSvrError = false;
                    }
                }
            }
        }

        if( bus.hadException) {
            // A single-row batch whose count still equals fill is marked EXECUTE_FAILED.
            // parameterSets is reset to 0 before bus.throwException is called, so a new batch
            // starts empty.
            if( parameterSets == 1 && bus.updateCount[0] == ( IRISConnection.Feature.isFastInsertOption(statementFeatureOption)?1:0) )
                bus.updateCount[0] = Statement.EXECUTE_FAILED;
            parameterSets = 0;
            bus.throwException("Not all rows updated.");
        }
        // On success the batch is cleared and the per-row counts held in bus are returned.
        clearBatch();
        return bus.updateCount;
    }

}
