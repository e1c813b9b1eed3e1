package com.cyvodex.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 Stores all parameters used for connecting to the server. 
 Values are derived by the ConnectInput super class, and user supplied properties.


<p>Invariant: Must be valid for the life of a connection.
*/
public class ConnectionParameters extends ConnectInput implements Cloneable
{
  protected String principalName = null;        // kerberos
  protected String sSLConfigName = null;        // name of server in SSL config file.
  protected String keyRecoveryPassword = null;  // SSL: Password for key recovery, or null
  
  /** This client's desired default txn. isolation mode. */
  protected int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
  protected int sqlDialect = IRISConnection.SQL_DIALECT_DEFAULT;

  // Port is inherited, hostname is inherited

  int connectionTimeout = DriverManager.getLoginTimeout();

  /**
   * The default must stay within the 0x2F mask checked by setFeatureOption, or a later call with
   * the same value would be rejected.
   */
  int featureOption = 0x2b;

  int preparseCacheSize = 50;
  int maxStatementCacheSize = 500;

  // send KeepAlive option
  boolean keepAlive = true;
  
  int soRcvBuf = 32768; 
  int soSndBuf = 32768;

  int streamPrefetchSize = 0;
  SSLContext sslctx = null;

  int queryPrefetchSize = 32768;

  int networkTimeout = 0;
  int commitTimeout = 10000;

  boolean addToPool = false;
  
  IRISPooledConnection pooled = null;
  
  boolean ping = true;    //  Ping before attempting connect
  int connectionLifetime = 0; // Connection lifetime in seconds.

  public boolean autobalance = true;
  public boolean isPiped = false;
  int loaderPoolSize = 0;

  /** Get default connection parameters. Used only by the driver. */
  ConnectionParameters ()
  {
  }

  /** Get connection parameters from a specific JDBC URL, and the settings in
   *  a Properties file, or null.
   *
   *  <p>If the URL was invalid, this will pass back a ConnectInput which
   *  is not valid.
   */
  public ConnectionParameters (String url, Properties props)
    throws SQLException
  {
    super(url);
    
    // An invalid URL yields an object with valid false and no properties applied; callers must
    // check valid.
    if (!valid) return;

    try{
      // Properties are applied first so that the reconciliation sees their final values.
      applyProperties(props);
      reconcileURLandProps();
    }catch(SQLException ex){
      // On failure the log file opened from the URL is closed so the failed object holds no open
      // log file.
      closeLogFile();
      throw ex;
    }
  }

  /** Update our parameters from the host, port, namespace, username,
   *  and password in a new URL. 
   *  This also handles the Log File parameter.
   */
  public void updateConParams
    (String h, int p, String n, String u, String pass, String log, Properties props)
    throws SQLException
  {
    host = h;
    port = p;
    namespace = n;
    username = u;
    password = pass;
    // The log file is set before the properties, so a LOGFILE property given in props replaces it.
    setLogFileNoThrow(log);
    try{
      applyProperties(props);
      reconcileURLandProps();
    }catch(SQLException ex){
      closeLogFile();
      throw ex;
    }
  }
  
  static HashMap<String, IRISDriverProperties> propertiesByName = IRISDriverProperties.getPropertiesHashMap();
  
