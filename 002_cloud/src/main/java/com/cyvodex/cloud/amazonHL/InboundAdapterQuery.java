/*
 * Runs a FHIR search on each task and hands the result to the business host. OnInit reads its
 * settings from the IRIS handle and builds one Client. OnTask sends the query, wraps the response,
 * and passes it through CreateInboundInput to ProcessInput. OnTearDown closes the client.
 */
package com.cyvodex.cloud.amazonHL;

import com.cyvodex.cloud.utils.HttpUtil;
import com.cyvodex.cloud.utils.IRISHttpResponse;
import com.cyvodex.jdbc.IRISObject;

import org.apache.http.HttpResponse;

/**
 * Inbound Adapter class to read the system for <code>DatastoreId</code>, <code>SearchType</code>, and <code>SearchParameters</code>,
 * get the data, and pass it to the <code>BusinessHost</code> in a <code>HttpResponse</code> object.
 */
public class InboundAdapterQuery extends com.cyvodex.enslib.pex.InboundAdapter {
    private String credentialsFile;
    private String region;
    private String datastoreId;
    private String searchType;
    private String searchParameters;
    private Client client = null;
    
    public void OnInit() throws Exception {
        credentialsFile = (String) irisHandle.get("CredentialsFile");
        region = (String) irisHandle.get("Region");
        datastoreId = (String) irisHandle.get("DatastoreId");
        searchType = (String) irisHandle.get("SearchType");
        // May be null, in which case makeQueryRequest adds no query string.
        searchParameters = (String) irisHandle.get("SearchParameters");
        
        // A credentials file takes precedence over the region alone; a null region then falls back
        // to us-east-1 in Client.init.
        if (credentialsFile != null) {
            client = new Client(credentialsFile, region);
        } else if (region != null) {
            client = new Client(region);
        } else {
            client = new Client();
        }
    }
    
    public void OnTearDown() throws Exception {
        if (client != null) client.close();
    }

    public void OnTask() throws Exception {
        // For example, datastore "abc", search type "Patient" and parameters "name=x" produce
        // serviceHost/datastore/abc/r4/Patient?name=x.
        HttpResponse response = client.makeQueryRequest(datastoreId, searchType, searchParameters);
        IRISHttpResponse irisResponse = HttpUtil.getIRISHttpResponse(response);
        IRISObject irisInput = (IRISObject) irisHandle.invokeObject("CreateInboundInput", new Object[] { irisResponse });
        BusinessHost.ProcessInput(irisInput);
    }
}
