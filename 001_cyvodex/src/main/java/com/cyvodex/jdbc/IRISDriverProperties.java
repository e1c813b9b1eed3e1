package com.cyvodex.jdbc;

import java.lang.reflect.Field;
import java.sql.DriverPropertyInfo;
import java.util.HashMap;

/**
 * The driver connection properties.  
 * Each property is mapped to its field in <code>ConnectInput</code> or <code>ConnectionParameters</code>
 * and described by a <code>DriverPropertyInfo</code>.
 * This should only be altered if a new field gets added to, or removed from, the <code>ConnectionParameters</code> 
 * definition.  
 */
enum IRISDriverProperties {
	/**
	 * Each entry gives the property name, its default, description, required flag, allowed values,
	 * and the class and field behind it. The field must exist under exactly this name, or its
	 * lookup comes back null.
	 */
	USER("user", "", "Username", true, null, ConnectInput.class, "username"),
	PASSWORD("password", "", "Password", true, null, ConnectInput.class, "password"),
	TCP_NODELAY("TCP_NODELAY", "true", "TCP/IP NoDelay Flag", false, new String[] { "true", "false" }, ConnectInput.class, "nodelay"),
	SO_SNDBUF("SO_SNDBUF", null, "TCP/IP SO_SNDBUF value", false, null, ConnectionParameters.class, "soSndBuf"),	
	SO_RCVBUF("SO_RCVBUF", null, "TCP/IP SO_RCVBUF value", false, null, ConnectionParameters.class, "soRcvBuf"),
	/**
	 * The listed choices are shown to tools; the code here does not enforce them.
	 */
	TRANSACTION_ISOLATION_LEVEL("TransactionIsolationLevel", null, "Transaction Isolation Level", false, new String[]{ "TRANSACTION_READ_UNCOMMITTED", "TRANSACTION_READ_COMMITTED" }, ConnectionParameters.class, "isolationLevel"),
	SERVICE_PRINCIPAL_NAME("service principal name", null, "Service Principal Name", false, null, ConnectionParameters.class, "principalName"),
	/**
	 * The allowed choices skip 4 through 9 and jump to 10.
	 */
	CONNECTION_SECURITY_LEVEL("connection security level", null, "Connection Security Level", false, new String[]{"0", "1", "2", "3", "10"}, ConnectInput.class, "securityLevel"),
	SSL_CONFIGURATION_NAME("SSL configuration name", null, "SSL Configuration Name", false, null, ConnectionParameters.class, "sSLConfigName"),
	KEY_RECOVERY_PASSWORD("key recovery password", null, "Key Recovery Password", false, null, ConnectionParameters.class, "keyRecoveryPassword"),
	DIALECT("dialect", null, "SQL Dialect", false, new String[]{"default", "mssql", "sybase" }, ConnectionParameters.class, "sqlDialect"),
	AUTOBALANCE("autobalance", null, "Automatically balance insertions across the shards of the cluster if possible", false, new String[] { "true","false" }, ConnectionParameters.class, "autobalance"),
	LOADERPOOLSIZE("LoaderPoolSize", null, "Sharded Loader Pool Size", false, null, ConnectionParameters.class, "loaderPoolSize"),
	PIPEJDBC("PipeJDBC", null, "Use IRISPreparedShardedStatement", false, new String[] { "true","false" }, ConnectionParameters.class, "isPiped"),
	SHARED_MEMORY("SharedMemory", null, "Use shared memory on localhost", false, new String[] {"true", "false"}, ConnectInput.class, "useSharedMemory"),
	SSLContext("SSLContext", null, "SSLContext name", false, null, ConnectionParameters.class, "sslctx"),
	LOG("log", null, "Log File Name", false, null, ConnectInput.class, "logFile"),
	FEATURE_OPTION("FeatureOption", null, "Connection Feature Option", false, new String[]{"NoOption", "OptfastSelect", "OptfastInsert", "OptfastSelectAndInsert"}, ConnectionParameters.class, "featureOption"),
	/**
	 * Marked required, with an empty default.
	 */
	POOL("pool", "", "ConnectionPooling", true, null, ConnectionParameters.class, "addToPool"),
	NETWORKTIMEOUT("NetworkTimeout", null, "Connection Network Timeout in milliseconds", false, null, ConnectionParameters.class, "networkTimeout"),
	COMMITTIMEOUT("CommitTimeout", null, "Connection Commit Timeout in milliseconds", false, null, ConnectionParameters.class, "commitTimeout");
		
	
	
	final IRISDriverPropertyInfo dpi;
	
	/**
	 * Private constructor.
	 * 
	 * @param name of the property.
     * @param defaultValue default value of the property.
     * @param desc description of the property.
     * @param req required or not
     * @param choices possible values of the property.
     * @param clazz that the field belongs to.
     * @param field name of the field backing the property.
     */
	IRISDriverProperties(String name, String defaultValue, String desc, 
			   			 boolean req, String choices[], Class<?> clazz, 
			   			 String field) {
		// Reflection runs once per constant while the enum initializes; a misspelled field name
		// only prints an error and leaves the property with no field.
		Field f = null;
		try {
			f = clazz.getDeclaredField(field);
		} catch (NoSuchFieldException ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
		dpi = new IRISDriverPropertyInfo(name, defaultValue, desc, req, choices, f);
	}
	
	/**
	 * Overrides <code>Enum</code> to print out the Property Name.
	 */
	@Override
    public String toString() {
        // The property name is used as the key in getPropertiesHashMap, so two constants with the
        // same name would overwrite each other there.
        return dpi.name;
    }
	
	/**
	 * Returns an instance of <code>HashMap<String, IRISDriverProperties></code> mapping
	 * each property name to its connection property.
	 * @return <code>HashMap<String, IRISDriverProperties></code> keyed by property name.
	 */
	static HashMap<String, IRISDriverProperties> getPropertiesHashMap() {
		// A fresh map is built on every call, so callers can change it without affecting the enum.
		HashMap<String, IRISDriverProperties> propertiesHashMap = new HashMap<String, IRISDriverProperties>();
		for (IRISDriverProperties driverProp : IRISDriverProperties.values()) {
	        propertiesHashMap.put(driverProp.toString(), driverProp);
	    }
		return propertiesHashMap;
	}
	
	/**
	 * Used to get the Array of <code>DriverPropertyInfo</code> used during 
	 * properties mapping for population.
	 * @return form of <code>DriverPropertyInfo[]</code>.
	 */
	static DriverPropertyInfo[] getDriverPropertyInfoArray() {
		// Array order follows the declaration order of the constants.
		DriverPropertyInfo[] dp = new DriverPropertyInfo[IRISDriverProperties.values().length];
		int i = 0;
		for (IRISDriverProperties driverProp : IRISDriverProperties.values()) {
			// The DriverPropertyInfo objects themselves are shared; the array is new but its
			// elements are not copied.
			dp[i++] = driverProp.dpi;
	    }
		return dp;
	}
	
}
