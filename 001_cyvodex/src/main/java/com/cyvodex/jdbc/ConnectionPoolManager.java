package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * ConnectionPoolManager essentially implements a connection cache through IRISPool's, 
 * which themselves can be identified through ConnectionParameters objects. 
 * Two ConnectionParameters objects with the same ConnectionParameters.getHash() signature 
 * share the same pool.
 */
public final class ConnectionPoolManager implements ConnectionEventListener
{
  static ConcurrentHashMap<String, IRISPool> poolsHashMap = new ConcurrentHashMap<String, IRISPool>();

  ConnectionPoolManager ()
  {
  }

  /** Get a pooled connection, creating the pool if it's new.
   */
  PooledConnection getConnection (ConnectionParameters cp)
    throws SQLException, InterruptedException
  {
    String dsHash = cp.getHash ();
    IRISPool pool = null;
    IRISPooledConnection pc = null;

    // The check and insert are locked together so two callers with the same hash never create two
    // pools.
    synchronized (poolsHashMap)
    {
      if (poolsHashMap.containsKey (dsHash))
      {
        pool = poolsHashMap.get (dsHash);
        // An existing pool takes on the settings of a pool data source each time one is used.
        if (cp instanceof IRISConnectionPoolDataSource) 
          pool.update ((IRISConnectionPoolDataSource) cp);
      }
      else
      {
        // Initialize connectionpool with configured parameters.
        pool = new IRISPool (cp);
        poolsHashMap.put (dsHash, pool);
      }
    }
    try
    {
      pc = pool.getPooledConnection (cp);
    }
    catch (SQLException ex)
    {
      // A pool left empty by a failed first connection is dropped so that the next call builds a
      // new one.
      if (pool.IsEmpty ())
      {
        poolsHashMap.remove (dsHash);
      }
      throw ex;
    }
    // A null result is returned without a listener being registered.
    if (pc == null) return pc;
    // All PooledConnections will listen to their ConnectionEvents
    pc.dsHash = dsHash;
    pc.addConnectionEventListener (this);
    return pc;                 // Return a pooled connection with a logical connection tied to it
  }
  
  /** Get the pool associated with a particular DataSource.
   *  Returns null if it has no pool.
   */
  public static IRISPool getPool (ConnectionParameters cp)
  {
    return poolsHashMap.get (cp.getHash ());
  }

  /** Remove the idle and in-use connections of every pool.
   */
  public static void removeAllPools ()
  {
    for (IRISPool pool : poolsHashMap.values())
    {
      pool.removeIdleConnections ();
      pool.removeInuseConnections ();
    }
  }
  
  // When a logical connection is closed, return the physical connection to the pool
  @Override
  public void connectionClosed (ConnectionEvent event)
  {
    IRISPooledConnection pc = (IRISPooledConnection)event.getSource ();
    IRISPool pool = null;

    // Once removeAllPools or a failure has dropped the pool, the physical connection is closed
    // instead of being returned.
    if (poolsHashMap.containsKey (pc.dsHash))
    {
      pool = poolsHashMap.get(pc.dsHash);
      pool.releaseConnection(pc.device);
    }
    else //connection pool has been deleted. close the physical connection
    {
      pc.device.close ();
    }
      
    // Clearing both references stops the logical connection from using a device it no longer owns.
    pc.device = null;
    pc.logicalConnection.device = null;
  }

  // Get rid of a physical connection that threw an exception
  @Override
  public void connectionErrorOccurred (ConnectionEvent event)
  {
    PooledConnection pc = (PooledConnection)event.getSource ();
    try { pc.close(); } catch (SQLException e) {}
    return;
  }

}
