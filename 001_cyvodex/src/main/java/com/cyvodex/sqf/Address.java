package com.cyvodex.sqf;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

/**
 * Connection target for one instance; equality and hashing ignore logFile.
 */
public final class Address implements Serializable {

	/** Serial Version */
	private static final long serialVersionUID = 1L;
	
	public final String host, user, password, namespace, logFile;
	public final int port;
	
	/**
	 * Create an Address from CyvoDex IRIS JDBC style URL with empty user and password.
	 * @param url
	 * @throws Exception
	 */
	public Address(String url) throws Exception {
		this(url, "", "");
	}
	
	/**
	 * Create an Address from a URI with empty user and password.
	 * @param uri
	 * @throws Exception
	 */
	public Address(URI uri) throws Exception {
		this(uri, "", "");
	}
	
	/**
	 * Create an Address from a host, port and namespace with empty user and password.
	 * @param host
	 * @param port
	 * @param namespace
	 */
	public Address(String host, int port, String namespace) {
		this(host, port, namespace, "", "");
	}
	
	public Address(String url, String user, String password) throws Exception {
		// Expects host:port/namespace after the first "//"; a missing ':' or '/' makes substring
		// throw.
		int slashes = url.indexOf("//");
		// Assume we have prefix jdbc:IRIS://
		String rest = url.substring(slashes+2);
		
		int colon = rest.indexOf(":");
		int slash = rest.indexOf("/");
		
		String hostPart = rest.substring(0, colon);
		String portPart = rest.substring(colon+1, slash);
		// Anything after a second '/' becomes logFile, e.g. "USER/log.txt" gives namespace USER
		// and logFile "log.txt".
		String nsPart = rest.substring(slash+1);
		
		this.host = hostPart;
		this.port = Integer.parseInt(portPart);
		this.user = user;
		this.password = password;
		String[] ns = splitNS(nsPart);
		this.namespace = ns[0];
		this.logFile = ns[1];
	}
	
	public Address(URI uri, String user, String password) throws Exception { 
		assert uri != null && user != null && password != null;
		String  s = uri.getScheme();
		String  h = uri.getHost();
		int     p = uri.getPort();
		String  n = uri.getPath();
		
		// Scheme must be exactly "IRIS", case sensitive.
		if (s == null || s.compareTo("IRIS") != 0)
			Utilities.fail("Bad URI scheme: expected 'IRIS' but got '%s'", s);
		if (h == null || h.isEmpty())
			Utilities.fail("Bad server host name");
		// getPort() returns -1 when the URI has no port, so a port is required here.
		if (p < 0 || p > 0xFFFF)
			Utilities.fail("Bad server port number: expected integer between 0 and 65535, but got '%d'", p);	
		if (n == null || n.isEmpty() || n.compareTo("/") == 0)
			Utilities.fail("Bad server namespace"); 	
		// URI paths start with '/', which is stripped before splitting off a log file.
		if ( n.charAt(0) == '/')
			n = n.substring(1);
		
		this.host = h;
		this.port = p;
		this.user = user;
		this.password = password;
		String[] ns = splitNS(n);
		this.namespace = ns[0];
		this.logFile = ns[1];
	}

	/**
	 * Create an Address from host name, port number, namespace, user name and password.
	 * Use empty strings "" for the user name and password if you want to take the role
	 * of the server-side application, but do NOT use nulls.
	 * 
	 * @param host 
	 * @param port
	 * @param namespace
	 * @param user
	 * @param password
	 */	
	public Address(String host, int port, String namespace, String user, String password) {
		// A namespace of "NS/file" is split so the part after the slash is passed on as logFile.
		this(host, port, splitNS(namespace)[0], user, password, splitNS(namespace)[1]);
	}

