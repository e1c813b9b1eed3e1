/*
 * Outbound adapter that builds one AmazonS3Client in OnInit from a credentials-file setting and a
 * region setting read through irisHandle, and closes it in OnTearDown. Its put methods pass every
 * argument to that client unchanged and return its JSON result, so they work only between OnInit
 * and OnTearDown.
 */
package com.cyvodex.cloud.storage;

import java.io.InputStream;
import java.util.Map;

public class AmazonS3OutboundAdapter extends com.cyvodex.enslib.pex.OutboundAdapter {
    private String credentialsFile;
    private String region;
    private AmazonS3Client client;

    public void OnInit() throws Exception {
        // Either setting may be null; a null region becomes us-east-1 in the client.
        credentialsFile =  (String) (irisHandle.get("ProviderCredentialsFile"));
        region = (String) (irisHandle.get("StorageRegion"));

        if (credentialsFile != null) {
            // Only a leading "~" is replaced, e.g. "~/.aws/credentials" becomes the user.home path
            // followed by "/.aws/credentials".
            credentialsFile = credentialsFile.replaceFirst("^~", System.getProperty("user.home"));
        } 

        client = new AmazonS3Client(credentialsFile, region);
    }
    
    public void OnTearDown() throws Exception {
        // Still null if OnInit never completed, in which case teardown does nothing.
        if (client != null) {
            client.close();
        }
    }
    
    public String putObjectFromBytes(String bucketName, String keyName, byte[] bytes,
          Map<String, String> customHeaders, boolean sse, String cannedAcl) {
          return client.putObjectFromBytes(bucketName, keyName, bytes, customHeaders, sse, cannedAcl);
    }

    public String putObjectFromString(String bucketName, String keyName, String content,
          Map<String, String> customHeaders, boolean sse, String cannedAcl) {
          return client.putObjectFromString(bucketName, keyName, content, customHeaders, sse, cannedAcl);
    }

    public String putObjectFromFile(String bucketName, String keyName, String filePath,
          Map<String, String> customHeaders, boolean sse, String cannedAcl) {
          return client.putObjectFromFile(bucketName, keyName, filePath, customHeaders, sse, cannedAcl);
    }

    public String putObjectFromStream(String bucketName, String keyName, InputStream input,
          Map<String, String> customHeaders, boolean sse, String cannedAcl) {
          return client.putObjectFromStream(bucketName, keyName, input, customHeaders, sse, cannedAcl);
    }
}
