package com.cyvodex.cloud.amazonHL;

import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.healthlake.AmazonHealthLake;
import com.amazonaws.services.healthlake.AmazonHealthLakeClient;
import com.amazonaws.services.healthlake.model.CreateFHIRDatastoreRequest;
import com.amazonaws.services.healthlake.model.CreateFHIRDatastoreResult;
import com.amazonaws.services.healthlake.model.DeleteFHIRDatastoreRequest;
import com.amazonaws.services.healthlake.model.DeleteFHIRDatastoreResult;
import com.amazonaws.services.healthlake.model.DescribeFHIRDatastoreRequest;
import com.amazonaws.services.healthlake.model.DescribeFHIRDatastoreResult;
import com.amazonaws.services.healthlake.model.FHIRVersion;
import com.amazonaws.services.healthlake.model.ListFHIRDatastoresRequest;
import com.amazonaws.services.healthlake.model.ListFHIRDatastoresResult;
import com.amazonaws.services.healthlake.model.PreloadDataConfig;
import com.amazonaws.services.healthlake.model.PreloadDataType;
import com.cyvodex.cloud.utils.AWSSigningInterceptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;

/**
 * A client that exposes the Amazon HealthLake functionality to IRIS objects.
 * It exposes the following methods:
 * <pre>
 * Client(); // constructors
 * Client(region);
 * Client(credentialsFile, region);
 * Client(accessKeyId, accessKeySecret, region);
 * 
 * CreateFHIRDatastoreResult createFHIRDatastore(...); // Amazon HealthLake API
 * DeleteFHIRDatastoreResult deleteFHIRDatastore(...);
 * DescribeFHIRDatastoreResult describeFHIRDatastore(...);
 * ListFHIRDatastoresResult listFHIRDatastores(...);
 * 
 * HttpResponse makePOSTRequest(...); // FHIR REST API
 * HttpResponse makeGETRequest(...);
 * HttpResponse makePUTRequest(...);
 * HttpResponse makeDELETERequest(...);
 * HttpResponse makeQueryRequest(...);
 * 
 * void close(); // method to close the client handle
 * </pre>
 */
public class Client {
    static final String SERVICE_NAME = "healthlake";
    static final String SERVICE_DEFAULT_HOST = "https://healthlake.us-east-1.amazonaws.com";
    static final String AWS_DEFAULT_REGION = "us-east-1";
    
    /**
     * Overwritten in init with the host for the chosen region. This initial value only stands
     * until a constructor runs.
     */
    private String serviceHost = SERVICE_DEFAULT_HOST; // service host
    
    private AmazonHealthLake awsHealthLake;
    private CloseableHttpClient httpClient;
    
    // Constructors

    /**
     * Default AWS credentials (environment variables, system properties, profile file, instance profile credentials (EC2 instances))
     * in the default region us-east-1
     */
    public Client() 
    {
        AWSCredentialsProvider awsCredentialsProvider = DefaultAWSCredentialsProviderChain.getInstance();
        init(awsCredentialsProvider, null);
    }
    
    /**
     * Default AWS credentials (environment variables, system properties, profile file, instance profile credentials (EC2 instances))
     * @param awsRegion - AWS region (optional: defaults to us-east-1)
     */
    public Client(String awsRegion) 
    {
        AWSCredentialsProvider awsCredentialsProvider = DefaultAWSCredentialsProviderChain.getInstance();
        init(awsCredentialsProvider, awsRegion);
    }
    
    /**
     * AWS credentials from local profile
     * @param profilesConfigFile - pathway to credentials file
     * @param awsRegion - AWS region
     */
    public Client(String profilesConfigFile, String awsRegion)
    {
        // Only the "default" profile in the given file is used; other profiles in it are ignored.
        AWSCredentialsProvider awsCredentialsProvider = new ProfileCredentialsProvider(profilesConfigFile, "default");
        init(awsCredentialsProvider, awsRegion);
    }
    
    /**
     * AWS credentials using supplied key information
     * @param accessKeyId - AWS access key id
     * @param accessKeySecret - AWS access key secret
     * @param awsRegion - AWS region
     */
    public Client(String accessKeyId, String accessKeySecret, String awsRegion)
    {
        AWSCredentials awsCreds = new BasicAWSCredentials(accessKeyId, accessKeySecret);
        AWSCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(awsCreds);
        init(awsCredentialsProvider, awsRegion);
    }
    
