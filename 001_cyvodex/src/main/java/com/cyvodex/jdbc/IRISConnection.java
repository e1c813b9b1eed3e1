package com.cyvodex.jdbc;

import com.cyvodex.gateway.JavaGateway;
import com.cyvodex.sqf.Address;
import com.cyvodex.sqf.Master;
import com.cyvodex.util.MachineInfo;
import com.cyvodex.util.VersionInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.Socket;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;

/*
This is the class IRISConnection

    Connection:
        setAutoCommit()
        getAutoCommit()
        commit()
        rollback()
        close()
        isClosed()
        isValid()
        getMetaData()
        setReadOnly()
        isReadOnly()
        setCatalog()
        getCatalog()
		setTransactionIsolation()
		getTransactionIsolation()
		setTypeMap()              (this method is not supported)
		getTypeMap()              (this method is not supported)
		getWarnings()
		clearWarnings()
		createStatement()
		prepareStatement()
		prepareCall()
		nativeSQL()
		setHoldability()
		getHoldability()
		createStatement()
		prepareStatement()
		prepareCall()
		setSavepoint()
		setSavepoint()
		rollback()
		releaseSavepoint()
		createClob()
		createBlob()
		createNClob()
		createSQLXML()
		setClientInfo()
		setClientInfo()
		getClientInfo()
		getClientInfo()
		createArrayOf()
		createStruct()
*/

public class IRISConnection extends IRISWrapper implements Connection {

	// connection parameters
	public ConnectionParameters conParams;
	// connection information (mutable properties)
	public ConnectionInformation connectionInfo;
	// Hash table of statements that are cached on the server, identified by the server cursor number
	PrepareCollection cachedPrepares = null;

	// next Server Cursor Number
	int nextServerCursorNumber = 0;
	// recycled server cursor number (or -1)
	int recycledServerCursorNumber = -1;
	// Interface to tcp channel for socket to server
	public InStream inMessage = null;
	// Interface to tcp channel for socket to server
	public OutStream outMessage = null;
	// statement that is doing a fetch (null if none)
	IRISStatement activeFetchStatement;

	// message counter
	public MessageCount messageCount;
	
	// cache of SQL previously prepared, identified by the SQL statement
	Map<String, CachedSQL> prePreparseCache;
    
	// communication device
	public Device device = null;
	
	// connection opened
	boolean closed = true;
	// 1=auto commit
	private int autoCommit = 1;
	// read only mode
	private boolean isReadOnly = false;

	// chain of connection warnings
	private SQLWarning warnings = null;
	// savepoints for this connection
	private Map<String, Savepoint> savepoints;
	// counter assigned to savepoints
	private int savepointId = 0;

	// client information properties for this connection
	private Properties clientInfo;

	// SQF application tracker data
	
	private static ListWriter trackerInfo = setTrackerInfo();
	
	// true for gateway connections
	public boolean isGateway = false;
	// boolean to indicate that we are the target of a non-data gateway connection
	public boolean initializationRequiredForXDBC = false;
	// special for gateway calls
	public boolean skipDC = false;
	
	// the java gateway obtained from this connection
	private ThreadLocal<JavaGateway> gateways = new ThreadLocal<JavaGateway>() {
		@Override
		protected JavaGateway initialValue() {
			return null;
		}
    };

    // If true, IRIS output will not be redirected to System.out
    public boolean disableOutputRedirect = true;

    public Map<Object, Method> onDestructRegistry;

	private final ConcurrentLinkedQueue<ListWriter> listWriterQueue = new ConcurrentLinkedQueue<ListWriter>();
	// critical requirement on having this pool is to recycleListWriter(); if neglecting to recycle, better not having pressure on the heap

	public static final int PROTOCOL_VERSION = 65;

	/**
	 * Message numbers for this connection: the counter starts at -1 and each call adds 2, so the
	 * sequence is 1, 3, 5 and every number handed out is odd. The instance is also the lock that
	 * every request/reply exchange on the shared streams holds, so a message and its reply are
	 * never interleaved with another thread's.
	 */
	public static final class MessageCount {
		int count = -1;
		public final synchronized int getCount() {
			count = count + 2;
			return count;
		}
	}
	
	/**
	 * Preparse data copied out of a statement. Parameters are deep-copied, but
	 * additionalParameterInfo stays the statement's own object. refCount starts at 1 for the
	 * creating statement.
	 */
	static class CachedSQL {
		// distinguishes statements that return a value from stored procedures
		int hasReturnValue;
		// the statement type
		IRISStatement.StatementType statementType;
		// The SQL statement used in the prepare
		String sqlText;
		//array of parameters for the prepared statement
		ParameterCollection parameters;
		// result set concurrency mode for the prepared statement
		int resultSetConcurrency;
		//additional rpc information, if required.
		ListWriter additionalParameterInfo;
		// number of cached prepares still using this preparse cache
		int refCount;

		CachedSQL(IRISStatement s) {
			hasReturnValue = s.hasReturnValue;
			statementType = s.statementType;
			sqlText = s.sqlText;
			resultSetConcurrency = s.resultSetConcurrency;
			//deep copy
			parameters = new ParameterCollection(s.parameters, false);
			additionalParameterInfo = s.additionalParameterInfo;
			refCount = 1;
		}
	}

	// *************************************************************************
	/**
	 * class entry used to cache the preparse information for a statement
	 */
	static final class CachedPrepare extends CachedSQL {
		// This statement's cursor number
		int serverCursorNumber;
		// Statement that owns this statement
		Statement ownedBy;
		// array of output columns for the prepared statement
		List<IRISStatement.Column> columns;
		// true if any column is a stream type
		boolean hasStreamColumns;
		// true if any parameter is a stream type
		boolean hasStreamParameters;
		// true if the statement is have multiple result sets
		boolean multipleResultSets;
		// the feature options for the statement
		int statementFeatureOption;
		// sharded insert info 
		int maxRowItemCount;
		int keyCount;
		boolean shardedInsert;

		/**
		 * Entries built with setOwner false have no owner and are the only ones updateCache may
		 * evict. The column list is copied, but the Column objects are shared.
		 */
		CachedPrepare(IRISStatement s, boolean setOwner) {
			super(s);
			serverCursorNumber = s.serverCursorNumber;
			if (setOwner) {
				ownedBy = s;
			} else {
				ownedBy = null;
			}
			if (s.columns != null) {
				columns = new ArrayList<IRISStatement.Column>(s.columns);
			}
			hasStreamColumns = s.hasStreamColumns;
			hasStreamParameters = s.hasStreamParameters;
			multipleResultSets = s.multipleResultSets;
			statementFeatureOption = s.statementFeatureOption;
			maxRowItemCount = s.maxRowItemCount;
			keyCount = s.keyCount;
			shardedInsert = s.shardedInsert;
		}
	}

	// *************************************************************************
	/**
	 * Construct an unconnected IRISConnection object with default connection parameters.
	 */
	public IRISConnection() {
		init();
   }

	/**
	 * Pooled parameters leave the connection unopened. The pool is expected to supply the device.
	 */
	IRISConnection(ConnectionParameters cp) throws SQLException {
		init(cp);
		if (conParams.pooled == null) {
			connect();
		}
	}

	/**
	 * Adopts an already opened pooled device and its connection information. If the streams cannot
	 * be built, the device is closed and the connection stays marked closed.
	 */
	IRISConnection(Device dev) throws SQLException {
		init(dev.conParams);
		device = dev;
		connectionInfo = dev.conInfo;

		try {
			outMessage = new OutStream(this);
			inMessage = new InStream(this);
		}
		catch (Exception e) {
			try {
				device.close();
			}
			catch (Exception e1) {
			}
			throw new SQLException("[CyvoDex IRIS JDBC] Communication link failure from Connection Pool: "+e.getMessage(), "08S01", 461, e);
		}
		closed = false;
	}

	/**
	 * Connects to a pipe off this connection specified by address and log file name
	 * @param address
	 * @param cp
	 * @param logFileName
	 * @return IRISConnection piped connection
	 * @throws SQLException
	 */
	public static IRISConnection internalPipedConnection (Address address, ConnectionParameters cp, String logFileName) throws SQLException {
		ConnectionParameters cParams = null;
		try {
			// When copying fails, the caller's object is used directly, and isPiped is then set on
			// it too.
			cParams = cp.copy();
		}
		catch (CloneNotSupportedException e) {
			cParams = cp;
		}
		// User and password come from the address only when it carries credentials. Otherwise null
		// is passed.
		cParams.updateConParams(address.host, address.port, address.namespace, address.hasCredentials()==true?address.user:null,  address.hasCredentials()==true?address.password:null, logFileName, null);
		cParams.isPiped=true;
		return new IRISConnection(cParams);
	}

	/**
	 * Connect a sharded connection specified by address, using the address's log file
	 * @param address the shard address
	 * @param props connection properties
	 * @return IRISConnection sharded connection
	 * @throws SQLException
	 */
	public static IRISConnection internalShardedConnection(Address address, Properties props) throws SQLException {
		ConnectionParameters cParams = new ConnectionParameters();
		cParams.updateConParams(address.host, address.port, address.namespace, address.hasCredentials()==true?address.user:null,  address.hasCredentials()==true?address.password:null, address.logFile, props);
		return new IRISConnection(cParams);
	}

	
	/**
	 * Returns true in all of the fast (non-XDBC) options.
	 * @return true if a fast option is enabled
	 */
	boolean isFastOption() {
		return (isFastSelectOption() || isFastInsertOption());
	}

	/**
	 * Returns true in the fast select (non-xDBC) option.
	 * @return true if fast select is enabled
	 */
	boolean isFastSelectOption() {
		return Feature.isFastSelectOption(conParams.featureOption);
	}

	/**
	 * Returns true in the fast insert (non-xDBC) option.
	 * @return true if fast insert is enabled
	 */
	boolean isFastInsertOption() {
		return Feature.isFastInsertOption(conParams.featureOption);
	}

	/**
	 * Return the current feature options.
	 * @return the current feature options
	 */
	public int getFeatureOption() {
		return conParams.featureOption;
	}

	/**
	 * Add a preparse cache for a statement.
	 * Nothing is added if the preparse cache is full or the statement has execution parameters.
	 * @param sql
	 * @param statement
	 */
	void addPrePreparseCache (String sql, IRISStatement statement) {
		// Entries are never added beyond preparseCacheSize, and statements with execution
		// parameters are never cached. The same SQL text replaces an earlier entry.
		if (prePreparseCache.size() < conParams.preparseCacheSize) {
			if (statement.execParams == null) {
				prePreparseCache.put(sql, new CachedSQL(statement));
				return;
			}
		}
		return;
	}

	// ******************************************************************************
	//  connect and device related methods
	// **************************************************************************

	private void init() {
		init(null);
	}
	
