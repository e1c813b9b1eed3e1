/*
 * Decodes one request from the inbound buffer, runs the matching JDBCGateway call and writes that
 * call's result to the outbound buffer. The first int of each message picks a case in the switch.
 * That case reads its arguments in the exact order the sender wrote them, calls one gateway method
 * and writes the return value after a common header. Connections, statements, result sets, LOBs
 * and streams travel as int handles that the gateway resolves. A few cases do more than one call:
 * they bind many parameters from an inner list, page rows out with a -1 end marker, or merge
 * per-set failure markers into batch results.
 */
package com.cyvodex.jdbcgateway;

import com.cyvodex.gateway.JavaGateway;
import com.cyvodex.jdbc.BufferRO;
import com.cyvodex.jdbc.BufferWrite;
import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.LogFileStream;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Has no instance state: all state between messages lives in the JDBCGateway passed to
 * processMessage, so one helper serves any number of gateways.
 */
public class JDBCGatewayHelper {
	
	/**
	 * The first int of a message is matched against these ids, so each value must equal what the
	 * sender writes; renumbering one sends requests to the wrong case.
	 */
	private static final int GET_ERROR_TEXT=1;
	private static final int GET_STRING	   =2;
	private static final int SET_STRING    =3;
	private static final int SET_VALUE     =4;
	private static final int REGISTER_OUT_PARAMETER=5;
	private static final int WAS_ERROR=6;
	private static final int NEXT=7;
	private static final int C_NEXT=8;
	private static final int C_GET_STRING=9;
	private static final int EXEC_UPDATE=10;
	private static final int CONNECT=11;
	private static final int CONNECT_WITH_PROP_STRING = 12;
	private static final int EXEC_QUERY=13;
	private static final int GET_TABLES=14;
	private static final int GET_COLUMNS=15;
	private static final int GET_PRIMARY_KEYS=16;
	private static final int GET_PROCEDURE_COLUMNS=17;
	private static final int GET_PROCEDURES=18;
	private static final int COLUMN_COUNT=19;
	private static final int GET_COLUMN_TYPE=20;
	private static final int GET_PRECISION=21;
	private static final int GET_SCALE=22;
	private static final int GET_COLUMN_NAME=23;
	private static final int COLUMN_TYPE_NAME=24;
	private static final int REMOVE_STATEMENT=25;
	private static final int REMOVE_RESULT_SET=26;
	private static final int CLOSE_ALL=27;
	private static final int REMOVE_CONNECTION = 28;
	private static final int SET_AUTO_COMMIT = 29;
	private static final int COMMIT = 30;
	private static final int ROLLBACK = 31;
	private static final int GET_COLUMN_COUNT = 32;
	private static final int PREPARE_STATEMENT = 33;
	private static final int PREPARE_CALL = 34;
	private static final int GET_N_ROWS = 35;
	private static final int GET_ROWS = 36;
	private static final int SET_VALUES = 37;
	private static final int GET_UPDATE_COUNT = 38;
	private static final int GET_RESULT_SET = 39;
	private static final int GET_MORE_RESULTS = 40;
	private static final int EXECUTE = 41;
	private static final int STGETSTRING = 42;
	private static final int IS_CURRENCY = 43;
	private static final int GET_COLUMN_TYPE_NAME = 44;
	private static final int IS_NULLABLE = 45;
	private static final int GET_COLUMN_DISPLAY_SIZE = 46;
	private static final int IS_AUTOINCREMENT = 47;
	private static final int IS_CASESENSITIVE = 48;
	private static final int IS_READONLY = 49;
	private static final int STGETTIME = 50;
	private static final int STGETTIMESTAMP = 51;
	private static final int STGETDATE = 52;
	private static final int GET_ARG_RS = 53;
	private static final int GET_DB_NAME = 54;
	private static final int IS_XA = 55;
	private static final int SET_XA_MODE = 56;
	private static final int CONNECT_XA = 57;
	private static final int ROLLBACK_XA = 58;
	private static final int COMMIT_XA = 59;
	private static final int CGET_BLOB = 60;
	private static final int CGETBLOB_BYTES = 61;
	private static final int CGET_CLOB = 62;
	private static final int CGET_CLOB_SUBSTR = 63;
	private static final int REMOVE_LOB = 64;
	private static final int GET_BLOB = 65;
	private static final int GETBLOB_BYTES = 66;
	private static final int GET_CLOB = 67;
	private static final int GET_CLOB_SUBSTR = 68;
	private static final int INIT_STR_CONT = 69;
	private static final int SET_BINARY_STREAM = 70;
	private static final int SET_CHARACTER_STREAM = 71;
	private static final int ADD_BYTE = 72;
	private static final int ADD_STRING = 73;
	private static final int RM_STR_CONT = 74;
	private static final int GET_PARAMETER_COUNT = 75;
	private static final int GET_PARAMETER_CLASS_NAME = 76;
	private static final int GET_PARAMETER_TYPE_NAME = 77;
	private static final int GET_PARAMETER_MODE = 78;
	private static final int GET_PARAMETER_TYPE = 79;
	private static final int GET_PARAMETER_PRECISION = 80;
	private static final int GET_PARAMETER_SCALE = 81;
	private static final int IS_PARAMETER_NULLABLE = 82;
	private static final int IS_PARAMETER_SIGNED = 83;
	private static final int GET_INDEX_INFO = 84;
	private static final int GET_CROSSREFERENCE = 85;
	private static final int GET_EXPORTED_KEYS = 86;
	private static final int GET_IMPORTED_KEYS = 87;
	private static final int GET_ARGBLOB = 88;
	private static final int GET_ARGCLOB = 89;
	private static final int REMOVE_ARGLOB = 90;
	private static final int GET_ARGBLOB_BYTES = 91;
	private static final int GET_ARGCLOB_SUBSTR = 92;
	private static final int SET_VALUE_DIRECT = 93;
	private static final int PREPARE_STATEMENT_GK = 94;
	private static final int GET_GENERATED_KEYS = 95;
	private static final int GET_QUOTE_STRING = 96;
	private static final int GET_BINARY = 97;
	private static final int STGET_BINARY = 98;
	private static final int IS_VALID = 99;
	private static final int GET_QUERY_TIMEOUT = 100;
	private static final int SET_QUERY_TIMEOUT = 101;
	private static final int EXECUTE_PARAM_BATCH = 102;
	private static final int GET_PREPARED_STATEMENT_METADATA = 103;
	/**
	 * Echo id, answered by the TEST case with a prefixed copy of the string it receives.
	 */
	private static final int TEST=1000;
	
/**
 * function: 
 *     reads inWire, process the message, and write the response to outWire
 */
public static void processMessage(JDBCGateway jdbcGateway,
			  BufferRO inWire,
			  BufferWrite outWire,
			  LogFileStream logFile) throws Exception {

	// These scratch variables are shared by all cases and reassigned per message; ip1 starts at 0
	// so it is definitely assigned before any case reads it.
	int  ip1 = 0;
	int  ip2, ip3;
	int  rc = 0;
	boolean bp1, bp2;
	int offset;

	LogFileStream.log(logFile, " >> MESSAGE: ");
	// The id must be read before anything else, since every case reads its own arguments after it.
	int msgId = inWire.getInt();
	LogFileStream.log(logFile, "  msgId: "+msgId);

	// The header is written before dispatch, so every reply, including the one for an unknown id,
	// begins with it.
	outWire.writeHeader(JavaGateway.MESSAGE_JDBC_GATEWAY);
	switch (msgId)
		{
		case GET_ERROR_TEXT:
 			// Takes no arguments after the id; the reply is the gateway's error text.
 			outWire.set(jdbcGateway.getErrorText());
 			break;
		case GET_STRING:
			ip1 = inWire.getInt();
			ip2 = inWire.getInt();
			outWire.set(jdbcGateway.getString(ip1, ip2));
			break;
		case SET_STRING:
			ip1 = inWire.getInt();
			ip2 = inWire.getInt();
			// The whole switch body is one scope, so sp1 declared here is visible in, and reused
			// by assignment in, every later case; moving this declaration into a block would stop
			// the later cases from compiling.
			String sp1 = inWire.getString();
			outWire.set(jdbcGateway.setString(ip1, ip2, sp1));
			break;
		case SET_VALUE:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* index */
			// On the wire the value comes before its type, but the type decides how the value must
			// be read. The offset of the value is saved and the reader moves to the type. After
			// the type is read, jump returns to the value so it can be read as bytes or as a
			// string.
			offset = inWire.getOffsetThenNext(); /* jump */
			ip3 = inWire.getInt(); /* type */
			inWire.jump(offset);
			// Only BINARY and VARBINARY are sent as raw bytes; every other JDBC type arrives as a
			// string and is converted by the gateway using ip3.
			if (ip3 == Types.BINARY || ip3 == Types.VARBINARY)
			    {
				byte[] ba1 = inWire.getByteArray();
				rc = jdbcGateway.setValueBinary(ip1,ip2,ba1);
			    }
			else
			    {
				sp1 = inWire.getString();
				rc = jdbcGateway.setValue(ip1,ip2,sp1,ip3); /* statement, index, value, type*/
			    }
			outWire.set(rc);
			break;
		// Same arguments as SET_VALUE but read straight in order (value, then type) with no jump,
		// and the value is always a string.
		case SET_VALUE_DIRECT:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* index */
			sp1 = inWire.getString();
			ip3 = inWire.getInt(); /* type */
			rc = jdbcGateway.setValueDirect(ip1,ip2,sp1,ip3); /* statement, index, value, type*/
			outWire.set(rc);
			break;
		case SET_VALUES:
			ip1  = inWire.getInt(); /* statement */
			// ip2 gives the number of value/type pairs in the inner list; parameters are bound to
			// indices 1 to ip2.
			ip2  = inWire.getInt(); /* number of parameters */

			ListReader list1 = inWire.getInnerList();

			// Reset so that a request with zero parameters replies 0 rather than a leftover code.
			rc = 0;

			for (int ii=0; ii<ip2; ii++) 
			    {
				// Same look-ahead as SET_VALUE, applied to each pair in the inner list: save the
				// value position, read the type, then jump back.
				offset = list1.getOffsetThenNext(); /* jump */ 
				ip3 = list1.getInt(); /* type */
				list1.jump(offset);
				
			        if (ip3 == Types.BINARY || ip3 == Types.VARBINARY)
			    	        {
					     byte[] ba1 = list1.getByteArray();
					     // ii+1 turns the zero-based loop counter into the one-based JDBC
					     // parameter index.
					     rc = jdbcGateway.setValueBinary(ip1,ii+1,ba1);
				     }
				else
				    {
				        sp1 = list1.getString();
					rc = jdbcGateway.setValueDirect(ip1,ii+1,sp1,ip3); /* statement, index, value, type */
				    }
				// After the value is read, the cursor sits on this pair's type again; this call
				// steps past it so the next iteration starts on the next value.
				list1.getOffsetThenNext();
			        // The first non-zero code ends binding and is the reply; parameters after it
			        // are left unset.
			        if (rc != 0) break;
			    }
		       
		        outWire.set(rc);
			break;
		case REGISTER_OUT_PARAMETER:
			ip1 = inWire.getInt();
			ip2 = inWire.getInt();
			ip3 = inWire.getInt();
			outWire.set(jdbcGateway.registerOutParameter(ip1,ip2,ip3));
			break;
		case WAS_ERROR:
			outWire.set(jdbcGateway.wasError());
			break;
		case NEXT:
			ip1 = inWire.getInt();
			outWire.set(jdbcGateway.next(ip1));
			break;
		case C_NEXT:
			ip1 = inWire.getInt();
			outWire.set(jdbcGateway.cnext(ip1));
			break;
		case C_GET_STRING:
			ip1 = inWire.getInt();
			ip2 = inWire.getInt();
			outWire.set(jdbcGateway.cgetString(ip1, ip2)); /* statement, column */
			break;
		case EXEC_UPDATE:
			ip1 = inWire.getInt();
			outWire.set(jdbcGateway.execUpdate(ip1));
			break;
		case EXECUTE:
			ip1 = inWire.getInt();
			outWire.set(jdbcGateway.execute(ip1));
			break;
		case CONNECT:
			sp1 = inWire.getString();
			// sp2, sp3 and sp4 are declared here and, like sp1, reused by later cases.
			String sp2 = inWire.getString();
			String sp3 = inWire.getString();
			String sp4;
			// With only three strings present, the first connect argument is passed as null; a
			// fourth string shifts all four into place.
			if (inWire.isEnd())
			    outWire.set(jdbcGateway.connect(null, sp1, sp2, sp3));
			else
			    {
				sp4 = inWire.getString();
				outWire.set(jdbcGateway.connect(sp1, sp2, sp3, sp4));
			    }
			break;
		case CONNECT_WITH_PROP_STRING:
			sp1 = inWire.getString();
			sp2 = inWire.getString();
			// Same optional leading argument as CONNECT: two strings mean null first, three
			// strings are passed as they are.
			if (inWire.isEnd())
			    outWire.set(jdbcGateway.connectWithPropString(null, sp1, sp2));
			else
			    {
				sp3 = inWire.getString();
				outWire.set(jdbcGateway.connectWithPropString(sp1, sp2, sp3));
			    }
			break;
		case EXEC_QUERY:
			ip1 = inWire.getInt();
			outWire.set(jdbcGateway.execQuery(ip1));
			break;
		case GET_TABLES:
			ip1 = inWire.getInt();
			sp1 = inWire.getString();
			sp2 = inWire.getString();
			sp3 = inWire.getString();
			// A size of -1 passes a null array to getTables, while 0 passes an empty one; any
			// other size is followed by exactly that many strings.
			int size = inWire.getInt();
			String[] arr = null;
			if (size != -1)
			    {
				arr = new String[size];
				for (int ii=0; ii<size; ii++)
				    {
					arr[ii] = inWire.getString();
				    }
			    }
			outWire.set(jdbcGateway.getTables(ip1, sp1, sp2, sp3, arr));
			break;
		case GET_PRIMARY_KEYS:
			ip1 = inWire.getInt();
		        sp1 = inWire.getString();
		        sp2 = inWire.getString();
		        sp3 = inWire.getString();
			outWire.set(jdbcGateway.getPrimaryKeys(ip1, sp1, sp2, sp3));
			break;
		case GET_COLUMNS:
			ip1 = inWire.getInt();
			sp1 = inWire.getString();
			sp2 = inWire.getString();
			sp3 = inWire.getString();
			sp4 = inWire.getString();
			outWire.set(jdbcGateway.getColumns(ip1, sp1, sp2, sp3, sp4));
			break;
		case GET_PROCEDURES:
			ip1 = inWire.getInt();
		        sp1 = inWire.getString();
		        sp2 = inWire.getString();
		        sp3 = inWire.getString();
			outWire.set(jdbcGateway.getProcedures(ip1, sp1, sp2, sp3));
			break;
		case GET_PROCEDURE_COLUMNS:
			ip1 = inWire.getInt();
			sp1 = inWire.getString();
			sp2 = inWire.getString();
			sp3 = inWire.getString();
			sp4 = inWire.getString();
			outWire.set(jdbcGateway.getProcedureColumns(ip1, sp1, sp2, sp3, sp4));
			break;
		case COLUMN_COUNT:
			ip1 = inWire.getInt();
			outWire.set(jdbcGateway.columnCount(ip1));
			break;
		case GET_COLUMN_COUNT:
			ip1 = inWire.getInt();
			outWire.set(jdbcGateway.getColumnCount(ip1));
			break;
		case GET_COLUMN_TYPE:
			ip1 = inWire.getInt();
 		        ip2 = inWire.getInt();
			outWire.set(jdbcGateway.getColumnType(ip1, ip2)); //statement, column
			break;
		case GET_PRECISION:
			ip1 = inWire.getInt();
			ip2 = inWire.getInt();
			outWire.set(jdbcGateway.getPrecision(ip1, ip2)); //statement, column
			break;
		case GET_SCALE:
			ip1 = inWire.getInt();
 		        ip2 = inWire.getInt();
			outWire.set(jdbcGateway.getScale(ip1, ip2)); //statement, column
			break;
		case GET_COLUMN_NAME:
			ip1 = inWire.getInt();
 		        ip2 = inWire.getInt();
			outWire.set(jdbcGateway.getColumnName(ip1, ip2)); //statement, column
			break;
		case COLUMN_TYPE_NAME:
			ip1 = inWire.getInt();
 		        ip2 = inWire.getInt();
			outWire.set(jdbcGateway.columnTypeName(ip1, ip2)); //statement, column
			break;
		case REMOVE_STATEMENT:
			ip1  = inWire.getInt();
			outWire.set(jdbcGateway.removeStatement(ip1)); //statement
			break;
		case REMOVE_RESULT_SET:
			ip1  = inWire.getInt();
			outWire.set(jdbcGateway.removeResultSet(ip1)); //result set
			break;
		case REMOVE_CONNECTION:
			ip1  = inWire.getInt();
			outWire.set(jdbcGateway.removeConnection(ip1));   //connection
			break;
		case SET_AUTO_COMMIT:
			ip1  = inWire.getInt();   //connection
			bp1 = inWire.getBoolean();
			outWire.set(jdbcGateway.setAutoCommit(ip1, bp1));
			break;
		case COMMIT:
			ip1  = inWire.getInt();   //connection
			outWire.set(jdbcGateway.commit(ip1));
			break;
		case ROLLBACK:
			ip1  = inWire.getInt();   //connection
			outWire.set(jdbcGateway.rollback(ip1));
			break;
		case CLOSE_ALL:
			outWire.set(jdbcGateway.closeAll());
			break;
		case PREPARE_STATEMENT:
                        ip1  = inWire.getInt();   //connection
			sp1 = inWire.getString(); //sql command
			outWire.set(jdbcGateway.prepareStatement(ip1, sp1));
			break;
		case PREPARE_STATEMENT_GK:
                        ip1  = inWire.getInt();   //connection
			sp1 = inWire.getString(); //sql command
			outWire.set(jdbcGateway.prepareStatementGK(ip1, sp1));
			break;
		case PREPARE_CALL:
                        ip1  = inWire.getInt();   //connection
			sp1 = inWire.getString(); //sql command
			outWire.set(jdbcGateway.prepareCall(ip1, sp1));
			break;
                case GET_N_ROWS:
			// sind and numRows are declared in this case but stay in scope for GET_ROWS below,
			// which reuses sind.
			int sind = inWire.getInt(); //result set index
                        int numRows = inWire.getInt(); //number of rows requested

			// The same result-set index is used both to fetch the ResultSet and to ask the gateway
			// for its column count.
			ResultSet rs = jdbcGateway.getRS(sind);
			int numCols = jdbcGateway.getColumnCount(sind);

                        // Each row goes out as its column count followed by that many column
                        // strings (JDBC columns are 1-based, hence icols+1). Example: numRows 2,
                        // three columns, one row left gives 3, a, b, c, then -1.
                        for (int irows=0; irows < numRows; irows++)
                                {
				    // The cursor is advanced before anything is written, so an exhausted result
				    // set adds nothing for that row and ends the loop.
				    if (rs.next())
					{
					    outWire.set(numCols);
					    for (int icols=0; icols < numCols; icols++)
						{
						    outWire.set(rs.getString(icols+1));
						}
					}
                                    else
                                        {
		  		        break;
                                        }
			    }
                        // The reader tells rows from the end by this -1, which is written in place
                        // of a column count.
                        outWire.set(-1); //end of list marker
			break;
                case GET_ROWS:
			// Byte threshold on the output buffer that caps how many rows one GET_ROWS reply
			// carries.
			int rowsLength=24000;

			sind = inWire.getInt(); //result set index
                        // rs and numCols were declared in GET_N_ROWS and are reused here.
                        rs = jdbcGateway.getRS(sind);
			numCols = jdbcGateway.getColumnCount(sind);

			// send rows until the output buffer reaches rowsLength
                        while ((outWire.getLength() < rowsLength) && (rs.next()))
                                {
				 
				 outWire.set(numCols);
				 for (int icols=0; icols < numCols; icols++)
				     {
					 outWire.set(rs.getString(icols+1));
				     }
			    }

                        outWire.set(-1); //end of list marker
			break;
		case GET_UPDATE_COUNT:
			ip1  = inWire.getInt();
			outWire.set(jdbcGateway.getUpdateCount(ip1)); //statement
			break;
		case GET_GENERATED_KEYS:
			ip1  = inWire.getInt();
			outWire.set(jdbcGateway.getGeneratedKeys(ip1));
			break;
		case GET_RESULT_SET:
			ip1  = inWire.getInt();
			outWire.set(jdbcGateway.getResultSet(ip1)); //statement
			break;
		case GET_MORE_RESULTS:
			ip1  = inWire.getInt();
			outWire.set(jdbcGateway.getMoreResults(ip1)); //statement
			break;
		case STGETSTRING:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* index */
			outWire.set(jdbcGateway.stgetString(ip1,ip2)); /* statement, index*/
			break;
		case IS_CURRENCY:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* column */
			outWire.set(jdbcGateway.isCurrency(ip1,ip2)); /* statement, column */
			break;
	        case GET_COLUMN_TYPE_NAME:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* column */
			outWire.set(jdbcGateway.getColumnTypeName(ip1,ip2)); /* statement, column */
			break;
	        case IS_NULLABLE:
			ip1  = inWire.getInt();
			ip2  = inWire.getInt();
			outWire.set(jdbcGateway.isNullable(ip1,ip2));
			break;
		case GET_COLUMN_DISPLAY_SIZE:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* column */
			outWire.set(jdbcGateway.getColumnDisplaySize(ip1,ip2)); /* statement, column */
			break;
	        case IS_AUTOINCREMENT:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* column */
			outWire.set(jdbcGateway.isAutoIncrement(ip1,ip2)); /* statement, column */
			break;
	        case IS_CASESENSITIVE:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* column */
			outWire.set(jdbcGateway.isCaseSensitive(ip1,ip2)); /* statement, column */
			break;
	        case IS_READONLY:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* column */
			outWire.set(jdbcGateway.isReadOnly(ip1,ip2)); /* statement, column */
			break;
	        case STGETTIME:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* index */
			outWire.set(jdbcGateway.stgetTime(ip1,ip2)); /* statement, index*/
			break;
	        case STGETTIMESTAMP:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* index */
			outWire.set(jdbcGateway.stgetTimestamp(ip1,ip2)); /* statement, index*/
			break;
		case STGET_BINARY:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* index */
			outWire.set(jdbcGateway.stgetBinary(ip1,ip2)); /* statement, index*/
			break;
		case GET_BINARY:
			ip1  = inWire.getInt();
			ip2  = inWire.getInt();
			outWire.set(jdbcGateway.getBinary(ip1,ip2));
			break;
		case STGETDATE:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* index */
			outWire.set(jdbcGateway.stgetDate(ip1,ip2)); /* statement, index*/
			break;
		case GET_ARG_RS:
			ip1  = inWire.getInt(); /* statement */
			ip2  = inWire.getInt(); /* index */
			outWire.set(jdbcGateway.getArgResultSet(ip1,ip2)); /* statement, index*/
			break;
		case GET_DB_NAME:
			ip1  = inWire.getInt(); /* connection */
			outWire.set(jdbcGateway.getDatabaseProductName(ip1));  /* connection */
			break;
		case GET_QUOTE_STRING:
			ip1  = inWire.getInt(); /* connection */
			outWire.set(jdbcGateway.getIdentifierQuoteString(ip1));
			break;
		case IS_XA:
			outWire.set(jdbcGateway.isXA());
			break;
		case SET_XA_MODE:
			ip1  = inWire.getInt(); /* connection */
			outWire.set(jdbcGateway.setXAMode(ip1));  /* connection */
			break;
		case CONNECT_XA:
			sp1 = inWire.getString();
			sp2 = inWire.getString();

			outWire.set(jdbcGateway.connectXA(sp1, sp2));
			break;
		case ROLLBACK_XA:
			outWire.set(jdbcGateway.rollbackXA());
			break;
		case COMMIT_XA:
			outWire.set(jdbcGateway.commitXA());
			break;
	        case CGET_BLOB:
 			ip1  = inWire.getInt();
 			ip2  = inWire.getInt();
			outWire.set(jdbcGateway.cgetBLOB(ip1, ip2)); /* statement, column */
			break;
	        case CGETBLOB_BYTES:
 			ip1  = inWire.getInt();
 			ip2  = inWire.getInt();
		        // ip4 and ip5 carry the begin index and length; they are declared here and reused
		        // by every later case that takes a range.
		        int ip4  = inWire.getInt();
		        int ip5  = inWire.getInt();
			outWire.set(jdbcGateway.cgetBLOBBytes(ip1, ip2, ip4, ip5)); /* statement, column, begIndex, len */
			break;
	        case CGET_CLOB:
 			ip1  = inWire.getInt();
 			ip2  = inWire.getInt();
			outWire.set(jdbcGateway.cgetCLOB(ip1, ip2)); /* statement, column */
			break;
	        case CGET_CLOB_SUBSTR:
 			ip1  = inWire.getInt();
 			ip2  = inWire.getInt();
		        ip4  = inWire.getInt();
		        ip5  = inWire.getInt();
			outWire.set(jdbcGateway.cgetCLOBSubstr(ip1, ip2, ip4, ip5)); /* statement, column, begIndex, len */
			break;
	        case GET_BLOB:
 			ip1  = inWire.getInt();
 			ip2  = inWire.getInt();
			outWire.set(jdbcGateway.getBLOB(ip1, ip2)); /* statement, column */
			break;
	        case GETBLOB_BYTES:
 			ip1  = inWire.getInt();
 			// Like CGETBLOB_BYTES, this reads statement, column, begin index and length, but calls
 			// getBLOBBytes, the variant without the c prefix.
 			ip2  = inWire.getInt();
		        ip4  = inWire.getInt();
		        ip5  = inWire.getInt();
			outWire.set(jdbcGateway.getBLOBBytes(ip1, ip2, ip4, ip5)); /* statement, column, begIndex, len */
			break;
	        case GET_CLOB:
 			ip1  = inWire.getInt();
 			ip2  = inWire.getInt();
			outWire.set(jdbcGateway.getCLOB(ip1, ip2)); /* statement, column */
			break;
	        case GET_CLOB_SUBSTR:
 			ip1  = inWire.getInt();
 			ip2  = inWire.getInt();
		        ip4  = inWire.getInt();
		        ip5  = inWire.getInt();
			outWire.set(jdbcGateway.getCLOBSubstr(ip1, ip2, ip4, ip5)); /* statement, column, begIndex, len */
			break;
	        case REMOVE_LOB:
 			ip1  = inWire.getInt();
 			ip2  = inWire.getInt();
			outWire.set(jdbcGateway.removeLOB(ip1, ip2)); /* statement, column */
			break;
	        case INIT_STR_CONT:
 			ip1  = inWire.getInt();
			// A single handle follows the id; the gateway's int return is the reply.
			outWire.set(jdbcGateway.initStrCont(ip1));
			break;
	        case SET_BINARY_STREAM:
 			ip1  = inWire.getInt(); /* statement */
 			ip2  = inWire.getInt(); /* index */
			// Statement and parameter index follow the id; data is then sent separately with
			// ADD_BYTE against the handle this stream setup uses.
			outWire.set(jdbcGateway.setBinaryStream(ip1,ip2));
			break;
	        case SET_CHARACTER_STREAM:
 			ip1  = inWire.getInt(); /* statement */
 			ip2  = inWire.getInt(); /* index */
			outWire.set(jdbcGateway.setCharacterStream(ip1,ip2));
			break;
	        case ADD_BYTE:
 			ip1  = inWire.getInt(); /* binary stream handle */
 			// The binary chunk is read as a byte array, not a string, so arbitrary bytes pass
 			// through unchanged.
 			byte[] sb1 = inWire.getByteArray();
			outWire.set(jdbcGateway.addBytes(ip1,sb1));
			break;
	        case ADD_STRING:
 			ip1  = inWire.getInt(); /* character stream handle */
			sp1 = inWire.getString();
			outWire.set(jdbcGateway.addString(ip1,sp1));
			break;
	        case RM_STR_CONT:
 			ip1  = inWire.getInt(); /* stream handle */
			// Takes only the stream handle; the result of rmStrCont is the reply.
			outWire.set(jdbcGateway.rmStrCont(ip1)); 
			break;
            case GET_PARAMETER_COUNT:
                ip1  = inWire.getInt(); /* statement */
                outWire.set(jdbcGateway.getParameterCount(ip1)); /* statement*/
                break;

            case GET_PARAMETER_CLASS_NAME:
                ip1  = inWire.getInt(); /* statement */
                ip2  = inWire.getInt(); /* param */
                outWire.set(jdbcGateway.getParameterClassName(ip1, ip2));
                break;

            case GET_PARAMETER_TYPE_NAME:
                ip1  = inWire.getInt();
                ip2  = inWire.getInt();
                outWire.set(jdbcGateway.getParameterTypeName(ip1, ip2));
                break;

            case GET_PARAMETER_MODE:
                ip1  = inWire.getInt();
                ip2  = inWire.getInt();
                outWire.set(jdbcGateway.getParameterMode(ip1, ip2));
                break;

            case GET_PARAMETER_TYPE:
                ip1  = inWire.getInt();
                ip2  = inWire.getInt();
                outWire.set(jdbcGateway.getParameterType(ip1, ip2));
                break;

            case GET_PARAMETER_PRECISION:
                ip1  = inWire.getInt();
                ip2  = inWire.getInt();
                outWire.set(jdbcGateway.getParameterPrecision(ip1, ip2));
                break;

            case GET_PARAMETER_SCALE:
                ip1  = inWire.getInt();
                ip2  = inWire.getInt();
                outWire.set(jdbcGateway.getParameterScale(ip1, ip2));
                break;

            case IS_PARAMETER_NULLABLE:
                ip1  = inWire.getInt();
                ip2  = inWire.getInt();
                outWire.set(jdbcGateway.isParameterNullable(ip1, ip2));
                break;

            case IS_PARAMETER_SIGNED:
                ip1  = inWire.getInt();
                ip2  = inWire.getInt();
                outWire.set(jdbcGateway.isParameterSigned(ip1, ip2));
                break;
			case GET_INDEX_INFO:
				ip1 = inWire.getInt();
				sp1 = inWire.getString();
				sp2 = inWire.getString();
				sp3 = inWire.getString();
				bp1 = inWire.getBoolean();
				bp2 = inWire.getBoolean();
				// Two booleans follow the three strings, in the same order as the getIndexInfo
				// arguments.
				outWire.set(jdbcGateway.getIndexInfo(ip1, sp1, sp2, sp3, bp1, bp2));
				break;
			case GET_CROSSREFERENCE:
				ip1 = inWire.getInt();
				sp1 = inWire.getString();
				sp2 = inWire.getString();
				sp3 = inWire.getString();
				String sp5 = inWire.getString();
				String sp6 = inWire.getString();
				// The sixth string is read into sp4, the variable already in scope, and passed
				// last, so the arguments keep their wire order.
				sp4 = inWire.getString();
				outWire.set(jdbcGateway.getCrossReference(ip1, sp1, sp2, sp3, sp5, sp6, sp4));
				break;
			case GET_EXPORTED_KEYS:
				ip1 = inWire.getInt();
				sp1 = inWire.getString();
				sp2 = inWire.getString();
				sp3 = inWire.getString();
				outWire.set(jdbcGateway.getExportedKeys(ip1, sp1, sp2, sp3)); 
				break;
			case GET_IMPORTED_KEYS:
				ip1 = inWire.getInt();
				sp1 = inWire.getString();
				sp2 = inWire.getString();
				sp3 = inWire.getString();
				outWire.set(jdbcGateway.getImportedKeys(ip1, sp1, sp2, sp3)); 
				break;
			case GET_ARGBLOB:
			    	ip1  = inWire.getInt(); /* statement */
			    	ip2  = inWire.getInt(); /* index */
			    	// The argument LOB cases address a statement parameter by index, where the
			    	// cget/get LOB cases use a column.
			    	outWire.set(jdbcGateway.getArgBLOB(ip1,ip2)); /* statement, index */
			    	break;
			case GET_ARGCLOB:
			    	ip1  = inWire.getInt(); /* statement */
			   	ip2  = inWire.getInt(); /* index */
			    	outWire.set(jdbcGateway.getArgCLOB(ip1,ip2)); /* statement, index */
			    	break;
			case REMOVE_ARGLOB:
		    		ip1  = inWire.getInt(); /* statement */
		    		ip2  = inWire.getInt(); /* index */
		    		outWire.set(jdbcGateway.removeArgLOB(ip1,ip2)); /* statement, index */
		    		break;
			case GET_ARGBLOB_BYTES:
				ip1  = inWire.getInt(); /* statement */
			    	ip2  = inWire.getInt(); /* index */
			    	ip4  = inWire.getInt(); /* begIndex */
			    	ip5  = inWire.getInt(); /* length */
			    	outWire.set(jdbcGateway.getArgBLOBBytes(ip1,ip2,ip4,ip5)); /* statement, index, begIndex, len*/
			    	break;
			case GET_ARGCLOB_SUBSTR: 
				ip1  = inWire.getInt(); /* statement */
			    	ip2  = inWire.getInt(); /* index */
			    	ip4  = inWire.getInt(); /* begIndex */
			    	ip5  = inWire.getInt(); /* length */
			    	outWire.set(jdbcGateway.getArgCLOBSubstr(ip1,ip2,ip4,ip5)); /* statement, index, begIndex, len*/
			    	break;
		    	case EXECUTE_PARAM_BATCH:
			    	ip1  = inWire.getInt(); /* statement */
				// The inner list holds the parameter count, the number of parameter sets, then for
				// each set ip2 pairs written type first and value second, so no look-ahead jump is
				// needed here.
				ListReader innerList = inWire.getInnerList();
				ip2  = innerList.getInt(); /* number of parameters */
				int execCountBatch  = innerList.getInt(); /* number of executions */
				rc = 0;
				// Holds the index of each parameter set whose binding failed; sets are visited in
				// ascending order, so the list stays sorted, which the merge below relies on.
				ArrayList<Integer> errIdx= new ArrayList<Integer>();
				int[] result;
				for(int pi=0; pi< execCountBatch; pi++)
				{
				    int ii;
				    for (ii=0; ii< ip2; ii++)
				    {
					ip3 = innerList.getInt(); /* column type */
					if (ip3 == Types.BINARY || ip3 == Types.VARBINARY)
			    	        {
					     byte[] ba1 = innerList.getByteArray();
					     rc = jdbcGateway.setValueBinary(ip1,ii+1,ba1);
				     }
				    else
				    {
				        sp1 = innerList.getString();
					rc = jdbcGateway.setValueDirect(ip1,ii+1,sp1,ip3); /* statement, index, value, type */
				    }
					// A failed bind leaves the rest of this set unread; the current pair is
					// already consumed, hence ++ii. The remaining type/value entries are then
					// discarded so the reader starts the next set aligned.
					if (rc != 0) //add error token
					{
						errIdx.add(pi);
						++ii;
						// skip the remaining type/value pairs of this parameter set
						for (; ii<ip2; ii++)
						{
							innerList.getObject(); /* column type */
							innerList.getObject(); //value
						}
					 	break;
					}
				    }
				    // A set is added to the batch only if every parameter bound; if addBatch
				    // returns false, the loop stops and the sets not yet read stay unread, but
				    // whatever was added is still executed below.
				    if ((rc == 0) && (! jdbcGateway.addBatch(ip1)))
					break;
				}
				// A null batch result is reported as a single -1 instead of an array.
				result= jdbcGateway.executeBatch(ip1);
				if (result == null)
					outWire.set(-1);
				else
				{
					// The merge rebuilds one entry per set sent, assuming result holds one count
					// for each set that was added. Failed sets get EXECUTE_FAILED and the others
					// take result entries in order. Example: 4 sets, errIdx [1], result [1,1,1]
					// gives res [1, EXECUTE_FAILED, 1, 1].
					if (errIdx.size() != 0)
					{
						int[] res= new int[execCountBatch];
						int i= 0;
						int j= 0;
						for (int ei=0; ei<errIdx.size(); ei++)
						{
							for (; i < errIdx.get(ei); i++)
								res[i]= result[j++];
							res[i++]= Statement.EXECUTE_FAILED;
						}
					
						// Copies the counts for the sets after the last failed one.
						for (; i<execCountBatch; )
							res[i++]= result[j++];
					
						outWire.set(res);
					}
					else
						outWire.set(result);	
				}					
			    	break;
			case GET_PREPARED_STATEMENT_METADATA:
				ip1  = inWire.getInt(); /* statement */
				// Takes only the statement handle; the reply is whatever
				// getPreparedStatementMetaData returns.
				outWire.set(jdbcGateway.getPreparedStatementMetaData(ip1));
				break;
			case IS_VALID:
				ip1  = inWire.getInt();
				outWire.set(jdbcGateway.isValid(ip1));
				break;
			case GET_QUERY_TIMEOUT:
				ip1  = inWire.getInt();
				outWire.set(jdbcGateway.getQueryTimeout(ip1));
				break;
			case SET_QUERY_TIMEOUT:
				ip1  = inWire.getInt();
				ip2  = inWire.getInt();
				// Takes the statement handle and the timeout value, in that order.
				outWire.set(jdbcGateway.setQueryTimeout(ip1, ip2));
				break;
			case TEST:
				sp1 = inWire.getString();
				// Replies with the received string behind a fixed prefix, with no gateway call,
				// which lets the transport be checked on its own.
				outWire.set("Test message: " + sp1);
				break;
			default:
				// Any unmatched id is still expected to carry one string, which is echoed behind a
				// fixed prefix instead of raising an error.
				sp1 = inWire.getString();
				outWire.set("Unkown message: " + sp1);
				break;
		}
		// Logged only after a case completes; an exception thrown in a case skips this line.
		LogFileStream.log(logFile, " << MESSAGE");
	}
}
