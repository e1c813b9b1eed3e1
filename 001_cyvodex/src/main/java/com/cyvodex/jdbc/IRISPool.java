package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.PooledConnection;

public class IRISPool {
    private int maxPoolSize = 40;
    private int minPoolSize = 0;
    private int connectionWaitTimeout = 0;
    
    LinkedBlockingQueue<Device> idlePool;
    LinkedBlockingQueue<Device> inUsePool;

    /**
     * Peak of idle plus in-use devices seen when a new physical connection is created.
     */
    long maxActiveConnections;
    long hits = 0;
    long misses = 0;
    long timedConnectionHits = 0;
    
    // Constructors
    public IRISPool(){
  		idlePool = new LinkedBlockingQueue<Device>();

    }
    
    IRISPool(ConnectionParameters cp) throws SQLException {
	    initStats();
        if (cp instanceof IRISConnectionPoolDataSource) {
			IRISConnectionPoolDataSource ds = (IRISConnectionPoolDataSource) cp;
			this.maxPoolSize = ds.maxPoolSize;
			this.minPoolSize = ds.minPoolSize;
			this.connectionWaitTimeout = ds.connectionWaitTimeout;
        }
    	inUsePool  = new LinkedBlockingQueue<Device>();
    	idlePool = new LinkedBlockingQueue<Device>();    	
    	// Pre-opens minPoolSize idle connections, e.g. minPoolSize 3 opens three connections
    	// before first use.
    	for (int i=0; i<minPoolSize; i++) {
    		createNewIdlePooledConnection(cp);
        }
    }

    void update(IRISConnectionPoolDataSource ds) {
			this.maxPoolSize = ds.maxPoolSize;
			this.minPoolSize = ds.minPoolSize;
			this.connectionWaitTimeout = ds.connectionWaitTimeout;
    }

    void initStats(){
        hits = 0;
        misses = 0;
        maxActiveConnections=0;
        timedConnectionHits = 0;    	
    }

    boolean createNewIdlePooledConnection (ConnectionParameters cp) throws SQLException {
		synchronized (this) {
    		// Uses <=, so the pool can reach maxPoolSize + 1; it always returns false.
    		if (inUsePool.size()+idlePool.size() <= maxPoolSize) {
    			IRISConnection conn = new IRISConnection (cp);
    			idlePool.add(conn.device);
    	    	// Marked closed because the caller never receives this connection; only its device
    	    	// stays in the pool.
    	    	conn.closed = true; // it's being added to the pool
    	    	conn = null;
    		    return false;
    		}
    	    return false;   // return false to make break (no exception case)
		}
    }

    synchronized void createMinPooledConnections(ConnectionParameters cp) throws SQLException  {
    	// Runs at most one creation per call, since createNewIdlePooledConnection always returns
    	// false.
    	while((idlePool.size()+inUsePool.size() < minPoolSize && createNewIdlePooledConnection(cp))) {}
    }

    // Two cases for the pool being full
    //   1. Throw an exception (timeout=0)
    //   2. Wait until there's something available (timeout != 0), perhaps only waiting for "timeout" seconds
    IRISPooledConnection getPooledConnection(ConnectionParameters cp) throws SQLException, InterruptedException {    	
    	// Order: idle reuse first, then a new physical connection if under the limit, then a timed
    	// wait.
    	IRISPooledConnection pc = checkoutConnection (cp);  	// grab from the pool (idlePool)
    	if (pc != null) {
    		return pc;
    	}
     	pc = createNewPooledConnection(cp);
    	if (pc != null) {
    		return pc;
    	}
    	return checkoutTimedConnection(cp);  // wait for the connectionWaitTimeout
    }

    void recycleInUseConnections(){
		int loop=0;
		int count=inUsePool.size();
    	// Size is read once before polling, so each in-use device present at the call gets
    	// marked.
    	while(loop < count) {
    		try {
	    		Device dev = inUsePool.poll();
				loop=loop+1;
				dev.markedToClose=true;
    		}
    		catch (Exception e) {
    			String str = e.getMessage();
    		}
    	}
    }

