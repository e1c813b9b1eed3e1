package com.cyvodex.cloud.amazonHL;

import com.cyvodex.cloud.utils.HttpUtil;
import com.cyvodex.cloud.utils.IRISHttpResponse;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

/**
 * Outbound adapter wrapping Client for FHIR REST calls. Each method converts the raw Apache
 * response into an IRISHttpResponse for the calling IRIS host.
 */
public class OutboundAdapter extends com.cyvodex.enslib.pex.OutboundAdapter {
    private String credentialsFile;
    private String region;
    private Client client = null;

    public void OnInit() throws Exception
    {
        credentialsFile = (String) irisHandle.get("CredentialsFile");
        region = (String) irisHandle.get("Region");
        // Same client selection as the inbound adapters: credentials file first, then region with
        // the default chain, then the default chain with us-east-1.
        if (credentialsFile != null) {
            client = new Client(credentialsFile, region);
        } else if (region != null) {
            client = new Client(region);
        } else {
            client = new Client();
        }
    }
    
    public void OnTearDown() throws Exception
    {
        // Guards against OnInit having failed before the client was assigned.
        if (client != null) client.close();
   
    }
    
    /**
     * See documentation for HL FHIR store POST <code>
     * <URL>/datastore/datastoreId/r4/resourceType</code>
     * @param datastoreId
     * @param resourceType
     * @param content
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public IRISHttpResponse makePOSTRequest(String datastoreId, String resourceType, byte[] content) throws ClientProtocolException, IOException
    {
        // Byte content goes through Client's stream overload and is sent chunked.
        HttpResponse response = client.makePOSTRequest(datastoreId, resourceType, content);
        
        return HttpUtil.getIRISHttpResponse(response);
    }
    
    /**
     * See documentation for HL FHIR store POST <code>
     * <URL>/datastore/datastoreId/r4/resourceType</code>
     * @param datastoreId
     * @param resourceType
     * @param content
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public IRISHttpResponse makePOSTRequest(String datastoreId, String resourceType, String content) throws ClientProtocolException, IOException
    {
        // String content is sent UTF-8 encoded with a known length.
        HttpResponse response = client.makePOSTRequest(datastoreId, resourceType, content);
        
        return HttpUtil.getIRISHttpResponse(response);
    }
    
    /**
     * See documentation for HL FHIR store Get <code>
     * <URL>/datastore/datastoreId/r4/resourceType/resourceId</code>
     * @param datastoreId
     * @param resourceType
     * @param resourceId
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public IRISHttpResponse makeGETRequest(String datastoreId, String resourceType, String resourceId) throws ClientProtocolException, IOException
    {
        HttpResponse response = client.makeGETRequest(datastoreId, resourceType, resourceId);
        
        return HttpUtil.getIRISHttpResponse(response);
    }
    
    /**
     * See documentation for HL FHIR store PUT <code>
     * <URL>/datastore/datastoreId/r4/resourceType/resourceId</code>
     * @param datastoreId
     * @param resourceType
     * @param resourceId
     * @param content
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public IRISHttpResponse makePUTRequest(String datastoreId, String resourceType, String resourceId, byte[] content) throws ClientProtocolException, IOException
    {        
        // Byte content is sent chunked via the stream overload.
        HttpResponse response = client.makePUTRequest(datastoreId, resourceType, resourceId, content);
        
        return HttpUtil.getIRISHttpResponse(response);
    }
    
    /**
     * See documentation for HL FHIR store PUT <code>
     * <URL>/datastore/datastoreId/r4/resourceType/resourceId</code>
     * @param datastoreId
     * @param resourceType
     * @param resourceId
     * @param content
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public IRISHttpResponse makePUTRequest(String datastoreId, String resourceType, String resourceId, String content) throws ClientProtocolException, IOException
    {        
        // String content is sent UTF-8 encoded with a known length.
        HttpResponse response = client.makePUTRequest(datastoreId, resourceType, resourceId, content);
        
        return HttpUtil.getIRISHttpResponse(response);
    }
    
    /**
     * See documentation for HL FHIR store Delete <code>
     * <URL>/datastore/datastoreId/r4/resourceType/resourceId</code>
     * @param datastoreId
     * @param resourceType
     * @param resourceId
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public IRISHttpResponse makeDELETERequest(String datastoreId, String resourceType, String resourceId) throws ClientProtocolException, IOException
    {
        HttpResponse response = client.makeDELETERequest(datastoreId, resourceType, resourceId);
        
        return HttpUtil.getIRISHttpResponse(response);
    }
    
    /**
     * See documentation for HL FHIR store Search <code>
     * <URL>/datastore/datastoreId/r4/searchType</code>
     * @param datastoreId
     * @param searchType
     * @param searchParameters
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public IRISHttpResponse makeQueryRequest(String datastoreId, String searchType, String searchParameters) 
    throws ClientProtocolException, IOException
    {
        // A null searchParameters sends the search without a query string. A non-null value must
        // already be URL-encoded.
        HttpResponse response = client.makeQueryRequest(datastoreId, searchType, searchParameters);
        
        return HttpUtil.getIRISHttpResponse(response);
    }
}
