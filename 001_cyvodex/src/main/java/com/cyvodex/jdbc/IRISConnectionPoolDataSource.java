package com.cyvodex.jdbc;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Support pool connections.
 * 
 */
public class IRISConnectionPoolDataSource extends IRISDataSource implements ConnectionPoolDataSource {
	/**
	 * These fields hold the settings until a pool exists; once a pool exists the setters also
	 * forward to it.
	 */
	int maxPoolSize = 40;
	int minPoolSize = 0;
	int connectionWaitTimeout = 0;
	/**
	 * The first call runs the URL and property reconciliation once; without synchronization two
	 * threads can both run it.
	 */
	boolean first = true; // not thread safe
	
	/**
	 * Retrieves a connection from one of the defined connection pools.
	 * 
	 * @return the connection retrieved from the pool.
	 * @throws SQLException  if there is an error retrieving the pooled connection.
	 */
	public PooledConnection getPooledConnection() throws SQLException {
		if(first){
			// Reconciles the URL with the properties once, before the first pool lookup, so the
			// pool is keyed by the final parameters.
			reconcileURLandProps();
			first = false;
		}
		try {
			return IRISDriver.CPManager.getConnection(this);
		} catch (InterruptedException e) {
			// An interrupt restores the thread's interrupt flag and is reported to the caller
			// as an SQLException.
			Thread.currentThread().interrupt();
			throw new SQLException(e);
		}
	}

	/**
	 * Retrieves a connection from one of the defined connection pools, using the specified user name and password.
	 * 
	 * @param usr the name of the user.
	 * @param pwd user's account password.
	 * @return the connection retrieved from the pool. 
	 * @throws SQLException if there is an error retrieving the pooled connection.
	 */
	public PooledConnection getPooledConnection(String usr, String pwd) throws SQLException {
		// These credentials replace the data source's own, so they also apply to later calls to
		// the no-argument overload.
		username = usr;
		password = pwd;
		if(first){
			reconcileURLandProps();
			first = false;
		}
		return getPooledConnection();
	}

	/**
	 * Clears and restarts the connection pool.
	 * @throws SQLException  if there is an error restarting the connection pool.
	 */
	public void restartConnectionPool() throws SQLException {
		// No pool exists until the first pooled connection is requested; until then this does
		// nothing.
		IRISPool pool = ConnectionPoolManager.getPool(this);
		if(pool != null)
			pool.restartConnectionPool();
	}
	
	/**
	 * Provides the number of connections in the pool.
	 * 
	 * @return number of connections.
	 */
	public int getPoolCount(){
		IRISPool pool = ConnectionPoolManager.getPool(this);
		if(pool != null){
			return pool.getPoolCount();
		}
		// Returns 0 when no pool has been created yet.
		return 0;
	}

	/**
	 * Cleans up unused connections in the pool.
	 * 
	 * @return number of connections.
	 * @throws SQLException if there is an error validating the connection pool.
	 */
	public int validatePoolCount() throws SQLException {
		IRISPool pool = ConnectionPoolManager.getPool(this);
		if( pool != null){
			// Idle connections are cleaned before counting, so the count reflects the pool after
			// cleanup.
			pool.cleanIdleConnectionPool(this);
			return pool.getPoolCount();
		}
		return 0;
	}
	
	/**
	 * Retrieves the pool associated with this data source.
	 * 
	 * @return the IRISPool associated with this <code>IRISDataSource</code>, or null if there is none. 
	 */
	public IRISPool getPool(){
		return ConnectionPoolManager.getPool(this);
	}
	
	/**
	 * Sets the maximum number of connections in the pool. If the maximum number of connections is reached, getConnection() will either wait for an available connection or return an exception after a certain timeout, depending on the dataSource property connectionWaitTimeout.
     * The default is 40.
	 * 
	 * @param max the maximum number of connections in the pool.
	 */
	public void setMaxPoolSize(int max) {
		// Stored locally as well, so the value still applies if a pool is created later.
		maxPoolSize = max;
		IRISPool pool = ConnectionPoolManager.getPool(this);
		if( pool != null){
			pool.setMaxPoolSize(max);
		}
	}
	
	/**
	 * Returns the maximum number of connections in the pool. 
	 * 
	 * @return max the maximum number of connections in the pool.
	 */
	public int getMaxPoolSize() { 
		IRISPool pool = ConnectionPoolManager.getPool(this);
		if( pool != null){
			// A live pool's value takes precedence over the locally stored field.
			return pool.getMaxPoolSize();
		}
		return maxPoolSize;
	}
	
	/**
	 * Sets the minimum number of connections in the pool. At idle clean up server tries to maintain this minimum number of connection In pool unless a getConnection times out
	 * The default is 0.
	 * 
	 * @param min the minimum number of connections in the pool.
	 */
	public void setMinPoolSize(int min) {
		minPoolSize = min;
		IRISPool pool = ConnectionPoolManager.getPool(this);
		if( pool != null){
			pool.setMinPoolSize(min);
		}
	}
	
	/**
	 * Returns the minimum number of connections in the pool. 
	 * 
	 * @return min the minimum number of connections in the pool.
	 */
	public int getMinPoolSize() { 
		IRISPool pool = ConnectionPoolManager.getPool(this);
		if( pool != null){
			// The pool's value is fetched but discarded; the local field is always returned.
			pool.getMinPoolSize();
		}
		return minPoolSize;
	}
	
	/**
	 * (default is 0) sets the length of time to wait for an available connection before an exception is thrown.
	 * 
	 * @param timeout period.
	 */
	public void setConnectionWaitTimeout(int timeout) {
		connectionWaitTimeout = timeout;
		IRISPool pool = ConnectionPoolManager.getPool(this);
		if( pool != null){
			// Forwarded so that a pool that already exists picks up the new timeout right away.
			pool.setConnectionWaitTimeout(timeout);
		}
	}
	
	/**
	 * (default is 0) returns the length of time to wait for an available connection before an exception is thrown. 
	 * 
	 * @return timeout period.
	 */
	public int getConnectionWaitTimeout() { 
		IRISPool pool = ConnectionPoolManager.getPool(this);
		if( pool != null){
			// The pool's result is discarded; the local field is always returned.
			pool.getConnectionWaitTimeout();
		}	
		return connectionWaitTimeout;
	}
	
	/**
	 * Sets the connection lifetime.
	 * 
	 * @param conLifeTime connection lifetime.
	 */
	public void setConnectionLifetime(int conLifeTime) {
		// Only stored in the inherited parameters; a pool that already exists is not notified.
		connectionLifetime = conLifeTime;
	}
	
	/**
	 * Returns the connection lifetime.
	 * 
	 * @return connection lifetime.
	 */
	public int getConnectionLifetime() { 
		return connectionLifetime;
	}

	/**
	 * Sets whether connections are verified during the pooling of connections.
	 * 
	 * @param validate whether to verify connections during the pooling of connections.
	 */
	public void setValidateOnConnect(boolean validate) {
		// Stored in the inherited ping flag used by the connection parameters.
		ping = validate;
	}
	
	/**
	 * Returns true if connections are verified during the pooling of connections.
	 * 
	 * @return validate whether connections are verified during the pooling of connections.
	 */
	public boolean getValidateOnConnect() { 
		return ping;
	}

}
