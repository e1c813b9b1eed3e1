/*
 * Maps a numeric provider code to a Client implementation: 0 builds the S3 client, 1 the Azure
 * client and 2 the GCS client, each constructor chosen by which of credentialFile and region are
 * non-null.
 */
package com.cyvodex.cloud.storage;

public class ClientFactory {

	public static Client createStorageClient(int provider, String endpoint, String credentialFile, String region) {
		Client client = null;
		switch (provider) {
		case 0:
			client = new AmazonS3Client(endpoint, credentialFile, region);
			break;
		case 1:
			if (credentialFile != null) {
				client = new AzureBlobClient(credentialFile);
			} else {
				client = new AzureBlobClient();
			}
			break;
		case 2:
			if (credentialFile != null) {
				client = new GCSClient(credentialFile, region);
			} else if (region != null) {
				client = new GCSClient(region);
			} else {
				client = new GCSClient();
			}
			break;
		}
		// Any other provider code matches no case and returns null.
		return client;
	}
}
