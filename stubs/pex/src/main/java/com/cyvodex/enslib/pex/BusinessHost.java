// Stand-in for the production engine that loads the adapters (a host program, not rebuilt): only
// the members of its adapter API that the 002_cloud adapters use or override.
package com.cyvodex.enslib.pex;

import com.cyvodex.jdbc.IRISObject;

/**
 * The business host an inbound adapter serves, as the engine hands it to the adapter's
 * BusinessHost field: a Java handle on the host's business host object.
 */
public class BusinessHost {

    /**
     * The host's business host object; adapters read its settings (e.g. %ConfigName) and set
     * its properties (e.g. %WaitForNextCallInterval) through it.
     */
    public IRISObject irisHandle;

    /**
     * Pass one input from the adapter to the business host: the stand-in calls the host object's
     * ProcessInput method with it.
     * @param input The input, e.g. an object the host built with CreateInboundInput
     * @throws Exception If the host fails to process the input
     */
    public void ProcessInput(Object input) throws Exception {
        irisHandle.invoke("ProcessInput", new Object[] { input });
    }
}
