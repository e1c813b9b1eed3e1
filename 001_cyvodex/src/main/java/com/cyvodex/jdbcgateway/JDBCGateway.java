package com.cyvodex.jdbcgateway;

import com.cyvodex.gateway.GatewayContext;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Session-scoped handle registry over JDBC objects. Callers hold plain int indexes into connList,
 * stmtList and rsList instead of object references. A closed slot is set to null rather than
 * removed, so indexes already handed out stay valid, and the next add reuses the lowest free slot.
 * The error state lives in sqlEx and ex; most methods reset sqlEx on entry and return -1, "" or
 * null on failure, so callers check wasError() or getErrorText() after each call.
 */
public class JDBCGateway {

	List<Connection> connList = new ArrayList<Connection>();
	List<PreparedStatement> stmtList = new ArrayList<PreparedStatement>();
	List<ResultSet> rsList = new ArrayList<ResultSet>();
	/**
	 * Per-connection lists of statement and result set indexes, used by removeConnection to close
	 * dependents. Entries are nulled, not removed, when the dependent closes, so the lists only
	 * grow to the peak count.
	 */
	HashMap<Connection, List<Integer>> connToSt = new HashMap<Connection, List<Integer>>();
	HashMap<Connection, List<Integer>> connToRs = new HashMap<Connection, List<Integer>>();
	/**
	 * Current ResultSet and its metadata per statement. A statement has at most one current
	 * ResultSet here, because addRsToMap closes the previous one before storing a new one.
	 */
	HashMap<PreparedStatement, ResultSet> stToRs = new HashMap<PreparedStatement, ResultSet>();
	HashMap<PreparedStatement, ResultSetMetaData> stToMd = new HashMap<PreparedStatement, ResultSetMetaData>();
	HashMap<PreparedStatement, StreamContainer> stToStrCont = new HashMap<PreparedStatement, StreamContainer>();
	/**
	 * LOB handles are addressed by their position in these lists. Freed positions are nulled and
	 * reused, so a LOB index is only meaningful together with its owning result set or statement.
	 */
	HashMap<ResultSet, List<Object>> rsToLOB = new HashMap<ResultSet, List<Object>>();
	HashMap<PreparedStatement, List<Object>> stToLOB = new HashMap<PreparedStatement, List<Object>>(); // for callable statements with LOB out parameters
	
	/**
	 * sqlEx may hold a chain built with setNextException. setValue, setValueDirect, addBatch and
	 * executeBatch append to it instead of replacing it.
	 */
	SQLException sqlEx = null;
	Exception ex = null;
	boolean isXA = false;
	HashMap<Connection, XAConnection> connToXa = new HashMap<Connection, XAConnection>();
	

