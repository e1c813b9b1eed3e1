/*
 * Wraps the legacy Azure Storage SDK behind the Client interface, mapping buckets onto blob
 * containers and blob names onto block blobs. Each constructor ends in createClient, which parses
 * a connection string into the account and blob client that every other method uses; the string is
 * built from environment variables, from a properties file, or passed in. Each operation builds a
 * container reference and then a block blob reference by name, makes its SDK call, and rethrows
 * checked SDK, URI and I/O exceptions as RuntimeException. The two IRISObject methods override the
 * interface defaults so data moves in BUFFER_LENGTH chunks instead of one whole byte array.
 */
package com.cyvodex.cloud.storage;

import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISObject;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.BlobInputStream;
import com.microsoft.azure.storage.blob.BlobOutputStream;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

public class AzureBlobClient implements Client {

    /**
     * Block size of 30 MiB (31,457,280 bytes) for the blob output stream in uploadBlobFromIStream;
     * the smaller BUFFER_LENGTH reads from the IRISObject are collected up to this size before
     * each block is sent.
     */
    static int STREAM_SIZE = 30 * 1024 * 1024;  // in bytes

    /**
     * Number of parallel requests the SDK may use, applied only where it is set in
     * BlobRequestOptions, which here means the file upload and the file download.
     */
    static int CONCURRENT_REQUEST_COUNT = 8;

    /**
     * Names of the environment variables read by the no-argument constructor; of these, the
     * protocol and the endpoint suffix may be absent there.
     */
    static final String ACCOUNT_NAME = "AZURE_ACCOUNT_NAME";
    static final String ACCOUNT_KEY = "AZURE_ACCOUNT_KEY";
    static final String DEFAULT_PROTOCOL = "AZURE_DEFAULT_PROTOCOL";

    static final String ENDPOINT_SUFFIX = "AZURE_ENDPOINT_SUFFIX";

    /**
     * Kept after parsing because listBlobs needs its credentials to build blob objects from listed
     * URIs.
     */
    private CloudStorageAccount storageAccount;
    private CloudBlobClient blobClient;

    /**
     * Builds a connection string from environment variables; for example, with protocol and suffix
     * unset, account name acct and key k, it yields
     * DefaultEndpointsProtocol=https;AccountName=acct;AccountKey=k, and a set suffix is appended
     * as ;EndpointSuffix=<value>.
     */
    public AzureBlobClient() {

        // If protocol not provided default to using HTTPS
        String defaultProtocol = System.getenv(DEFAULT_PROTOCOL);

        String accountName = System.getenv(ACCOUNT_NAME);
        String accountKey = System.getenv(ACCOUNT_KEY);
        String endpointSuffix = System.getenv(ENDPOINT_SUFFIX);

        // Format the connection string
        String connectionString = "DefaultEndpointsProtocol="
                + (defaultProtocol == null ? "https" : defaultProtocol)
                + ";AccountName=" + accountName
                + ";AccountKey=" + accountKey;
        if (endpointSuffix != null)
            connectionString += ";EndpointSuffix=" + endpointSuffix;
        createClient(connectionString);
    }

