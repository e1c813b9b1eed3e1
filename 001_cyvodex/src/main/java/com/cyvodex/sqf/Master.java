package com.cyvodex.sqf;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Master { 
			
	public Master(IRISConnection conn, 
			String host, int port, String namespace, String user, String password, String logFile) throws SQLException { 
		m_conn = conn;
		m_iris = IRIS.createIRIS(conn);
		m_addr = new Address(host, port, namespace, user, password, logFile);
	}
	
	public Address address() { 
		return m_addr; 
	}
	
	public IRIS getIRIS() { 
		return m_iris; 
	}
	
	/**
	 * Return true if the given table is sharded, false otherwise. 
	 * @param  entityName the fully qualified table name
	 * @return true if the given table is sharded, false otherwise 
	 */
	public boolean isEntitySharded(String entityName) throws SQLException {
		
		assert !m_conn.isClosed();
		
		boolean sharded = false;
		
		try {
			sharded = m_iris.classMethodBoolean("%BigData.ShardingManager", "%IsEntitySharded", "SQ", entityName);
		}
		catch (RuntimeException e) {			
			Utilities.log("Exception calling %IsEntitySharded(): %s", e.getMessage());
		}
		
		return sharded;
	}
	
	/**
	 * Return a list of addresses of all shards included in the shard configuration. 
	 * @return a list of shard addresses
	 * @throws SQLException	
	 */
	public List<Address> listShardAddresses() throws SQLException {
		
		assert !m_conn.isClosed();
		
		List<Address> shards = new ArrayList<Address>();
		ListReader    reader = classMethodList("%BigData.ShardingManager", "%ListShardAddresses");		
		Object        o = reader.getObject();
		
		// The first list element is a status; anything but 1 is taken as an error and the
		// element's text is thrown.
		if (!(o instanceof Long) || (Long)o != 1)
			throw new SQLException(o.toString());
		
		// This element is read and ignored to keep the reader aligned with the reply layout.
		reader.getInt();
		int n = reader.getInt();
		
		for (int i = 0; i < n; ++i) {
			String  host = reader.getString();
			int     port = reader.getInt();
			String  ns   = reader.getString();
						
			shards.add(new Address(host, port, ns));
		}
		
		return shards;
	}
	
	/**
	 * Constructs a pseudo SQL INSERT-VALUES statement from the given table 
	 * name and list of shard key field names, then calls getSharder(String)  
	 * to construct the sharder.
	 * @param  tableName the fully qualified table name. 
	 * @param  keyFields the shard key field names or null where %ID is the shard key 
	 * @return the shard planner
	 */
	public Sharder getSharder(String tableName, String[] keyFields) throws SQLException {
		
		StringBuffer query = new StringBuffer();
		
		// With no key fields the query selects %ID only; the broker then reports the row id as the
		// key.
		if (keyFields == null || keyFields.length == 0)  {
			query.append("SELECT %ID FROM ").append(tableName);
		}
		else {
			query.append("INSERT INTO ").append(tableName).append(" ");
			query.append("(");
			for (int i = 0, len = keyFields.length; i < len; ++i) {
				query.append(keyFields[i]);
				if (i < len-1)
					query.append(",");
			}
			query.append(") ");
			query.append("VALUES(");
			for (int i = 0, len = keyFields.length; i < len; ++i) {
				query.append("?");
				if (i < len-1)
					query.append(",");
			}
			query.append(")");		
		}
				
		return getSharder(query.toString());	
	}
	
	/**
	 * Calls %BigData.ShardingManager:%BrokerShardOp(query), constructs the address list, 
	 * reads the hash table and constructs and returns the sharder.
	 * @param  query the pseudo SQL insert to be sharded. 
	 * @return the sharder for the query
	 */
	public Sharder getSharder(String query) throws SQLException {
				
		assert !m_conn.isClosed();
				
		ListReader reader = broker(query);
		String     shardQuery  = reader.getString();
		int        brokerShardOpVersion = reader.getInt();
		int		   kCount;
		
		// A negative second element marks the newer reply format, where the key count follows and
		// addresses may carry credentials.
		if ( brokerShardOpVersion<0)
			kCount = reader.getInt();
		else kCount = brokerShardOpVersion;
		
		int[]      keys = new int[kCount];	
		
		for (int i = 0; i < keys.length; ++i) {
			keys[i] = reader.getInt();
			    reader.getString(); // Skip value
		}
		
		Factor[]   factors = new Factor[reader.getInt()];
		int[]      bounds = new int[factors.length+1];
		int[]      map = null;
					
		for (int i = 0; i < factors.length; ++i) {			
			factors[i] = new Factor(shardQuery, getAddress(reader,brokerShardOpVersion));
			bounds[i]  = reader.getInt();
			// A negative bound -k means k hash ranges (low, high) follow, each assigned to this
			// factor through the map.
			if (bounds[i] < 0) {
				if (map == null)
					map = new int[maxhash + 1];
				for (int j = 0; j < -bounds[i]; ++j) {
					int low = reader.getInt();
					int high = reader.getInt();
					for (int kk = low; kk <= high; kk++)
						map[kk] = i;
				}
			}
		}
		
		// Closing bound so the last factor covers hashes up to maxhash.
		bounds[factors.length] = maxhash;
		
		List<Factor> factorList = prune(factors, keys);
	
						
		// The elements left after the factors decide the type: no keys means round robin; one key
		// followed by more data means foreign-id ranges.
		if (keys.length == 0)
			return new RoundRobinSharder(factorList, keys, bounds, map, query, m_addr);
		else if (keys.length == 1 && !reader.isEnd())
			return new ForeignIdSharder(parseForeignIdInfo(reader), factorList, keys, bounds, map, query, m_addr);
		else
			return new KeyHashSharder(factorList, keys, bounds, map, query, m_addr, maxhash);
	}

	private ForeignIdInfo parseForeignIdInfo(ListReader reader) throws SQLException {
		int    mapSizeTotal = reader.getInt();
		int    mapSizeReturned = reader.getInt();
		int    rangeSize = reader.getInt();
		String mapOwner = reader.getString();
		String mapString = reader.getString();
		int    previousSize = 0;
		int    newSizeReturned = 0;

		// Index 0 is left unused because ranges are numbered from 1.
		int[]  map = new int[1 + mapSizeTotal];
			
		do {
			// The first pass uses the map string already in the reply; later passes fetch the rest
			// from the server.
			if (previousSize > 0 && mapSizeReturned < mapSizeTotal) {
				reader = shardMapRanges(mapOwner, mapSizeReturned+1);		
				reader.getInt(); // Skip mapSizeTotal
				newSizeReturned = reader.getInt();
				reader.getInt(); // Skip firstRange
				mapString = reader.getString();
			}

			if (mapString != null)
				for (int ii = 0; ii < mapString.length(); ++ii)
					map[ii + previousSize + 1] = Integer.valueOf(mapString.charAt(ii));

							
			// newSizeReturned is 0 on the first pass; previousSize counts the entries stored so the
			// next chunk lands after them. A pass that adds no entries ends with an exception.
			mapSizeReturned += newSizeReturned;
			if (mapSizeReturned == previousSize && mapSizeReturned < mapSizeTotal)
				throw new SQLException("Shard map ranges incomplete: " + mapSizeReturned + " of " + mapSizeTotal);
			previousSize = mapSizeReturned;
		
		} while (mapSizeReturned < mapSizeTotal);

		return new ForeignIdInfo(map, rangeSize, mapOwner);
	}

	
	private ListReader broker(String query) throws SQLException {	
		assert !m_conn.isClosed();			
		try {								 
			/* 
			 * Try three arguments first and fall back to the two-argument call 
			 * when the server reports a <PARAMETER> error.
			 */
			ListReader r;
			
			try {
				// The three-argument form is tried first; servers that reject it with <PARAMETER>
				// get the two-argument call.
				r = classMethodList("%BigData.ShardingManager","%BrokerShardOp", "SQ", query, 3);
			}
			catch (RuntimeException e) {
				if (e.getMessage().contains("<PARAMETER>"))
					r = classMethodList("%BigData.ShardingManager", "%BrokerShardOp", "SQ", query);
				else 
					throw e;
			}
			
			Object o = r.getObject();
			if (! (o instanceof Long) || (Long)o != 1)
				throw new SQLException(r.getString());
			return r;
		}
		
		/* 
		 * If the method call fails, build a reply describing this master 
		 * as the single factor.
		 */
		catch (RuntimeException e) { 				
			Utilities.log("Exception calling %sBrokerShardOp(): %s", "%", e.getMessage());
			ListWriter writer = new ListWriter(m_conn.getServerLocale());
			writer.set(query); // query
			writer.set(0); // no shard key fields
			writer.set(1); // one factor
			// A shared memory host cannot be reached by a pipe connection, so the loopback address
			// stands in for it.
			if (m_addr.host.startsWith("SHM|")) writer.set("127.0.0.1");
			else writer.set(m_addr.host); 
			writer.set(m_addr.port);
			writer.set(m_addr.namespace);
			writer.set(0); // bound of the factor
			return new ListReader(writer);
		}		
	}
	private ListReader shardMapRanges(String mapOwner, int firstRange) throws SQLException {	
		assert !m_conn.isClosed();			
		try {								 

			ListReader r = classMethodList("%BigData.ShardingManager","%GetShardMapRanges", "SQ", mapOwner, firstRange);			
			Object o = r.getObject();
			if (! (o instanceof Long) || (Long)o != 1)
				throw new SQLException(r.getString());
			return r;
		}
		
		/* 
		 * If the method call fails, return an empty map range reply.
		 */
		catch (RuntimeException e) { 				
			Utilities.log("Exception calling %GetShardMapRanges():%s", e.getMessage());
			ListWriter writer = new ListWriter(m_conn.getServerLocale());
			writer.set(0); // 0 entries in map
			writer.set(0); // 0 entries returned
			writer.set(0); // First range = 0 (index ignored when count = 0)
			return new ListReader(writer);
		}		
	}
 
	public List<Factor> getFactors(List<String> queries, int mfpi) throws SQLException { 

		assert !m_conn.isClosed();			
	
		int   n = queries.size();

		try {			
			Object[]   args = new Object[1 + n];
			
			queries.toArray(args);
			// The first query moves to the end so mfpi can be the first argument.
			args[n] = args[0];
			args[0] = mfpi;
			  
			ListReader r = functionList("qsetpart","%apiSQL", args);
			Factor[]   f = new Factor[r.getInt()];
									
			for (int i = 0; i < f.length; ++i)
				f[i] = getFactor(r);
			
			return Arrays.asList(f);
		}
		
		/* 
		 * If the function call fails, return n factors, 
		 * one per query, each describing the master namespace.
		 */
		catch (RuntimeException e) {
			Utilities.log("Exception calling qsetpart^apiSQL():" + e.getMessage());
			Factor[] f = new Factor[n];
			for (int i = 0; i < n; ++i)
				f[i] = new Factor(queries.get(i), m_addr);
			return Arrays.asList(f);
		}	
	}
	
	private Address getAddress(ListReader list, int brokerShardOpVersion) throws SQLException {
		// Port arrives as a string; user is present only when the version is -2 or lower, password
		// whenever it is negative.
		return new Address(list.getString(), Integer.parseInt(list.getString()), 
				list.getString(), brokerShardOpVersion <=-2 ?list.getString() :m_addr.user,
						          brokerShardOpVersion < 0 ?list.getString() :m_addr.password, m_addr.logFile).normalize();
	}
	
	private Address getFactorAddress(ListReader list) throws SQLException {
		String host = list.getString();
		int    port = Integer.parseInt(list.getString());
		String namespace = list.getString();
		// The three trailing elements of each entry are skipped to keep the reader aligned.
		list.getInt();
		list.getString();
		list.getString(); 
		return new Address(host,port,namespace,m_addr.user,m_addr.password,m_addr.logFile).normalize(); 
	}
	
	private Factor getFactor(ListReader list) throws SQLException {
		return new Factor(list.getString(),getFactorAddress(list));
	}
	
	// Keep only the local factors when there is no key and autobalance is off.
	private List<Factor> prune(Factor[] factors, int[] key) {
		
		// Pruning applies only to keyless round robin with autobalance off; if no factor is local,
		// all are kept.
		if (key.length > 0 || m_conn.conParams.autobalance)
			return Arrays.asList(factors);
	 
		List<Factor> list = new ArrayList<Factor>(factors.length);
		
		for (Factor f : factors) {
			if (f.address.isLocal())
				list.add(f);
		}
		
		return list.isEmpty() ? Arrays.asList(factors) : list;
	}
	
	private ListReader classMethodList(String klass, String method, Object... args) throws SQLException { 
		byte[] bytes = m_iris.classMethodBytes(klass, method, args);
		return new ListReader(bytes, bytes.length, m_conn.getServerLocale());
	}
	
	private ListReader functionList(String func, String routine, Object... args) throws SQLException { 			 
		byte[] bytes = m_iris.functionBytes(func, routine, args);
		return new ListReader(bytes, bytes.length, m_conn.getServerLocale());	
	}
	
	@Override
	public String toString() {
		return m_addr.toString();
	}
		
	private final IRISConnection  m_conn;
	private final IRIS   m_iris;
	private final Address  m_addr;
	
	/** Size of the shard key hash table. */
	private static final int  maxhash = 2048;
}