	// Get Text for the error accumulated thus far, if any
	public String getErrorText() {
		// Consumes the chain: sqlEx is advanced to null while reading, so a second call returns ""
		// and wasError() turns false afterwards.
		if (sqlEx == null) return "";
		StringBuilder errText = new StringBuilder("Remote JDBC error: ");
		// For example, a chain of "A" then "B" yields "Remote JDBC error: A. B. ".
		do {
		  errText = errText.append(sqlEx.getMessage()).append(". ");
		  sqlEx = sqlEx.getNextException();
		} while (sqlEx != null);
		return errText.toString();
	}
	
	
	// Get as a byte array from a given colum for a current row within given PreparedStatement
    public byte[] getBinary(int sind, int colnum) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSet rs = stToRs.get(pstmt);
		    return rs.getBytes(colnum);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return null;	
    	}
    }

	
	// Get as a String from a given colum for a current row within given PreparedStatement
    public String getString(int sind, int colnum) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSet rs = stToRs.get(pstmt);
		    return rs.getString(colnum);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return "";	
    	}
    }
	
    
	// Get as a byte array from a given parameter for the executed CallableStatement
    public byte[] stgetBinary(int sind, int colnum) {
    	sqlEx = null;
    	try {
		    CallableStatement pstmt = (CallableStatement)stmtList.get(sind);
		    return pstmt.getBytes(colnum);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return null;	
    	}
    }
    
	// Get as a String from a given parameter for the executed CallableStatement
    public String stgetString(int sind, int colnum) {
    	sqlEx = null;
    	try {
		    CallableStatement pstmt = (CallableStatement)stmtList.get(sind);
		    return pstmt.getString(colnum);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return "";	
    	}
    }
    
	// Get as a Date from a given parameter for the executed CallableStatement
    public String stgetDate(int sind, int colnum) {
    	sqlEx = null;
    	try {
		    CallableStatement pstmt = (CallableStatement)stmtList.get(sind);
		    Date dt = pstmt.getDate(colnum);
		    return (dt == null) ? null : dt.toString();
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return "";	
    	}
    }
    
	// Get as a Time from a given parameter for the executed CallableStatement
    public String stgetTime(int sind, int colnum) {
    	sqlEx = null;
    	try {
		    CallableStatement pstmt = (CallableStatement)stmtList.get(sind);
		    Time tm = pstmt.getTime(colnum);
		    return (tm == null) ? null : tm.toString();
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return "";	
    	}
    }

	// Get as a TimeStamp from a given parameter for the executed CallableStatement
    public String stgetTimestamp(int sind, int colnum) {
    	sqlEx = null;
    	try {
		    CallableStatement pstmt = (CallableStatement)stmtList.get(sind);
		    Timestamp ts = pstmt.getTimestamp(colnum);
		    return (ts == null) ? null : ts.toString();
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return "";	
    	}
    }
    
    
    // Set Parameter value as String
	public int setString(int sind, int parnum, String s) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    pstmt.setString(parnum, s);
		    return 0;
    	}
      	catch (SQLException ex) {
      	   sqlEx = ex;
      	   return -1;	
      	}
	}
	
	
	// Set Parameter value as byte array
	public int setValueBinary(int sind, int parnum, byte[] ba) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    // A null array is bound as SQL NULL typed BINARY rather than passed to setBytes.
		    if (ba == null) {
		    	pstmt.setNull(parnum, java.sql.Types.BINARY);
		    }
		    else {
		       pstmt.setBytes(parnum, ba);
		    }
		    return 0;
    	}
      	catch (Throwable ex) {
      	   if (ex instanceof SQLException) {
      	      sqlEx = (SQLException) ex;
      	   }
      	   return -1;	
      	}	
	}
	
	
	/**
	 * Binds a value sent as a string. The driver's declared parameter type is tried first, and the
	 * caller's type is the fallback. sqlEx is not reset on entry, so per-parameter failures
	 * accumulate into one chain while a row is being bound.
	 */
	public int setValue(int sind, int parnum, String s, int sqlType) {
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    int normType = normalize(sqlType);
		    // if driver metadata exists, it should have priority
		    try {
		       // Any failure here, including a driver that cannot describe parameters or a parse
		       // error for the driver's type, falls through to the caller's type. A failure in the
		       // fallback propagates to the outer handler.
		       ParameterMetaData pmd = pstmt.getParameterMetaData();
			   int ptype = pmd.getParameterType(parnum);
			   setAsType(pstmt, parnum, s, ptype);
		    }
		    catch (Throwable e) {
		       setAsType(pstmt, parnum, s, normType);
		    }
		    return 0;
    	}
      	catch (Throwable ex) {
      	   if (ex instanceof SQLException) {
      		   // if there is already an error, chain this one to it
      		   if (sqlEx != null) {
      			   sqlEx.setNextException((SQLException)ex);
      		   }
      		  else {
      		     sqlEx = (SQLException) ex;
      		  }
      	   }
      	   else if (ex instanceof Exception) {
      		   if (sqlEx != null) {
      			  sqlEx.setNextException(new SQLException(ex.getClass().getSimpleName()+": "+ex.getMessage()));
      		   }
      		   else {
      		      sqlEx = new SQLException(ex.getClass().getSimpleName()+": "+ex.getMessage());
      		   }
      	   }
      	   return -1;	
      	}		
	}
	
	
	// setValueDirect is like setValue but tries the passed type before the driver metadata
	public int setValueDirect(int sind, int parnum, String s, int sqlType) {
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    int normType = normalize(sqlType);
		    // the passed type has priority, driver metadata is the fallback
		    try {
			   setAsType(pstmt, parnum, s, normType);
		    }
		    catch (Throwable e) {
		       ParameterMetaData pmd = pstmt.getParameterMetaData();
		       int ptype = pmd.getParameterType(parnum);
		       setAsType(pstmt, parnum, s, ptype);
		    }
		    return 0;
    	}
      	catch (Throwable ex) {
      	   if (ex instanceof SQLException) {
      		   // if there is already an error, chain this one to it
      		   if (sqlEx != null) {
      			   sqlEx.setNextException((SQLException)ex);
      		   }
     		  else {
     		     sqlEx = (SQLException) ex;
     		  }
      	   }
      	   else if (ex instanceof Exception) {
      		   if (sqlEx != null) {
      			  sqlEx.setNextException(new SQLException(ex.getClass().getSimpleName()+": "+ex.getMessage()));
      		   }
      		   else {
      		      sqlEx = new SQLException(ex.getClass().getSimpleName()+": "+ex.getMessage());
      		   }
      	   }
      	   return -1;	
      	}			
	}
	
	
	// normalize the passed SQL parameter type into one of the standard JDBC types
	private int normalize(int sqlType) {
		int normalized = sqlType;
		switch (sqlType) {
		// type codes 9, 10 and 11 map to JDBC DATE, TIME and TIMESTAMP
		case 9:
			normalized = java.sql.Types.DATE;
			break;
		case 10:
			normalized = java.sql.Types.TIME;
			break;
		case 11:
			normalized = java.sql.Types.TIMESTAMP;
			break;
		}
		return normalized;
	}
	
	// set parameter value of a given SQL type
	private void setAsType(PreparedStatement pstmt, int parnum, String s, int sqlType) throws Throwable {
		// A null string becomes SQL NULL of the chosen type, before any parsing takes place.
		if (s == null) {
			pstmt.setNull(parnum, sqlType);
			return;
		}
	    switch (sqlType) {
	    case java.sql.Types.BIT:
	    case java.sql.Types.BOOLEAN:
	    	// For BIT and BOOLEAN, only "" and "0" are false. Any other text, including "false",
	    	// binds true.
	    	boolean asBool = true;
	    	if (s.equals("") || s.equals("0")) asBool = false;
	         pstmt.setBoolean(parnum, asBool);
	         break;
	    case java.sql.Types.BIGINT:
	         // Integer parsers throw NumberFormatException on decimals or out-of-range text. For
	         // example, "40000" overflows SMALLINT. The callers treat that as a failed attempt.
	         pstmt.setLong(parnum, Long.parseLong(s));
	         break;
	    case java.sql.Types.DECIMAL:
	    case java.sql.Types.NUMERIC:
	         pstmt.setBigDecimal(parnum, new BigDecimal(s));
	         break;
	    case java.sql.Types.INTEGER:
	         pstmt.setInt(parnum, Integer.parseInt(s));
	         break;
	    case java.sql.Types.SMALLINT:
	         pstmt.setShort(parnum, Short.parseShort(s));
	         break;
	    case java.sql.Types.FLOAT:
	    	pstmt.setFloat(parnum, Float.parseFloat(s));
	    	break;
	    case java.sql.Types.DOUBLE: 
	    	pstmt.setDouble(parnum, Double.parseDouble(s));
	    	break;	    	
	    case java.sql.Types.DATE:          
	        // Only the first 10 characters are used, so "2020-01-02 10:00:00" binds the date part
	        // alone. A shorter string throws StringIndexOutOfBoundsException.
	        pstmt.setDate(parnum, Date.valueOf(s.substring(0,10)));
	        break;
	    case java.sql.Types.TIME:
	        // Time.valueOf and Timestamp.valueOf require the JDBC escape formats hh:mm:ss and
	        // yyyy-mm-dd hh:mm:ss[.f...]; other text throws IllegalArgumentException.
	        pstmt.setTime(parnum, Time.valueOf(s));
	        break;
	    case java.sql.Types.TIMESTAMP:
            pstmt.setTimestamp(parnum, Timestamp.valueOf(s));
            break;	    	
	    // Type code 999 is passed through to setObject unchanged. No mapping to a standard type
	    // is applied.
	    case 999:
	        pstmt.setObject(parnum, s, 999);
	        break;	    	
	    // Unlisted types, including character types, are bound as plain strings, which leaves the
	    // conversion to the driver.
	    default:
	        pstmt.setString(parnum, s);
	        break;
	    }			
	}
	
	
	// Register Output Parameter
	public int registerOutParameter(int sind, int parnum, int sqlType) {
	  	sqlEx = null;
	  	// 0 is not a type the driver is given. It is taken to mean VARCHAR.
	  	if (sqlType == 0) sqlType = java.sql.Types.VARCHAR;
    	try {
		    CallableStatement pstmt = (CallableStatement)stmtList.get(sind);
		    pstmt.registerOutParameter(parnum, sqlType);
		    return 0;
    	}
      	catch (SQLException ex) {
      	   sqlEx = ex;
      	   return -1;	
      	}			
	}
	
	
	// was there an uncleared SQL error?
	public boolean wasError() {
		return (sqlEx != null) ? true : false;
	}

	public boolean isXA() {
		return isXA;
	}
	
	// go to next row of result set, returns true if there is a next row, and false otherwise
    public boolean next(int sind) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSet rs = stToRs.get(pstmt);
		    return rs.next();
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return false;	
    	}
    }
    
    
    // is there a next row for a PreparedStatement as a result set
    public boolean cnext(int rind) {
    	sqlEx = null;
    	try {
		    ResultSet rs = rsList.get(rind);
		    return rs.next();
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return false;	
    	}
    }
    
    
    // Get as a String from a given colum for a current row for a PreparedStatement as a result set
    public String cgetString(int rind, int colnum) {
    	sqlEx = null;
    	try {
	    	ResultSet rs = rsList.get(rind);
	        return rs.getString(colnum);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return "";	
    	}
    }
    
    
    // Get column as BLOB from a given colum for a current row for a PreparedStatement as a result set
    public int cgetBLOB(int rind, int colnum) {
    	sqlEx = null;
    	try {
	    	ResultSet rs = rsList.get(rind);
	        Blob bl = rs.getBlob(colnum);
	        // A null LOB returns -1, the same value as an error. Callers must check wasError() to
	        // tell the two apart.
	        if (bl == null) return -1;
	        return addLOBToMap(bl, rs);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return -1;	
    	}
    }
    
    
    // Get column as BLOB from a given colum for a current row within given prepared statement for a PreparedStatement as a result set
    public int getBLOB(int sind, int colnum) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSet rs = stToRs.get(pstmt);
	        Blob bl = rs.getBlob(colnum);
	        if (bl == null) return -1;
	        return addLOBToMap(bl, rs);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return -1;	
    	}
    }
    
    
    // Get column as CLOB from a given colum for a current row within given prepared statement for a PreparedStatement as a result set
    public int getCLOB(int sind, int colnum) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSet rs = stToRs.get(pstmt);
		    Clob bl = rs.getClob(colnum);
	        if (bl == null) return -1;
	        return addLOBToMap(bl, rs);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return -1;	
    	}
    }
    
 
    // Get parameter of a stored procedure as CLOB 
    public int getArgCLOB(int sind, int colnum) {
    	sqlEx = null;
    	try {
		    CallableStatement pstmt = (CallableStatement)stmtList.get(sind);
		    Clob bl = pstmt.getClob(colnum);
	        // Unlike the other LOB getters, a null CLOB output parameter returns -2, which keeps
	        // it distinct from the -1 error result.
	        if (bl == null) return -2;
	        return addStLOBToMap(bl, pstmt);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return -1;	
    	}
    }
    
    
    // Get parameter of a stored procedure as BLOB
    public int getArgBLOB(int sind, int colnum) {
    	sqlEx = null;
    	try {
		    CallableStatement pstmt = (CallableStatement)stmtList.get(sind);
		    Blob bl = pstmt.getBlob(colnum);
	        if (bl == null) return -1;
	        return addStLOBToMap(bl, pstmt);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return -1;	
    	}
    }
    
    
    // Get binary from a given LOB from a given colum for a current row for a PreparedStatement as a result set
    public byte[] cgetBLOBBytes(int rind, int bind, long pos, int len) {
    	sqlEx = null;
    	try {
	    	ResultSet rs = rsList.get(rind);
	    	List<Object> al = rsToLOB.get(rs);
	        Blob bl = (Blob)al.get(bind);
	        if (bl == null) return null;
	        return bl.getBytes(pos, len);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return null;	
    	}
    }
    
    
    // Get characters from a given LOB from a given colum for a current row for a PreparedStatement as a result set
    public String cgetCLOBSubstr(int rind, int bind, long pos, int len) {
    	sqlEx = null;
    	try {
	    	ResultSet rs = rsList.get(rind);
	    	List<Object> al = rsToLOB.get(rs);
	    	Clob bl = (Clob)al.get(bind);
	        if (bl == null) return null;
	        return bl.getSubString(pos, len);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return null;	
    	}
    }
    
    
    // Get binary from a given LOB of a prepared statement with a current result set
    public byte[] getBLOBBytes(int sind, int bind, long pos, int len) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSet rs = stToRs.get(pstmt);
	    	List<Object> al = rsToLOB.get(rs);
	        Blob bl = (Blob)al.get(bind);
	        if (bl == null) return null;
	        byte[] bb = bl.getBytes(pos, len);
	        // A zero-length read is reported as null, the same value as a missing LOB, so an empty
	        // read tells the caller it has reached the end.
	        if (bb == null) return null;
	        if (bb.length == 0) return null;
	        return bb;
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return null;	
    	}
    }
    
    
    // Get binary from a given LOB of an executed CallableStatement
    public byte[] getArgBLOBBytes(int sind, int bind, long pos, int len) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
	    	List<Object> al = stToLOB.get(pstmt);
	        Blob bl = (Blob)al.get(bind);
	        if (bl == null) return null;
	        byte[] bb = bl.getBytes(pos, len);
	        if (bb == null) return null;
	        if (bb.length == 0) return null;
	        return bb;
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return null;	
    	}
    }
    
    
    // Get characters from a given LOB of a prepared statement with a current result set
    public String getCLOBSubstr(int sind, int bind, long pos, int len) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSet rs = stToRs.get(pstmt);
	    	List<Object> al = rsToLOB.get(rs);
	        Clob bl = (Clob)al.get(bind);
	        if (bl == null) return null;
	        // Clamps reads that run past the end. For example, with length 10, pos 8 and len 5, 11
	        // < 13, so the read becomes getSubString(8, 3) and returns characters 8 to 10.
	        if (bl.length() + (long)1 >= pos + len) {
	        	  return bl.getSubString(pos, len);
	        }
	        else {
	        	// With pos past the end, for example pos 11 on length 10, the computed count is 0.
	        	// That yields an empty string, which is returned as null.
	        	String s = bl.getSubString(pos, (int)(bl.length()-pos+1));
		        if (s == null) return null;
		        if (s.length() == 0) return null;
		        return s;
	        }
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return null;	
    	}
    }
    
    
    // Get characters from a given LOB of an executed CallableStatement
    public String getArgCLOBSubstr(int sind, int bind, long pos, int len) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
	    	List<Object> al = stToLOB.get(pstmt);
	        Clob bl = (Clob)al.get(bind);
	        if (bl == null) return null;
	        if (bl.length() + (long)1 >= pos + len) {
      	        return bl.getSubString(pos, len);
            }
            else {
            	String s = bl.getSubString(pos, (int)(bl.length()-pos+1));
    	        // Unlike getCLOBSubstr, there is no null check on s before length() is called.
    	        if (s.length() == 0) return null;
    	        else return s;
            }
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return null;	
    	}
    }
    
    
    // Get column as CLOB from a given colum for a current row for a PreparedStatement as a result set
    public int cgetCLOB(int rind, int colnum) {
    	sqlEx = null;
    	try {
	    	ResultSet rs = rsList.get(rind);
		    Clob bl = rs.getClob(colnum);
	        if (bl == null) return -1;
	        return addLOBToMap(bl, rs);
    	}
    	catch (SQLException ex) {
    	   sqlEx = ex;
    	   return -1;	
    	}
    }
    
    
    // return current ResultSet
    public ResultSet getRS(int sind) {
    	// This method records failures in ex, not sqlEx, so wasError() does not see them.
    	ex = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    return stToRs.get(pstmt);
	    }
     	catch (Exception fault) {
     	   ex = fault;
     	   return null;	
        }
    }
    
    
    // execute the update or delete statement and return an error if it occurred
    public int execUpdate(int sind) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    return pstmt.executeUpdate();
    	}
      	catch (SQLException ex) {
      	   sqlEx = ex;
      	   return -1;	
      	}
    }
    
    
    // Get an update count for the last executed prepared statement
    public int getUpdateCount(int sind) {
    	sqlEx = null;
    	try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    return pstmt.getUpdateCount();
    	}
      	catch (SQLException ex) {
      	   sqlEx = ex;
      	   return -1;	
      	}
    }    

    
    // Create a new connection
	public int connect(String classname, String connString, String user, String pwd) {
		int rs = -1;
		sqlEx = null;
		try {
			// This is a JVM-wide DriverManager setting of 30 seconds, so it affects every
			// connection made through DriverManager in the process.
			DriverManager.setLoginTimeout(30);			
			if (classname == null) {
				Connection c = DriverManager.getConnection(connString, user, pwd);
			    if (c == null) return rs;
		        rs = addConnection(c);
			    return rs;
			}
		    else if (!classname.startsWith("driver:")) {
		    	throw new SQLException("Invalid classname parameter");
		    }
		    else {
		    	String driverName = classname.substring(7);
		    	Class<?> driverClass = Class.forName(driverName, true, GatewayContext.getClassLoader());
		    	// Class.newInstance rethrows any checked exception of the constructor. Every
		    	// failure here is caught below and wrapped in an SQLException.
		    	Driver driver = (Driver)driverClass.newInstance();
		    	Properties properties = new Properties();
		    	// Properties.setProperty throws NullPointerException on a null user or pwd, which
		    	// ends up reported as a connection error.
		    	properties.setProperty("user", user);
	            properties.setProperty("password", pwd);
	            // Driver.connect returns null when the driver does not accept the URL. That yields
	            // -1 with no error recorded.
	            Connection c = driver.connect(connString, properties);
				if (c != null) {
			        rs = addConnection(c);
			        return rs;
				} 
				else {
					return rs;
				}
		    }
  	    }
    	catch (Exception ex) {
    	   sqlEx = new SQLException(ex);
    	}
		return rs;
	}

	
	// Create a new XA connection, data source properties are set through its setter methods
	public int connectXA(String dsName, String stringInfo) {
		int rs = -1;
		sqlEx = null;
		try {
		    Class<?> dsClass = Class.forName(dsName, true, GatewayContext.getClassLoader());
		    XADataSource ds = (XADataSource)dsClass.newInstance();
		    String key, val, methodName;
		    Class<?>[] partypes = new Class[1];
		    Method meth;
		    StringTokenizer st = new StringTokenizer(stringInfo, ";");
		    while (st.hasMoreTokens()) {
		    	String token = st.nextToken();
		    	// Only the first '=' splits the token, so a value may itself contain '='. A ';'
		    	// inside a value is not supported here.
		    	if (token.indexOf('=') != -1) {
		    		key = token.substring(0, token.indexOf('='));
		    		val = token.substring(token.indexOf('=')+1);
		    		methodName = "set"+key;
		    		meth = null;
		    		Object[] arglist = new Object[1];		    		
		    		//case of methods with String argument
		    		try {
		    		   partypes[0] = String.class;
		    		   meth = dsClass.getMethod(methodName, partypes);
		    		   arglist[0] = new String(val);
		    		}
		    		catch (NoSuchMethodException nmex) {
		    		   //case of methods with int argument
		    		   partypes[0] = Integer.TYPE;
		    		   meth = dsClass.getMethod(methodName, partypes);
		    		   // Integer(val) throws NumberFormatException for non-numeric text. That
		    		   // aborts the whole connect, as does a key with neither setter.
		    		   arglist[0] = new Integer(val);
		    		}		    		
		    		meth.invoke(ds, arglist);
		    	}
		    }
		    // create connection and obtain a usual JDBC wrapper
            XAConnection xac1 = ds.getXAConnection();
		    // The plain Connection is handed out. The XAConnection is kept in connToXa so it is
		    // closed with it, and autocommit is turned off so that work is committed explicitly.
		    Connection c = xac1.getConnection();
	        c.setAutoCommit(false);
	        connToXa.put(c, xac1);
		    rs = addConnection(c);		    
		}
        catch (Exception fault) {
     	   sqlEx = new SQLException(fault);
         }
		return rs;
	}
	
	
	// Create a new connection with Properties object for the extended connection parameters specified in stringInfo		
	public int connectWithPropString(String classname, String connString, String stringInfo) {
		int rs = -1;
		sqlEx = null;
		try {
			Properties prop = new Properties();
		    String key, val;
		    StringTokenizer st = new StringTokenizer(stringInfo, ";");
		    while (st.hasMoreTokens()) {
		    	String token = st.nextToken();
		    	if (token.indexOf('=') != -1) {
		    		key = token.substring(0, token.indexOf('='));
		    		val = token.substring(token.indexOf('=')+1);
		    		// special treatment of the password with ; inside it: the rest of the string belongs to it
		    		if (key.equals("password")) {
		    			while (st.hasMoreTokens()) {
		    				val += ";" + st.nextToken();
		    			}
		    		}
		    		prop.put(key, val);
		    	}
		    }
			DriverManager.setLoginTimeout(30);			
			if (classname == null) {
				Connection c = DriverManager.getConnection(connString, prop);
			    if (c == null) return rs;
		        rs = addConnection(c);
			    return rs;
			}
		    else if (!classname.startsWith("driver:")) {
		    	throw new SQLException("Invalid classname parameter");
		    }
		    else {
		    	String driverName = classname.substring(7);
		    	Class<?> driverClass = Class.forName(driverName, true, GatewayContext.getClassLoader());
		    	Driver driver = (Driver)driverClass.newInstance();
		
		    	Connection c = driver.connect(connString, prop);
				if (c != null) {
			        rs = addConnection(c);
			        return rs;
				} 
				else {
					return rs;
				}
		    }
  	    }
    	catch (Exception ex) {
    	   sqlEx = new SQLException(ex);
    	}
		return rs;
	}
	
	
	// Create and save a ResultSet and return an error if it occurred
	public int execQuery(int sind) {
		sqlEx = null;
		try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    // addRsToMap closes and unregisters the statement's previous ResultSet before storing
		    // this one. The metadata is stored per statement, so that the column getters work from
		    // the stored metadata.
		    ResultSet rs = pstmt.executeQuery();
		    addRsToMap(pstmt, rs);
		    // get and save ResultSet MetaData
            ResultSetMetaData md = rs.getMetaData();
            addMdToMap(pstmt, md);		    
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
		return 0;
	}
	
	
	// retrieve and save autogenerated keys for the previous update statement and return an error if it occurred
	public int getGeneratedKeys(int sind) {
		sqlEx = null;
		try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    // The statement must have been prepared with prepareStatementGK for the driver to
		    // return keys.
		    ResultSet rs = pstmt.getGeneratedKeys();
		    addRsToMap(pstmt, rs);
		    // get and save ResultSet MetaData
            ResultSetMetaData md = rs.getMetaData();
            addMdToMap(pstmt, md);		    
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
		return 0;
	}
	
	
	// retrieve and save result set metadata
	public int getPreparedStatementMetaData(int sind) {
		sqlEx = null;
		try {
			PreparedStatement pstmt = stmtList.get(sind);
            // Describes the result columns before execution. Some drivers return null here, and
            // the column getters then throw NullPointerException.
            ResultSetMetaData md = pstmt.getMetaData();
            addMdToMap(pstmt, md);		    
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
		return 0;
	}
	
	
	// Initialize StreamContainer and return an error if it occurred
	public int initStrCont(int sind) {
		sqlEx = null;
		try {
			PreparedStatement pstmt = stmtList.get(sind);
			StreamContainer sc = new StreamContainer();
		    stToStrCont.put(pstmt, sc);
		}
	    catch (Exception ex) {
	       return -1;
	    }
		return 0;
	}
	
	
	// Set binary stream from container for a parameter of Blob/LongVarbinary type as a bytearray
	public int setBinaryStream(int sind, int ind) {
		sqlEx = null;
		try {
			PreparedStatement pstmt = stmtList.get(sind);
			StreamContainer sc = stToStrCont.get(pstmt);
			int len = sc.getBinaryLength();
			// An empty container binds SQL NULL rather than a zero-length stream.
			if (len == 0) {
				pstmt.setNull(ind, java.sql.Types.LONGVARBINARY);
				return 0;
			}
			pstmt.setBinaryStream(ind,  sc.getInputStream(), len);
		}
		catch (Exception ex) {
	      if (ex instanceof SQLException) {
	      	  sqlEx = (SQLException) ex;
	      }			
		  return -1;
		}
		return 0;
	}
	
	
	// Set character stream from container for a parameter of CLOB type as a String
	public int setCharacterStream(int sind, int ind) {
		sqlEx = null;
		try {
			PreparedStatement pstmt = stmtList.get(sind);
			StreamContainer sc = stToStrCont.get(pstmt);
			int len = sc.getStrLength();
			if (len == 0) {
				// The typed null variable selects the setClob(int, Clob) overload, so that a null
				// CLOB is bound.
				Clob clob = null;
				pstmt.setClob(ind, clob);
				return 0;
			}
			pstmt.setCharacterStream(ind,  sc.getReader(), len);
		}
		catch (Exception ex) {
	      if (ex instanceof SQLException) {
	      	  sqlEx = (SQLException) ex;
	      }			
		  return -1;
		}
		return 0;
	}
	
	
	// add portion of bytes to StreamContainer
	public int addBytes(int sind, byte[] b) {
		sqlEx = null;
		try {
			PreparedStatement pstmt = stmtList.get(sind);
			StreamContainer sc = stToStrCont.get(pstmt);
			return sc.addBytes(b);
		}
	    catch (Exception ex) {
	       return -1;
	    }
	}
	
	
	// add portion of String to StreamContainer
	public int addString(int sind, String s) {
		sqlEx = null;
		try {
			PreparedStatement pstmt = stmtList.get(sind);
			StreamContainer sc = stToStrCont.get(pstmt);
			return sc.addString(s);
		}
	    catch (Exception ex) {
	       return -1;
	    }
	}
	
	
	// Remove StreamContainer and return an error if it occurred
	public int rmStrCont(int sind) {
		sqlEx = null;
		try {
			PreparedStatement pstmt = stmtList.get(sind);
            stToStrCont.remove(pstmt);
		}
		catch (Exception ex) {
		   return -1;
		}
		return 0;
	}

	
	
	// get next ResultSet of a multiple-ResultSet statement and return an error if it occurred, 
	public int getResultSet(int sind) {
		sqlEx = null;
		try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSet rs = stToRs.get(pstmt);
		    // The current ResultSet is closed and its slot freed before the driver is asked for
		    // the next one. The caller should call getMoreResults first. This method does not
		    // advance.
		    if (rs != null) {
		    	rs.close();
		    	stToRs.remove(pstmt);
		    	int rind = rsList.indexOf(rs);
		    	if (rind != -1) {
		    		removeResultSet(rind);
		    		// removeResultSet already nulls the slot, so this is a second null set on the
		    		// same entry.
		    		rsList.set(rind, null);
		    	}
			}			
		    rs = pstmt.getResultSet();
		    // No further ResultSet yields -1 without an error, while the old one has already been
		    // released.
		    if (rs == null) return -1;
		    addRsToMap(pstmt, rs);
		    // get and save ResultSet MetaData
            ResultSetMetaData md = rs.getMetaData();
            addMdToMap(pstmt, md);		    
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
		return 0;
	}	

	
	// get as result set a parameter of CallableStatement and return an error if it occurred, 
	public int getArgResultSet(int sind, int colnum) {
		sqlEx = null;
		try {
			CallableStatement pstmt = (CallableStatement)stmtList.get(sind);
		    // Valid when the driver returns the output parameter as a ResultSet, as cursor types
		    // do. Anything else throws ClassCastException, which is not caught.
		    ResultSet rs = (ResultSet)pstmt.getObject(colnum);
		    addRsToMap(pstmt, rs);
		    // get and save ResultSet MetaData
            ResultSetMetaData md = rs.getMetaData();
            addMdToMap(pstmt, md);		    
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
		return 0;
	}	

	
	// indicate if there are more ResultSets if the statement was resulting in multiple ResultSets
	public int getMoreResults(int sind) {
		sqlEx = null;
		try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    boolean rc = pstmt.getMoreResults();
		    if (rc == true) return 1;
		    else return 0;
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}	

	
	// Execute prepared Statement 
	public int execute(int sind) {
		// A negative index, as returned by a failed prepare, is passed back unchanged without
		// touching sqlEx.
		if (sind < 0) return sind; 
		sqlEx = null;
		try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    boolean rc = pstmt.execute();
		    if (rc == false) return 0;
		    else return 1;
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}
	
	
	// Add batch for a Prepared Statement 
	public boolean addBatch(int sind) {
		if (sind < 0) return false;
		try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    pstmt.addBatch();
		    return true;
		} 
		catch (SQLException ex) {
		   if (sqlEx != null) sqlEx.setNextException(ex);
		   else sqlEx = ex;
		   return false;
		}
	}
	
	
	// Execute a batch for a Prepared Statement 
	public int[] executeBatch(int sind) {
		if (sind < 0) return null;
		try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    return pstmt.executeBatch();
		} 
		catch (BatchUpdateException ex) {
			   if (sqlEx != null) sqlEx.setNextException(ex);
			   else sqlEx = ex;
			   return ex.getUpdateCounts();
		}		
		catch (SQLException ex) {
		   if (sqlEx != null) sqlEx.setNextException(ex);
		   else sqlEx = ex;
		   return null;
		}
	}	
	
	
	// Get DatabaseMetaData catalog details from ResultSet
	//getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) 
	public int getTables(int connIndex, String catalog, String schema, String table, String[] types) {
		sqlEx = null;
		try {
			Connection connection = connList.get(connIndex);
			DatabaseMetaData dbmd = connection.getMetaData();
			ResultSet resultSet = dbmd.getTables(catalog, schema, table, types);
			// The metadata ResultSet goes into rsList and is tracked on the connection rather than
			// a statement. The returned index is for the c-prefixed getters and removeResultSet.
			return addResultSet(resultSet, connection);
		} 
		catch (SQLException ex) {
			   sqlEx = ex;
			   return -1;
		}
	}


	//getExportedKeys(String catalog, String schema, String table)
	public int getExportedKeys(int connIndex, String catalog, String schema, String table) {
		sqlEx = null;
		try {
			Connection connection = connList.get(connIndex);
			DatabaseMetaData dbmd = connection.getMetaData();
			ResultSet resultSet = dbmd.getExportedKeys(catalog, schema, table);
			return addResultSet(resultSet, connection);
		} 
		catch (SQLException ex) {
			   sqlEx = ex;
			   return -1;
		}
	}


	//getImportedKeys(String catalog, String schema, String table)
	public int getImportedKeys(int connIndex, String catalog, String schema, String table) {
		sqlEx = null;
		try {
			Connection connection = connList.get(connIndex);
			DatabaseMetaData dbmd = connection.getMetaData();
			ResultSet resultSet = dbmd.getImportedKeys(catalog, schema, table);
			return addResultSet(resultSet, connection);
		} 
		catch (SQLException ex) {
			   sqlEx = ex;
			   return -1;
		}
	}


	//getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
	public int getIndexInfo(int connIndex, String catalog, String schema, String table, boolean unique, boolean approximate) {
		sqlEx = null;
		try {
			Connection connection = connList.get(connIndex);
			DatabaseMetaData dbmd = connection.getMetaData();
			ResultSet resultSet = dbmd.getIndexInfo(catalog, schema, table, unique, approximate);
			return addResultSet(resultSet, connection);
		} 
		catch (SQLException ex) {
			   sqlEx = ex;
			   return -1;
		}
	}


	//getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)
	public int getCrossReference(int connIndex, String catalog, String schema, String table, String fcatalog, String fschema, String ftable) {
		sqlEx = null;
		try {
			Connection connection = connList.get(connIndex);
			DatabaseMetaData dbmd = connection.getMetaData();
			ResultSet resultSet = dbmd.getCrossReference(catalog, schema, table, fcatalog, fschema, ftable);
			return addResultSet(resultSet, connection);
		} 
		catch (SQLException ex) {
			   sqlEx = ex;
			   return -1;
		}
	}


	//getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) 
	public int getColumns(int connIndex, String catalog, String schema, String table, String name) {
		sqlEx = null;
		try {
			Connection connection = connList.get(connIndex);
			DatabaseMetaData dbmd = connection.getMetaData();
			ResultSet resultSet = dbmd.getColumns(catalog, schema, table, name);
			return addResultSet(resultSet, connection);
		} 
		catch (SQLException ex) {
			   sqlEx = ex;
			   return -1;
		}
	}


	//getPrimaryKeys(String catalog, String schema, String table) throws SQLException
	public int getPrimaryKeys(int connIndex, String catalog, String schema, String table) {
		sqlEx = null;
		try {
			Connection connection = connList.get(connIndex);
			DatabaseMetaData dbmd = connection.getMetaData();
			ResultSet resultSet = dbmd.getPrimaryKeys(catalog, schema, table);
			return addResultSet(resultSet, connection);
		} 
		catch (SQLException ex) {
			   sqlEx = ex;
			   return -1;
		}
	}


	//getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)
	public int getProcedureColumns(int connIndex, String catalog, String schema, String proc, String name) {
		sqlEx = null;
		try {
			Connection connection = connList.get(connIndex);
			DatabaseMetaData dbmd = connection.getMetaData();
			ResultSet resultSet = dbmd.getProcedureColumns(catalog, schema, proc, name);
			return addResultSet(resultSet, connection);
		} 
		catch (SQLException ex) {
			   sqlEx = ex;
			   return -1;
		}
	}


	//getProcedures(String catalog, String schemaPattern, String procedureNamePattern) 
	public int getProcedures(int connIndex, String catalog, String schema, String name) {
		sqlEx = null;
		try {
			Connection connection = connList.get(connIndex);
			DatabaseMetaData dbmd = connection.getMetaData();
			ResultSet resultSet = dbmd.getProcedures(catalog, schema, name);
			return addResultSet(resultSet, connection);
		} 
		catch (SQLException ex) {
			   sqlEx = ex;
			   return -1;
		}
	}
	
	
	// Get column count for a given PreparedStatement with a currently open ResultSet
	public int columnCount(int sind) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    // The stored metadata comes from the latest execQuery, getResultSet, getGeneratedKeys,
		    // getArgResultSet or getPreparedStatementMetaData. If none was stored, md is null and
		    // the NullPointerException is not caught.
		    ResultSetMetaData md = stToMd.get(pstmt);
            return md.getColumnCount();
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return -1;
        }		
	}
	    
	
	// Get column type for a given PreparedStatement with a currently open ResultSet, represented as numeric according to JDBC
	public int getColumnType(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
            return md.getColumnType(column);
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return -1;
        }		
	}
	
	 // Get Column Type Name
	 public String getColumnTypeName(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
            return md.getColumnTypeName(column);
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return "";
        }		
	}

	 
	// Get Column Precision
	public int getPrecision(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
            return md.getPrecision(column);
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return -1;
        }		
	}
	 
		
	// Get Column Scale
	public int getScale(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
            return md.getScale(column);
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return -1;
        }				
	}

		
	// Get Column Display Size
	public int getColumnDisplaySize(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
            return md.getColumnDisplaySize(column);
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return -1;
        }				
	}

		
	// Is Column Currency
	public int isCurrency(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
		    if (!md.isCurrency(column)) return 0;
		    else  return 1;
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return -1;
        }				
	}

		
	// Is Column Nullable
	public int isNullable(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
            // This returns the driver's JDBC nullability code (columnNoNulls, columnNullable or
            // columnNullableUnknown), not a 0/1 flag.
            return md.isNullable(column);
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return -1;
        }				
	}

		
	// Is Column AutoIncrement
	public int isAutoIncrement(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
		    if (!md.isAutoIncrement(column)) return 0;
		    else  return 1;
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return -1;
        }				
	}

		
	// Is Column Case Sensitive
	public int isCaseSensitive(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
		    if (!md.isCaseSensitive(column)) return 0;
		    else  return 1;
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return -1;
        }				
	}

		
	// Is Column Read Only
	public int isReadOnly(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
		    if (!md.isReadOnly(column)) return 0;
		    else  return 1;
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return -1;
        }				
	}

	// Get column name
	public String getColumnName(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
            return md.getColumnName(column);
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return "";
        }						
	}

	
	// Get column type name
	public String columnTypeName(int sind, int column) {
		sqlEx = null;
		try { 
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSetMetaData md = stToMd.get(pstmt);
            return md.getColumnTypeName(column);
		}
        catch (SQLException ex) {
        	   sqlEx = ex;
        	   return "";
        }						
	}
	
	
	// close statement
	public int removeStatement(int sind) {
		try {
			sqlEx = null;
			PreparedStatement pstmt = stmtList.get(sind);
			if (pstmt instanceof CallableStatement) {
				removeAllArgLOBs(sind);
			}
			ResultSet rs = stToRs.get(pstmt);
			try {
				if (rs != null) {
					int rind = rsList.indexOf(rs);
					// removeResultSet closes rs and drops its LOBs. rs.close() below then runs a
					// second time on the same object, which JDBC allows as a no-op.
					if (rind != -1) removeResultSet(rind);
					else {
						// remove per-result set LOBs if rs not gone
						rsToLOB.remove(rs);
					}
					rs.close();
				}
			}
	    	catch (Exception ex) {
	       	   if (ex instanceof SQLException) {
	       		   sqlEx = (SQLException) ex;
	       	   }
	       	}
	       	stToRs.remove(pstmt);
	       	stToMd.remove(pstmt);
	        stToStrCont.remove(pstmt);
			stmtList.set(sind, null);
	       	try {
				pstmt.close();	       		
	       	}
	    	catch (Exception ex) {
	       	   if (ex instanceof SQLException) {
	       		   sqlEx = (SQLException) ex;
	       	   }
	       	}
	       	
			for (int ii=0; ii<connList.size(); ii++) {
				if (connList.get(ii) != null) {
			    	Connection c = connList.get(ii);
			    	try {
					    List<Integer> al = connToSt.get(c);
					    if (al != null) {
				            for (int jj=0; jj<al.size(); jj++) {
				            	if (al.get(jj) != null) {
				           	       Integer ind = al.get(jj);
				           	       // Every list is scanned, because the owning connection is not
				           	       // recorded per statement.
				           	       if (ind.intValue() == sind) al.set(jj, null);
				            	}
				       	   }
					    }
			    	}
			    	catch (Exception e) {}
				}
			}			 
	    	return 0;
		} 
		catch (Exception ex) {
	    	   if (ex instanceof SQLException) {
	    		   sqlEx = (SQLException) ex;
	    	   }
	    	   return -1;
		}
	}
	
	
	// close result set
	public int removeResultSet(int rind) {
		try {
			ResultSet rs = rsList.get(rind);
			// rs.close() runs before removeAllLOBs, so if close throws, the LOB list for rs is
			// left in rsToLOB.
			rs.close();
		    removeAllLOBs(rind);
		}
	 	catch (SQLException ex) {
	 		sqlEx = ex;
		}
		try {
			// Any error from close is discarded here, so removeResultSet never leaves sqlEx set.
			sqlEx = null;
			rsList.set(rind, null);
			for (int ii=0; ii<connList.size(); ii++) {
				if (connList.get(ii) != null) {
			    	Connection c = connList.get(ii);
			    	try {
					    List<Integer> al = connToRs.get(c);
					    if (al != null) {
				            for (int jj=0; jj<al.size(); jj++) {
				            	if (al.get(jj) != null) {
				           	       Integer ind = al.get(jj);
				           	       if (ind.intValue() == rind) al.set(jj, null);
				            	}
				       	   }
					    }
			    	}
			    	catch (Exception e) {}
				}
			}			 	
		}
		catch (Exception ex) {
			 return -1;
		}			
		return 0;
	}
		
	
	// close all connections and related
	public int closeAll() {
		for (int ii=0; ii<connList.size(); ii++) {
			if (connList.get(ii) != null) {
		    	Connection c = connList.get(ii);
		    	try {
		    		   c.close();
		    	}
		      	catch (Exception ex) {
		        	   if (ex instanceof SQLException) {
		        		   sqlEx = (SQLException) ex;
		        	   }
		        }
		    	// removeConnection closes the connection again and then tears down its statements
		    	// and result sets. A close error is recorded in sqlEx first, but that is
		    	// overwritten by the sqlEx resets in removeStatement and removeResultSet.
		    	removeConnection(ii);
			}
		}
		return 0;
	}

	
	// close connection and related
	public int removeConnection(int connIndex) {
		try {
	    	Connection c = connList.get(connIndex);
			try {
			    // The connection is closed before its statements. The dependent closes that follow
			    // may then fail, and those failures are swallowed.
			    c.close();
			}
			catch (Exception e) {}
			try {
			    XAConnection xac = connToXa.remove(c);
			    if (xac != null) xac.close();
			}
			catch (Exception e) {}
		    List<Integer> al = connToSt.get(c);
		    if (al != null) {
	            for (int ii=0; ii<al.size(); ii++) {
	            	if (al.get(ii) != null) {
	           	       Integer sind = al.get(ii);
	           	       // removeStatement nulls this same entry in al during the iteration. That is
	           	       // safe, because entries are set to null, not removed.
	           	       removeStatement(sind);
	            	}
	       	   }
		    }
		    connToSt.remove(c);
		    // do the same for ResultSets
		    List<Integer> rl = connToRs.get(c);
		    if (rl != null) {
	            for (int ii=0; ii<rl.size(); ii++) {
	            	if (rl.get(ii) != null) {
	           	       Integer rind = rl.get(ii);
	           	       removeResultSet(rind);
	            	}
	       	   }
		    }
		    connToRs.remove(c);
            connList.set(connIndex, null);
            return 0;
		} 
		catch (Exception ex) {
			 return -1;
		}
	}
	
	
	// Set autocommit
	public int setAutoCommit(int connIndex, boolean autoCommit) {
		sqlEx = null;
		try {
	    	Connection c = connList.get(connIndex);
	    	c.setAutoCommit(autoCommit);
			return 0;
		}
	  	catch (Exception ex) {
	       	   if (ex instanceof SQLException) {
	       		   sqlEx = (SQLException) ex;
	       	   }
	       	   return -1;
	    }
	}
	
	
	// commit XA, not supported
	public int commitXA() {
		// commitXA, rollbackXA and setXAMode always return -1, and isXA is never set to true here.
		return -1;
	}
	
	
	// rollback XA, not supported
	public int rollbackXA() {
		return -1;
	}
	
	
	// commit
	public int commit(int connIndex) {
		sqlEx = null;
		try {
	    	Connection c = connList.get(connIndex);
	    	c.commit();
			return 0;
		}
	  	catch (Exception ex) {
	       	   if (ex instanceof SQLException) {
	       		   sqlEx = (SQLException) ex;
	       	   }
	       	   return -1;
	    }
	}

	
	// rollback
	public int rollback(int connIndex) {
		sqlEx = null;
		try {
	    	Connection c = connList.get(connIndex);
	    	c.rollback();
			return 0;
		}
	  	catch (Exception ex) {
	       	   if (ex instanceof SQLException) {
	       		   sqlEx = (SQLException) ex;
	       	   }
	       	   return -1;
	    }
	}
	
	
	// get the number of columns for the passed in PreparedStatement as a ResultSet
	public int getColumnCount(int sind) {
		sqlEx = null;
		try {
		    PreparedStatement pstmt = stmtList.get(sind);
            ResultSetMetaData md = stToMd.get(pstmt);
		    return md.getColumnCount();
		    
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}
	
	
	// get the number of parameters for the passed in PreparedStatement
	public int getParameterCount(int sind) {
		sqlEx = null;
		try {
            PreparedStatement pstmt = stmtList.get(sind);
            ParameterMetaData pmd = pstmt.getParameterMetaData();
            return pmd.getParameterCount();	    
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}
	
	
	// get parameter class name
	public String getParameterClassName(int sind, int pnumber) {
		sqlEx = null;
		try {
            PreparedStatement pstmt = stmtList.get(sind);
            ParameterMetaData pmd = pstmt.getParameterMetaData();
            return pmd.getParameterClassName(pnumber);
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return "";
		}
	}
	
	
	// get parameter type name
	public String getParameterTypeName(int sind, int pnumber) {
		sqlEx = null;
		try {
            PreparedStatement pstmt = stmtList.get(sind);
            ParameterMetaData pmd = pstmt.getParameterMetaData();
            return pmd.getParameterTypeName(pnumber);
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return "";
		}
	}
	
	
	// get parameter mode
	public int getParameterMode(int sind, int pnumber) {
		sqlEx = null;
		try {
            PreparedStatement pstmt = stmtList.get(sind);
            ParameterMetaData pmd = pstmt.getParameterMetaData();
            return pmd.getParameterMode(pnumber);
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}
	
	
	// get parameter type
	public int getParameterType(int sind, int pnumber) {
		sqlEx = null;
		try {
            PreparedStatement pstmt = stmtList.get(sind);
            ParameterMetaData pmd = pstmt.getParameterMetaData();
            return pmd.getParameterType(pnumber);
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}
	
	
	// get parameter precision
	public int getParameterPrecision(int sind, int pnumber) {
		sqlEx = null;
		try {
            PreparedStatement pstmt = stmtList.get(sind);
            ParameterMetaData pmd = pstmt.getParameterMetaData();
            return pmd.getPrecision(pnumber);
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}
	
	
	// get parameter scale
	public int getParameterScale(int sind, int pnumber) {
		sqlEx = null;
		try {
            PreparedStatement pstmt = stmtList.get(sind);
            ParameterMetaData pmd = pstmt.getParameterMetaData();
            return pmd.getScale(pnumber);
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}
	
	
	// is parameter nullable
	public int isParameterNullable(int sind, int pnumber) {
		sqlEx = null;
		try {
            PreparedStatement pstmt = stmtList.get(sind);
            ParameterMetaData pmd = pstmt.getParameterMetaData();
            return pmd.isNullable(pnumber);
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}
	
		
	// is parameter signed
	public int isParameterSigned(int sind, int pnumber) {
		sqlEx = null;
		try {
            PreparedStatement pstmt = stmtList.get(sind);
            ParameterMetaData pmd = pstmt.getParameterMetaData();
            if (pmd.isSigned(pnumber)) return 1;
            else return 0;
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}

	
	// execute prepare statement on a connection, returns statement index
	public int prepareStatement(int connIndex, String sql) {
		sqlEx = null;
		int res = -1;
		try {
			 Connection c = connList.get(connIndex);
		     PreparedStatement pstmt = c.prepareStatement(sql);
		     res = addStatement(pstmt, c);
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		}
		return res;
	}

	
	// execute prepare statement on a connection, returns statement index, with prepareStatement(sql,Statement.RETURN_GENERATED_KEYS)
	public int prepareStatementGK(int connIndex, String sql) {
		sqlEx = null;
		int res = -1;
		try {
			 Connection c = connList.get(connIndex);
		     PreparedStatement pstmt = c.prepareStatement(sql,java.sql.Statement.RETURN_GENERATED_KEYS);
		     res = addStatement(pstmt, c);
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		}
		return res;
	}
	
	
	// Get connection DatabaseProductName
	public String getDatabaseProductName(int connIndex) {	
		sqlEx = null;
		String res = "";
		try {
		     Connection c = connList.get(connIndex);
		     DatabaseMetaData dmd = c.getMetaData();
		     return dmd.getDatabaseProductName();
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return res;
		}
	}

	
	// Get connection IdentifierQuoteString
	public String getIdentifierQuoteString(int connIndex) {
		sqlEx = null;
		String res = "";
		try {
		     Connection c = connList.get(connIndex);
		     DatabaseMetaData dmd = c.getMetaData();
		     return dmd.getIdentifierQuoteString();
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return res;
		}
	}
	
	
	// execute prepare call on a connection, returns statement index
	public int prepareCall(int connIndex, String sql) {
		sqlEx = null;
		int res = -1;
		try {
			 Connection c = connList.get(connIndex);
		     CallableStatement pstmt = c.prepareCall(sql);
		     res = addStatement(pstmt, c);
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		}
		return res;
	}

	
	// check if a connection is valid with 15 second timeout (no timeout for IfxSql connections)
	public int isValid(int connIndex) {
		// Returns 1 for valid, 0 for invalid, and -1 on error. A timeout of 0 means no limit in
		// JDBC, and that is used for connection classes whose simple name contains "IfxSql".
		sqlEx = null;
		int res = -1;
		int timeout = 15;
		try {
			 Connection c = connList.get(connIndex);
			 if (c.getClass().getSimpleName().contains("IfxSql")) timeout = 0;
			 if (c.isValid(timeout)) res = 1;
			 else res = 0;				 
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		}
		return res;
	}
	
	
	public int setXAMode(int mode) {
		return -1;
	}

	
	/**
	 * Reuses the first null slot so that closed connection indexes are recycled. For example, with
	 * [c0, null, c2] the new connection gets index 1.
	 */
	private int addConnection(Connection conn) {
		for (int ii=0; ii<connList.size(); ii++) {
			if (connList.get(ii) == null) {
				connList.set(ii,  conn);
				return ii;
			}
		}
		connList.add(conn);
		return connList.size()-1;
	}

	
	private void addStToMap(Connection conn, int sind) {
		List<Integer> al;
		if (!(connToSt.containsKey(conn))) {
			al = new ArrayList<Integer>();
		 	connToSt.put(conn, al);
		} 
		else {
		 	al = connToSt.get(conn);
		}
		for (int jj=0; jj<al.size(); jj++) {
			if (al.get(jj) == null) {
				al.set(jj, new Integer(sind));
				return;
			}
		}
		al.add(new Integer(sind));
	}
	
	
	/**
	 * This overload takes a Connection and records a result set index for it. The
	 * PreparedStatement overload below stores a statement's current ResultSet instead.
	 */
	private void addRsToMap(Connection conn, int rind) {
		List<Integer> al;
		if (!(connToRs.containsKey(conn))) {
			al = new ArrayList<Integer>();
		 	connToRs.put(conn, al);
		} 
		else {
		 	al = connToRs.get(conn);
		}
		for (int jj=0; jj<al.size(); jj++) {
			if (al.get(jj) == null) {
				al.set(jj, new Integer(rind));
				return;
			}
		}
		al.add(new Integer(rind));
	}
	

	// remove LOB from the map
	public int removeLOB(int sind, int lobIndex) {
		try {
		    PreparedStatement pstmt = stmtList.get(sind);
		    ResultSet rs = stToRs.get(pstmt);
		    if (rs == null) return 0; // no results
		    List<Object> al = rsToLOB.get(rs);
		    if (al == null) return 0; // no LOBs yet
		    // A negative lobIndex is not checked, and the exception it causes is reported through
		    // ex and -1.
		    if (lobIndex >= al.size()) return 0; // LOB index out of range
		    Object lob = al.get(lobIndex);
		    // The LOB is freed before its slot is nulled, so the index can be reused by the next
		    // addLOBToMap.
		    if (lob instanceof Clob) {
		    	((Clob)lob).free();
		    }
		    if (lob instanceof Blob) {
		    	((Blob)lob).free();
		    }
		    al.set(lobIndex, null);
		}
		catch (Exception e) {
			if (e instanceof SQLException) {
	       		   sqlEx = (SQLException) e;
	       	   }
	       	   ex = e;
	       	   return -1;
		}
    	return 0;
	}
	
	
	// remove stored procedure parameter LOB from the map
	public int removeArgLOB(int sind, int lobIndex) {
		try {
		    CallableStatement pstmt = (CallableStatement)stmtList.get(sind);
		    List<Object> al = stToLOB.get(pstmt);
		    if (al == null) return 0; // no LOBs yet
		    if (lobIndex >= al.size()) return 0; // LOB index out of range
		    Object lob = al.get(lobIndex);
		    if (lob instanceof Clob) {
		    	((Clob)lob).free();
		    }
		    if (lob instanceof Blob) {
		    	((Blob)lob).free();
		    }
		    al.set(lobIndex, null);
		}
		catch (Exception e) {
			if (e instanceof SQLException) {
	       		   sqlEx = (SQLException) e;
	       	   }
	       	   ex = e;
	       	   return -1;
		}
    	return 0;
	}
	
	
	// get query timeout
	public int getQueryTimeout(int sind) {
		sqlEx = null;
		try {
            PreparedStatement pstmt = stmtList.get(sind);
            return pstmt.getQueryTimeout();
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}
	
	
	// set query timeout
	public int setQueryTimeout(int sind, int timeout) {
		sqlEx = null;
		try {
            PreparedStatement pstmt = stmtList.get(sind);
            pstmt.setQueryTimeout(timeout);
            return 0;
		} 
		catch (SQLException ex) {
		   sqlEx = ex;
		   return -1;
		}
	}


	// drop the LOBs belonging to the result set from the map
	private void removeAllLOBs(int rsIndex) {
		try {
		    ResultSet rs = rsList.get(rsIndex);
		    if (rs == null) return; // no results
		    List<Object> al = rsToLOB.get(rs);
		    if (al == null) return; // no LOBs yet
		    // The LOBs are dropped from the map but not freed, unlike removeLOB.
		    al = null;
		    rsToLOB.remove(rs);
		}
		catch (Exception e) {
	       ex = e;
		}
	}
	
	
	// drop the LOBs belonging to the statement parameters from the map
	private void removeAllArgLOBs(int sind) {
		try {
		    CallableStatement pstmt = (CallableStatement)stmtList.get(sind);
		    if (pstmt == null) return; // no statement
		    List<Object> al = stToLOB.get(pstmt);
		    if (al == null) return; // no LOBs yet
		    al = null;
		    stToLOB.remove(pstmt);
		}
		catch (Exception e) {
	       ex = e;
		}
	}
	
	
	private int addLOBToMap(Object lob, ResultSet rs) {
		List<Object> al;
		if (!(rsToLOB.containsKey(rs))) {
			al = new ArrayList<Object>();
			rsToLOB.put(rs, al);
		} 
		else {
			al = rsToLOB.get(rs);
		}
		for (int ii=0; ii<al.size(); ii++) {
			if (al.get(ii) == null) {
				al.set(ii, lob);
				return ii;
			}
		}
		al.add(lob);
		return al.size()-1;
	}

	
	private int addStLOBToMap(Object lob, PreparedStatement st) {
		List<Object> al;
		if (!(stToLOB.containsKey(st))) {
			al = new ArrayList<Object>();
			stToLOB.put(st, al);
		} 
		else {
			al = stToLOB.get(st);
		}
		for (int ii=0; ii<al.size(); ii++) {
			if (al.get(ii) == null) {
				al.set(ii, lob);
				return ii;
			}
		}
		al.add(lob);
		return al.size()-1;
	}
	
	
	
	private void addRsToMap(PreparedStatement st, ResultSet rs) {
		// close previous ResultSet
		ResultSet rs1 = stToRs.get(st);
		if (rs1 != null) {
			// rs1 is no longer in rsList (-1) once removeResultSet has closed it.
			int rind = rsList.indexOf(rs1);
			if (rind != -1) removeResultSet(rind);
		}
		// update
		stToRs.put(st, rs);
		// Result sets stored through this path are not registered in connToRs. They are released
		// through their statement, not through removeConnection's result set loop.
		for (int ii=0; ii<rsList.size(); ii++) {
			if (rsList.get(ii) == null) {
				rsList.set(ii, rs);
				return;
			}
		}
		rsList.add(rs);
	}
	
	
	private void addMdToMap(PreparedStatement st, ResultSetMetaData md) {
		stToMd.put(st, md);
	}
	
	
	/**
	 * The statement is registered under its connection's index list so that removeConnection can
	 * close it.
	 */
	private int addStatement(PreparedStatement st, Connection conn) {
		for (int ii=0; ii<stmtList.size(); ii++) {
			if (stmtList.get(ii) == null) {
				stmtList.set(ii,  st);
				addStToMap(conn, ii);
				return ii;
			}
		}
		stmtList.add(st);
		addStToMap(conn, stmtList.size()-1);
		return stmtList.size()-1;
	}
	
	
	private int addResultSet(ResultSet rs, Connection conn) {
		for (int ii=0; ii<rsList.size(); ii++) {
			if (rsList.get(ii) == null) {
				rsList.set(ii,  rs);
				addRsToMap(conn, ii);
				return ii;
			}
		}
		rsList.add(rs);
		addRsToMap(conn, rsList.size()-1);
		return rsList.size()-1;
	}
}