	/**
	 * Advanced option can specify log filename
	 * @param host 
	 * @param port
	 * @param namespace
	 * @param user
	 * @param password
	 * @param log file
	 */	
	public Address(String host, int port, String namespace, String user, String password, String logFile) {
		assert host != null && namespace != null && user != null && password != null;
		this.host = host; 
		this.port = port; 
		this.user = user;
		this.password = password;
		this.namespace = namespace;
		this.logFile = logFile;
	}	  
	
	/**
	 * Return an instance where host has been substituted with its name as given in the DNS and
	 * namespace has been upcased.
	 */
	public Address normalize() { 
		try {
			// The shared memory marker is not a resolvable name, so the local host name is looked
			// up instead.
			String hostName = host.equalsIgnoreCase(SHMHOSTNAME) ? Utilities.hostname() : host;
			return new Address(
					InetAddress.getByName(hostName).getCanonicalHostName(), 
					port, 
					namespace.toUpperCase(),
					user, 
					password,
					logFile);
		} catch (UnknownHostException e) {
			// Resolution failure keeps the unnormalized instance rather than failing.
			return this;
		}
	}
		
	/**
	 * Return host address as numeric IP address in dotted format
	 * @return host address as numeric IP address in dotted format
	 * @throws UnknownHostException
	 */
	public String ipAddress() throws UnknownHostException {
		String hostName = host.equalsIgnoreCase(SHMHOSTNAME) ? Utilities.hostname() : host;
		return InetAddress.getByName(hostName).getHostAddress();
	}
	
	/**
	 * Returns true if both the user name and the password are non-empty.
	 * @return true if instance has credentials
	 */
	public boolean hasCredentials() { 
		return !user.isEmpty() && !password.isEmpty(); 
	}
	
	/**
	 * @return true if this instance describes a local CyvoDex IRIS instance
	 */
	public boolean isLocal() {
		// Does it describe a shared memory instance?
		if (host.equalsIgnoreCase(SHMHOSTNAME))
			return true;
		// Is it the host where the CyvoDex IRIS instance is executing?
		return Utilities.hostname().equalsIgnoreCase(host);
	} 
					
	/**
	 * @return the logical negation of true if this instance describes a local CyvoDex IRIS instance
	 */
	public boolean isRemote() {
		return !isLocal();
	}

	public String jdbc() {
		// The log file is appended as a fourth path segment, which the String constructor splits
		// back off.
		if (logFile!=null) return String.format("jdbc:IRIS://%s:%d/%s/%s", host, port, namespace,logFile);
		return String.format("jdbc:IRIS://%s:%d/%s", host, port, namespace);
	}
	
	public String url() {
		if (logFile!=null) return String.format("IRIS://%s:%d/%s/%s", host, port, namespace,logFile);
		return String.format("IRIS://%s:%d/%s", host, port, namespace);
	}
	
	@Override
	public String toString() {
		return url();
	}
	
	@Override
	public int hashCode() {
		
		final int prime = 31;
		
		int result = 1;
		
		// Uses the same fields as equals; logFile is left out of both.
		result = prime * result + host.hashCode();
		result = prime * result + port;
		result = prime * result + namespace.hashCode();
		result = prime * result + user.hashCode();
		result = prime * result + password.hashCode();
		
		return result;
	}
	
	@Override
	public boolean equals(Object object) {
		// Self comparison is true
		if (object == this) {
			return true;
		}
		// False if different classes
		if (!(object instanceof Address)) {
			return false;
		}
		// Compare field by field
		Address that = (Address)object;
		return this.host.equals(that.host) && 
				this.port == that.port && 
				this.namespace.equals(that.namespace) && 
				this.user.equals(that.user) &&
				this.password.equals(that.password);
	}

	private static String[] splitNS(String ns) {
		// Splits only at the first '/', so a log file path may itself contain slashes.
		String[] parts = ns.split("/", 2);
		if (parts.length > 1)
			return parts;
		else
			return new String[] { ns, null };
	}
	
	/** Special host name that denotes the shared memory server instance */
	public static final String SHMHOSTNAME = "SHM|||||";	
}
