package com.cyvodex.cloud.amazonHL;

import com.cyvodex.cloud.utils.HttpUtil;
import com.cyvodex.cloud.utils.IRISHttpResponse;
import com.cyvodex.jdbc.IRISObject;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Inbound Adapter class to read the system for <code>DatastoreId</code>, <code>ResourceType</code>, and <code>ResourceId</code>,
 * get the data, and pass it to the <code>BusinessHost</code> in a <code>HttpResponse</code> object.
 */
public class InboundAdapter extends com.cyvodex.enslib.pex.InboundAdapter {
    private String credentialsFile;
    private String region;
    private String datastoreId;
    private String resourceType;
    private String resourceId;
    private boolean deleteAfterGET;
    private Client client = null;
    
    public void OnInit() throws Exception {
        credentialsFile = (String) irisHandle.get("CredentialsFile");
        region = (String) irisHandle.get("Region");
        datastoreId = (String) irisHandle.get("DatastoreId");
        resourceType = (String) irisHandle.get("ResourceType");
        resourceId = (String) irisHandle.get("ResourceId");
        deleteAfterGET = irisHandle.getBoolean("DeleteAfterGET");
        
        // Selection order: a credentials file wins, using region as given (null falls back to
        // us-east-1); otherwise the default credential chain is used, with Region if set.
        if (credentialsFile != null) {
            client = new Client(credentialsFile, region);
        } else if (region != null) {
            client = new Client(region);
        } else {
            client = new Client();
        }
    }
    
    public void OnTearDown() throws Exception {
        // Null check covers OnInit having failed before the client was created.
        if (client != null) client.close();
    }

    public void OnTask() throws Exception {
        // The same fixed resource is fetched on every task tick; nothing here advances the id
        // between polls.
        HttpResponse response = client.makeGETRequest(datastoreId, resourceType, resourceId);
        int status = response.getStatusLine().getStatusCode();
        IRISHttpResponse irisResponse = HttpUtil.getIRISHttpResponse(response);
        IRISObject irisInput = (IRISObject) irisHandle.invokeObject("CreateInboundInput", new Object[] { irisResponse });
        BusinessHost.ProcessInput(irisInput);
        // Delete runs only after ProcessInput returns without throwing, so a failure in processing
        // leaves the resource in place. Delete also requires a 2xx GET status; the DELETE response is
        // consumed so that its connection goes back to the pool.
        if (deleteAfterGET && status >= 200 && status < 300) EntityUtils.consume(client.makeDELETERequest(datastoreId, resourceType, resourceId).getEntity());
    }
}
