/*
 * Routes a prepared statement's rows to shard pipes. setGeneric fills one shared record,
 * getRecords turns it into one or more row records, and the sharder's factor index for each record
 * picks the pipe that inserts it at once (executeUpdate) or holds it (addBatch). executeBatch
 * flushes every pipe in parallel on a daemon thread pool, giving all of them one shared result
 * array sized by m_pending, the count of rows added since the last execute.
 */
package com.cyvodex.jdbc;

import com.cyvodex.sqf.Factor;
import com.cyvodex.sqf.ISCRecord;
import com.cyvodex.sqf.Master;
import com.cyvodex.sqf.Pipe;
import com.cyvodex.sqf.PipeJDBC;
import com.cyvodex.sqf.Sharder;
import com.cyvodex.sqf.Utilities;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * IRIS sharded prepared statements, used to access statements that are compiled in IRIS.
 */
public final class IRISPreparedShardedStatement extends IRISPreparedStatement {

	public IRISPreparedShardedStatement(
		Master	m	,
		IRISConnection	c	,
		int	rst	,
		int	rsc	,
		String	sql	,
		String	agk )
		throws SQLException
	{
		super(c, rst, rsc, sql, agk);

		// Sized to the user parameter count and reused for every row, so each set call overwrites
		// the previous row's values.
		m_record = new ISCRecord(parameters.userParametersSize());
		m_sharder = m.getSharder(sql);
		// Pipes are added in factor order, so the index returned by getFactor selects the matching
		// pipe.
		for (Factor f : m_sharder.getFactors())
			m_pipes.add(pipe(f, c.conParams));

		m_threads = pool(c.conParams.loaderPoolSize);
	}

	@Override
	public synchronized int executeUpdate() throws SQLException
	{
		int count = 0;
		ArrayList<ISCRecord> records = getRecords();
		for (ISCRecord record : records) {
			int i = m_sharder.getFactor(record);
			int n = m_pipes.get(i).insert(record);
			count += n;
		}
		m_pending = 0;
		return count;
	}

	@Override
	public synchronized void addBatch() throws SQLException {
		// A plain row gets its position in the current batch as its offset.
		m_record.offset = m_pending;
		ArrayList<ISCRecord> records = getRecords();
		for (ISCRecord record : records) {
			int i = m_sharder.getFactor(record);
			m_pipes.get(i).sink(record);
		}
	}

	@Override
	public synchronized int[] executeBatch() throws SQLException
	{
		// Sized before m_pending is cleared; three single-row addBatch calls give three entries.
		final int[] r = new int[m_pending];
		if (m_pending > 0) {
			m_pending = 0;
			List<Future<?>> fs = new ArrayList<Future<?>>(m_pipes.size());
			for (final Pipe p : m_pipes)
				fs.add(m_threads.submit(new Callable<Void>() {
					@Override public Void call() throws SQLException {
						 p.flush(r);
						 return null;
					}}));
			// Every future is awaited before throwing, and only the last failure's cause is
			// reported.
			Exception e = null;
			for (Future<?> f : fs)
				try { f.get(); } catch (Exception x) { e = x; }
			if (e != null)
				throw new BatchUpdateException(r, e.getCause());
		}

		return r;
	}

	@Override
	public void close() throws SQLException {
		for (Pipe p : m_pipes)
			 p.close();
		m_threads.shutdown();
		super.close();
	}

	@Override
	synchronized void setGeneric(int ordinal, Object value) throws SQLException
	{
		// Ordinals are 1-based; 0 or a value past the parameter count becomes SQLState S1002.
		try { m_record.fields[ordinal - 1] = value; }
		catch (ArrayIndexOutOfBoundsException ex) {
			throw new SQLException("Invalid column number: "+ordinal, "S1002",463);
		}
	}

	@Override
	public synchronized boolean execute() throws SQLException
	{
		executeUpdate();
		return false;
	}

	private ArrayList<ISCRecord> getRecords() {
		ArrayList<ISCRecord> records = new ArrayList<ISCRecord>();
		// With no parameters, an empty record still counts as one row.
		if (m_record.fields == null || m_record.fields.length == 0) {
			ISCRecord record = new ISCRecord(0);
			record.offset = m_record.offset;
			records.add(record);
			m_pending += 1;
		}
		else if (m_record.fields[0] instanceof ArrayList) {
			ArrayList col0 = (ArrayList) m_record.fields[0];
			for (int i = 0; i < col0.size(); i++) {
				int len = m_record.fields.length;
				ISCRecord record = new ISCRecord(len);
				record.offset = m_pending;
				for (int j = 0; j < len; j++) {
					ArrayList col = (ArrayList) m_record.fields[j];
					record.fields[j] = col.get(i);
				}
				records.add(record);
				m_pending += 1;
			}
		}
		else {
			// The values are copied, so later set calls cannot change a record already handed to a
			// pipe.
			int len = m_record.fields.length;
			ISCRecord record = new ISCRecord(len);
			record.offset = m_record.offset;
			for (int i = 0; i < len; i++) {
				record.fields[i] = m_record.fields[i];
			}
			records.add(record);
			m_pending += 1;
		}
		return records;
	}

	final ISCRecord m_record;
	int m_pending;

	final List<Pipe> m_pipes = new ArrayList<Pipe>(256);
	final Sharder m_sharder;
	final ExecutorService m_threads;

	Pipe pipe(Factor factor, ConnectionParameters conParams) throws SQLException
	{
		return new PipeJDBC(factor.address, factor.query, conParams);
	}

	ExecutorService pool(int loaderPoolSize)
	{
		int n = m_sharder.getFactors().size();
		// A loader size of zero or less means one thread per factor; four factors give four
		// threads.
		int i = (loaderPoolSize <= 0 ? n : loaderPoolSize);
		n = Utilities.clamp(1, i, n);
		Utilities.log("loader thread pool size = %d", n);

		ThreadFactory f = new ThreadFactory() {
			@Override public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				// Daemon threads keep idle loaders from holding the JVM open.
				t.setDaemon(true);
				return t;
			}};
		return Executors.newFixedThreadPool(n, f);
	}

}