  void applyProperties(Properties props) throws SQLException{
    if (props == null) return;
    for(Map.Entry<Object, Object> entry : props.entrySet()){
      // The lookup uses the raw key object, so only keys that equal a map key exactly are found;
      // non-matching keys are skipped.
      IRISDriverProperties idp = propertiesByName.get(entry.getKey());
      if(idp == null){
        continue; // unknown keys are ignored
      }
      Object obj = entry.getValue();
      
      try{
        //set field values to whatever we need to set
        switch(idp.dpi.field.getType().toString()){
        case "class java.lang.String":
          idp.dpi.field.set(this, obj);
          break;
        case "boolean":
          if(obj instanceof String){
            // Any text other than "true", in any case, parses to false, so this step never rejects
            // a boolean value.
            idp.dpi.field.set(this, Boolean.parseBoolean((String)obj));
          }
          else{
            idp.dpi.field.set(this, ((Boolean)obj).booleanValue());
          }
          break;
        case "int":
          // -1 marks a missing value: a string that is neither numeric nor a listed choice ends in
          // the exception below.
          int value = -1;
          if(obj instanceof String){
            try{
              value = Integer.parseInt((String)obj);
            }catch(Exception ex){
              if(idp.name().equalsIgnoreCase("TRANSACTION_ISOLATION_LEVEL")){
                for(int i=0; i<idp.dpi.choices.length; i++){
                  if(idp.dpi.choices[i].equalsIgnoreCase((String) obj)){
                    // Isolation choices are listed from level 1, so index 0 maps to 1; the other
                    // lists map index to value directly.
                    value = i + 1;
                    break;
                  }
                }
              }
              else if(idp.name().equalsIgnoreCase("DIALECT")){
                for(int i=0; i<idp.dpi.choices.length; i++){
                  if(idp.dpi.choices[i].equalsIgnoreCase((String) obj)){
                    value = i;
                    break;
                  }
                }
              }
              else if(idp.name().equalsIgnoreCase("FEATURE_OPTION")){
                for(int i=0; i<idp.dpi.choices.length; i++){
                  if(idp.dpi.choices[i].equalsIgnoreCase((String) obj)){
                    value = i;
                    break;
                  }
                }
              }
              else if(idp.name().equalsIgnoreCase("NETWORKTIMEOUT")){
                for(int i=0; i<idp.dpi.choices.length; i++){
                  if(idp.dpi.choices[i].equalsIgnoreCase((String) obj)){
                    value = i;
                    break;
                  }
                }
              }
              else if(idp.name().equalsIgnoreCase("COMMITTIMEOUT")){
                for(int i=0; i<idp.dpi.choices.length; i++){
                  if(idp.dpi.choices[i].equalsIgnoreCase((String) obj)){
                    value = i;
                    break;
                  }
                }
              }
            }
          }
          else{
            // Throws ClassCastException for a non-Integer, which the generic catch turns into an
            // SQLException.
            value = (int)obj;
          }
          // A literal -1 given for any int property is rejected too, even where -1 would otherwise
          // be in range.
          if(value == -1) throw new SQLException("Invalid Value for Property Key: '" + entry.getKey() + "' or Value: '" + entry.getValue() + "'");
          
          // These four go through their setters so the range checks apply; other ints are written
          // straight to the field.
          if(idp.name().equalsIgnoreCase("CONNECTION_SECURITY_LEVEL")){
            setConnectionSecurityLevel(value);
          }
          else if(idp.name().equalsIgnoreCase("FEATURE_OPTION")){
            setFeatureOption(value);
          }
          else if(idp.name().equalsIgnoreCase("DIALECT")){
            setSQLDialect(value);
          }
          else if(idp.name().equalsIgnoreCase("TRANSACTION_ISOLATION_LEVEL")){
            setTransactionIsolationLevel(value);
          }
          else{
            idp.dpi.field.set(this, value);
          }
          break;
        
        case "class com.cyvodex.jdbc.LogFileStream":
          setLogFileNoThrow((String) obj);
          break;
        case "class javax.net.ssl.SSLContext":
          idp.dpi.field.set(this, (SSLContext) obj);
          break;
        default:
          idp.dpi.field.set(this, obj);
          break;
        }
        
      }catch(SQLException sqlex){
        // Rethrown unchanged so the validation messages above are not wrapped by the generic
        // handler.
        throw sqlex;
      }catch(Exception e){
        throw new SQLException("Invalid Property Key: '" + entry.getKey() + "' or Value: '" + entry.getValue() + "'", e);
      }
    }
  }
  
  // Verify invariants after URL and properties applied
  void reconcileURLandProps ()
    throws SQLException
  {
    // Levels 1 to 3 use GSS and need a principal name.
    if (securityLevel > 0 &&
        securityLevel < 4 &&            // GSS connection security level and no SPN
        principalName == null)
      throw new SQLException ("No Service Principal Name: Connection Security Level is: "+securityLevel);
    
    // Shared memory is used only for plain connections with no SSL context.
    if(securityLevel != 0 || sslctx != null)
      useSharedMemory = false;
    
    // Disable shared memory if not on Windows, Mac or Linux with security level 0.
    if (useSharedMemory) {
      boolean isWindows = com.cyvodex.util.MachineInfo.getOSName().contains("WINDOWS");
      boolean isMac  = com.cyvodex.util.MachineInfo.getOSName().contains("MAC OS X");
      boolean isLinux = com.cyvodex.util.MachineInfo.getOSName().contains("LINUX");
      useSharedMemory = useSharedMemory && (securityLevel == 0) && (isWindows || isMac || isLinux);
    }

    // Check to see if we have already been in this method, since the host string may begin with "SHM|"
    // This also allows the localhost connection settings to be updated without damaging existing SHM settings.
    if (host.startsWith("SHM|")){
      if(useSharedMemory){
        host = com.cyvodex.shm.SharedMemorySocket.ValidateHostString(host);
      }
      else{
        host = "127.0.0.1"; //Already in here and the host string is SHM, but useSharedMemory is false. Ensure we don't try to connect with SHM.
      }
    }
      
    // Try to use shared memory instead of TCP/IP if connecting using localhost or 127.0.0.1
    else if(useSharedMemory){
      if (host.equalsIgnoreCase("localhost") || host.contains("127.0.0.1")) {
        // A timeout of 0 is written as 1, e.g. timeout 0 gives "SHM|||||1".
        host = "SHM|||||" + (connectionTimeout == 0 ? 1 : connectionTimeout);
      }
      else { //Remote host, disable shared memory setting.
        useSharedMemory = false;
      }
    }
  }

