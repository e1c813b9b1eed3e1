package com.cyvodex.jdbc;

import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * @suppress 
 * 
 * The DriverManager, Connection and ConnectionDataSource create objects 
 *   of this class to help with parsing the JDBC URL parameters for the 
 *   database connection.  The getter/setter methods are utilized by 
 *   the JDBC IRISDataSource and get/setURL allow this class to interpret 
 *   the URL parameters from the connection request.  Also contains the 
 *   LogFileStream methods to deal with error IRISDataSource logging.
 * 
 *                jdbc:IRIS://host:80/databasename/logfile:CacheEvent:noDelay:True
 * 
 *                This is an example of the URL.
 * 
 *                If an invalid logfile is provided, the connection 
 *                still works but nothing is logged.
 */

class ConnectInput 
extends IRISWrapper
{
	/**
	 * These defaults apply to any URL part that is left out, and shared memory starts on.
	 */
	String host = "127.0.0.1";
	protected LogFileStream logFile = null;
    int port = 1972;
	String namespace = "USER";
    String username = "";
    String password = "";
	String eventClass = "";
	boolean nodelay = true;
	int securityLevel = 0; 
	boolean valid = false;
	boolean useSharedMemory = true;

	ConnectInput() {}

	/**
	 * A bad URL does not throw here. valid is left false and any log file opened during parsing is
	 * closed, so callers must check valid.
	 */
	ConnectInput(String url) throws SQLException {
        try {
            setURL(url);
            valid = true;
        }
        catch (SQLException sqlEx) {
            closeLogFile();
            valid = false;
        }
	}

    /**
     * Closes the log file, if one is open.
     */
    void closeLogFile() {
        if (logFile != null)
            logFile.close();
    }

	/**
     * Returns the URL for this DataSource.
     * @return the URL for this DataSource
     */
	public String getURL() {
	    //use getServerName() instead host field to add params for Shared Memory support
		return String.format("jdbc:IRIS://%s:%d/%s/%s:%s:%s:%s", getServerName(), port, namespace, getLogFileName(), eventClass, nodelay, securityLevel == 10 ? "true" : "");
	}

	/**
	 * Sets the URL for this DataSource.
	 * @param url the New URL for this DataSource
	 * @throws SQLException whenever user entered a bad URL. 
	 */
	public void setURL(String url) throws SQLException {
//		jdbc:IRIS://host:80/namespace/logfile:CacheEvent:nodelay:True/False
		if(url == null || url.isEmpty() || !url.startsWith("jdbc:IRIS://"))
            throw new SQLException("Invalid URL: " + url, "S1000");
		String temp = url.substring(12);
		if(temp.isEmpty())
			throw new SQLException("Invalid URL: " + url, "S1000");
		int pos1;
		boolean hasPort = false;

		// Credentials after '?' are removed first, so the rest of the parse never sees them.
		temp = parseCredentials(temp);
		// A bracketed IPv6 host is stored without brackets. It may be followed only by the end, by
		// ':' and a port, or by '/' and the namespace, as in "[::1]:1972/USER".
		if(temp.startsWith("[")) { //IPv6
            pos1 = temp.indexOf("]");
            if(pos1 == -1)
            	throw new SQLException("Invalid URL: " + url, "S1000");
            setHost(temp.substring(1, pos1));
            temp = temp.substring(pos1+1);
            if(temp.isEmpty())
            	return;
            if((hasPort = temp.startsWith(":")) || temp.startsWith("/")) {
            	temp = temp.substring(1);
            } else {
            	throw new SQLException("Invalid URL: " + url, "S1000");
            }
        } else {
            // Following params are separated by colon if present
            pos1 = temp.indexOf(":");
            int slash = temp.indexOf('/');
            // With no ':' before the first '/' there is no port, and a '/' ends the host. With
            // neither, the whole rest is the host and everything else keeps its default.
            if (pos1 == -1 || (slash != -1 && slash < pos1)) {
                pos1 = slash;
            } else {
                hasPort = true;
            }
            if (pos1 == -1) {
                setHost( temp.substring(0) );
            } else {
                setHost( temp.substring(0, pos1) );
            }
            if (pos1 == -1) {
                return;
            }
            temp = temp.substring(pos1+1);
        }

		// The port runs up to the next '/'; a port that is not a number makes the URL invalid.
		if (hasPort) {
            pos1 = temp.indexOf("/");
            try {
                if (pos1 == -1) {
                    port = Integer.parseInt(temp);
                    return;
                } else
                port  = Integer.parseInt(temp.substring(0, pos1));
            }
            catch (NumberFormatException ex) {
                throw new SQLException("Invalid URL: " + url, "S1000");
            }
            temp = temp.substring(pos1+1);
		}
		pos1 = temp.indexOf("/");
		// An empty namespace is rejected, while a missing one keeps USER.
		if (pos1 == 0) {
			// empty namespace
        	throw new SQLException("Invalid URL: " + url, "S1000");
		} else if (pos1 == -1) {
			// already substringed off the host and port
			if (temp.isEmpty()) 
			    return;
			namespace = temp;
		} else {
			namespace = temp.substring(0, pos1);
			temp = temp.substring(pos1+1);
			pos1 = temp.indexOf(":");
			if (pos1 == -1) { // extension - just a leading filename
			    setLogFileNoThrow(temp);
			    return;
			} else {
				// A ':' followed by '\' or '/' with text before it is taken as a drive letter, and
				// the file name runs to the next ':'. For example, "C:\logs\j.log:Ev" gives file
				// "C:\logs\j.log" and extension "Ev".
				if (pos1 > 0 
				      && pos1+1 < temp.length() 
				      && (temp.charAt(pos1+1) == '\\' || temp.charAt(pos1+1) == '/')){
					// we have a windows filename
					if(temp.indexOf(":", pos1+1) != -1) {
						pos1 = temp.indexOf(":", pos1+1);
					} else {
					    pos1 = temp.length();
					}
				}
			    // Log file problems never fail the URL; the file is simply not used.
			    setLogFileNoThrow(temp.substring(0, pos1));
			    if (pos1 == temp.length()) return;
				parseExtension(temp.substring(pos1+1), url);
				return;
			}
			
		}

	}
	/**
	 * The extension has the form eventClass[:nodelay[:security]], and a fourth field makes the URL
	 * invalid.
	 */
	private void parseExtension(String ext, String url) throws SQLException {
		int pos1 = ext.indexOf(":");
		if (pos1  == -1) {
			// extension - just the event class
			eventClass = ext;
		} else {
        	eventClass = ext.substring(0, pos1);
        	ext = ext.substring(pos1+1);
        	pos1 = ext.indexOf(":");
        	if (pos1 == -1) {
        	   // Only "false", in any case, turns nodelay off; any other text leaves it as it was.
        	   if (ext.equalsIgnoreCase("false")){
        	      nodelay = false;
        	   }
        	} else {
        	    if (ext.substring(0, pos1).equalsIgnoreCase("false")){
        	        nodelay = false;
        	    }
        	    ext = ext.substring(pos1+1);
        		if (ext.indexOf(':') != -1)
		        	throw new SQLException("Invalid URL: " + url, "S1000");
        		else { // third part selects the security level
    			   // Only "true", in any case, sets level 10; any other text leaves the level
    			   // unchanged.
    			   if (ext.equalsIgnoreCase("true")){
    			      securityLevel = 10;
    			   }
        		}
        	}
		}
	}


	/**
	 * Reads username and password from '&'-separated key=value pairs after the first '?' and
	 * returns the text before it. Other keys are ignored, values are taken without decoding, and a
	 * repeated key keeps its last value.
	 */
	private String parseCredentials(String file) {
		int pos1 = file.indexOf("?");
		if(pos1 == -1)
		    return file;
		int sep;
		String param;
		for(String rest=file.substring(pos1+1); (sep=rest.indexOf('='))!=-1; rest=rest.substring(sep+1)) {
			param = rest.substring(0, sep);
			rest = rest.substring(sep+1);
			sep = rest.indexOf('&');
			if(param.equals("username"))
				if(sep == -1) {
			        username = rest;
			        return file.substring(0, pos1);
			    } else {
					username = rest.substring(0, sep);
			    }
			else if(param.equals("password"))
				if(sep == -1) {
					password = rest;
					return file.substring(0, pos1);
				} else {
					password = rest.substring(0, sep);
				}
		}
		return file.substring(0, pos1);
	}

	/**
	 *  @suppress
     * This writes the message to the registered logfile if one exists.
	 * @param msg  Log message to write to the logfile
	 */
    void writeToLog(String msg){
        if (logFile == null)
            return;
        logFile.logApi(msg);
    }

    /**
     * Returns the default user name to use for connections.
     * @return default user name
     */
	public String getUser() { return username; }

    /**
     * Returns the password for the default user name.
     * @return default password
     */
	public String getPassword() { return password; }

    /**
     * Returns the server's host name or IP address
     * @return server's host name or IP address
     */
	public String getServerName() { return useSharedMemory ? "SHM|||||" : host; }

    void setHost(String host) 
    {
    	this.host = host;
    	useSharedMemory = host.startsWith("SHM|") || (useSharedMemory && 
    			(host.equalsIgnoreCase("localhost") || host.contains("127.0.0.1")));
    }
    /**
     * Returns the IRIS server's port number. The default is 1972.
     * @return port number. Default value is 1972
     */
	public int getPortNumber() { return port; }

    /**
     * Returns the namespace to use on the server.
     * @return namespace to use on the server
     */
	public String getDatabaseName() { return namespace; }

    /**
     *  @suppress
     * Returns the event class given in the URL.
     */    
    public String getEventClass() { return eventClass; }

    /**
     * 
     * @return the Nagle algorithm setting used in TCP connections.
     */
	public boolean getNodelay() { return nodelay; }

    /**
     * Returns the TCP/IP connection security level.
     * @return security level 0=default or No security 10=peerAuth 
     */
	public int getConnectionSecurityLevel() { return securityLevel; }

    /**
    * Get the shared memory connection mode
    * @return shared memory connection mode
    */ 
    public Boolean getSharedMemory() {
    	return useSharedMemory;
    }
    
    /**
     * @suppress
	 * Returns the log stream used by this instance 
	 * @return Logstream 
     */
	public LogFileStream getLogFile() {
		if (logFile == null)
			return null;
		return logFile;
	}

    /**
     * @suppress
	 * Sets the log file for this instance.
     */
	public void setLogFile( String fileName)throws SQLException{
        // A null or empty name drops the current stream without closing it. The same name,
        // ignoring case, keeps the open stream; any other name closes the old stream before
        // opening the new one.
        if (fileName == null || fileName.isEmpty()) {
            logFile = null;
        } else try {
            if (logFile != null) {
                if (logFile.getLogFileName().equalsIgnoreCase(fileName))
                    return;
                logFile.close();
            }
            logFile = new LogFileStream(fileName);
        }
        catch (Exception e){
            throw new SQLException("Invalid log file name: " + fileName, "S1000");
        }
	}    
    /** Sets the log file without throwing an exception when the
    *  logfile cannot be set.
    * @param fileName
    */
   protected void setLogFileNoThrow(String fileName) {
       // Same rules as setLogFile, but on failure there is no log file instead of an exception.
       if (fileName == null || fileName.isEmpty()) {
           logFile = null;
       } else try {
           if (logFile != null) {
               if (logFile.getLogFileName().equalsIgnoreCase(fileName))
                   return;
               logFile.close();
           }
           logFile = new LogFileStream(fileName);
       }
       catch (Exception e){
           logFile = null;
       }
   }    
	/**
	 * @suppress
	 * Sets the connection error logging option.
	 */
	public void setLogFile(LogFileStream lf) {
        // The current stream is closed before lf takes its place.
        closeLogFile();
	    logFile = lf;
	}    

	/**
	 * @suppress
	 */ 
	public PrintWriter getLogWriter()
	{
        if (logFile == null)
            return null;
	    return logFile.getPrintWriter(); 
	}

	/**
	 * @suppress
	 * Sets the writer used for logging; null turns logging off.
	 */
	public void setLogWriter(PrintWriter pw)
	{
        // null drops the current stream without closing it. The same writer keeps the current
        // stream, and any other writer closes the old stream and is wrapped in a new one.
        if (pw == null) {
            logFile = null;
        } else {
            if (logFile != null) {
                if (logFile.getPrintWriter() == pw)
                    return;
                logFile.close();
            }
            logFile = new LogFileStream(pw);
        }
	}

	/**
	 * @suppress
     * Method returns name for log file associated with a connection
	 * @return the LogFile name
	 */
	public String getLogFileName(){
        if(logFile != null)
	        return logFile.getLogFileName();
	    return "";
	}

    void writeLogFileHeader() {
        if (logFile == null)
            return;
        logFile.dumpHeader();
    }

}
