package com.cyvodex.util;

import java.net.InetAddress;

/** Facts about this machine and process that the login reports. */
public class MachineInfo {

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	public static String getMachineName() {
		try {
			// Any failure of the lookup gives "localhost".
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	public static String getExeName() {
		// The command path of this process when the OS reports it, else "java".
		return ProcessHandle.current().info().command().orElse("java");
	}

	/** The operating system name in upper case, such as "LINUX". */
	public static String getOSName() {
		// toUpperCase uses the default locale.
		return System.getProperty("os.name").toUpperCase();
	}
}
