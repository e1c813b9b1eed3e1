package com.cyvodex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Bridges the javax.sql pooling API to a Device, which holds the physical link, and an
 * IRISConnection, which is the logical connection handed to callers.
 */
public class IRISPooledConnection implements PooledConnection, AutoCloseable{
	private ConnectionEventListener connectionListener  = null;
	private Object statementListener  = null;
	Device device;
	IRISConnection logicalConnection;
	String dsHash = null;
	
	/**
	 * Constructor
	 * This constructor will establish a new connection using a copy of the given parameters
	 * @param conParams - The {@link ConnectionParameters} object used to open the connection
	 * @throws SQLException - Thrown when an exception occurs
	 */
	IRISPooledConnection(ConnectionParameters conParams) throws SQLException{	
		try {
			// Cloning the parameters keeps the pooled device from sharing mutable settings with
			// the caller's data source.
			logicalConnection = new IRISConnection((ConnectionParameters)conParams.clone());
		} catch (CloneNotSupportedException e) { e.printStackTrace(); }
        
        // Back-pointer lets the logical connection find its pooled wrapper.
        logicalConnection.conParams.pooled = this;
        device = logicalConnection.device;
	}
	
	IRISPooledConnection(Device dev) throws SQLException{
		device = dev;
		// Reuses an existing device, so no new physical connection is opened.
		logicalConnection = new IRISConnection(dev);
        logicalConnection.conParams.pooled = this;
	}	
	
	/**
	 * Retrieve the connection to the database server currently established
	 * @return A {@link Connection} object to the database
	 * @throws SQLException - Thrown when an exception occurs
	 */
	@Override
	public Connection getConnection() throws SQLException {
		if (logicalConnection != null) {
			
			// The same logical connection is returned on every call.
			return logicalConnection;
		}
		if (device == null){
		}
    	device.conParams.pooled = this;
    	return new IRISConnection(device);

	}

	/*
	 * Close the connection to the database server
	 */
	@Override
	public void close() throws SQLException{
		if (logicalConnection == null){
			return;
		}
		// Closing the logical connection does the cleanup; the device is not closed here.
		logicalConnection.close(); // the logical close should handle all cleanup
		connectionListener = null;
	}

	/**
	 * Add the associated {@link ConnectionEventListener} to the connection
	 * @param listener - {@link ConnectionEventListener} that will be added to this connection
	 */
	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
		// Only one listener is kept; adding another replaces it.
		connectionListener = listener;
	}

	/**
	 * Remove the previously added {@link ConnectionEventListener} 
	 * @param listener - The listener {@link ConnectionEventListener} to remove
	 */
	@Override
	public synchronized void removeConnectionEventListener(ConnectionEventListener listener) {
		connectionListener = null;
	}

	// Notifies the connection listener that the connection was closed
	synchronized void release() {
		if(connectionListener == null){
            return;
		}
		connectionListener.connectionClosed(new ConnectionEvent(this));
	}

	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		statementListener = listener; // replace if already exists
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		statementListener = null;
	}

}
