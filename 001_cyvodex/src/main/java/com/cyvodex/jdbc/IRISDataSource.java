package com.cyvodex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A factory for connections to the physical data source that this DataSource Object represents. 
 * An alternative to the DriverManager facility, a DataSource object is the preferred means of getting a connection. 
 * An object that implements the DataSource interface will typically be <br>
 * registered with a naming service based on the Java Naming and Directory Interface (JNDI) API.
 *
 */
public class IRISDataSource extends ConnectionParameters implements DataSource {
	/**
	 * Loading this class loads IRISDriver too, which runs its static initializer and so creates
	 * CPManager before any pooled call.
	 */
	static IRISDriver driver;
	
	/**
	 * Loads the driver class.
	 */
	static {
        try {
			// If loading fails, the stack trace is printed and driver stays null; class
			// initialization still completes.
			driver = (IRISDriver) Class.forName("com.cyvodex.jdbc.IRISDriver").getDeclaredConstructor().newInstance();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	 }

	String dataSource = null;
	String description = null;
	/**
	 * Attempts to establish a connection to the data source that this DataSource object represents.
	 * 
	 * @return the connection to the data source.
	 * @throws SQLException if a database access error occurs.
	 */
	public Connection getConnection() throws SQLException {
		// A pool data source always goes through its own pool and never falls back to a direct
		// connection.
		if( this instanceof IRISConnectionPoolDataSource){
			IRISPooledConnection pc = (IRISPooledConnection) ((IRISConnectionPoolDataSource)this).getPooledConnection();
			if(pc != null){
				return pc.getConnection();
			}
			// Null means the pool lookup was interrupted (see getPooledConnection).
			return null;
		}
		
		try {
			if(addToPool){
				IRISPooledConnection pc = null;
				try {
					// A clone is passed so later setter calls on this data source cannot change
					// the parameters of the pooled entry.
					pc = (IRISPooledConnection) IRISDriver.CPManager.getConnection( (ConnectionParameters) this.clone() );
					if(pc != null){
						return pc.getConnection();
					}
				}
				catch (Exception e) {
					// fall back to a direct connection
				}
			}							
			// This line is reached when pooling is off, when the pool returns null, or when the
			// pool throws; each connection gets its own clone of the parameters.
			return new IRISConnection((ConnectionParameters) this.clone());
		} catch (CloneNotSupportedException e) {
				// Only reachable if the parameters class stops supporting clone; the caller then
				// gets null.
				e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Attempts to establish a connection to the data source that this DataSource object represents.
	 * 
	 * @param usr the data source account user name.
	 * @param pwd user's data source account password.
	 * @return the connection to the data source.
	 * @throws SQLException if a database access error occurs.
	 */
	public Connection getConnection(String usr, String pwd) throws SQLException {
		if( this instanceof IRISConnectionPoolDataSource){
			// Overwrites the stored credentials, so later calls to getConnection() reuse them.
			this.username = usr;
			this.password = pwd;
			IRISPooledConnection pc = (IRISPooledConnection) ((IRISConnectionPoolDataSource)this).getPooledConnection();
			if(pc != null){
				return pc.getConnection();
			}
			return null;
		}
		
		// The caller supplies exactly what username and password will be used for the connection.
		// If username or password are empty -- they stay empty.
		ConnectionParameters cp = null;
		try {
			// The credentials go on a clone only, so this data source's own username and password
			// are left as they were.
			cp = (ConnectionParameters) this.clone();
			cp.username = usr;
			cp.password = pwd;
			// This path bypasses the addToPool pool even when pooling is enabled.
			return new IRISConnection(cp);
		} catch(CloneNotSupportedException ex){
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Sets the user name for the connection.
	 * 
	 * @param user the name of the user.
	 */
	public void setUser(String user) {
		username = user;
	}
	
	/**
	 * Sets the password for the connection.
	 * 
	 * @param pwd user's account password.
	 */
	public void setPassword(String pwd) {
		password = pwd;
	}

	/**
	 * Sets the host server name.
	 * 
	 * @param serverName the host server name.
	 */
	public void setServerName(String serverName) {
		// Goes through setHost, not a plain field write.
		setHost(serverName);
	}

	/**
	 * Sets the port number.
	 * 
	 * @param portNumber the port number.
	 */
	public void setPortNumber(int portNumber) {
		port = portNumber;
	}

	/**
	 * Sets the namespace.
	 * 
	 * @param databaseName the namespace.
	 */
	public void setDatabaseName(String databaseName) {
		namespace = databaseName;
	}
	
	/**
	 * Sets the package and class name.
	 * A null name sets the empty string.
	 * 
	 * @param eventClassName package and class name.
	 */
	public void setEventClass(String eventClassName) {
		// Null is normalized to the empty string so later reads of eventClass do not need a null
		// check.
		if(eventClassName == null)
			eventClass = "";
		else
			eventClass = eventClassName;
	}

	/*
	 * Connection Properties
	 */

	/**
	 * Connection Parameter -- Specifies the Timeout value in milliseconds during calls to the server in case of network failure. When this value is set to 0, the timeout is disabled and the driver client waits indefinitely.
	 * 
	 * @param timeout in milliseconds.
	 */
	public void setNetworkTimeout(int timeout){
		networkTimeout = timeout;
	}
	
	/**
	 * Connection Parameter -- Specifies the timeout value in milliseconds to wait for a Commit to complete. If the commit does not complete in that time, a SQLExection is thrown. A value of 0, turns off the initialization.
	 * 
	 * @param timeout in milliseconds.
	 */
	public void setCommitTimeout(int timeout){
		commitTimeout = timeout;
	}
	
	/**
	 * Connection Parameter -- sets the TCP No Delay.
	 * The default is true.
	 * 
	 * @param noDelay -- true or false.
	 */
	public void setNodelay(boolean noDelay) {
		nodelay = noDelay;
	}
	
	/**
	 * Connection Parameter -- specifies the security level to use when attempting a connection. This property indicates the highest security level that will be 
	 * attempted. The actual security level used for the connection will be equal to or less than this value. However,
	 * specifying a property less than 3 will cause the connection to be unencrypted and possibly subject to capture by a network analyzer.
	 * 
	 * @param level the connection security level.
	 * @throws SQLException If the security level specified is not one of the defined values.
	 */
	public void setConnectionSecurityLevel(int level) throws SQLException {
		// Overridden only to expose the inherited setter; the level check happens in the
		// superclass.
		super.setConnectionSecurityLevel(level);
	}
	
	/**
	 *  Connection Parameter --  If the client and server are running on the same machine, setting this property to true tells the driver to use shared memory for the connection.
	 *  
	 * @param sharedMemory -- true or false.
	 */
	public void setSharedMemory(Boolean sharedMemory) {
		// The Boolean is unboxed into the field, so passing null throws NullPointerException if
		// useSharedMemory is a primitive.
		useSharedMemory = sharedMemory;
	}

	/**
	 * Specifies the time out in seconds for establishing a connection.
	 * 
	 * @return connection time out in seconds.
	 */
	public int getLoginTimeout() {
		// Seconds, as java.sql.DataSource defines login timeout; stored in connectionTimeout.
		return connectionTimeout;
	}
	
	/**
	 * Sets the time out in seconds for establishing a connection.
	 * 
	 * @param seconds for connection time out.
	 */
	public void setLoginTimeout(int seconds) {
		connectionTimeout = seconds;
	}

	/* Non Spec */

	/**
	 * Retrieves the data source name.
	 * 
	 * @return the data source name.
	 */
	public String getDataSourceName() {
		return dataSource;
	}

	/**
	 * Sets the data source name. This is a non Spec method.
	 * 
	 * @param dataSourceName the data source name.
	 */
	public void setDataSourceName(String dataSourceName) {
		this.dataSource = dataSourceName;
	}
	
	/**
	 * Retrieves description of the data source.
	 * 
	 * @return description of the data source.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets a description of the data source.
	 * 
	 * @param desc description of the data source.
	 */
	public void setDescription(String desc) {
		description = desc;
	}

	// CyvoDex extensions

	/**
	 * Connection Parameter -- service principal name for Kerberos security.
	 * 
	 * @return principal name.
	 */
	public String getServicePrincipalName() {
		return principalName;
	}

	/**
	 * Connection Parameter -- service principal name for Kerberos security.
	 * 
	 * @param name Service Principal Name.
	 */
	public void setServicePrincipalName(String name) {
		principalName = name;
	}
	
	/**
	 * Connection Parameter -- Name of the ssl configuration to use.
	 * 
	 * @return the ssl configuration name.
	 */
	
	public String getSSLConfigurationName() {
		return sSLConfigName;
	}
	
	/** 
	 * Connection Parameter -- Name of the ssl configuration to use.
	 * 
	 * @param name the ssl configuration name.
	 */
	
	public void setSSLConfigurationName(String name) {
		sSLConfigName = name;
	}
	
	/**
	 * Provides the password to use to recover the private key and certificates for your client, 
	 * necessary only if a key recovery agent manages the recovery of private keys.
	 * 
	 * @return  key recovery password.
	 */
	public String getKeyRecoveryPassword() {
		return keyRecoveryPassword;
	}
	
	/**
	 * Provides the password to use to recover the private key and certificates for your client, 
	 * necessary only if a key recovery agent manages the recovery of private keys.
	 * 
	 * @param password key recovery password.
	 */
	public void setKeyRecoveryPassword(String password) {
		keyRecoveryPassword = password;
	}
	
	/**
	 * Retrieves the transaction Isolation level used for the connection.
	 *
	 * @return a constant that represents the transaction Isolation Level.
	 */
	public int getDefaultTransactionIsolation() {
		return isolationLevel;
	}
	
	/**
	 * Connection Parameter -- Sets the transaction Isolation Level used for the connection.
	 *
	 * @param level a constant that represents the transaction Isolation Level.
	 * @throws SQLException if the isolation level cannot be set.
	 */
	public void setDefaultTransactionIsolation(int level) throws SQLException {
		// Validation and any SQLException come from setTransactionIsolationLevel.
		setTransactionIsolationLevel(level);
	}
	
	/**
	 * @return preparse cache size.
	 */
	public int getPreparseCacheSize() {
		return preparseCacheSize;
	}
	
	/**
	 * Sets the preparse cache size.
	 * 
	 * @param size preparse cache size.
	 */
	public void setPreparseCacheSize(int size) {
		preparseCacheSize=size;
	}
	
	/**
	 * @return stream pre fetch size.
	 */
	public int getStreamPrefetchSize() {
		return streamPrefetchSize;
	}
	
	/**
	 * Sets the stream pre fetch size.
	 * 
	 * @param size stream pre fetch size.
	 */
	public void setStreamPrefetchSize(int size) {
		streamPrefetchSize=size;
	}
	
	/**
     * Retrieves the parent Logger for this object.
     * 
     * @return Returns the Logger that is the parent Logger for this object.
     * @throws SQLFeatureNotSupportedException if the Logger is not supported.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    	// Not Supported.
        throw new SQLFeatureNotSupportedException("Not supported.");
    }
}
