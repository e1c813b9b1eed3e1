/*
 * Gives an outbound business host upload and delete operations on a cloud storage bucket.
 * `OnConnected` reads the provider, endpoint, credentials file and region from the host settings.
 * It expands a leading "~" in the credentials path and builds the `Client` through
 * `ClientFactory`. Each public method passes its arguments straight to that client, so calls made
 * before `OnConnected` have no client to use. `OnTearDown` closes the client if one was created.
 */
package com.cyvodex.cloud.storage;

import com.cyvodex.jdbc.IRISObject;

import java.io.IOException;

public class OutboundAdapter extends com.cyvodex.enslib.pex.OutboundAdapter {

    private int provider;
    private String endPoint;
    private String credentialsFile;
    private String region;
    private Client client;

    public void OnInit() throws Exception {
    }

    public void OnConnected() throws Exception {
        provider = ((Long)irisHandle.get("StorageProvider")).intValue();
        endPoint = irisHandle.getString("EndPoint");
        credentialsFile = (String)irisHandle.get("ProviderCredentialsFile");
        region = (String)irisHandle.get("StorageRegion");

        if (credentialsFile != null) {
            // "~/key.json" becomes the user's home directory followed by "/key.json"; other paths
            // are left unchanged.
            credentialsFile = credentialsFile.replaceFirst("^~",System.getProperty("user.home"));
        }

        client = ClientFactory.createStorageClient(provider, endPoint, credentialsFile, region);
    }
    
    public void OnTearDown() throws Exception {
        if (client != null) {
            client.close();
        }
    }

    public void uploadBlobFromString(String bucketName, String blobName, String content) {
        client.uploadBlobFromString(bucketName, blobName, content);
    }

    public void uploadBlobFromBytes(String bucketName, String blobName, byte[] bytes) {
        client.uploadBlobFromBytes(bucketName, blobName, bytes);
    }

    public void uploadBlobFromFile(String bucketName, String blobName, String filePath) {
        client.uploadBlobFromFile(bucketName, blobName, filePath);
    }

    public void deleteBlob(String bucketName, String blobName) {
        client.deleteBlob(bucketName, blobName);
    }

    /**
     * `IOException` from reading the stream or writing the blob propagates to the calling host.
     */
    public void uploadBlobFromIStream(String bucketName, String blobName, IRISObject stream) throws IOException {
        client.uploadBlobFromIStream(bucketName, blobName, stream);
    }
}