    /**
     * Builds both transports from one credentials provider and region: the SDK client for
     * datastore management and a signed Apache HTTP client for FHIR REST calls.
     */
    private void init(AWSCredentialsProvider awsCredentialsProvider, String awsRegion) 
    {
        // A null region falls back to us-east-1. This default applies to the SDK client, the
        // signer and the REST host alike, so all three stay consistent.
        if (awsRegion == null) {
            awsRegion = AWS_DEFAULT_REGION;
        }
        awsHealthLake = AmazonHealthLakeClient.builder()
                .withRegion(awsRegion)
                .withCredentials(awsCredentialsProvider)
                .build();  
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(SERVICE_NAME); 
        signer.setRegionName(awsRegion);
        HttpRequestInterceptor interceptor = new AWSSigningInterceptor(SERVICE_NAME, signer, awsCredentialsProvider);
        // The signing interceptor is added first so that it runs before other request
        // interceptors. Every request made through httpClient is then SigV4-signed for the
        // "healthlake" service.
        httpClient = HttpClients.custom().addInterceptorFirst(interceptor).build();
        serviceHost = "https://" + SERVICE_NAME + "." + awsRegion + ".amazonaws.com";
    }
    
    /**
     * See documentation for <code>createFHIRDatastore</code> in <type>com.amazonaws.services.healthlake.AmazonHealthLake</type>
     * @param datastoreName
     * @return
     */
    public CreateFHIRDatastoreResult createFHIRDatastore(String datastoreName) {
        // Every datastore created here is FHIR R4 and preloaded with Synthea sample data; callers
        // cannot choose otherwise through this method.
        CreateFHIRDatastoreRequest request = new CreateFHIRDatastoreRequest()
            .withDatastoreName(datastoreName)
            .withDatastoreTypeVersion(FHIRVersion.R4)
            .withPreloadDataConfig(new PreloadDataConfig().withPreloadDataType(PreloadDataType.SYNTHEA));
        
        return awsHealthLake.createFHIRDatastore(request);
    }
    
    /**
     * See documentation for <code>deleteFHIRDatastore</code> in <type>com.amazonaws.services.healthlake.AmazonHealthLake</type>
     * @param datastoreId
     * @return
     */
    public DeleteFHIRDatastoreResult deleteFHIRDatastore(String datastoreId) {
        DeleteFHIRDatastoreRequest request = new DeleteFHIRDatastoreRequest()
            .withDatastoreId(datastoreId);

        return awsHealthLake.deleteFHIRDatastore(request);
    }
    
    /**
     * See documentation for <code>describeFHIRDatastore</code> in <type>com.amazonaws.services.healthlake.AmazonHealthLake</type>
     * @param datastoreId
     * @return
     */
    public DescribeFHIRDatastoreResult describeFHIRDatastore(String datastoreId) {
        DescribeFHIRDatastoreRequest request = new DescribeFHIRDatastoreRequest()
            .withDatastoreId(datastoreId);
        
        return awsHealthLake.describeFHIRDatastore(request);
    }
    
