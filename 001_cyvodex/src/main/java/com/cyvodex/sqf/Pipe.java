/*
 * Sends records to one destination at once with insert, or buffers them with sink until flush.
 */
package com.cyvodex.sqf;

import java.sql.SQLException;

public interface Pipe extends AutoCloseable { 
	public int   insert(ISCRecord record) throws SQLException;
	public void  sink(ISCRecord record) throws SQLException;
	public void  flush(int[] results) throws SQLException;
	@Override
	public void  close() throws SQLException;
}