	private void init(ConnectionParameters cp) {
		connectionInfo = new ConnectionInformation();
        if (cp!=null) {
    	    // Shared, not copied: changes made through this connection, such as featureOption or
    	    // the timeouts, show on every holder of the same object.
    	    conParams = cp; // shared
        } else {
    	    conParams = new ConnectionParameters();
        }
		cachedPrepares = new PrepareCollection();
		messageCount = new MessageCount();
		// concurrent map to avoid conflict between remover and writer.
		prePreparseCache = new ConcurrentHashMap<String, CachedSQL>();
		clientInfo = new Properties();
		isGateway = false;
		skipDC = false;
		registry_oref_to_irisobject = new ConcurrentHashMap<String, WeakReference<IRISObject>>();
		registry_closed_IRISObject = new ArrayList<String>();
	}
	
	
	@Override
	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return sql;
	}

	@Override
	public void setAutoCommit(boolean enableAutoCommit) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		synchronized (messageCount) {
			autoCommit = (enableAutoCommit ? 1 : 2);
			if (autoCommit == 1) {
				outMessage.wire.writeHeader(AUTOCOMMIT_ON);
			} else {
				outMessage.wire.writeHeader(AUTOCOMMIT_OFF);
			}
			outMessage.send(messageCount.getCount());   //autoCommit message
		}
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		synchronized (messageCount) {
			return (autoCommit == 1);
		}
	}

	@Override
	public void commit() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		synchronized (messageCount) {
			try {
				// The commit reply is awaited under commitTimeout. The normal timeout is restored
				// on both success and failure, and savepoints are dropped only after the server
				// confirms.
				device.setSoTimeout(conParams.commitTimeout);
				outMessage.wire.writeHeader(COMMIT);
				outMessage.send(messageCount.getCount());   //commit message
				inMessage.readMessage(0, 0, 0);
				if (savepoints != null) savepoints.clear();
				device.setSoTimeout(conParams.networkTimeout);
			}
			catch (Exception ex) {
				// On failure the timeout is restored only while a device still exists and the
				// connection is open.
				if (!isClosed() && device != null) {
					device.setSoTimeout(conParams.networkTimeout);
				}
				throw new SQLException("Commit Failure: "+ex.getLocalizedMessage()+" , CommitTimeout="+conParams.commitTimeout);
			}
		}
	}

	@Override
	public void rollback() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		synchronized (messageCount) {
			outMessage.wire.writeHeader(ROLLBACK);
			outMessage.send(messageCount.getCount());   //rollback message
			inMessage.readMessage(0, 0, 0);
			if (savepoints != null) savepoints.clear();
		}
	}

	@Override
	public void close() throws SQLException {
		if(closed) {
			return;
		}
		// A pooled connection goes back to its pool and is not closed. pooled is cleared first so
		// a second close cannot release it twice.
		if (conParams.pooled != null) {
			IRISPooledConnection pc = conParams.pooled;
			conParams.pooled = null;
			pc.release();
		} else
			synchronized (messageCount) {
			if (device != null) {
				device.close(skipDC);
			}
		}
		// Gateway connections keep the log file. Every other connection detaches it on close.
		if (!isGateway && isLog()) {
			setLogFile((LogFileStream)null);
		}
		// Clears the gateway of the closing thread only. Gateways held by other threads are
		// untouched.
		gateways.remove();
		closed = true;
		cachedPrepares.clear();
		outMessage = null;
		inMessage = null;
		clientInfo = null;
		registry_oref_to_object = null;
	    registry_oref_to_type = null;
	    registry_oref_to_irisobject = null;
	    registry_closed_IRISObject = null;	
	}

	@Override
	public boolean isClosed() throws SQLException {
		return closed;
	}
	
	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return new IRISDatabaseMetaData(this);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		isReadOnly = readOnly;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return isReadOnly;
	}

	@Override
	public void setCatalog(String Catalog) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// catalogs are not supported, nothing is stored
	}

	@Override
	public String getCatalog() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return null;
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		//the isolation levels supported have to be a subset of what the server supports
		if ((connectionInfo.supportedIsolationLevels & level) != level) {
			throw new SQLException("Unsupported isolation level " + level, "S1000", 460);
		}
		synchronized (messageCount) {
			outMessage.wire.writeHeader(ISOLATION_LEVEL);
			outMessage.wire.set(level);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
			// The server answers with the level it applied. If that differs, the call throws and
			// conParams keeps the old level.
			if (level != inMessage.wire.getInt()) {
				throw new SQLException("Server Rejected isolation level: " + level, "S1000", 460);
			}
			conParams.isolationLevel = level;
		}
	}
	
	/**
	 * Built once when the class loads and sent in every CONNECT. A failed write is swallowed, and
	 * whatever was written so far is kept.
	 */
	static ListWriter setTrackerInfo(){ 
	BufferWrite ftInfo = new BufferWrite("");
	try { ftInfo.set("JDBC");
		  ftInfo.set(VersionInfo.getJarFileName());
		  ftInfo.set(VersionInfo.getClientVersion());
		  ftInfo.set(System.getProperty("os.name") + "\\" + System.getProperty("os.version"));
		  ftInfo.set(System.getProperty("java.vm.name") + "\\" + System.getProperty("java.runtime.version"));
	} catch (SQLException sqle) {}
	  return ftInfo.trim();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		synchronized (messageCount) {
			outMessage.wire.writeHeader(ISOLATION_LEVEL);
			// ISOLATION_LEVEL with 0 is a query. The same tag with a non-zero level sets it.
			outMessage.wire.set(0);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
			return inMessage.wire.getInt();
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return warnings;
	}

	@Override
	public void clearWarnings() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		warnings = null;
	}

	// *************************************************************************
	/**
	 * The Feature class defines the static final option values used in feature options negotiation. 
	 * If one or more options is implemented, the sum of the values determines
	 * the full set of options requested from the server. 
	 * The server will return a list of options it will actually provide, 
	 * which may not be all of the options requested.
	 * Option 0 is reserved to mean no options and may not be used in conjunction with any other option.
	 * The default feature options if not specified are optionFastSelectAndInsert + optionNotNullable + optionRedirectOutput
	 */

	static class Feature {
		/** do not request any options that are not supported by the XDBC protocol.  */
		static final int optionNone  = 0;
		/** request raw data in the select protocol. */
		static final int optionFastSelect = 1;
		/** request bulk transfer of bind parameters. */
		static final int optionFastInsert = 2;
		/** request both the Fast Select and Fast Insert options. */
		static final int optionFastSelectAndInsert = optionFastSelect | optionFastInsert;
		/** durable transactions */
		static final int optionDurableTransactions = 4;
		/** NOT NULL decorations on column types. */
		static final int optionNotNullable = 8;
		/** columnar Fast Insert */
		static final int optionColumnarFI = 16;
		/** redirect output to system.out */
		static final int optionRedirectOutput = 32;
		/** all valid options */
		static final int optionAllowedOptions = optionFastSelectAndInsert | optionDurableTransactions | optionNotNullable | optionRedirectOutput;
		/** default options if not specified */
		static final int optionDefaultOptions = optionFastSelectAndInsert | optionNotNullable | optionRedirectOutput;
		
		static boolean isFastOption(int f) {
			return  isFastSelectOption(f) || isFastInsertOption(f);
		}

		static boolean isFastSelectOption(int f) {
			return (f & optionFastSelect) == optionFastSelect;
		}

		static boolean isFastInsertOption(int f) {
			return (f & optionFastInsert) == optionFastInsert;
		}

		static boolean isFastColumnarOption(int f) {
			return (f & optionColumnarFI) == optionColumnarFI;
		}

	}

	/* Network Service message tags */

	static final byte[] HANDSHAKE              = {'H', 'S'}; //xHS  Handshake Image
	static final byte[] CONNECT                = {'C', 'N'}; //xCN  Connect
	static final byte[] DISCONNECT             = {'D', 'C'}; //xDC  Disconnect
	static final byte[] PREPARE                = {'P', 'P'}; //xPP  Prepare Statement
	static final byte[] DIRECT_UPDATE          = {'D', 'U'}; //xDU  Direct Update
	static final byte[] DIRECT_QUERY           = {'D', 'Q'}; //xDQ  Direct Query
	static final byte[] DIRECT_STORED_PROCEDURE= {'D', 'S'}; //xDS  Direct Stored Procedure
	static final byte[] PREPARE_DIALECT        = {'P', 'D'}; //xPD  Prepare Statement
	static final byte[] DIRECT_EXECUTE_DIALECT = {'D', 'D'}; //xDD  Direct execute of generic sql.
	static final byte[] PREPARED_UPDATE_EXECUTE= {'P', 'U'}; //xPU  Execute Prepared Update Statement
	static final byte[] PREPARED_QUERY_EXECUTE = {'P', 'Q'}; //xPQ  Execute Prepared Query Statement
	static final byte[] FETCH_DATA             = {'F', 'D'}; //xFD  Fetch results
	static final byte[] CLOSE_CURSOR           = {'C', 'C'}; //xCC  Close statement
	static final byte[] PREPARE_STORED_PROCEDURE = {'S', 'P'}; //xSP  Prepare Stored Procedure Statement
	static final byte[] STORED_PROCEDURE_UPDATE_EXECUTE = {'S', 'U'}; //xSU  Execute Prepared Stored Procedure Update Statement
	static final byte[] STORED_PROCEDURE_QUERY_EXECUTE = {'S', 'Q'}; //xSQ  Execute Prepared Stored Procedure Query Statement
	static final byte[] STORED_PROCEDURE_FETCH_DATA = {'S', 'F'}; //xSF  Fetch results of a stored procedure.
	static final byte[] EXECUTE_MULTIPLE_RESULT_SETS = {'M', 'S'}; //xMS  Set up Prepared/Stored Query Statement for multiple result sets
	static final byte[] MULTIPLE_RESULT_SETS_FETCH_DATA = {'M', 'D'}; //xMD  Fetch results
	static final byte[] GET_MORE_RESULTS = {'M', 'R'}; //xMR  Get more results
	static final byte[] GET_STREAM_SIZE        = {'S', 'S'}; //xSS  Get stream size
	static final byte[] READ_STREAM            = {'J', 'S'}; //xJS  Read from stream
	static final byte[] STORE_BINARY_STREAM    = {'S', 'B'}; //xSB  Store Binary Stream
	static final byte[] STORE_CHARACTER_STREAM = {'S', 'M'}; //xSM  Store Character Stream
	static final byte[] STREAM_GET_BYTES       = {'G', 'B'}; //xGB  Stream Get Bytes
	static final byte[] STREAM_SET_BYTES       = {'S', 'Z'}; //xSZ  Stream Set Bytes
	static final byte[] STREAM_TRUNCATE        = {'S', 'X'}; //xSX  Stream Truncate
	static final byte[] STREAM_GET_POSITION    = {'G', 'P'}; //xGP  Stream Get Position
	static final byte[] CLOSE_STREAM           = {'C', 'S'}; //xCS  Close Stream
	static final byte[] STREAM_RELEASE_READ_LOCK  = {'S', 'R'}; //xSR  Stream Release Read Lock
	static final byte[] STREAM_SET_PREFETCH_SIZE  = {'S', 'N'}; //xSN  Stream Set Prefetch Size
	static final byte[] GET_RESULT_SET_OBJECT     = {'F', 'R'}; //xFR  Get ResultSet object
	static final byte[] COMMIT                 = {'T', 'C'}; //xTC  Commit
	static final byte[] ROLLBACK               = {'T', 'R'}; //xTR  Rollback
	static final byte[] ISOLATION_LEVEL        = {'I', 'L'}; //xIL  SetGetTransactionIsolation
	static final byte[] AUTOCOMMIT_OFF         = {'A', 'F'}; //xAF  SetAutoCommitOff
	static final byte[] AUTOCOMMIT_ON          = {'A', 'N'}; //xAN  SetAutoCommitOn
	static final byte[] GET_AUTO_GENERATED_KEYS = {'G', 'G'}; //xGG get auto-generated keys
	static final byte[] IN_TRANSACTION         = {'I', 'T'}; //xIT  Check if in transaction
	static final byte[] JDBC_BESTROWID         = {'B', 'R'}; //xBR JDBC bestRowIdentifier
	static final byte[] JDBC_CATALOGS          = {'C', 'A'}; //xCA JDBC catalog
	static final byte[] JDBC_COLUMNPRIV        = {'C', 'P'}; //xCP JDBC column privileges
	static final byte[] JDBC_COLUMNS           = {'C', 'O'}; //xCO JDBC columns
	static final byte[] JDBC_CROSSREFERENCE    = {'C', 'R'}; //xCR JDBC cross reference
	static final byte[] JDBC_EXPORTEDKEYS      = {'E', 'K'}; //xEK JDBC exported keys
	static final byte[] JDBC_IMPORTEDKEYS      = {'I', 'K'}; //xIK JDBC imported keys
	static final byte[] JDBC_INDEXINFO         = {'I', 'I'}; //xII JDBC index info
	static final byte[] JDBC_PRIMARYKEYS       = {'P', 'K'}; //xPK JDBC primary keys
	static final byte[] JDBC_PROCEDURECOL      = {'P', 'C'}; //xPC JDBC procedure columns
	static final byte[] JDBC_PROCEDURES        = {'P', 'R'}; //xPR JDBC procedures
	static final byte[] JDBC_SCHEMAS           = {'S', 'C'}; //xSC JDBC getSchemas
	static final byte[] JDBC_TABLEPRIV         = {'T', 'P'}; //xTP JDBC table privileges
	static final byte[] JDBC_TABLES            = {'T', 'A'}; //xTA JDBC tables
	static final byte[] JDBC_TABLETYPES        = {'T', 'T'}; //xTT JDBC table types
	static final byte[] JDBC_TYPEINFO          = {'T', 'I'}; //xTI JDBC type info
	static final byte[] JDBC_VERSIONCOL        = {'V', 'C'}; //xVC JDBC version columns
	static final byte[] JDBC_UDTS              = {'U', 'T'}; //xUT JDBC udt's
	static final byte[] JDBC_SUPER_TYPES       = {'S', 'Y'}; //xSY JDBC SuperTypes
	static final byte[] JDBC_SUPER_TABLES      = {'S', 'L'}; //xSL JDBC SuperTables
	static final byte[] JDBC_GET_ATTRIBUTES    = {'A', 'T'}; //xAT JDBC getAttributes
	static final byte[] JDBC_GET_FUNCTION_COLUMNS = {'F', 'C'}; //xFC JDBC getFunctionColumns
	static final byte[] JDBC_GET_FUNCTIONS     = {'F', 'N'}; //xFN JDBC getFunctions
	static final byte[] JDBC_CLIENT_INFO_PROPERTIES = {'C', 'F'}; //xCF JDBC get ClientInfo
	static final byte[] SET_CLIENT_INFO_PROPERTIES  = {'C', 'G'}; //xCG Set ClientInfo
	static final byte[] JDBC_PSEUDO_COLUMNS = {'C', 'H'}; //xCH JDBC getPseudoColumns
	static final byte[] GET_SCHEMA                  = {'G', 'S'}; //xGS get schema
	static final byte[] EXECUTE_STATIC_CURSOR       = {'E', 'X'}; //xEX Execute static cursor
	static final byte[] DIRECT_STATIC_CURSOR        = {'D', 'X'}; //xDX Direct static cursor
	static final byte[] FETCH_STATIC_CURSOR         = {'F', 'X'}; //xFX Fetch static cursor
	static final byte[] UPDATE_CACHE           = {'U', 'C'}; //xUC Update Cache
	static final byte[] GET_SERVER_ERROR       = {'O', 'E'}; //xOE Get Server Error
	static final byte[] EXECUTE_STATEMENT_BATCH = {'E', 'B'}; //xEB execute batch w/ return count
	static final byte[] SET_QUERY_PREFETCH_SIZE = {'P', 'B'}; //xPB set query prefetch size
	static final byte[] EXTERNAL_INTERUPT      = {'E', 'I'}; //xEI External Interrupt (Cancel)
	static final byte[] GET_IRIS_INFO          = {'C', 'I'}; //xCI Get server info (namespace list)
	static final byte[] PING                   = {'P', 'G'}; //xPG ping work minimal , just for measuring communication.
	static final byte[] PING_TWO               = {'P', '2'}; //xP2 ping work flexible, allows large data size and tcp nodelay option.
	static final byte[] SEND_TWO_FACTOR_TOKEN  = {'2', 'F'}; //x2F  Send token for 2 Factor handshake
	static final byte[] IS_TWO_FACTOR_ENABLED  = {'2', 'E'}; //x2E  Is 2 Factor enabled?
	static final byte[] GATEWAY_INIT           = {'G', 'I'};

	/**
	 * Error codes a reply may be allowed to return instead of raising a server error.
	 */
	static final int ALLOW_ERROR_0             =  0;  // no error
	static final int ALLOW_ERROR_100           =  100; // 100 means no data on fetch
	static final int ALLOW_ERROR_403           =  403; // retry
	static final int ALLOW_ERROR_404           =  404; // Cursor not found
	static final int ALLOW_ERROR_417           =  417; // re-throw error
	static final int ALLOW_ERRORS_100_AND_404  =  504; // 100 and 404 means no data on fetch

	/**
	 * SQL Dialect default.
	 **/
	static final int SQL_DIALECT_DEFAULT = 0;
	/**
	 * SQL Dialect MSSQL.
	 **/
	static final int SQL_DIALECT_MSSQL = 1;
	 /**
	 * Sybase Dialect.
	 **/
	static final int SQL_DIALECT_SYBASE = 2;

	public static final int TRANSACTION_READ_VERIFIED = 32;
	
    /**
     * Byte form of the credential transform, used when the server is not unicode. The output is
     * written in reverse order. Each byte is XORed with a constant, gets (j - 1) added where j is
     * its distance from the end, is masked to 8 bits, and is then rotated left by 5 within 8 bits.
     * The rotation works like this: 0x01 becomes 0x20, and 0x80 becomes 0x10 after the byte cast
     * drops the high bits.
     */
    private byte[] encode( int len, byte[] b )
    {
        int     len1 = len, tint;
        int     i, j;
        byte[] b1 = new byte[len];

        for ( i = 0, j = len1; j > 0; --j, ++i )
        {
            tint = ((b[i] ^ 0xa7) & 0xff) + (j - 1);
            tint &= 0xff;
            b1[j - 1] = ( byte ) ( (tint << 5) | (tint >> 3) );
        }
        return b1;
    }

    /**
     * Char form of the same transform for unicode servers. Only the low byte of each char is
     * transformed. The high byte is kept through the 0xff00 mask, and the second 0xff mask stops
     * rotated bits from spilling into it. Empty input gives null, but connect only calls this for
     * non-empty names and passwords.
     */
    private String encodew( String s )
    {
        int len = s.length();
        int len1 = len, tint, tint2;
        int i, j;
        char[] outChar;
        char[] b = s.toCharArray();

        outChar = new char[len];

        for ( i = 0, j = len1; j > 0; --j, ++i )
        {
            tint2 = b[i];
            tint = ((b[i] ^ 0xa7) & 0xff) + (j - 1);
            tint &= 0xff;
            tint2 &= 0xff00;
            tint = (tint << 5) | (tint >> 3);
            tint &= 0xff;
            tint |= tint2;
            outChar[j - 1] = ( char ) tint;
        }

        if ( i == 0 )
        {
            return null;                     // empty input encodes to null
        }
        return new String( outChar );
    }


	
	// *************************************************************************
	/**
	 * Communications connect method. Opens a connection to the server,
	 * performs the handshake and logs in.
	 *
	 * @throws SQLException
	 */
	protected void connect() throws SQLException {
		try {
			device = new Device(this);
			// The handshake must finish before CONNECT is written. The server's protocol version,
			// unicode flag and locale decide how the credentials and strings that follow are
			// encoded.
			outMessage = new OutStream(this);
			inMessage = new InStream(this);
			synchronized (messageCount) {
				outMessage.wire.writeHeader(HANDSHAKE);
				outMessage.wire.set2ByteInt(connectionInfo.protocolVersion);
				outMessage.send(messageCount.getCount());
				// expect ACK or NAK
				int error = inMessage.readMessage(0, 0, ALLOW_ERROR_417);
				if (error == ALLOW_ERROR_417) {
					throw new SQLException(inMessage.wire.getString(), "08S01", 461);
				}
				connectionInfo.protocolVersion = inMessage.wire.getRaw2ByteInt();				
				// Servers that answer with a protocol version below 57 are refused.
				if (connectionInfo.protocolVersion < 57) {
					throw new SQLException("CyvoDex IRIS JDBC driver is not compatible with Cache xDBC server", "08S01", 461);
				}
				int flags = inMessage.wire.getRaw2ByteInt();
				connectionInfo.isUnicodeServer = ((flags & 0x1) > 0);
				// Flag bit 0 marks a unicode server. Bit 1 turns on compact doubles, but only when
				// the server speaks at least PROTOCOL_VERSION (65).
				connectionInfo.compactDoubleEnabled = ((connectionInfo.protocolVersion >= IRISConnection.PROTOCOL_VERSION) && ((flags & 0x2) > 0));
				
				connectionInfo.setServerLocale(inMessage.wire.getString());
				// The locale has to be applied to both streams before CONNECT. The non-unicode
				// credential bytes below are produced with serverLocale.
				inMessage.setLocale(connectionInfo);
				outMessage.wire.setConnectionInfo(connectionInfo);
				outMessage.wire.writeHeader(CONNECT);

				// The order of the CONNECT fields is fixed: namespace, user, password, OS user,
				// machine, executable, tracker info, host, event class, autocommit, isolation
				// level, then feature options. The server's reply is read in the same fixed order.
				outMessage.wire.set(conParams.namespace);
				// An empty user name or password is sent as a null field and never passes through
				// the transform.
				if(conParams.username.length() == 0){
					outMessage.wire.setNull();				
			    } else
		          if(connectionInfo.isUnicodeServer){
		              outMessage.wire.set(encodew(conParams.username));
		    		} else {
			          byte [] userBytes = conParams.username.getBytes(connectionInfo.serverLocale);
                      outMessage.wire.set(encode(userBytes.length,userBytes));	    			
	    		}

				
				if(conParams.password.length() == 0){
					outMessage.wire.setNull();				
			    } else
		          if(connectionInfo.isUnicodeServer){
		              outMessage.wire.set(encodew(conParams.password));
		    		} else {
			          byte [] passwordBytes = conParams.password.getBytes(connectionInfo.serverLocale);
                      outMessage.wire.set(encode(passwordBytes.length,passwordBytes));	    			
	    		}
				 
				String userName = MachineInfo.getUserName();
				String machineName = MachineInfo.getMachineName();
				String applicationName = MachineInfo.getExeName();
				String hostIP =device.getLicenseIP();
				clientInfo.put("ApplicationName",applicationName);
				clientInfo.put("ClientHostname",hostIP);
				clientInfo.put("ClientUser",userName);
				clientInfo.put("MachineName",machineName);
				
				outMessage.wire.set(userName);
				outMessage.wire.set(machineName);
				outMessage.wire.set(applicationName);
				outMessage.wire.set(trackerInfo, true);
				// With shared memory, the configured host is sent in place of the local license
				// IP.
				if (conParams.useSharedMemory) { //Added host name when using SHM
					outMessage.wire.set(conParams.host);
				} else {
					outMessage.wire.set(hostIP);
				}
				outMessage.wire.set(conParams.eventClass);
				// Autocommit goes on the wire as 1 (on) or 2 (off), the same encoding the
				// autoCommit field uses.
				if (autoCommit == 1) {
					outMessage.wire.set(1);
				} else {
					outMessage.wire.set(2);
				}
				outMessage.wire.set(conParams.isolationLevel);
				// requested feature options
				outMessage.wire.set(conParams.featureOption);                                    
				outMessage.send(messageCount.getCount());
				// expect ACK or NAK
				error = inMessage.readMessage(0, 0, ALLOW_ERROR_417);
				if (error == ALLOW_ERROR_417) {
					throw new SQLException(inMessage.wire.getString(), "08S01", 461);
				}

				connectionInfo.parseServerVersion(inMessage.wire.getString());
				connectionInfo.delimitedIds = inMessage.wire.getInt();
				// This int is read and dropped only to keep the reader aligned. The GATEWAY_INIT
				// reply has no such field, so initXDBCforGateway reads one int fewer.
				inMessage.wire.getInt(); // unused value
				connectionInfo.supportedIsolationLevels = inMessage.wire.getInt();
				connectionInfo.srvJobNumber = inMessage.wire.getString();
				connectionInfo.sqlEmptyString = inMessage.wire.getInt();				
				// feature options granted by the server
				conParams.featureOption = inMessage.wire.getInt();
			}
			// The connection counts as open before the shared memory switch. Login always runs
			// over TCP, and only after that are the streams moved onto the shared memory socket.
			closed = false;
			if (conParams.useSharedMemory == true) {
				device.establishSHMSocket();
				outMessage.setDevOutStream(device.getOutputStream());
				inMessage.setDevInStream(device.getInputStream());	
			}
			// The normal network timeout applies only once login is done.
			device.setSoTimeout(conParams.networkTimeout);
		} catch (Exception e) {
			try {
				device.close();
			} catch (Exception e1) {
			}
			throw new SQLException("[CyvoDex IRIS JDBC] Communication link failure: " + e.getMessage(), "08S01", 461, e);
		}
	}

	public void initXDBCforGateway() throws SQLException {
		synchronized (messageCount) {
			outMessage.wire.writeHeader(GATEWAY_INIT);
			outMessage.wire.set(autoCommit);                                    //autoCommit
			outMessage.wire.set(conParams.isolationLevel);
			outMessage.wire.set(conParams.featureOption);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0); // TODO: error check this
			
			connectionInfo.parseServerVersion(inMessage.wire.getString());
			connectionInfo.delimitedIds = inMessage.wire.getInt();
			connectionInfo.supportedIsolationLevels = inMessage.wire.getInt();
			connectionInfo.srvJobNumber = inMessage.wire.getString();
			connectionInfo.sqlEmptyString = inMessage.wire.getInt();				
			conParams.featureOption = inMessage.wire.getInt();
		}
	}

	// *******************************************************************************
	/**
	 * Returns true if this connection is using shared memory optimization.
	 * @return true if shared memory is enabled.
	 */


	public boolean isUsingSharedMemory() {
		return device.isSHMSocket();
	}


	// *******************************************************************************
	/**
	 * Returns whether the server is unicode.
	 * @return true server is unicode
	 */

	public boolean isServerUnicode() {
		return connectionInfo.isUnicodeServer;
	}
	
	public String getServerLocale() {
		return connectionInfo.serverLocale;
	}

	public boolean isCompactDoubleEnabled() {
		return connectionInfo.compactDoubleEnabled;
	}

	public ConnectionInformation getConnectionInfo() {
		// Returns a clone, so callers cannot change this connection's state. setConnectionInfo
		// swaps the reference with no copy.
		return (ConnectionInformation)connectionInfo.clone();
	}
	
	public void setConnectionInfo(ConnectionInformation info) {
		this.connectionInfo = info;
	}
	
	// **************************************************************************
	// cachedPrepares known by this connection
	// **************************************************************************

	void addCachedPrepare(IRISStatement statement, boolean setOwner) throws SQLException {
		cachedPrepares.put(Integer.valueOf(statement.serverCursorNumber), new CachedPrepare(statement, setOwner));
	}

	/**
	 * When more unowned statements are cached than allowed, removes unowned ones with the
	 * lowest reference counts and tells the server which cursors were dropped.
	 * @throws SQLException
	 */
	void updateCache() throws SQLException {
		// Only statements with no owning statement count against the limit and can be evicted.
		// Owned entries are never removed here.
		if (cachedPrepares.getUnownedCount() <= conParams.maxStatementCacheSize) {
			return;
		}
		// Sized to the most entries one pass may remove, so count never exceeds removed.length.
		int[] removed = new int[cachedPrepares.cachedStatementsToRemove];
		int count = 0;
		int refCount = 1;
		try {
			cachedPrepares.writeLock();
			// The map is copied into a TreeMap, sorted by cursor number, while the write lock is
			// held. The lock is released straight after, so the scan reads the snapshot while
			// removals go to the live collection.
			TreeMap<Integer, CachedPrepare> sorted = new TreeMap<Integer, CachedPrepare>(cachedPrepares);
			Set<Integer> keys = sorted.keySet();
			Iterator<Integer> iter = keys.iterator();
			cachedPrepares.releaseWriteLock();
			Integer key = iter.next();
			// Eviction scan: walk the cursors in ascending order and drop unowned entries whose
			// refCount equals the current target, starting at 1. When the walk reaches the end it
			// wraps and looks for the next higher refCount. It stops after
			// cachedStatementsToRemove removals or once the target passes 10. Example: with a
			// limit of 20, cachedStatementsToRemove is 4, so up to four of the least shared
			// unowned cursors go.
			while (true) {
				CachedPrepare element = sorted.get(key);
				if (element.ownedBy == null) {
					if (element.refCount == refCount) {
						removed[count] = key;
						cachedPrepares.remove(Integer.valueOf(removed[count++]));
					}
					if (count == cachedPrepares.cachedStatementsToRemove || refCount > 10) {
						break;
					}
				}
				// wrap around and look for entries with the next higher reference count
				if (!iter.hasNext()) {
					refCount++;
					iter = keys.iterator();
				}
				key = iter.next();
			}
		} catch (Exception ex) {
			cachedPrepares.releaseWriteLock();
		}
		if (count == 0) {
			return;
		}
		// The dropped cursor numbers are sent as a count followed by each number. No reply is read
		// for UPDATE_CACHE.
		synchronized (messageCount) {
			outMessage.wire.writeHeader(UPDATE_CACHE);
			outMessage.wire.set(count);
			for (int j = 0; j < count; j++) {
				outMessage.wire.set(removed[j]);
			}
			outMessage.send(messageCount.getCount());
		}
	}

	/**
	 * Cancels a running statement by sending an interrupt over a separate connection.
	 * @param statement the statement to cancel
	 * @throws SQLException
	 */
	void cancelStatement(IRISStatement statement) throws SQLException {
		// Cancelling uses a second connection made from the same parameters, since the running
		// statement keeps this connection's lock busy. It carries this connection's server job
		// number and the statement's cursor number. Because close returns early on a closed
		// connection, the explicit close and the one from try-with-resources don't clash.
		try (IRISConnection cancelConnection = new IRISConnection(conParams)) {
			synchronized (cancelConnection.messageCount) {
				cancelConnection.outMessage.wire.writeHeader(0, EXTERNAL_INTERUPT);
				cancelConnection.outMessage.wire.set(Integer.parseInt(statement.connection.connectionInfo.srvJobNumber));
				cancelConnection.outMessage.wire.set(statement.serverCursorNumber);
				cancelConnection.outMessage.send(cancelConnection.messageCount.getCount());
				int error = cancelConnection.inMessage.readMessage(0, 0, 0);
				if (error != 0) {
					throw new SQLException("CyvoDex IRIS Cancel failure", "HY018");
				}
			}
			cancelConnection.close();
		} catch (SQLException e) {
			throw new SQLException("CyvoDex IRIS Cancel failure: " + e.getMessage(), "HY018");
		}
	}

	// reads pending out-of-band fetch replies of the statement that is currently fetching
	public void checkOutStandingFetches() throws SQLException {
	   if (activeFetchStatement == null) {
		 return;  
	   }
	   if ((activeFetchStatement.outstandingReads > 0)                     // reads are pending
	     && (activeFetchStatement.weakResultSetReference != null)          // result set still exists
	     && (!activeFetchStatement.fetchDone)) {                         // the fetch is not done
		         // Pending out-of-band fetch replies are drained so the next request does not read
		         // a stale reply.
		         activeFetchStatement.weakResultSetReference.get().readOOBFetch();
	   }
	}

	/**
	 * Remove all the cached prepares, optionally sending a clearCache command to the server.
	 * @param send - true if you want to send a cache clear message to the server.
	 * @throws SQLException -  on error
	 */
	void clearCache(boolean send) throws SQLException {
		int size = cachedPrepares.size();
		if (size == 0) {
			return;
		}
		Iterator<Integer> iter = cachedPrepares.keySet().iterator();
		if (send) {
			//must send update cache message and modify hash tables atomically in case the server is disconnecting
			synchronized(messageCount) {
				outMessage.wire.writeHeader(UPDATE_CACHE);
				cachedPrepares.clear();
				outMessage.wire.set(0);
				outMessage.send(messageCount.getCount());
			}
		} else {
			while (iter.hasNext()) {
				iter.next();
				iter.remove();
			}
		}
	}	


	// ******************************************************************************
	//  Error handling
	// *******************************************************************************

	void getServerError (int sqlCode) throws SQLException {
		String state = getSQLState(sqlCode);
		
		if (closed) { // no server to ask for the message
			switch (sqlCode) {
			case 400: throw new SQLException("Fatal error occurred", state, sqlCode);
			case 401: throw new SQLException("Fatal Connection error", state, sqlCode);
			case 402: throw new SQLException("Invalid Username/Password", state, sqlCode);
			case 405: throw new SQLException("Unable to read from communication device", state, sqlCode);
			case 406: throw new SQLException("Unable to Write to Server", state, sqlCode);
			case 407: throw new SQLException("Unable to Write to Server Master", state, sqlCode);
			case 408: throw new SQLException("Unable to start server", state, sqlCode);
			case 409: throw new SQLException("Invalid server function", state, sqlCode);
			case 410: throw new SQLException("Invalid Directory", state, sqlCode);
			case  98: throw new SQLException("License Violation", state, sqlCode);
			case  99: throw new SQLException("Privilege Violation", state, sqlCode);
			case 112: throw new SQLException("Access violation", state, sqlCode);
			case 450: throw new SQLException("Unable to send client message", state, sqlCode);
			case 451: throw new SQLException("Unable to receive server message", state, sqlCode);
			case 452: throw new SQLException("Message sequencing error", state, sqlCode);
			case 453: throw new SQLException("Error in User Initialization Code", state, sqlCode);
			case 460: throw new SQLException("General error", state, sqlCode);
			case 461: throw new SQLException("Communication link failure", state, sqlCode);
			case 462: throw new SQLException("Memory allocation failure", state, sqlCode);
			case 464: throw new SQLException("Function sequence error", state, sqlCode);
			case 469: throw new SQLException("Driver not capable", state, sqlCode);
			default: throw new SQLException("General error", state, sqlCode);
			}
		} else {
			synchronized (messageCount) {
			outMessage.wire.writeHeader(GET_SERVER_ERROR);
			outMessage.wire.set(sqlCode);
			outMessage.send(messageCount.getCount());
			int error = inMessage.readMessage(0, 0, 0);
				if (error != 0) {
					throw new SQLException("General error", state, sqlCode);
				} else {
					throw new SQLException(inMessage.wire.getString(), state, sqlCode);
				}
			}
		}
	}

	/**
	 * Codes not listed map to S1000. A code may appear in only one case, or the switch will not
	 * compile.
	 */
	static String getSQLState(int error) {
		// maps an error code to its SQLSTATE
		switch (error) {
		case 1: case 3: case 4: case 5: case 6: case 7: case 9: case 10:
		case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
		case 19: case 20: case 21: case 22: case 23: case 25: case 26: case 27:
		case 28: case 32: case 34: case 35: case 36: case 37: case 41: case 42:
		case 51: case 53: case 56: case 58: case 59: case 60: case 61:
			return "37000";
		case 30: case 33: case 39:
			return "S0002";
		case 31:
			return "S0022";
		case 62:
			return "21S01";
		case 103:
			return "34000";
		case 104: case 108:
			return "23000";
		case 402:
			return "28000";
		case 413: case 452: case 461:
			return "08S01";
		case 450:
			return "S1T00";
		case 462:
			return "S1001";
		case 463:
			return "S1002";
		case 464:
			return "S1010";
		case 465:
			return "S1090";
		case 466:
			return "S1093";
		case 467:
			return "S1097";
		case 468:
			return "S1106";
		case 469:
			return "S1C00";
		case 470:
			return "01S02";
		case 471:
			return "3C000";
		case 1004:
			return "01004";
		case 1031:
			return "42000";
		case 7001:
			return "07001";
		case 7006:
			return "07006";
		case 22003:
			return "22003";
		case 22005:
			return "22005";
		case 22008:
			return "22008";
		case 24000:
			return "24000";
		default:
			return "S1000";                 // "General error"
		}
	}


	/**
	 * Return the connection's job number.
	 * @return job number
	 * @throws SQLException - on invalid connection
	 */

	public String getIRISJobID() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return connectionInfo.srvJobNumber;
	}


	/**
	 * Marks the device to close and resets the connection's counters, isolation level,
	 * autocommit mode and statement cache.
	 * @throws SQLException
	 */
	void resetOnUse() throws SQLException { //JDBC
		// Resetting the count to -1 makes the next message number 1 again, as on a fresh
		// connection. Autocommit goes back to 1 (on), the isolation level goes back to read
		// uncommitted, and cursor numbering restarts at 0.
		synchronized (messageCount) {
			device.markedToClose = true;
			messageCount.count = -1;
			nextServerCursorNumber = 0;
			conParams.isolationLevel=Connection.TRANSACTION_READ_UNCOMMITTED;
			autoCommit=1;
			cachedPrepares.clear(); 
		}
	}
	
	/**
	 * Decides whether a reply error goes back to the caller or is raised. 504 is a combined value
	 * that allows both 100 and 404. An allowError of -1 hands back any code unchecked. Example:
	 * error 100 with allowError 504 returns 100, while error 404 with allowError 100 is raised.
	 * getServerError always throws, so the final return never runs.
	 */
	int processError(int error, int allowError) throws SQLException{
		if (error == ALLOW_ERROR_100 && (allowError == ALLOW_ERROR_100 || allowError == ALLOW_ERRORS_100_AND_404)) return ALLOW_ERROR_100;
		if (error == ALLOW_ERROR_403 && allowError == ALLOW_ERROR_403) return ALLOW_ERROR_403;
		if (error == ALLOW_ERROR_417 && allowError == ALLOW_ERROR_417) return ALLOW_ERROR_417;
		if (error == ALLOW_ERROR_404 && (allowError == ALLOW_ERROR_404 || allowError == ALLOW_ERRORS_100_AND_404)) return ALLOW_ERROR_404;
		if (allowError == -1) {
			 return (error);
		}
		getServerError(error);
		return error;
	}

	/**
	 * SQLWarning.setNextWarning appends at the end of the chain, so warnings keep the order they
	 * were added in.
	 */
	private void addWarning(SQLWarning warning) {
		if (warnings == null) {
			warnings = warning;
		} else {
			synchronized(warnings) {
				warnings.setNextWarning(warning);
			}
		}
	}


	public Object getOutMessage() {
	       return outMessage;   	
	}
	
	public Object getInMessage() {
		       return inMessage;   		
	}
	
