// Stand-in for the production engine that loads the adapters (a host program, not rebuilt): only
// the members of its adapter API that the 002_cloud adapters use or override.
package com.cyvodex.enslib.pex;

import com.cyvodex.jdbc.IRISObject;

/**
 * Base class of outbound adapters. The engine creates the adapter by class name, sets
 * irisHandle, then calls OnConnected, OnInit, the adapter's public methods, and OnTearDown.
 */
public abstract class OutboundAdapter {

    /**
     * The host's adapter object; the adapter reads its settings from it.
     */
    public IRISObject irisHandle;

    /**
     * Called once irisHandle is set, before OnInit. The host's contract makes it a no-op here;
     * adapters that need the settings early override it.
     */
    public void OnConnected() throws Exception {
    }

    public abstract void OnInit() throws Exception;

    public abstract void OnTearDown() throws Exception;
}