    void releaseConnection(Device dev) {
    	try {
    		// Devices marked to close or past their lifetime are closed instead of returned to the
    		// idle pool.
    		if ( dev.markedToClose ||
    				(dev.conParams.connectionLifetime != 0 && dev.hasElapsed(dev.conParams.connectionLifetime))) {
    			inUsePool.remove(dev);
    			dev.close(); return;
    		}
    		if (idlePool.size() + inUsePool.size() <= maxPoolSize) {
    			dev.resetConnection();
    			// Give the pooled device its own copy of the connection parameters
    			dev.conParams = (ConnectionParameters)dev.conParams.clone();
    			synchronized(this) {
    				inUsePool.remove(dev);
    	   			idlePool.add(dev);
    			}
    		}
    		else {
    			inUsePool.remove(dev);
    			dev.close();
    		}
    	}
    	catch (Exception e) {
    		String str = e.getMessage();
    		inUsePool.remove(dev);
    		try {
    			dev.close();
    		} catch (Exception e2) {}
    		dev.conParams.logFile = null;
    	}
    	
    }
    
    // Check for an available connection in the pool.
    // If an available connection is found, return it, else return null.
    IRISPooledConnection checkoutConnection (ConnectionParameters cp) throws SQLException {
        Device dev = null;
    	synchronized(this) {
    		// Polling and moving to inUsePool under the pool lock keeps a device from being in
    		// both queues.
    		dev = idlePool.poll();

    		if (dev == null) {
    			return null;
    		}
     		inUsePool.add(dev);
    	}
	  	return getPooledConnectionFromDevice(cp, dev);		
    }

    // Wait up to connectionWaitTimeout seconds for an idle connection
    IRISPooledConnection checkoutTimedConnection (ConnectionParameters cp) throws SQLException, InterruptedException {
    	Device dev = null;
   	
    	// With a timeout of 0 this poll returns at once, so a full pool throws right away.
    	dev = idlePool.poll(connectionWaitTimeout, TimeUnit.SECONDS);		
    	if(dev != null){
			synchronized(this) {
			    timedConnectionHits = timedConnectionHits+1;
				inUsePool.add(dev);
			}
    		return getPooledConnectionFromDevice(cp, dev);
    	}
    	throw new SQLException ("maxPool size is reached and connection wait timeout was exceeded!");

    }
    
	// Create a new PooledConnection and add it to the inUse pool.
    IRISPooledConnection createNewPooledConnection(ConnectionParameters cp) throws SQLException {
      	synchronized(this) {
      		// A maxPoolSize of 0 means no limit on new physical connections.
      		if (maxPoolSize==0 || inUsePool.size()+idlePool.size()<maxPoolSize) {
      			IRISPooledConnection conn = new IRISPooledConnection(cp);
       			inUsePool.add(conn.device);
       	        // Flags the device so the next release or checkout resets session state before
       	        // reuse.
       	        conn.device.needsReset=true; //Allows for reuse with a new connection object.
				incrementMisses();
				updateMaxPhysicalConnections();
       		    return conn;
       		}
      		else {
      			return null;
      		}
		} 
    }

    // Make sure the pooled connection is still working.
    IRISPooledConnection getPooledConnectionFromDevice(ConnectionParameters cp, Device dev) throws SQLException {
    	if (!cp.ping) {
    		// no ping option, assume it's good
    		dev.resetConnection();
	        dev.needsReset=true; //Allows for reuse with a new connection object.
		    incrementHits();
    		return new IRISPooledConnection(dev);
    	}
    	// With ping on, a successful reset counts as alive and the ping is skipped.
    	if (dev.resetConnection() || dev.ping() ) {
    		dev.needsReset=true; //Allows for reuse with a new connection object.
			incrementHits();
    		return new IRISPooledConnection(dev);
    	}
    	else  {	// dead, close and remove from the inUsePool
    		dev.close();
     		inUsePool.remove(dev);
     		// Returning null makes the caller fall back to creating a new connection or waiting.
     		if (idlePool.size()==0) { return null; } // no others to look at
    		cleanIdleConnectionPool(cp); // check for other good ones in the pool
    		return null;
   		}
    }