/**
 * Return true if we are in explicit transaction mode and
 * are in a transaction.
 * @return true if active transaction.
 * @throws SQLException if the connection is not open
 */
	
	public boolean inTransaction() throws SQLException {
		if(closed){
			throw new SQLException("Connection not open", "08003");
		}
		synchronized(messageCount) {
			outMessage.wire.writeHeader(IN_TRANSACTION);
			outMessage.send(messageCount.getCount());
			// allowError -1 returns the server code as a value, not raising it. Any non-zero code
			// means a transaction is open.
			int error = inMessage.readMessage(0, 0, -1);
			return (error != 0);
		}
	}


	private PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, String agkc) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		return getOrCreatePossiblyShardedIRISPreparedStatement(resultSetType, resultSetConcurrency, sql, agkc);
	}


    public int getProtocolVersion() {
    	return connectionInfo.protocolVersion;
    }

	public ResultSet getIRISResultSet(String oref) throws SQLException {
		IRISStatement statement = new IRISStatement(this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
		synchronized (messageCount) {
			statement.output.wire.writeHeader(0, GET_RESULT_SET_OBJECT);
			statement.output.wire.set(oref);
			statement.output.wire.set(0);
			statement.output.send(messageCount.getCount());
			// Code 100 means the result set has no rows. The column metadata is still read from
			// the same reply.
			int error = statement.input.readMessage(0, 0, ALLOW_ERROR_100);
			if (error == ALLOW_ERROR_100) {
				statement.fetchDone = true;
			}
			statement.columnInfo(statement.input.wire);
		}
		return new IRISResultSet(statement, oref);
	}

	/**
	 * Not in general usage method to quantify wire timings.
	 * @param times
	 * @return timing in seconds
	 * @throws SQLException
	 */
	public float ping(int times) throws SQLException {
		long start = System.currentTimeMillis();
		int i = 0;
		while ( i < times) {
			synchronized (messageCount) {
				outMessage.wire.writeHeader(PING);
				outMessage.send(messageCount.getCount());
			    inMessage.readMessage(0, 0, 0);
			}
			i++;
		}
		// Elapsed wall time in seconds. For example, 2500 ms returns 2.5.
		return ((System.currentTimeMillis() - start)/1000F);
	}

	public float ping( int flavor, int itemSize, int itemCount, int itemType,  int times, boolean nodelay, int reserved) throws SQLException {
	  try {
		  // A failure to set TCP_NODELAY is ignored, and the setting stays in force after the
		  // call.
		  device.socket.setTcpNoDelay(nodelay);
	  } catch (Exception nde) {} 	
	  // The payload is itemSize 'x' characters. itemType 0 sends a count and that many copies. Any
	  // other type sends the size and one copy.
	  String item = "" ;
	  for (int j=0; j<itemSize; j++) {
		  item=item+"x";
	  }
	  long start = System.currentTimeMillis();
	  int i = 0;
	  while ( i < times) {
		  synchronized (messageCount) {
				outMessage.wire.writeHeader(PING_TWO);
		    	outMessage.wire.set(flavor);
		        outMessage.wire.set(reserved);
				outMessage.wire.set(itemType);
				if (itemType == 0) {
				   outMessage.wire.set(itemCount);
		           for (int k=0; k<itemCount; k++) {
				     outMessage.wire.set(item);
		           }
				} else {
		           outMessage.wire.set(itemSize);
				   outMessage.wire.set(item);
				}
				outMessage.send(messageCount.getCount());
				inMessage.readMessage(0, 0, 0);
				// Flavor 3 replies carry items. They are read and thrown away only to keep the
				// reader aligned.
				if (flavor == 3) {
					int resItems = inMessage.wire.getInt();
					if (itemType == 0 ) {
					    for (int j=0; j < resItems; j++) {	
						   inMessage.wire.getString();
					    }
					}
				}
			}
			i++;
		}
		return ((System.currentTimeMillis() - start)/1000F);
	}    


	/**
	 * Get list of namespaces for a given host and port number.
	 * @param host the server host
	 * @param port the server port number
	 * @param username the user name
	 * @param password the user's password
	 * @param logFileName - null or "" if you don't want a log file
	 * @return an array of String namespace names
	 * @throws Exception 
	 */
	public static String[] getNamespaces(String host, int port, String username, String password, String logFileName) throws Exception {
		LogFileStream logFile = null;
		// The namespace list is read over a plain socket, so a shared memory host string is mapped
		// to loopback.
		if(host.toUpperCase().startsWith("SHM|")){
			host="127.0.0.1";
		}
		Socket socket = new Socket(host, port);
		if (logFileName != null && !logFileName.equals("")) {
			logFile = new LogFileStream(logFileName);
		}
		OutStream output = new OutStream(socket.getOutputStream(), logFile);
		InStream input = new InStream(socket.getInputStream(), logFile);
		return getNamespaces(input, output, username, password, socket);
	}

	public static String[] getNamespaces(InStream infrom, OutStream outto, String user, String passwd, Socket sock) throws Exception {
		// The temporary connection is closed by try-with-resources, which also closes the socket's
		// device.
		try (IRISConnection conn = new IRISConnection()) {
			conn.device = new Device(conn, sock);
			conn.closed = false;
			conn.conParams.username = user;
			conn.conParams.password = passwd;
			conn.inMessage = infrom;
			conn.outMessage = outto;
			conn.inMessage.connection = conn;
			conn.outMessage.setConnection(conn);
			synchronized (conn.messageCount) {
				conn.outMessage.wire.writeHeader(0, GET_IRIS_INFO);
				conn.outMessage.wire.set(conn.conParams.username);
				conn.outMessage.wire.set(conn.conParams.password);
				// This exchange uses message number 0, outside the connection's counter. The reply
				// is a count followed by that many namespace names.
				conn.outMessage.send(0);
				conn.inMessage.readMessage(null, 0, 0, 0, ALLOW_ERROR_100);
			}
			int i;
			int n = conn.inMessage.wire.getInt();              
			String[] ns = new String[n];        
			for (i = 0; i < n; i++) {
				ns[i] = conn.inMessage.wire.getString();                 
		   	}	
		   	return ns;
		} catch (SQLException e) {
			throw new SQLException("getNamespaces failed: "+e.getMessage());
		}
	}


	// *******************************************************************************
	//  maintenance messages
	// *******************************************************************************
	private void sendSetClientInfo (Properties info) throws SQLException {
		synchronized(messageCount) {
			outMessage.wire.writeHeader(SET_CLIENT_INFO_PROPERTIES);  //xCG SetClientInfoProperties
			// MachineName is kept on the client only, so it is not counted among the pairs sent.
			outMessage.wire.set(info.size() - (info.containsKey("MachineName") ? 1 : 0));
			if(info.containsKey("ApplicationName")){
				outMessage.wire.set(13);
				outMessage.wire.set(info.getProperty("ApplicationName"));
			}
			if(info.containsKey("ClientHostname")){
				outMessage.wire.set(12);
				outMessage.wire.set(info.getProperty("ClientHostname"));
			}
			if(info.containsKey("ClientUser")){
				outMessage.wire.set(11);
				outMessage.wire.set(info.getProperty("ClientUser"));
			}
			if (info.containsKey("UserInfo")) {
				outMessage.wire.set(20);
				outMessage.wire.set(info.getProperty("UserInfo"));
			}			
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
		}
	}

	/**
		 * set the Sql Dialect if using the telescoped driver
		 * @param dialect
		 * @see SQL_DIALECT_DEFAULT
		 * @see SQL_DIALECT_MSSQL
		 * @see SQL_DIALECT_SYBASE
		 */
		public void setSQLDialect(int dialect) {
			conParams.sqlDialect = dialect;
		}

		/**
		 * get the Sql Dialect if using the telescoped driver
		 * @return SQL_DIALECT see above
		 * @see setSQLDialect
		 */
		public int getSQLDialect() {
			return conParams.sqlDialect;
		}

    /**
     * A missing value becomes "". Only values that differ from the current ones are copied into
     * info, and clientInfo is updated before anything is sent.
     */
    private void modifyClientInfo(String name, Properties properties, Properties info){
    	if(properties.containsKey(name)){
			String value = properties.getProperty(name);
			if(value == null){
				value = "";
			}
			if(!value.equals(clientInfo.getProperty(name))){
				clientInfo.put(name, value);
				info.put(name, value);
			}
    	}

    }


    /**
     * When we send a large buffer, use the  maxSendBuffSize
     * to determine how to break it up for encryption and decryption
     * a smaller buffer for higher security
     * a larger buffer for higher speed
     * @return the maximum send buffer size (bytes)
     */
    int getMaxSendBuffSize() {
    	// Security levels 2 and 3 send in chunks of 50000 bytes. Every other level uses 10000000.
    	if (conParams.securityLevel == 2 || conParams.securityLevel == 3) {
    		return 50000;
    	} else {
    		return 10000000;
    	}
    }

    /**
     * When we send a stream, use the  sendStreamImmediateSize
     * to determine if we will send it with a single write
     * or will break it up into maxSendBuffSize chunks (that will be encrypted  and decrypted )
     * @return stream message send with single write max size if we will break up the stream.
     */
    int getSendStreamImmeadiateSize() {
    	// Streams up to this size go out in one write: 50000 bytes at security levels 2 and 3, and
    	// 100000 otherwise.
    	if (conParams.securityLevel == 2 || conParams.securityLevel == 3) {
    		return 50000;
    	} else {
    		return 100000;
    	}
    }

    /**
     * Generates a server cursor number for this connection
     * @return the server cursor number to assign to the server statement
     */
    synchronized int getServerCursorNumber() {
    	// A recycled number is handed out once and then cleared. Otherwise the counter is
    	// pre-incremented, so the first fresh cursor number is 1. This locks on the connection
    	// object, not on messageCount.
    	if (recycledServerCursorNumber != -1) {
    		int cursorNumber = recycledServerCursorNumber;
    		recycledServerCursorNumber = -1;
    		return cursorNumber;
    	}
    	nextServerCursorNumber ++;
    	return nextServerCursorNumber;
    }


    public boolean isTwoFactorEnabled()throws Exception{
		synchronized(messageCount) {
			outMessage.wire.writeHeader(IS_TWO_FACTOR_ENABLED);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
			return (inMessage.wire.getBoolean());
		}
	}
    
    public void sendTwoFactorToken(String tokenName)throws Exception{
		synchronized(messageCount) {
			outMessage.wire.writeHeader(SEND_TWO_FACTOR_TOKEN);
			outMessage.wire.set(tokenName);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
		}
	}
	// ******************************************************************************
	//  JDBC methods
	// **************************************************************************

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// Scroll sensitive result sets are downgraded to scroll insensitive, and a warning is
		// added to the chain.
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
			 addWarning(new SQLWarning("createStatement called with TYPE_SCROLL_SENSITIVE which is not supported: " +
					 "TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
			 resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;			
		}
		return new IRISStatement(this, resultSetType, resultSetConcurrency, null);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
			 addWarning(new SQLWarning("prepareStatement called with TYPE_SCROLL_SENSITIVE which is not supported: " +
					 "TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
			 resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;			
		}
		return getOrCreatePossiblyShardedIRISPreparedStatement(resultSetType, resultSetConcurrency, sql, null);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open", "08003");
		}
		// Callable statements need the default dialect. Other dialects are handled only through
		// Statement.
		if (conParams.sqlDialect != SQL_DIALECT_DEFAULT) {
			throw new SQLException("Non-CyvoDex IRIS dialects only supported via Statement interface.");
		}
		// Only forward-only, read-only result sets are given. Other requests are downgraded with a
		// warning.
		if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
			 addWarning(new SQLWarning("prepareCall called with unsupported result set type: " +
					 "TYPE_FORWARD_ONLY used instead", "IM001"));
			 resultSetType = ResultSet.TYPE_FORWARD_ONLY;			
		}
		if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
			 addWarning(new SQLWarning("prepareCall called with CONCUR_UPDATABLE which is not supported: " +
					 "CONCUR_READ_ONLY used instead", "IM001"));
			 resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;			
		}
		return new IRISCallableStatement(this, sql);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTypeMap(Map map) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	// Minimal JDBC 3 methods

	@Override
	public int getHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		// Cursors are always held over commit, so only CLOSE_CURSORS_AT_COMMIT is refused. Every
		// other value is accepted and ignored.
		if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability.", "IM001");
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability.", "IM001");
		}
		return createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability.", "IM001");
		}
		return prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException("Unsupported holdability.", "IM001");
		}
		return prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int generatedKeys) throws SQLException {
		// The key column reaches the statement as a string. "-1" stands for RETURN_GENERATED_KEYS,
		// otherwise it is the column index as text or the column name. null means no keys.
		if (generatedKeys == Statement.RETURN_GENERATED_KEYS) {
			return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, "-1");
		} else {
			return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, (String) null);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		// Only one generated key column can be requested, so arrays of any other length are
		// rejected.
		if (columnIndexes.length != 1) {
			throw new SQLException("Only a single auto-generated key allowed.", "IM001");
		}
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, Integer.toString(columnIndexes[0]));
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		if (columnNames.length != 1) {
			throw new SQLException("Only a single auto-generated key allowed.", "IM001");
		}
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, columnNames[0]);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		// Savepoints are matched by identity. The method returns right after removing one, so the
		// key set is not walked again once the map has changed.
		for (String name : savepoints.keySet()) {
			if(savepoint == savepoints.get(name)) {
				savepoints.remove(name);
				((IRISSavepoint)savepoint).release();
				return;
			}
		}
		throw new SQLException("Savepoint does not exist/already released.");
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		if (getAutoCommit()) {
			throw new SQLException("Cannot set savepoint when autocommit is on.");
		}
		if (savepoints == null) {
			savepoints = new HashMap<String, Savepoint>();
		}
		// Generated names follow the counter, so savepointId 3 gives "SAV3PT". The counter
		// advances even when the name clashes with one the user chose, so the next call gets a new
		// name. Named savepoints carry id -1.
		savepointId++;
		String name = ("SAV" + savepointId + "PT");
		if (savepoints.containsKey(name)) {
			throw new SQLException("Savepoint " + name + " already exists.");
		}
		Savepoint savepoint = new IRISSavepoint(this, name, savepointId);
		savepoints.put(name, savepoint);
		return savepoint;
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		if (getAutoCommit()) {
			throw new SQLException("Cannot set savepoint when autocommit is on.");
		}
		if (savepoints == null) {
			savepoints = new HashMap<String, Savepoint>();
		}
		if (savepoints.containsKey(name)) {
			throw new SQLException("Savepoint " + name + " already exists.");
		}
		Savepoint savepoint = new IRISSavepoint(this, name, -1);
		savepoints.put(name, savepoint);
		return savepoint;
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		if (getAutoCommit()) {
			throw new SQLException("Cannot rollback to savepoint when autocommit is on.");
		}
		if (!savepoints.containsValue(savepoint)) {
			throw new SQLException("Savepoint does not exist.");
		}
		((IRISSavepoint)savepoint).rollback();
	}
	
	@Override
	public boolean isValid(int timeout) throws SQLException {
		if (timeout < 0) {
			throw new SQLException("Timeout cannot be negative.");
		}
		if (closed) {
			return false;
		}
		// A ping here would interleave with the pending fetch replies, so the connection is
		// reported valid without one.
		if (activeFetchStatement != null) { // a fetch prevents us from using the connection.
			return true;
		}
		try {
			// The timeout is given in seconds and the socket wants milliseconds (5 becomes 5000).
			// The normal network timeout is put back whatever the outcome.
			device.setSoTimeout(timeout * 1000);
			synchronized (messageCount) {
				outMessage.wire.writeHeader(PING);
				outMessage.send(messageCount.getCount());
			    inMessage.readMessage(0, 0, 0);
			}
			device.setSoTimeout(conParams.networkTimeout);
			return true;
		} catch (Exception e) {
			device.setSoTimeout(conParams.networkTimeout);
			return false;
		}
	}
	
	@Override
	public String getClientInfo(String name) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		return (String) clientInfo.get(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		return clientInfo;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Clob createClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		if (closed) {
			throw new SQLClientInfoException("Connection not open.", null, new SQLException("Connection not open.", "08003"));
		}
		// Only the keys that connect put in place (ApplicationName, ClientHostname, ClientUser,
		// MachineName) can be changed through this overload.
		if (!clientInfo.containsKey(name)) {
			return;
		}
		if(value == null) {
			value = "";
		}
		// Unlike the Properties overload, the local value here is stored only after the server has
		// accepted it. Names not already present in clientInfo are ignored without error.
		if (!clientInfo.getProperty(name).equals(value)) {
			Properties info = new Properties();
			info.put(name, value);
			try {
				sendSetClientInfo (info);
			} catch (Exception e) {
				throw new SQLClientInfoException(e.getMessage(), null, e);
			}
			clientInfo.put(name, value);
		}
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		if (closed) {
			throw new SQLClientInfoException("Connection not open.", null, new SQLException("Connection not open.", "08003"));
		}
		if (properties.isEmpty()) {
			return;
		}
		Properties info = new Properties();
		modifyClientInfo("ApplicationName", properties,info);
		modifyClientInfo("ClientHostname", properties,info);
		modifyClientInfo("ClientUser", properties,info);
		modifyClientInfo("MachineName", properties,info);
		modifyClientInfo("UserInfo", properties,info);			
		try {
			sendSetClientInfo (info);
		} catch (Exception e) {
			throw new SQLClientInfoException(e.getMessage(), null, e);
		}
	}

	@Override
	public NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public final  String getHostAddress() {
		return this.device.socket.getLocalAddress().getHostAddress();
	}

	// not supported
	
	@Override
	public void abort(Executor executor) throws SQLException {
		throw new SQLException("Not supported.", "IM001"); //IM001 is 'Driver does not support this function'
	}	
	
	@Override
	public String getSchema() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		synchronized (messageCount) {
			outMessage.wire.writeHeader(GET_SCHEMA);
			outMessage.send(messageCount.getCount());
		    inMessage.readMessage(0, 0, 0);
		    return inMessage.wire.getString();
		}
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		// does nothing
	}
	
	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		// Stored both in conParams and in the device's parameters, and applied to the socket at
		// once.
		conParams.networkTimeout = milliseconds;
		device.conParams.networkTimeout = milliseconds;
		device.setSoTimeout(milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		// Read back from the socket, not from conParams.
		return device.getSoTimeout();
	}
	
	public int getStatementMaxCacheSize(){
		return conParams.maxStatementCacheSize;
	}
	
	public void setStatementMaxCacheSize(int size){
		if (conParams.maxStatementCacheSize == size) return; //already this size
		// The size is at least 5, and each eviction pass removes a fifth of it. Example: 23 gives
		// 4 per pass, and 3 is raised to 5, which gives 1.
		if (size < 5) {
			conParams.maxStatementCacheSize = 5; //Size(5) / Step(20%) = 1
			cachedPrepares.cachedStatementsToRemove = 1;
		} else {
			conParams.maxStatementCacheSize = size;
			cachedPrepares.cachedStatementsToRemove = (conParams.maxStatementCacheSize / 5); //Size / Step(20%) = #statements to remove for updatecache
		}
	}
	
	public void setStreamPrefetchSize(int size) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		if (size < 0) {
			throw new SQLException("Prefetch size cannot be negative.");
		}
		// An unchanged size sends no message. The new size is stored only after the server
		// acknowledges it.
		if (size == conParams.streamPrefetchSize) {
			return;
		}
		synchronized (messageCount) {
			outMessage.wire.writeHeader(STREAM_SET_PREFETCH_SIZE);
			outMessage.wire.set(size);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
		}
		conParams.streamPrefetchSize = size;
	}

	
	public int getStreamPrefetchSize() {
		return conParams.streamPrefetchSize;
	}	

	public void setQueryPrefetchSize(int size) throws SQLException {
		if (closed) {
			throw new SQLException("Connection not open.", "08003");
		}
		if (size < 0) {
			throw new SQLException("Query prefetch size cannot be negative.");
		}
		// Same rule as the stream prefetch size: no message when unchanged, stored after the
		// acknowledgement.
		if (size == conParams.queryPrefetchSize) {
			return;
		}
		synchronized (messageCount) {
			outMessage.wire.writeHeader(SET_QUERY_PREFETCH_SIZE);
			outMessage.wire.set(size);
			outMessage.send(messageCount.getCount());
			inMessage.readMessage(0, 0, 0);
		}
		conParams.queryPrefetchSize = size;
	}

	public int getQueryPrefetchSize() {
		return conParams.queryPrefetchSize;
	}
	
	
	private com.cyvodex.sqf.Master master = null;
	/**
	 * Returns the master for this connection, creating it on first use with this connection's parameters.
	 */
	public Master getMaster() throws SQLException {
		// Made on first use with this connection's host, credentials and log file, then reused.
		// There is no locking.
		if (master == null) {
			master = new Master(this, conParams.host, conParams.port, conParams.namespace, conParams.username, conParams.password, conParams.getLogFileName());  
		}
		return master;
	}

	private IRISPreparedStatement getOrCreatePossiblyShardedIRISPreparedStatement(int rst, int rsc, String sql, String agkc) throws SQLException {
		IRISPreparedStatement s = new IRISPreparedStatement(this, rst, rsc, sql, agkc);
		// An insert the server marks as sharded, with at least one user parameter, on a connection
		// that is not piped, is replaced by a sharded statement. The plain statement prepared
		// first is closed. Piped connections always keep the plain statement.
		if (s.shardedInsert && !conParams.isPiped && s.parameters.userParametersSize() > 0) {
			s.close();
			s = new IRISPreparedShardedStatement(getMaster(), this, rst, rsc, sql, agkc);
		}
		return s;
	}

	public boolean isLog() {
		return conParams.getLogFile() != null;
	}

	public void writeToLog(String msg) {
		if (isLog()) getLogFile().logApi(msg);
	}

	public LogFileStream getLogFile() {
		return conParams.getLogFile();
	}
	
	public void setLogFile(String logFilePath) throws SQLException {
		conParams.setLogFile(logFilePath);
	}

	public void setLogFile(LogFileStream lf) throws SQLException {
		conParams.setLogFile(lf);
	}

	// the byte array is written to the socket stream directly, including its 14 byte header
	public final int xepCallError(byte[] byteArray, int length)	throws Exception {
		synchronized (messageCount) {
			outMessage.outputStream.write(byteArray, 0, length + 14);

			if (isLog()) {
				this.getLogFile().dump(byteArray, 0, length,
						LogFileStream.LOG_SENT, null, connectionInfo.srvJobNumber, this.device.hashCode());
			}
			outMessage.outputStream.flush();
			return this.inMessage.readHeaderXEP(false);
		}
	}

	public final ListReader xepCallReturn(byte[] byteArray, int length)
			throws Exception {
		synchronized (messageCount) {
			outMessage.outputStream.write(byteArray, 0, (length + 14));

			if (isLog()) {
				this.getLogFile().dump(byteArray, 0,
						(length + 14),
						LogFileStream.LOG_SENT, null, connectionInfo.srvJobNumber, this.device.hashCode());
			}

			outMessage.outputStream.flush();
			// The reply bytes are decoded using the server locale.
			byte[] by = this.inMessage.readBytesXEP();
			return new ListReader(by, by.length, connectionInfo.serverLocale);
		}
	}

	public final List<byte[]> xepCallReturnListByteArrays(byte[] byteArray, int length)
			throws Exception {
		synchronized (messageCount) {
			outMessage.outputStream.write(byteArray, 0, length + 14);

			if (isLog()) {
				this.getLogFile().dump(byteArray, 0, length,
						LogFileStream.LOG_SENT, null, connectionInfo.srvJobNumber, this.device.hashCode());
			}

			outMessage.outputStream.flush();
			return this.inMessage.readListOfByteArraysXEP();
		}
	}

	/**
	 * Header and body come from separate arrays and are written back to back before one flush.
	 */
	public final byte[] xepSendBytes(byte[] header, int lengthHeader, byte[] blob, int lengthBlob)
			throws Exception {
		synchronized (messageCount) {
			outMessage.outputStream.write(header, 0, lengthHeader);
			outMessage.outputStream.write(blob, 0, lengthBlob);

			if (isLog()) {
				this.getLogFile().dump(blob, 0, lengthBlob, LogFileStream.LOG_SENT, header, connectionInfo.srvJobNumber, this.device.hashCode());
			}
			outMessage.outputStream.flush();
			return this.inMessage.readBytesXEP();
		}
	}

	public final void xepCall(byte[] byteArray, int length)	throws Exception {
		synchronized (messageCount) {
			outMessage.outputStream.write(byteArray, 0, length + 14);

			if (isLog()) {
				this.getLogFile().dump(byteArray, 0, length,
						LogFileStream.LOG_SENT, null, connectionInfo.srvJobNumber, this.device.hashCode());
			}
			outMessage.outputStream.flush();
		}
	}
	
	
	public final ListReader getListReader(byte[] byteArray) {
		return new ListReader(byteArray, byteArray.length, connectionInfo.serverLocale);
	}

	/**
	 * Writers come from the connection's pool when one is free, otherwise a new one is made with
	 * capacity 100000. The pool has no limit. Only writers passed to recycleListWriter come back,
	 * cleared.
	 */
	public final ListWriter getListWriter(byte[] byteArray) {
		ListWriter list = listWriterQueue.poll();
		if (list == null) {
			list = new ListWriter(100000, connectionInfo);
		}
		list.setList(byteArray);
		return list;
	}

	public final ListWriter getListWriter() {
		ListWriter list = listWriterQueue.poll();
		if (list == null) {
			list = new ListWriter(100000, connectionInfo);
		}
		return list;
	}

	public final void recycleListWriter(ListWriter idList) {
		idList.clearList();
		listWriterQueue.add(idList);
	}
	
	/**
	 * Installing a gateway also marks the connection open.
	 */
	public void setGateway(JavaGateway gateway) {
		gateways.set(gateway);
		closed=false;
	}

	/**
	 * Each thread gets its own gateway, made lazily on first use.
	 */
	public JavaGateway getGateway() {
		JavaGateway gateway = gateways.get();
		if (gateway == null) {
			gateway = new JavaGateway(this);
			gateways.set(gateway);
		}
		return gateway;
	}

   public void releaseIRISObjects() throws SQLException {
	    IRIS iris = IRIS.createIRIS(this);
	    iris.releaseClosedIrisObjects(true);
   }

   public Method outputRedirectHandler=null;
   
   public void setOutputRedirectHandler(String className, String methodName) throws ClassNotFoundException, NoSuchMethodException, SecurityException {
	   // The class is loaded through the calling thread's gateway. The handler must take exactly
	   // one String.
	   Class<?> clazz = this.getGateway().loadClass(className);
	   outputRedirectHandler=clazz.getMethod(methodName,String.class);
   }
   
   
   /**
    * hidden additional registry to track client generated IRISObject references (wrapping JavaObjects)
    * and their relation to java objects and for Java remove server side objects and proxies
    * at close of their java object the $List server side proxy is removed, for IRISObjects the server side object instance is removed
    * for records Type.NetRemoteObject objects their java server side counter part are released
    */

    
    /**
     * proxy stub object as reference to java object, object could be java.util.List, ListReader, or any other Java object
     */
	private Map<String, Object> registry_oref_to_object = new HashMap<String, Object>();
	/**
	 * the Type of the java object can be a Record type (NetRemoteObject) or any other Java Class
	 */
	private Map<String, Type>   registry_oref_to_type = new HashMap<String, Type>();
	/**
	 * orefs indicating client generated IRISObject (e.g. executemethod) which got no wrapped client JavaObject
	 */
	private ConcurrentMap<String, WeakReference<IRISObject>>   registry_oref_to_irisobject;

	/**
	 * list of server IRISObjects oref orefs - might hold duplicates if there are still open references in the client (oref)
	 */
	public ArrayList<String>        registry_closed_IRISObject;
	
	/**
	 * pending server side orefs are send along to the server after this amount of orefs, this allows to update
	 * any orefs to remote object, proxy and CIO only after X number of released orefs to not count for every such release
	 */
	public static int CLOSED_PROXY_UPDATE_THRESHOLD=100;
	
	/**
	 * The Java object and its Type live in two parallel maps under the same oref and are added and
	 * removed together.
	 */
	public void registry_NetRemoteObject_insert(String oref, Object object, Type type) {
		registry_oref_to_object.put(oref,object);
		registry_oref_to_type.put(oref,type);
	}

	public void registry_NetRemoteObject_remove_by_oref(String oref) {
		registry_oref_to_object.remove(oref);
		registry_oref_to_type.remove(oref);
	}

    public void registry_IRISObject_insert(String oref, WeakReference<IRISObject> irisobject) {
    	registry_oref_to_irisobject.put(oref,irisobject);
    }
    
    public void registry_IRISObject_remove_by_oref(String oref) {
    	registry_oref_to_irisobject.remove(oref);
    }
    
	public Object registry_NetRemoteObject_get_object_from_oref(String oref) {
		return registry_oref_to_object.get(oref);
	}

	public Type registry_NetRemoteObject_get_type_from_oref(String oref) {
		return registry_oref_to_type.get(oref);
	}
	
	/**
	 * Linear scan by identity. The first matching key is returned, and null if there is none.
	 */
	public String registry_NetRemoteObject_get_oref_from_object(Object object) {
		for (String key : registry_oref_to_object.keySet() ){
			if ( registry_oref_to_object.get(key)==object ) {
				return key;
			}
		}
		return null;
	}

	/**
	 * this method will allocate a Type.NetRemoteObject proxy for java objects passed to java methods which are mapped to $Objects
	 * i.e. lists and arrays (no runtime classes). 
	 * 
	 * @param caller_inMessage
	 * @param caller_outMessage
	 * @param o
	 * @return the oref of the created proxy
	 * @throws SQLException
	 */
   public String registry_map_object_to_oref(InStream caller_inMessage,
			    OutStream caller_outMessage, Object o) throws SQLException {
    // The sequence number is taken from the counter before the lock is entered.
    return registry_map_object_to_oref(caller_inMessage, caller_outMessage, "%Net.Remote.Object", o, o.getClass(), messageCount.getCount());
   }
   
   static final byte[] MESSAGE_JAVA_OBJECT_CREATED = {'Y','9'};  // java object created
   /**
    * this method will allocate a proxy for java objects passed to java methods whose parameters are classes
    * except $list, lists and arrays are mapped to Java compatible runtime types in this case
    * <br> caller_inMessage and caller_outMessage are necessary in case the server requests for a generating a proxy for an object and the connection's message processor is already in charge
    * @param caller_inMessage the source stream for getting the $NetRemoteObject generated OREF 
    * @param caller_outMessage the destination stream for sending the proxy stub section
    * @param iris_classname will use the given iris_classname to map the java object to the iris object thru this iris_classname
    * @param o the java object to map
    * @param type the reflection type for the java object - can be null
    * @param sequenceNumber - the sequencenumber of an in-progress operation or 0 if outside of an interleaved mode
    * @return the oref of the created proxy
    * @throws SQLException
    */
	
   public String registry_map_object_to_oref(InStream caller_inMessage,
		    OutStream caller_outMessage, String iris_classname, Object o, Type type, int sequenceNumber) throws SQLException {
     synchronized (messageCount) {
       caller_outMessage.wire.writeHeader(MESSAGE_JAVA_OBJECT_CREATED);
       caller_outMessage.wire.set(1);
       caller_outMessage.wire.set(iris_classname);
       caller_outMessage.send(sequenceNumber);
       // The reply is matched by the sequence number the request was sent with. An oref of "error"
       // means the next string is the server's message.
       caller_inMessage.readMessage(sequenceNumber);

       String oref = caller_inMessage.wire.getString();
       if (oref!=null && oref.equals("error")) {
         throw new SQLException(caller_inMessage.wire.getString());
       }
       // A new proxy is recorded with its object and type, and its oref is also queued on the
       // pending release list.
       if (oref!=null) {
	       registry_NetRemoteObject_insert(oref, o, type);
	       synchronized (registry_closed_IRISObject) {
	    	 registry_closed_IRISObject.add(oref);
	       }
       }
       return oref;
     }
   }
   
   /**
    * Lookup order: registered Java objects, then live IRISObject references, then a new proxy.
    * Returning an object that already existed queues the oref for release once more. A new proxy
    * is not queued unless creating it fails.
    */
   public final Object registry_map_oref_to_object(String oref) throws SQLException {
	 Object o = null;
	 if (registry_oref_to_object!=null) {
	   o = registry_oref_to_object.get(oref);
	 }
	 boolean createdProxy = false;
	 if (o==null) {
	   WeakReference<IRISObject> o1 = registry_oref_to_irisobject.get(oref);
	   if (o1!=null) {
	     o = o1.get();	   
	   }
	   if (o==null) {
	     try {	     
	       // for unknown oref's we create the proxy stub, for existing oref's we just return the existing instance
           o = new IRISObject(this, oref);
           createdProxy = true;
	     } catch (SQLException ex) {
	       synchronized (registry_closed_IRISObject) {
	    	 registry_closed_IRISObject.add(oref);
	       }
	       throw ex;
	     }
	   }
	 }
	 if (!createdProxy) {
       synchronized (registry_closed_IRISObject) {
    	 registry_closed_IRISObject.add(oref);
       }
	 }
	 return o;
   }
   
	public String registry_NetRemoteObject_IRISObject_get_oref_from_object(Object object) {
	 return registry_NetRemoteObject_IRISObject_get_oref_from_object(object, object.getClass());
	}
   
    /**
     * A match needs both the same object and the same Type, by identity. An IRISObject entry whose
     * referent has been collected never matches.
     */
    public String registry_NetRemoteObject_IRISObject_get_oref_from_object(Object object, Type type) {
      if (registry_oref_to_object!=null) {
	    for (String key : registry_oref_to_object.keySet() ){
		   if ( registry_oref_to_object.get(key)==object && registry_oref_to_type.get(key)==type ) {
			   return key;
	       }
	    }
	  }
	  for (String key : registry_oref_to_irisobject.keySet() ){
		WeakReference<IRISObject> o = registry_oref_to_irisobject.get(key);
		if (o!=null) {
			IRISObject irisObject = o.get();
			if ( irisObject==object ) {
			   return key;
		    }
		}
	  }
	  return null;
    }

	
    public final void closeUnusedIrisObject(ListItem it) throws SQLException
    {
      // Only items typed as an OREF are queued. Other items are ignored.
      if (DBList.isOREF(it.type)) {
    	String oref=DBList.getString(it, connectionInfo.serverLocale);
        synchronized (registry_closed_IRISObject) {
          registry_closed_IRISObject.add(oref);
        }
      }
    }
    
    public final void closeUnusedIrisObject(ListReader reader) throws SQLException
    {
      String oref=reader.getNextOREF();
      if (oref!=null) {
        synchronized (registry_closed_IRISObject) {
          registry_closed_IRISObject.add(oref);
        }
      }      
    }

    
    /**
     * Returns the pending orefs joined with a trailing comma and empties the list. Example: "5@A"
     * and "7@B" give "5@A,7@B,". Returns null when nothing is pending.
     */
    public final String getClosedIrisObjects() {
      // collect pending items in that list
      String returnValue=null;
      synchronized (registry_closed_IRISObject) {  
        if (registry_closed_IRISObject.size()>0) {
		  StringBuilder sbString = new StringBuilder("");
		  for(String oref:registry_closed_IRISObject){
		      sbString.append(oref).append(",");
          }
		  returnValue = sbString.toString();
		  registry_closed_IRISObject.clear();
        }
      }
      return returnValue;
    }
    
    public final String dump_proxy_maps() {
    	String result="NetRemoteObjectMap:";
    	boolean is_first=true;
        for (String key : registry_oref_to_object.keySet() ){
        	String type=registry_NetRemoteObject_get_type_from_oref(key).getTypeName();
        	String hex_string="0x"+Integer.toHexString(registry_oref_to_object.get(key).hashCode());
        	result+=(is_first?"":",")+key+" = "+hex_string+(type==""?"":" as "+type);
        	is_first=false;
        }
    	result+="\nIRISObjectMap:";
        is_first=true;
        for (String key : registry_oref_to_irisobject.keySet() ){
        	String hex_string="0x"+Integer.toHexString(registry_oref_to_irisobject.get(key).get().hashCode());
        	result+=(is_first?"":",")+key+" = "+hex_string;
        	is_first=false;
        }
    	result+="\nPendingReleaseList:";
        is_first=true;
        for (String oref:registry_closed_IRISObject){
        	result+=(is_first?"":",")+oref;
        	is_first=false;
        }
		return result;  	
    }


}