    /**
     * See documentation for <code>listFHIRDatastores</code> in <type>com.amazonaws.services.healthlake.AmazonHealthLake</type>
     * @return
     */
    public ListFHIRDatastoresResult listFHIRDatastores() {
        // Sends a request with no filter or paging token, so only the first page of results the
        // service returns is seen.
        ListFHIRDatastoresRequest request = new ListFHIRDatastoresRequest();
        
        return awsHealthLake.listFHIRDatastores(request);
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
    public HttpResponse makePOSTRequest(String datastoreId, String resourceType, String content) throws ClientProtocolException, IOException
    {
        // The placeholder words in this template are swapped by plain text replacement, so a
        // datastore id that itself contains "resourceType" would be rewritten by the second
        // replace; the order of the replace calls matters for that reason.
        String url = serviceHost + "/datastore/datastoreId/r4/resourceType/";
        // Arguments are inserted without URL encoding, so ids and resource types must already be
        // path-safe. A null argument makes replace throw NullPointerException before any request
        // is sent.
        url = url.replace("datastoreId", datastoreId).replace("resourceType", resourceType);
        HttpPost httppost = new HttpPost(url);
        httppost.setHeader(new BasicHeader("Content-Type", "application/json"));
        HttpEntity entity = new StringEntity(content, StandardCharsets.UTF_8);
        httppost.setEntity(entity);
        
        return httpClient.execute(httppost);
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
    public HttpResponse makePOSTRequest(String datastoreId, String resourceType, InputStream content) throws ClientProtocolException, IOException
    {
        String url = serviceHost + "/datastore/datastoreId/r4/resourceType/";
        url = url.replace("datastoreId", datastoreId).replace("resourceType", resourceType);
        HttpPost httppost = new HttpPost(url);
        httppost.setHeader(new BasicHeader("Content-Type", "application/json"));
        InputStreamEntity reqEntity = new InputStreamEntity(content, ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), StandardCharsets.UTF_8));
        // Chunked transfer is used because the stream length is unknown to InputStreamEntity here,
        // so no Content-Length header is sent. The stream is read during execute and is not closed
        // by this method.
        reqEntity.setChunked(true);
        httppost.setEntity(reqEntity);
        
        return httpClient.execute(httppost);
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
    public HttpResponse makePOSTRequest(String datastoreId, String resourceType, byte[] content) throws ClientProtocolException, IOException
    {
        // The byte array is wrapped in a stream and sent chunked through the stream overload,
        // unlike the String overload, which sends a sized entity.
        return this.makePOSTRequest(datastoreId, resourceType, new ByteArrayInputStream(content));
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
    public HttpResponse makeGETRequest(String datastoreId, String resourceType, String resourceId) throws ClientProtocolException, IOException
    {
        String url = serviceHost + "/datastore/datastoreId/r4/resourceType/resourceId";
        // The replace order matters: if datastoreId contains "resourceType" or "resourceId", later
        // replaces would rewrite part of it. For example, id "abc" and type "Patient" with
        // resourceId "1" gives ".../datastore/abc/r4/Patient/1".
        url = url.replace("datastoreId", datastoreId).replace("resourceType", resourceType).replace("resourceId", resourceId);
        HttpGet httpget = new HttpGet(url);
        httpget.setHeader(new BasicHeader("Content-Type", "application/json"));
        return httpClient.execute(httpget);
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
    public HttpResponse makePUTRequest(String datastoreId, String resourceType, String resourceId, String content) throws ClientProtocolException, IOException
    {
        String url = serviceHost + "/datastore/datastoreId/r4/resourceType/resourceId";
        url = url.replace("datastoreId", datastoreId).replace("resourceType", resourceType).replace("resourceId", resourceId);
        HttpPut httpput = new HttpPut(url);
        httpput.setHeader(new BasicHeader("Content-Type", "application/json"));
        HttpEntity entity = new StringEntity(content, StandardCharsets.UTF_8);
        httpput.setEntity(entity);
        
        return httpClient.execute(httpput);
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
    public HttpResponse makePUTRequest(String datastoreId, String resourceType, String resourceId, InputStream content) throws ClientProtocolException, IOException
    {
        String url = serviceHost + "/datastore/datastoreId/r4/resourceType/resourceId";
        url = url.replace("datastoreId", datastoreId).replace("resourceType", resourceType).replace("resourceId", resourceId);
        HttpPut httpput = new HttpPut(url);
        httpput.setHeader(new BasicHeader("Content-Type", "application/json"));
        InputStreamEntity reqEntity = new InputStreamEntity(content, ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), StandardCharsets.UTF_8));
        // Chunked because the stream length is not known up front. The caller still owns the
        // InputStream.
        reqEntity.setChunked(true);

        httpput.setEntity(reqEntity);
        
        return httpClient.execute(httpput);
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
    public HttpResponse makePUTRequest(String datastoreId, String resourceType, String resourceId, byte[] content) throws ClientProtocolException, IOException
    {        
        // Delegates to the stream overload, so the bytes are sent with chunked encoding.
        return this.makePUTRequest(datastoreId, resourceType, resourceId, new ByteArrayInputStream(content));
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
    public HttpResponse makeDELETERequest(String datastoreId, String resourceType, String resourceId) throws ClientProtocolException, IOException
    {
        String url = serviceHost + "/datastore/datastoreId/r4/resourceType/resourceId";
        url = url.replace("datastoreId", datastoreId).replace("resourceType", resourceType).replace("resourceId", resourceId);
        HttpDelete httpdelete = new HttpDelete(url);
        httpdelete.setHeader(new BasicHeader("Content-Type", "application/json"));
        return httpClient.execute(httpdelete);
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
    public HttpResponse makeQueryRequest(String datastoreId, String searchType, String searchParameters) throws ClientProtocolException, IOException
    {
        String url = serviceHost + "/datastore/datastoreId/r4/searchType";
        url = url.replace("datastoreId", datastoreId).replace("searchType", searchType);
        // A null searchParameters sends the search with no query string. Otherwise the text is
        // appended after "?" as given, so the caller must supply it already URL-encoded, such as
        // "name=Smith&gender=male".
        if (searchParameters != null) url += "?" + searchParameters;
        HttpGet httpget = new HttpGet(url);
        httpget.setHeader(new BasicHeader("Content-Type", "application/json"));
        return httpClient.execute(httpget);
    }
    
    /**
     * Shutdown the Amazon HealthLake client, and close the http client
     * @throws IOException
     */
    public void close() 
    throws IOException
    {
        // Both handles are released here. The client must not be used after close. If shutdown
        // throws, httpClient is left open.
        awsHealthLake.shutdown();
        httpClient.close();
    }
}
