package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * To perform I/0 operations on the output device.
 */
public final class OutStream {

	// Log path
	private LogFileStream logFile;

	// Parameter type currently being worked on.
	public BufferWrite wire;

	OutputStream outputStream ;

	private int protocolVersion = 65;

	//Reference to parent IRISConnection so attributes can be saved and used by other methods that don't already have reference to Conn
	private IRISConnection connection;
	
	public OutStream(OutputStream output,LogFileStream logFile) {
		outputStream = output;
		this.logFile = logFile;
		// Without a connection no connection info is available, and send logs job number "-1" and
		// device id -1.
		wire = new BufferWrite((String) null);
	}

	public OutStream(IRISConnection conn) {
		outputStream = conn.device.outStream;
		wire = new BufferWrite(conn.connectionInfo);
		connection = conn;
		logFile = connection.conParams.logFile;
	}

	public void setDevOutStream(OutputStream out) {
		outputStream = out;
	}

	public void setConnection(IRISConnection conn) {
		connection = conn;
		wire.setConnectionInfo(conn.connectionInfo);
	}
	
	public final synchronized void send(int count) throws SQLException {
		try {
		
			// Without a connection the job number is "-1" and the device id is -1.
			if (connection == null) {
				wire.dumpData( outputStream, count, logFile, "-1", -1);
			} else {
				// The device hash code stands in for the device id in the log.
				wire.dumpData( outputStream, count, logFile, connection.connectionInfo.srvJobNumber, connection.device.hashCode()); 
			}
		} catch (IOException e) {
			// SQLState 08S01 marks a failed communication link; every IOException during a send is
			// turned into it.
			throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
		}
	}

	/**
	 * Replaces the current write buffer with the new one. returns the previous
	 * buffer when completed.
	 */
	final synchronized BufferWrite setWire(BufferWrite newWire) {
		BufferWrite old = wire;
		wire = newWire;
		return old;
	}

}