    /**
     * Pings every idle device, keeping live ones and closing dead ones, then returns the
     * survivors to the queue.
     */
    void cleanIdleConnectionPool (ConnectionParameters cp) throws SQLException {
       	Device dev = null;
       	LinkedBlockingQueue<Device> tmpIdlePool = new LinkedBlockingQueue<Device>();

    	while (idlePool.size()!=0) {
       		dev = idlePool.poll();
       		new IRISPooledConnection(dev);
       		if (dev.ping()) {
    			try{
   	    			tmpIdlePool.put(dev);
    			}
    			catch (InterruptedException e) {
	    			e.printStackTrace();
    			}
	    		if (dev.needsReset) { dev.resetConnection(); }
       		}
       		else {
       			dev.close();
       		}
    	}
		idlePool.addAll(tmpIdlePool);
    }

    // Free up connections
    void removeIdleConnections() {
		while (idlePool.size()!=0 ) {
			try {
				idlePool.poll().close();
			} catch (Exception e) {
			}
		}
    }
    
	void pruneIdleConnections(int remaining) {
    	// Closes idle devices only until the total is down to remaining; in-use devices are never
    	// closed here.
    	while (idlePool.size()!=0 && (idlePool.size()+inUsePool.size())>remaining ){
  			try {
    			idlePool.poll().close();
    		} catch (Exception e) {}
    	}
    }

    void removeInuseConnections() {
		while (inUsePool.size()!=0 ) {
			try {
				inUsePool.poll().close();
			} catch (Exception e) {
				String str = e.getMessage();
			}
		}
    }
    
    boolean IsEmpty(){
    	if (idlePool.size()+inUsePool.size() == 0){return true;}
    	else {return false;}
    }
    
    PooledConnection getPooledConnection() throws SQLException {
		Device dev = null;
    	if (idlePool.size()>0){
 			dev = idlePool.poll();
		}
		if (dev != null) {
    		return new IRISPooledConnection (dev);
    	}
    	return null;
    }

    void restartIdleConnectionPool() throws SQLException {
    	for (Device dev : idlePool) {
    		dev.close();
    	}
    	idlePool.clear();
        initStats();
     }
     
    public void restartConnectionPool() throws SQLException {
    	removeIdleConnections();
    	removeInuseConnections();
    }
    
    public int getPoolCount() {
    		return idlePool.size();
    }

    void setMaxPoolSize (int max){ maxPoolSize = max; }
    int getMaxPoolSize () { return maxPoolSize; }
    
    int getConnectionWaitTimeout () { 
    	return this.connectionWaitTimeout; 
    }
    
    void setConnectionWaitTimeout(int timeout) {
    	this.connectionWaitTimeout = timeout;
    }

    void setMinPoolSize (int min){ minPoolSize = min; }
    int getMinPoolSize () { return minPoolSize; }


    public double getHitRatio(){
    	// With no hits or misses the hit ratio is 0, so the miss ratio then reports 1.
    	if (hits+misses == 0){
    		return 0;
    	}
    	return (double)(hits)/(double)(hits+misses);
    }

    public double getMissRatio(){
    	return 1-getHitRatio();
    }

    // ************************************************************
    // monitoring connections (read only properties)
    // ************************************************************
    void updateMaxPhysicalConnections(){
		long currentConn = getCurrentPhysicalConnections();
		    if (currentConn > maxActiveConnections) {
			maxActiveConnections = currentConn;
		    } 
    }

    public long getMaxPhysicalConnections() {
    	return maxActiveConnections;
    }
    
    long getCurrentPhysicalConnections() {
    	return idlePool.size()+inUsePool.size();
    }
    
    public long getMissed() {
    	return misses;
    }
    
    public long getHits() {
    	return hits;
    }
    
    public long getTimedConnectionHits() {
    	return timedConnectionHits;
    }


    synchronized void incrementHits() {
    	hits=hits+1;
    }

     synchronized void incrementMisses(){
    	misses = misses+1;
    }
    
    public void resetStats(){
    	initStats();
    }
   
}
