// Stand-in for the production engine that loads the adapters (a host program, not rebuilt): only
// the members of its adapter API that the 002_cloud adapters use or override.
package com.cyvodex.enslib.pex;

import com.cyvodex.jdbc.IRISObject;

import java.util.logging.Logger;

/**
 * Base class of inbound adapters. The engine creates the adapter by class name, sets
 * irisHandle and BusinessHost, then calls OnConnected, OnInit, OnTask at each polling interval,
 * and OnTearDown.
 */
public abstract class InboundAdapter {

    /**
     * The host's adapter object; the adapter reads its settings from it.
     */
    public IRISObject irisHandle;

    /**
     * The business host the adapter hands its input to.
     */
    public BusinessHost BusinessHost;

    /**
     * Called once irisHandle and BusinessHost are set, before OnInit. The host's contract makes it
     * a no-op here; adapters that need the settings early override it.
     */
    public void OnConnected() throws Exception {
    }

    public abstract void OnInit() throws Exception;

    public abstract void OnTask() throws Exception;

    public abstract void OnTearDown() throws Exception;

    /**
     * Log an error. The engine keeps it in its event log; the stand-in writes it to
     * java.util.logging under the adapter's class name.
     */
    public void LOGERROR(String message) {
        Logger.getLogger(getClass().getName()).severe(message);
    }

    /**
     * Log a warning, as LOGERROR does.
     */
    public void LOGWARNING(String message) {
        Logger.getLogger(getClass().getName()).warning(message);
    }
}
