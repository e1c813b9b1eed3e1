package com.cyvodex.jdbc;

import java.sql.NClob;
import java.sql.SQLException;

/**
 * NClob's are used to store Unicode characters 
 *
 */
public class IRISNClob extends IRISClob implements NClob
{
	/**
	 * Constructor (for a new stream)
	 * 
	 * @param conn	 Parent connection
	 * @param oref	 Object reference
	 * @param scn	 Stream command number
	 * @param streamType	 Stream type
	 * @param sqlType	 SQL type
	 * @throws SQLException
	 */
	IRISNClob(IRISConnection conn, byte[] oref, int scn, int streamType, int sqlType) throws SQLException
	{
		// Adds no behaviour of its own; stream setup, including the oref and command number, is
		// handled entirely by IRISClob, so an NClob differs only in the java.sql.NClob type it
		// reports.
		super(conn,oref,scn,streamType,sqlType);
	}
	
	/**
	 * Constructor (for an existing stream)
	 * 
	 * @param conn	 Parent connection
	 * @param h		 Handle for an existing character stream
	 * @param scn	 Stream command number
	 * @throws SQLException
	 */
	IRISNClob(IRISConnection conn, byte[] h, int scn) throws SQLException
	{
		// Wraps an existing character stream by handle, again delegating all state to IRISClob.
		super(conn,h,scn);
	}
	
}
