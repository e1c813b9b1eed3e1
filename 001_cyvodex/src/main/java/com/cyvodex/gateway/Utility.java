package com.cyvodex.gateway;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;

import java.lang.reflect.Method;

/*
 * Utility methods for the gateway, including methods for communicating
 * back to the server side through the current connection.
 */
public class Utility { 
	
	public static String dumpProxyMaps() throws Exception {
		// Uses the XDBC-initializing getter, so calling this may run first-time setup.
		IRISConnection connection=GatewayContext.getConnection();
		return connection.dump_proxy_maps();
	}

	public static boolean flushClosedIRISObjects( ) throws Exception{
		// Throws NullPointerException when no connection is set on this thread.
		IRIS iris=GatewayContext.getIRIS();
		iris.releaseClosedIrisObjects(true);	
		return true;
	}	
	
 	/**
	 * Register the instance under a new oref as an object of the named class.
	 * @param  instance   the object to register
	 * @param  classname  the class to register it as
	 * @param  neworef    the oref to register it under
	 * @return      always true
	 */	
	public static boolean castAs(Object instance,String classname,String neworef ) throws Exception {
		IRISConnection connection=GatewayContext.getConnection();
		JavaGateway gateway = connection.getGateway();		
		final Class<?> clazz = gateway.loadClass(classname);
		// The instance is bound to neworef with the class loaded through the gateway's class
		// loader.
		connection.registry_NetRemoteObject_insert(neworef,instance, clazz);
		return true; 	
	}
		
	public static String getLanguageName() {
		return "Java"; 
	}
	
	public static String getLanguageVersion() {
		return System.getProperty("java.version");
	}

	public static void writeOutput(String data) throws Exception {
		IRISConnection connection=GatewayContext.getConnection();
		// Without a redirect handler output goes to System.out, which may itself be a
		// JGPrintStream.
		Method method=connection.outputRedirectHandler;
		if (method==null) {
			System.out.print(data);
		} else {
			Object[] arguments = new Object[1];
			arguments[0] = data;
			// The handler is invoked with a null target, so it must be a static method taking one
			// String.
			method.invoke(null,arguments);
		}
	}

	public static int getGatewayThreadCount() {
		int count = 0;
		for (Long key: JavaGateway.activeThreadStatus.keySet()) {
			// The unboxed Boolean throws if a key is removed between keySet iteration and get.
			if (JavaGateway.activeThreadStatus.get(key)) {
				count += 1;
			}
		}
		return count;
	}
}
