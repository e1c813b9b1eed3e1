/*
 * Wraps the Google Cloud Storage client library behind the `Client` interface, so callers can work
 * with buckets and blobs by name without touching library types. Every operation starts from the
 * single `Storage` service built in a constructor and shared until `close()` releases it. Metadata
 * comes back as this package's `BucketInfo`/`BlobInfo`, with library timestamps converted to
 * `Date`. Content moves as strings, byte arrays, files and Java streams. Blob content can also be
 * streamed chunk by chunk to and from an `IRISObject` stream through a channel.
 */
package com.cyvodex.cloud.storage;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.Binding;
import com.google.cloud.Policy;
import com.google.cloud.ReadChannel;
import com.google.cloud.WriteChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageClass;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GCSClient implements Client {
    /**
     * Read only by `createBucket`, so changes made with the setters apply only to buckets created
     * afterwards.
     */
    private StorageClass storageClass = StorageClass.STANDARD;
    private String location = "US";
    private Storage storage;

    /**
     * `getDefaultInstance()` picks up the environment's default credentials and project, as the
     * library defines.
     */
    public GCSClient() {
        storage = StorageOptions.getDefaultInstance().getService();
    }

    public GCSClient(String location) {
        storage = StorageOptions.getDefaultInstance().getService();
        if (location != null) {
            this.location = location;
        }
    }

    /**
     * Loads a service-account key file and builds the service with it; a missing or unreadable
     * file ends up as the `RuntimeException` below.
     */
    public GCSClient(String credentialFile, String location) {
        try {
            // A null `location` keeps the default "US", the same as in the one-argument
            // constructor.
            GoogleCredentials credentials = GoogleCredentials.fromStream(new FileInputStream(credentialFile));
            storage = StorageOptions.newBuilder().setCredentials(credentials).build().getService();

            if (location != null) {
                this.location = location;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Set storage class of bucket. Use STANDARD, COLDLINE, or NEARLINE.
     * 
     * @param sc    Storage class
     */
    public void setStorageClass(String sc) {
        // Matching is exact and case-sensitive, so "coldline" or any other value falls through to
        // STANDARD.
        switch (sc) {
            case "COLDLINE":
                storageClass = StorageClass.COLDLINE;
                break;
            case "NEARLINE":
                storageClass = StorageClass.NEARLINE;
                break;
            default:
                storageClass = StorageClass.STANDARD;
        }
    }

    public void setLocation(String loc) {
        this.location = loc;
    }

    @Override
    public boolean bucketExists(String bucketName) {
        // The library returns null rather than throwing when the bucket does not exist, which is
        // what makes this a boolean test.
        Bucket bucket = storage.get(bucketName);
        return bucket != null;
    }

    @Override
    public BucketInfo getBucketInfo(String bucketName) {
        // Stays null when the bucket is missing, so callers must check for null before use.
        BucketInfo bucketInfo = null;
        Bucket bucket = storage.get(bucketName);
        if (bucket != null) {
            bucketInfo = new BucketInfo();
            bucketInfo.setName(bucket.getName());
            if (bucket.getOwner() != null) {
                // The owner is kept only as the library entity's `toString()` text.
                bucketInfo.setOwner(bucket.getOwner().toString());
            }
            
            OffsetDateTime createTime = bucket.getCreateTimeOffsetDateTime();
            if (createTime != null) {
                bucketInfo.setCreateTime(Date.from(createTime.toInstant()));
            }
            
            OffsetDateTime updateTime = bucket.getUpdateTimeOffsetDateTime();
            if (updateTime != null) {
                bucketInfo.setUpdateTime(Date.from(updateTime.toInstant()));
            }
        }

        return bucketInfo;
    }

    @Override
    public void createBucket(String bucketName) {
        // Uses whatever storage class and location are set at the time of the call.
        storage.create(com.google.cloud.storage.BucketInfo.newBuilder(bucketName)
            .setStorageClass(storageClass)
            .setLocation(location)
            .build());
    }

    @Override
    public List<BucketInfo> listBuckets() {
        ArrayList<BucketInfo> bucketList = new ArrayList<BucketInfo>();
        Page<Bucket> buckets = storage.list();
        // `iterateAll()` walks every page of results, so a project with many buckets is fully
        // listed rather than only the first page.
        for (Iterator<Bucket> bucketIterator = buckets.iterateAll().iterator(); bucketIterator.hasNext();) {
            Bucket bucket = bucketIterator.next();
            BucketInfo bucketInfo = new BucketInfo();
            bucketInfo.setName(bucket.getName());
            
            if (bucket.getOwner() != null) {
                bucketInfo.setOwner(bucket.getOwner().toString());
            }
                
            OffsetDateTime createTime = bucket.getCreateTimeOffsetDateTime();
            if (createTime != null) {
                bucketInfo.setCreateTime(Date.from(createTime.toInstant()));
            }

            OffsetDateTime updateTime = bucket.getUpdateTimeOffsetDateTime();
            if (updateTime != null) {
                bucketInfo.setUpdateTime(Date.from(updateTime.toInstant()));
            }
            
            bucketList.add(bucketInfo);
        }

        return bucketList;
    }

    @Override
    public void deleteBucket(String bucketName) {
        // A missing bucket is a silent no-op, so deleting twice does not fail.
        Bucket bucket = storage.get(bucketName);
        if (bucket != null) {
            bucket.delete();
        }
    }

    @Override
    public boolean blobExists(String bucketName, String blobName) {
        // False both when the bucket is missing and when the blob is missing.
        Bucket bucket = storage.get(bucketName);
        if (bucket == null) {
            return false;
        }

        Blob blob = bucket.get(blobName);
        return blob != null;
    }

    @Override
    public BlobInfo getBlobInfo(String bucketName, String blobName) {
        // Null when either the bucket or the blob does not exist.
        BlobInfo blobInfo = null;
        Bucket bucket = storage.get(bucketName);
        if (bucket != null) {
            Blob blob = bucket.get(blobName);

            if (blob != null) {
                blobInfo = new BlobInfo();
                // The name fields are filled from the arguments passed in, not read back from the
                // blob.
                blobInfo.setBucketName(bucketName);
                blobInfo.setName(blobName);

                OffsetDateTime createTime = blob.getCreateTimeOffsetDateTime();
                if (createTime != null) {
                    blobInfo.setCreateTime(Date.from(createTime.toInstant()));
                }

                OffsetDateTime updateTime = blob.getUpdateTimeOffsetDateTime();
                if (updateTime != null) {
                    blobInfo.setUpdateTime(Date.from(updateTime.toInstant()));
                }

                blobInfo.setSize(blob.getSize());
            }
        }

        return blobInfo;
    }

    @Override
    public List<BlobInfo> listBlobs(String bucketName) {
        return listBlobs(bucketName, null);
    }

    @Override
    public List<BlobInfo> listBlobs(String bucketName, String prefix) {
        // A null, empty or whitespace-only prefix means no filter, so `listBlobs(b, "  ")` lists
        // the whole bucket.
        boolean isEmpty = prefix == null || prefix.trim().isEmpty();
        ArrayList<BlobInfo> blobList = new ArrayList<BlobInfo>();

        Bucket bucket = storage.get(bucketName);
        Page<Blob> blobs = isEmpty == true ? bucket.list() : bucket.list(Storage.BlobListOption.prefix(prefix));
        for (Iterator<Blob> blobIterator = blobs.iterateAll().iterator(); blobIterator.hasNext();) {
            Blob blob = blobIterator.next();
            String blobName = blob.getName();
            // Skips zero-byte folder placeholder objects; with prefix "in/" the blob "in/a.csv" is
            // listed but "in/" itself is not.
            if (blobName.endsWith("/")) {
                continue;
            }

            BlobInfo blobInfo = new BlobInfo();
            blobInfo.setBucketName(bucketName);
            blobInfo.setName(blobName);

            OffsetDateTime createTime = blob.getCreateTimeOffsetDateTime();
            if (createTime != null) {
                blobInfo.setCreateTime(Date.from(createTime.toInstant()));
            }

            OffsetDateTime updateTime = blob.getUpdateTimeOffsetDateTime();
            if (updateTime != null) {
                blobInfo.setUpdateTime(Date.from(updateTime.toInstant()));
            }

            blobInfo.setSize(blob.getSize());
            blobList.add(blobInfo);
        }

        return blobList;
    }

    @Override
    public void uploadBlobFromString(String bucketName, String blobName, String content) {
        Bucket bucket = storage.get(bucketName);
        // Encodes with the platform default charset, and `downloadBlobToString` decodes with the
        // same default, so text round-trips only between hosts that share it.
        bucket.create(blobName, content.getBytes());
    }

    @Override
    public void uploadBlobFromFile(String bucketName, String blobName, String filePath) {
        try {
            Bucket bucket = storage.get(bucketName);
            // The file stream is passed to the library and is closed once the upload returns.
            try (FileInputStream in = new FileInputStream(filePath)) {
                bucket.create(blobName, in);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void uploadBlobFromStream(String bucketName, String blobName, InputStream stream) {
        Bucket bucket = storage.get(bucketName);
        // The caller owns the stream; it is read here but not closed.
        bucket.create(blobName, stream);
    }

    @Override
    public void uploadBlobFromBytes(String bucketName, String blobName, byte[] bytes) {
        Bucket bucket = storage.get(bucketName);
        bucket.create(blobName, bytes);
    }

    @Override
    public String downloadBlobToString(String bucketName, String blobName) {
        Bucket bucket = storage.get(bucketName);
        Blob blob = bucket.get(blobName);
        // Loads the whole blob into memory before decoding it.
        return new String(blob.getContent());
    }

    @Override
    public void downloadBlobToFile(String bucketName, String blobName, String filePath) {
        Bucket bucket = storage.get(bucketName);
        Blob blob = bucket.get(blobName);
        Path path = Paths.get(filePath);
        blob.downloadTo(path);
    }

    @Override
    public ByteArrayOutputStream downloadBlobToStream(String bucketName, String blobName) {
        Bucket bucket = storage.get(bucketName);
        Blob blob = bucket.get(blobName);
        // The entire blob is buffered in memory, so the returned stream holds all its bytes at
        // once.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        blob.downloadTo(outputStream);

        return outputStream;
    }

    @Override
    public byte[] downloadBlobToBytes(String bucketName, String blobName) {
        Bucket bucket = storage.get(bucketName);
        Blob blob = bucket.get(blobName);
        return blob.getContent();
    }

    @Override
    public void deleteBlob(String bucketName, String blobName) {
        Bucket bucket = storage.get(bucketName);
        Blob blob = bucket.get(blobName);
        blob.delete();
    }

    @Override
    public boolean isBucketPublicAccessible(String bucketName) {
        // Get the bucket's metadata and retrieve the public access prevention setting
        Bucket bucket = storage.get(bucketName, Storage.BucketGetOption.fields(Storage.BucketField.IAMCONFIGURATION));
        com.google.cloud.storage.BucketInfo.IamConfiguration iamConfiguration = bucket.getIamConfiguration();
        com.google.cloud.storage.BucketInfo.PublicAccessPrevention publicAccessPrevention = iamConfiguration.getPublicAccessPrevention();
        // An "enforced" prevention setting wins over any IAM binding, so the policy is not even
        // fetched in that case.
        if (publicAccessPrevention != null && "enforced".equals(publicAccessPrevention.getValue())) {
            return false; // Public access is explicitly prevented
        }

        // Check the bucket's IAM policies for allUsers or allAuthenticatedUsers
        Policy policy = storage.getIamPolicy(bucketName);
        // Returns true on the first binding of any role that grants `allUsers` (anyone) or
        // `allAuthenticatedUsers` (any signed-in account).
        for (Binding binding : policy.getBindingsList()) {
            if (binding.getMembers().contains("allUsers") || binding.getMembers().contains("allAuthenticatedUsers")) {
                return true; // Bucket access is public or semi-public
            }
        }

        return false; // No public access
    }

    @Override
    public void close() {
        try {
            if (storage != null) {
                // `Storage.close()` is declared to throw `Exception`, so its failure is rethrown
                // unchecked to fit `Client.close()`.
                storage.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a bucket description that holds only the name and the new IAM configuration, and
     * returns the bucket as the service reports it after the update.
     */
    public Bucket setUniformBucketLevelAccess(String bucketName, boolean enabled) {
        // Build the bucket IAM configuration
        com.google.cloud.storage.BucketInfo.IamConfiguration iamConfiguration = com.google.cloud.storage.BucketInfo.IamConfiguration.newBuilder()
                .setIsUniformBucketLevelAccessEnabled(enabled)
                .build();

        // Update the bucket with the IAM configuration
        return storage.update(com.google.cloud.storage.BucketInfo.newBuilder(bucketName)
                .setIamConfiguration(iamConfiguration)
                .build());
    }

    public boolean getUniformBucketLevelAccess(String bucketName) throws StorageException {
        Bucket bucket = storage.get(bucketName, Storage.BucketGetOption.fields(Storage.BucketField.IAMCONFIGURATION));
        com.google.cloud.storage.BucketInfo.IamConfiguration iamConfiguration = bucket.getIamConfiguration();
        // Only the IAM configuration field is requested, which is all this method needs.
        Boolean enabled = iamConfiguration.isUniformBucketLevelAccessEnabled();

        return enabled;
    }

    public String getPublicAccessPrevention(String bucketName) {
        // Choose not to specify any fields. Get a representation of the entire bucket.
        Bucket bucket = storage.get(bucketName);
        com.google.cloud.storage.BucketInfo.PublicAccessPrevention publicAccessPrevention = bucket.getIamConfiguration().getPublicAccessPrevention();
    
        // Returns the library's string form of the setting, for example "enforced".
        return publicAccessPrevention.getValue();
    }

    @Override
    public void copyBlob(String sourceBucketName, String sourceBlobName, String targetBucketName,
            String targetBlobName) {
        // Copying a blob onto itself is skipped, so archiving into the source location is a no-op.
        if (sourceBucketName.equals(targetBucketName) && sourceBlobName.equals(targetBlobName)) {
            return;
        }

        Storage.CopyRequest request = Storage.CopyRequest.newBuilder()
                .setSource(BlobId.of(sourceBucketName, sourceBlobName))
                .setTarget(BlobId.of(targetBucketName, targetBlobName)).build();
        storage.copy(request);
    }

    @Override
    public void uploadBlobFromIStream(String bucketName, String blobName, IRISObject stream) throws IOException {
        // A null or zero-size stream writes nothing; no empty blob is created.
        if (stream == null || stream.getLong("Size") == 0) {
            return;
        }

        // Rewind the stream
        stream.invoke("Rewind");

        // The stream was rewound just above, so the upload starts from its first byte even if it
        // was read before.
        BlobId blobId = BlobId.of(bucketName, blobName);
        com.google.cloud.storage.BlobInfo blobInfo = com.google.cloud.storage.BlobInfo.newBuilder(blobId).build();

        // Closing the channel at the end of the try block finishes the upload; until then the blob
        // is not committed.
        try (WriteChannel writer = storage.writer(blobInfo)) {
            // Read in chunks of 3MB until the stream is at its end
            while (!stream.getBoolean("AtEnd")) {
                // Each `Read` asks for at most `BUFFER_LENGTH` bytes, and the array it returns is
                // wrapped at its actual length, so a short last chunk is written exactly.
                byte[] b = stream.invokeBytes("Read", BUFFER_LENGTH);
                writer.write(ByteBuffer.wrap(b));
            }
        }
    }

    @Override
    public IRISObject downloadBlobToIStream(String bucketName, String blobName) throws IOException {
        IRIS iris = GatewayContext.getIRIS();
        // A new `%GlobalBinaryStream` is created through the gateway's `IRIS` connection to
        // receive the blob's bytes.
        IRISObject stream = (IRISObject) iris.classMethodObject("%GlobalBinaryStream", "%New");
        try (ReadChannel reader = storage.reader(bucketName, blobName)) {
            // Read in chunks of 3MB
            ByteBuffer bytes = ByteBuffer.allocate(BUFFER_LENGTH);
            int len = 0;
            // `read` returns -1 at the end of the blob, which ends the loop.
            while ((len = reader.read(bytes)) > 0) {
                bytes.flip();
                // A full buffer is written straight from its backing array; a short read copies
                // only its `len` bytes. With `BUFFER_LENGTH` N and a blob of 2N+5 bytes, for
                // example, this gives two full writes and then one 5-byte write, as long as each
                // read fills the buffer.
                if (len == BUFFER_LENGTH) {
                    stream.invoke("Write", bytes.array());
                } else {
                    byte[] b = new byte[len];
		    bytes.get(b, 0, len);
                    stream.invoke("Write", b);
                }
                // Resets position and limit so the next read fills the buffer from the start.
                bytes.clear();
            }
        }

        return stream;
    }
}
