package com.cyvodex.jdbc;

import com.cyvodex.util.VersionInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver class. It registers itself with the <code>DriverManager</code> when the class is loaded.
 */
public class IRISDriver implements Driver {

	/**
	 * The connection pool manager shared by the driver.
	 */
	static ConnectionPoolManager CPManager;
	
    static {
		// Registration happens once, when the class is loaded; if anything here throws, the error
		// is only printed and the driver is not registered.
		try {
			Driver d = new IRISDriver();
			// The pool manager is created before registerDriver, so connect() through
			// DriverManager already has a manager to use.
			CPManager = new ConnectionPoolManager();
			
			// Register Driver
			driverPropertyInfo = IRISDriverProperties.getDriverPropertyInfoArray();
			// The property array is built just before this call, so it is ready once the driver is
			// registered.
			DriverManager.registerDriver(d); 
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }

    /** 
     * The implementation for <code>Driver</code> is instantiated in the static initialization, by the <code>DriverManager</code> and not directly from user code.
     * @throws SQLException never thrown by this implementation.
     */
	public IRISDriver() throws SQLException {
	}

	/**
	 * Returns true if ConnectInput(<code>String</code> url) is a valid URL for this driver.
	 * 
	 * @param url The URL <code>String</code>.
	 * @return true if the url is valid, false if it is not valid.
	 * @throws SQLException if an error occurs.
	 */
	public boolean acceptsURL(String url) throws SQLException {
		// Parses the URL fully just to check whether it is valid; nothing is kept.
		return new ConnectInput(url).valid;
	}

	
	
	/**
	 * Creates a <code>Connection</code> to an URL (ConnectInput).
	 * 
	 * @param url The <code>String</code> URL.
	 * @param info Connection properties.
	 * @return a <code>Connection</code> to the URL or if the driver does not understand the (ConnectInput) URL returns null.
	 * @throws SQLException if an error occurs.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		// Per the Driver contract, returns null rather than throwing when the URL belongs to
		// another driver.
		ConnectionParameters cp = new ConnectionParameters(url, info);
		if(cp.valid){
			if(cp.addToPool){
				IRISPooledConnection pc = null;
				try {
					// Any pool failure, including a ClassCastException, is swallowed so that a
					// direct connection is made instead.
					pc = (IRISPooledConnection) CPManager.getConnection( cp );
					if(pc != null){
						return pc.getConnection();
					}
				}
				catch (Exception e) {
					// fall back to a direct connection
				}
			}							
			return new IRISConnection(cp);
		}	
		return null;
	}

	/**
	 * Shared and static; callers get the same mutable array whatever url and Info are passed.
	 */
	private static DriverPropertyInfo[] driverPropertyInfo;
	/**
	 * Gets information about the possible properties for this driver.
	 
	 * @param url The URL <code>String</code>.
	 * @param Info Connection properties.
	 * @return the array of driver properties.
	 * @throws SQLException if an error occurs.
	 */
	
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties Info) throws SQLException {
		return driverPropertyInfo;
	}

	/**
	 * Retrieves the driver's major version number.
	 * 
	 * @return major version number of the driver
	 */
	public int getMajorVersion() {
		return VersionInfo.getMajorVersion();
	}

	/**
	 * Gets the driver's minor version number.
	 * 
	 * @return minor version number of the driver
	 */

	public int getMinorVersion() {
		return VersionInfo.getMinorVersion();
	}

	/**
	 * Reports the driver as JDBC compliant.
	 * 
	 * @return true.
	 */
	public boolean jdbcCompliant() {
		return true;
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