    /**
     * Reads a properties file and joins every entry as key=value with ';' into one connection
     * string, so the file holds connection string settings one per line, in the order the property
     * set yields them; a missing or unreadable file surfaces as a RuntimeException wrapping the
     * IOException.
     */
    public AzureBlobClient(String credentialFile) {
        try {
            InputStream input = new FileInputStream(credentialFile);
            Properties props = new Properties();
            props.load(input);
            Set<String> keys = props.stringPropertyNames();
            StringJoiner joiner = new StringJoiner(";");
            for (String key : keys ) {
                joiner.add(key + "=" + props.getProperty(key));
            }
            String connectionString = joiner.toString();
            createClient(connectionString);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes a ready connection string; the second argument is ignored and only gives this
     * constructor a signature distinct from the single-String credential-file one.
     */
    public AzureBlobClient(String connectionString, String dummy) {
        createClient(connectionString);
    }

    /**
     * Parses the string and replaces both the account and the blob client; a malformed key or URI
     * is rethrown unchecked, and every other method depends on this having run.
     */
    public void createClient(String connectionString) {
        try {
            this.storageAccount = CloudStorageAccount.parse(connectionString);
            blobClient = storageAccount.createCloudBlobClient();
        } catch (InvalidKeyException | URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean bucketExists(String bucketName) {
        try {
            // Building the container reference is local; exists() is the only request to the
            // service.
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            return bucket.exists();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BucketInfo getBucketInfo(String bucketName) {
        try {
            // Stays null, and is returned as null rather than an exception, when the container
            // does not exist.
            BucketInfo bucketInfo = null;
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            // The existence check also loads the container properties that the next lines read.
            if (bucket.exists()) {
                bucketInfo = new BucketInfo();
                bucketInfo.setName(bucket.getName());
                bucketInfo.setUpdateTime(bucket.getProperties().getLastModified());
            }
            return bucketInfo;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void createBucket(String bucketName) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            // create() fails with a StorageException, rethrown unchecked, when the container
            // already exists.
            bucket.create();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BucketInfo> listBuckets() {
        ArrayList<BucketInfo> bucketList = new ArrayList<BucketInfo>();
        // The SDK fetches the listing page by page as the loop advances, and each entry already
        // carries its properties, so no extra request per container is made.
        Iterable<CloudBlobContainer> buckets = blobClient.listContainers();
        for (CloudBlobContainer bucket : buckets) {
            BucketInfo bucketInfo = new BucketInfo();
            bucketInfo.setName(bucket.getName());
            bucketInfo.setUpdateTime(bucket.getProperties().getLastModified());
            bucketList.add(bucketInfo);
        }
        return bucketList;
    }

    @Override
    public void deleteBucket(String bucketName) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            // Deleting a container removes every blob in it; a missing container fails with a
            // StorageException, rethrown unchecked.
            bucket.delete();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean blobExists(String bucketName, String blobName) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
            return blob.exists();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BlobInfo getBlobInfo(String bucketName, String blobName) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            if (!bucket.exists())
                return null;
            CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
            if (!blob.exists())
                return null;
            BlobInfo blobInfo = new BlobInfo();
            blobInfo.setBucketName(bucketName);
            blobInfo.setName(blobName);
            blobInfo.setCreateTime(blob.getProperties().getCreatedTime());
            blobInfo.setUpdateTime(blob.getProperties().getLastModified());
            blobInfo.setSize(blob.getProperties().getLength());
            return blobInfo;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<BlobInfo> listBlobs(String bucketName) {
        return listBlobs(bucketName, null);
    }

    @Override
    public List<BlobInfo> listBlobs(String bucketName, String prefix) {
        try {
            ArrayList<BlobInfo> blobList = new ArrayList<BlobInfo>();
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            // The true flag requests a flat listing, so items are blobs at every depth of
            // '/'-separated names rather than directory entries; a null prefix lists every blob in
            // the container.
            Iterable<ListBlobItem> blobs = bucket.listBlobs(prefix, true);
            for (ListBlobItem blobItem : blobs) {
                // A fresh block blob object is built from each item's URI with the account
                // credentials, and downloadAttributes then makes one extra request per blob to
                // fill in the properties read below.
                CloudBlockBlob blob = new CloudBlockBlob(blobItem.getStorageUri(), storageAccount.getCredentials());
                blob.downloadAttributes();
                String blobName = blob.getName();
                BlobInfo blobInfo = new BlobInfo();
                blobInfo.setBucketName(bucketName);
                blobInfo.setName(blobName);
                blobInfo.setCreateTime(blob.getProperties().getCreatedTime());
                blobInfo.setUpdateTime(blob.getProperties().getLastModified());
                blobInfo.setSize(blob.getProperties().getLength());
                blobList.add(blobInfo);
            }
            return blobList;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void uploadBlobFromString(String bucketName, String blobName, String content) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
            // Creates the blob or overwrites an existing one of that name, encoding the string
            // with the SDK's default text encoding.
            blob.uploadText(content);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void uploadBlobFromFile(String bucketName, String blobName, String filePath) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
            BlobRequestOptions options = new BlobRequestOptions();
            options.setConcurrentRequestCount(CONCURRENT_REQUEST_COUNT);
            // The SDK sends the file in blocks over up to CONCURRENT_REQUEST_COUNT parallel
            // requests; the null arguments leave access conditions and operation context at their
            // defaults.
            blob.uploadFromFile(filePath, null, options, null);
        } catch (URISyntaxException | StorageException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void uploadBlobFromStream(String bucketName, String blobName, InputStream stream) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
            // The length is passed as -1 (unknown), so the stream is read to its end whatever it
            // reports as available.
            blob.upload(stream, -1);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void uploadBlobFromBytes(String bucketName, String blobName, byte[] bytes) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
            // The whole array is uploaded; a null array fails with a NullPointerException at
            // bytes.length before any request.
            blob.uploadFromByteArray(bytes, 0, bytes.length);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String downloadBlobToString(String bucketName, String blobName) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
            // Decodes with the SDK's default text encoding; the Client default that takes a
            // blobEncoding decodes with a caller-chosen charset instead.
            return blob.downloadText();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void downloadBlobToFile(String bucketName, String blobName, String filePath) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
            BlobRequestOptions options = new BlobRequestOptions();
            options.setConcurrentRequestCount(CONCURRENT_REQUEST_COUNT);
            // Writes the blob into the file at filePath using up to CONCURRENT_REQUEST_COUNT
            // parallel requests.
            blob.downloadToFile(filePath, null, options, null);
        } catch (URISyntaxException | StorageException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ByteArrayOutputStream downloadBlobToStream(String bucketName, String blobName) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
            // The entire blob is buffered in memory, so its size is bounded by the heap.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            blob.download(outStream);
            return outStream;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] downloadBlobToBytes(String bucketName, String blobName) {
        // toByteArray copies the buffer, so for a moment the blob occupies twice its size in
        // memory.
        return downloadBlobToStream(bucketName, blobName).toByteArray();
    }

    @Override
    public void deleteBlob(String bucketName, String blobName) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
            // A missing blob fails with a StorageException, rethrown unchecked.
            blob.delete();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isBucketPublicAccessible(String bucketName) {
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            BlobContainerPublicAccessType type = bucket.downloadPermissions().getPublicAccess();
            // True only for CONTAINER access, where anonymous clients can list and read all blobs;
            // BLOB access, which allows anonymous reads of single blobs only, and OFF both give
            // false.
            return (type == BlobContainerPublicAccessType.CONTAINER);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty because the class opens no stream or connection of its own that would need releasing.
     */
    @Override
    public void close() {
    }

    @Override
    public void copyBlob(String sourceBucketName, String sourceBlobName, String targetBucketName, String targetBlobName) {
        // Copying a blob onto itself returns at once without any request.
        if (sourceBucketName.equals(targetBucketName) && sourceBlobName.equals(targetBlobName)) {
            return;
        }
        try {
            CloudBlobContainer sourceBucket = blobClient.getContainerReference(sourceBucketName);
            CloudBlockBlob sourceBlob = sourceBucket.getBlockBlobReference(sourceBlobName);
            CloudBlobContainer targetBucket = blobClient.getContainerReference(targetBucketName);
            CloudBlockBlob targetBlob = targetBucket.getBlockBlobReference(targetBlobName);
            // Starts a server-side copy, which overwrites an existing target; the service may
            // still be copying when this call returns.
            targetBlob.startCopy(sourceBlob);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    // IStream functions

    @Override
    public void uploadBlobFromIStream(String bucketName, String blobName, IRISObject stream) throws IOException {

        // A null stream or one whose Size is 0 uploads nothing, so no blob is created or
        // overwritten in that case.
        if (stream != null && stream.getLong("Size") != 0) {
            try {
                CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
                CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
                // Data written below is sent as 30 MiB blocks, the last one shorter.
                blob.setStreamWriteSizeInBytes(STREAM_SIZE);
                BlobOutputStream os = blob.openOutputStream();
                // Rewinds so the upload starts from the first byte whatever position earlier reads
                // left the stream at.
                stream.invoke("Rewind");
                // Each Read asks for up to BUFFER_LENGTH bytes until AtEnd; if every Read returns
                // a full chunk, a 10 MiB stream takes four reads (3, 3, 3 and 1 MiB), all fitting
                // into one 30 MiB block.
                while(!stream.getBoolean("AtEnd")) {
                    byte[] b = stream.invokeBytes("Read", BUFFER_LENGTH);
                    os.write(b);
                }
                // Closing flushes the last block and commits the block list; if an exception is
                // thrown before this, the stream is left unclosed and nothing is committed.
                os.close();
            } catch (URISyntaxException | StorageException | IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public IRISObject downloadBlobToIStream(String bucketName, String blobName) throws IOException {
        IRIS iris = GatewayContext.getIRIS();
        // The result is a new %GlobalBinaryStream object created through the gateway context's
        // connection and filled chunk by chunk.
        IRISObject stream = (IRISObject)iris.classMethodObject("%GlobalBinaryStream","%New");
        try {
            CloudBlobContainer bucket = blobClient.getContainerReference(bucketName);
            CloudBlockBlob blob = bucket.getBlockBlobReference(blobName);
            // Makes each service read fetch at least BUFFER_LENGTH bytes, matching the buffer size
            // below.
            blob.setStreamMinimumReadSizeInBytes(BUFFER_LENGTH);
            BlobInputStream is = blob.openInputStream();
            byte[] buffer = new byte[BUFFER_LENGTH];
            int len = 0;
            // read returns -1 at the end of the blob, which ends the loop; a full buffer is
            // written as it is, while a shorter read is trimmed with copyOfRange so that stale
            // bytes from the previous read are not written. For example, with full reads a 7 MiB
            // blob is written as 3 MiB, 3 MiB and a trimmed 1 MiB chunk.
            while ((len = is.read(buffer)) > 0) {
                if (len == BUFFER_LENGTH) {
                    stream.invoke("Write", buffer);
                } else {
                    stream.invoke("Write", Arrays.copyOfRange(buffer, 0, len));
                }
            }
        } catch (URISyntaxException | StorageException | IOException e) {
            // Any failure is thrown, so the partly filled object is never returned.
            throw new RuntimeException(e);
        }
        return stream;
    }
}