  /** Get a hash string from host, port, namespace, event class, feature option,
   *  securityLevel, networkTimeout and fields related to the security level.
   *  This is used by connection pooling to manage pools.
   */
  public String getHash()
  {
    // Host and namespace are upper-cased so that names differing only in case share a pool.
    String base = host.toUpperCase ()             // Hostnames are currently case-insensitive.
      +':'+Integer.toString(port)
      +'/'+namespace.toUpperCase ()
      +'/'+':'+(eventClass != null ? eventClass : "")
      +':'+Integer.toString(featureOption)
      +':'+Integer.toString(securityLevel)
      +':'+Integer.toString(networkTimeout)
      +'?';
      
      // Only the credentials that identify the security mode are added, so different users never
      // share a pool.
      switch(securityLevel){
      case 0:
        // Throws NullPointerException when the password is null at level 0.
        return base + username + Integer.toString(password.hashCode());
      case 1:
      case 2:
      case 3:
        return base + principalName;
      case 10:
        return base + sSLConfigName;
      default:
        return base;
      }
  }

  /** Make a copy */
  @Override
  protected Object clone ()
    throws CloneNotSupportedException
  {
    ConnectionParameters cp = (ConnectionParameters)super.clone();
    // The copy shares the log file, so its reference count is raised and each holder must release
    // it.
    if (cp.logFile != null) cp.logFile.ref(); // addref the log file
    // A copy never belongs to the original's pooled connection.
    cp.pooled = null;
    try
    { cp.reconcileURLandProps(); } catch (SQLException e) {}  // Don't expect problems
    return cp;
  }

  /** Make a copy, don't do URL and property inheritance */
  public ConnectionParameters copy () 
    throws CloneNotSupportedException
  {
    // Unlike clone, this neither adds a log file reference nor reconciles the URL and properties.
    ConnectionParameters cp = (ConnectionParameters)super.clone();
    cp.pooled = null;
    return cp;
  }
  
  /** Current feature options in place */
  public int getFeatureOption()
  {
    return featureOption;
  }
  
  /** Set new Feature options. Only the bits in 0x2F are allowed.
   */
  public void setFeatureOption(int feature) 
    throws SQLException
  {
    // Any bit outside 0x2F is rejected, e.g. 0x10 fails while 0x2B passes.
    if ((feature & ~0x2F) != 0)
      throw new SQLException ("Invalid Feature Option request: "+feature);
    featureOption = feature;
  }

  /** Valid values are 0..3 and 10 (SSL).
   */
  protected void setConnectionSecurityLevel(int level)
    throws SQLException
  {
    if ((level >=0 && level < 4) || (level == 10))
      securityLevel = level;
    else
      throw new SQLException ("Invalid Connection Security Level request: " + level);

  }
  
  /** The connection's SQL Dialect. */
  public int getSQLDialect()
  {
    return sqlDialect;
  }
        
  /**
   * Sets the default dialect for all sub connections using this connection parameters object.
   * @param dialect 0, 1 or 2
   */
  public void setSQLDialect (int dialect)
    throws SQLException
  {
    if (dialect >= 0 && dialect < 3) {
      sqlDialect = dialect;
    } else throw new SQLException("Invalid SQLDialect request: " + dialect);
  }

  /** Get the default isolation level for connections established with these connection parameters.
   * Defaults to TRANSACTION_READ_UNCOMMITTED.
   **/
  public int getTransactionIsolationLevel()
  {
    return isolationLevel;
  }
        
  /**
   * Set the default isolation level.
   * TRANSACTION_NONE(0) is not valid
   */
  public void setTransactionIsolationLevel (int level)
    throws SQLException
  {
    switch (level)
    {
    default:
      throw new SQLException ("Invalid TransactionIsolationLevel request: " + level);
    case Connection.TRANSACTION_READ_UNCOMMITTED:
    case Connection.TRANSACTION_READ_COMMITTED:
    // Read verified is accepted here along with the two standard levels.
    case IRISConnection.TRANSACTION_READ_VERIFIED:
      isolationLevel = level;
      break;
    }
  }
  
  /** Server name */
  public void setServerName(String s)
  {
    setHost(s);
  }
    
  /** Specifies the port where your CyvoDex IRIS instance listens for client connections.
   */
  public void setPortNumber(int p)
  {
    port = p;
  }
  
/**
 * Sets the namespace.
 */
  public void setDatabaseName(String d)
  {
    namespace = d;
  }

  public void setSharedMemory(boolean shm)
  {
    // A host already converted to SHM form would not work as TCP, so turning SHM off is refused.
    if(host.startsWith("SHM|") && !shm){
      throw new IllegalStateException("Shared Memory cannot be false if hostname is " + host);
    }
    useSharedMemory = shm;
  }
  
  public boolean isPooled(){
    return addToPool || pooled != null;
  }

  public void addToPool(boolean addToPool){
    this.addToPool = addToPool;
  }
}
