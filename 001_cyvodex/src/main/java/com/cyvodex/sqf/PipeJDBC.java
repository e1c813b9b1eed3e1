/*
 * Writes records to one shard over its own piped connection, using a statement prepared from the
 * query. insert executes a single record at once. sink buffers records with their offsets, and
 * flush sends them as one batch and copies each update count into the caller's results at that
 * record's offset. Both insert and flush empty the buffer, so records sunk before an insert are
 * dropped.
 */
package com.cyvodex.sqf;

import com.cyvodex.jdbc.ConnectionParameters;
import com.cyvodex.jdbc.IRISConnection;

import java.io.File;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class PipeJDBC implements Pipe {
	
	public PipeJDBC(Address shard, String query, ConnectionParameters conParams) throws SQLException {
		
		String l= conParams.getLogFileName();
		if ( l!=null && !l.isEmpty()) {
			// Each shard gets its own log file beside the master's, its name prefixed; '|' from the
			// shared memory host name is replaced.
			File f = new File(l);
			// Example: master log /tmp/j.log and shard h, port 1234, namespace USER give
			// /tmp/h.1234.USER.j.log.
			l= new File(f.getParent(), String.format("%s.%d.%s.%s", shard.host, shard.port, shard.namespace, f.getName()).replace('|', '_')).getPath();
		}
		try {
			m_conn = IRISConnection.internalPipedConnection(shard, conParams, l);
		}
		catch (SQLException e) {
			throw new SQLException("[CyvoDex IRIS JDBC] Failed to connect to instance " + shard, e);
		}
		m_prep = m_conn.prepareStatement(query);
	}
	
	@Override 
	public int insert(ISCRecord record) throws SQLException {
		assert !m_prep.isClosed();		
		int ordinal = 1;	
		for (Object f : record.fields)
			m_prep.setObject(ordinal++, f);
		int n = m_prep.executeUpdate();
		m_index.clear();
		m_records.clear();
		return n;
	}
	
	@Override 
	public void sink(ISCRecord record) throws SQLException {
		assert !m_prep.isClosed();
		assert record.offset >= 0;		
		m_index.add(record.offset);		
		m_records.add(record);
	}
	
	
	
	@Override 
	public void flush(int[] results) throws SQLException {
		
		assert results.length >= m_index.size();
		assert !m_prep.isClosed();

		try {			
			
			if (m_records.size()>0) {
				// The column count comes from the first buffered record; each parameter is bound
				// to the list of that column's values in sink order, so one addBatch carries every
				// row.
				int ncol = m_records.get(0).fields.length;
				for (int j=0; j<ncol; j++) {
					ArrayList<Object> col= new ArrayList<Object>();
					for (ISCRecord r: m_records) {
						col.add(r.fields[j]);
					} 
					m_prep.setObject(j+1,col);
				}
				m_prep.addBatch();
			}
			
			int[] row = m_prep.executeBatch();
			merge(results, row);
		}
		catch (BatchUpdateException e) {
			// On a batch failure the counts reported so far are still copied before rethrowing,
			// and finally empties the buffer either way.
			merge(results, e.getUpdateCounts());
			throw e;
		}
		finally {
			m_index.clear();
			m_records.clear();
		}
	}
				
	private void merge(int[] global, int[] local) {
		assert local.length <= m_index.size();
		int j = 0;
		// Offsets are visited in sink order, pairing the j-th count with the j-th sunk record,
		// e.g. offsets [5,2] and counts [1,0] set results[5]=1 and results[2]=0.
		for(int i : m_index) {
			if (j >= local.length)
				break;
			global[i] = local[j++];
		}
	}
	
	@Override
	public void close() throws SQLException { 
		m_prep.close();
		m_conn.close();
	}
				
	final Connection       m_conn;
	final PreparedStatement m_prep;	
	final List<Integer>    m_index = new ArrayList<Integer>(1024);
	
	final ArrayList<ISCRecord>  m_records = new ArrayList<ISCRecord>();
}
