/*
 * Wraps one AWS SDK AmazonS3 client and a TransferManager built over it to serve the bucket and
 * blob operations of Client, plus S3-only helpers for ACLs, metadata and puts that return their
 * results as JSON. Each constructor picks the region, endpoint and credentials, and both fields
 * share the same client, so close must come last and stops both. Small payloads use direct
 * putObject and getObject calls, while files go through the TransferManager and block until done.
 * IRISObject streams are read chunk by chunk into a multipart upload, or filled from the object
 * body. The public-access check combines the public access block, bucket ACL grants and policy
 * status.
 */
package com.cyvodex.cloud.storage;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CanonicalGrantee;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.EmailAddressGrantee;
import com.amazonaws.services.s3.model.GetBucketAclRequest;
import com.amazonaws.services.s3.model.GetBucketPolicyStatusRequest;
import com.amazonaws.services.s3.model.GetBucketPolicyStatusResult;
import com.amazonaws.services.s3.model.GetObjectAclRequest;
import com.amazonaws.services.s3.model.GetPublicAccessBlockRequest;
import com.amazonaws.services.s3.model.GetPublicAccessBlockResult;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.SetBucketAclRequest;
import com.amazonaws.services.s3.model.SetObjectAclRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.amazonaws.services.s3.model.ownership.ObjectOwnership;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.google.gson.Gson;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Amazon S3 client implementation.
 */
public class AmazonS3Client implements Client {
    /**
     * PART_SIZE is used as the minimum size of a buffered multipart upload part.
     */
    static int PART_SIZE = 9*1024*1024;
    /**
     * Default AWS region.
     */
    static final String AWS_DEFAULT_REGION = "us-east-1";

    /**
     * Used by all direct S3 calls below; built once in the constructor and shut down only by
     * close.
     */
    private AmazonS3 s3Client;
    /**
     * Built on s3Client, so file transfers use the same region, endpoint and credentials; it
     * serves uploadBlobFromFile and downloadBlobToFile.
     */
    private TransferManager transferManager;

    /**
     * No region or credentials are given, so the SDK's default lookup chains decide both.
     */
    public AmazonS3Client( ) {
        s3Client = AmazonS3ClientBuilder.standard().build();
        transferManager = TransferManagerBuilder.standard().withS3Client(s3Client).build();
    }

    public AmazonS3Client(String region) {
        // A null region falls back to us-east-1; credentials come from the SDK default chain.
        s3Client = AmazonS3ClientBuilder.standard().withRegion(region == null ? AWS_DEFAULT_REGION : region).build();
        transferManager = TransferManagerBuilder.standard().withS3Client(s3Client).build();
    }

    /**
     * Create an Amazon S3 client.
     * @param profilesConfigFile profiles configuration file (e.g. ~/.aws/credentials)
     * @param region AWS region
     */
    public AmazonS3Client(String profilesConfigFile, String region) {
        // Reads only the "default" profile from the given file; other profiles in it are ignored.
        AWSCredentialsProvider awsCredentialsProvider = new ProfileCredentialsProvider(profilesConfigFile, "default");
        s3Client = AmazonS3ClientBuilder.standard().withCredentials(awsCredentialsProvider).withRegion(region == null ? AWS_DEFAULT_REGION : region).build();
        transferManager = TransferManagerBuilder.standard().withS3Client(s3Client).build();
    }

    /**
     * Create an Amazon S3 client.
     * @param endpoint the endpoint is used instead of service region configuration when specified
     * @param profilesConfigFile profiles configuration file (e.g. ~/.aws/credentials)
     * @param region AWS region
     */
    public AmazonS3Client(String endpoint, String profilesConfigFile, String region) {
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
        // An endpoint replaces region-based routing; the region, or us-east-1 when null, then
        // serves only as the signing region for that endpoint.
        if (endpoint != null) {
            builder.withEndpointConfiguration(
                new AwsClientBuilder.EndpointConfiguration(endpoint, region == null ? AWS_DEFAULT_REGION : region)
            );
        } else {
            builder.withRegion(region == null ? AWS_DEFAULT_REGION: region);
        }

        // Without a profile file the builder keeps the SDK default credential chain.
        if (profilesConfigFile != null) {
            builder.withCredentials(new ProfileCredentialsProvider(profilesConfigFile, "default"));
        }

        s3Client = builder.build();
        transferManager = TransferManagerBuilder.standard().withS3Client(s3Client).build();
    }

    @Override
    public boolean bucketExists(String bucketName) {
        return s3Client.doesBucketExistV2(bucketName);
    }

    /*
     * (non-Javadoc)
     * Note: just does a simple bucket existence verification.
     * @see com.cyvodex.cloud.storage.Client#getBucketInfo(java.lang.String)
     */
    @Override
    public BucketInfo getBucketInfo(String bucketName) {
        // Stays null when the bucket does not exist, so callers must check for null; when it
        // exists, only the name is filled in.
        BucketInfo bucketInfo = null;
        if (bucketExists(bucketName)) {
            bucketInfo = new BucketInfo();
            bucketInfo.setName(bucketName);
        }
        return bucketInfo;
    }

    @Override
    public void createBucket(String bucketName) {
        s3Client.createBucket(bucketName);
    }

    @Override
    public List<BucketInfo> listBuckets() {
        List<Bucket> buckets = s3Client.listBuckets();
        ArrayList<BucketInfo> bucketList = new ArrayList<BucketInfo>();
        for (Bucket bucket : buckets) {
            BucketInfo bucketInfo = new BucketInfo();
            bucketInfo.setName(bucket.getName());

            // The owner can be null, in which case the owner field is left unset.
            Owner o = bucket.getOwner();
            if (o != null) {
                bucketInfo.setOwner(o.getDisplayName());
            }
            
            bucketInfo.setCreateTime(bucket.getCreationDate());
            bucketList.add(bucketInfo);
        }
        return bucketList;
    }

    @Override
    public void deleteBucket(String bucketName) {
        s3Client.deleteBucket(bucketName);
    }

    @Override
    public boolean blobExists(String bucketName, String blobName) {
        return s3Client.doesObjectExist(bucketName, blobName);
    }

    /*
     * (non-Javadoc)
     * @see com.cyvodex.cloud.storage.Client#getBlobInfo(java.lang.String, java.lang.String)
     */
    @Override
    public BlobInfo getBlobInfo(String bucketName, String blobName) {
        ObjectMetadata metadata = s3Client.getObjectMetadata(bucketName, blobName);
        BlobInfo blobInfo = new BlobInfo();
        blobInfo.setName(blobName);
        blobInfo.setBucketName(bucketName);
        blobInfo.setSize(metadata.getContentLength());
        blobInfo.setUpdateTime(metadata.getLastModified());
        return blobInfo;
    }

    @Override
    public List<BlobInfo> listBlobs(String bucketName) {
        return listBlobs(bucketName, null);
    }

    @Override
    public List<BlobInfo> listBlobs(String bucketName, String prefix) {
        // The blank check uses trim, so a prefix of only spaces lists everything, while a
        // non-blank prefix is passed untrimmed.
        boolean isEmpty = prefix == null || prefix.trim().isEmpty();
        // A null or blank prefix lists the whole bucket. Every page that listObjects returns is
        // read, following truncated listings until the last one.
        ObjectListing objectListing = isEmpty ? s3Client.listObjects(bucketName) : s3Client.listObjects(bucketName, prefix);
        // Copied into a new list because the summaries of later pages are appended to it.
        List<S3ObjectSummary> summaries = new ArrayList<S3ObjectSummary>(objectListing.getObjectSummaries());
        while (objectListing.isTruncated()) {
            objectListing = s3Client.listNextBatchOfObjects(objectListing);
            summaries.addAll(objectListing.getObjectSummaries());
        }
        ArrayList<BlobInfo> blobList = new ArrayList<BlobInfo>();
        
        for (S3ObjectSummary os : summaries) {
            // Skip directories and empty objects
            String blobName = os.getKey();
            // Keys ending in a slash and any zero-byte object are dropped alike, so an empty file
            // under a normal key never appears in the result.
            if (blobName.endsWith("/") || os.getSize() == 0) {
                continue;
            }

            BlobInfo blobInfo = new BlobInfo();
            blobInfo.setName(blobName);
            blobInfo.setBucketName(bucketName);

            Owner o = os.getOwner();
            if (o != null) {
                blobInfo.setOwner(o.getDisplayName());
            }
            
            blobInfo.setSize(os.getSize());
            blobInfo.setUpdateTime(os.getLastModified());
            blobList.add(blobInfo);
        }
        
        return blobList;
    }

    @Override
    public void uploadBlobFromString(String bucketName, String blobName, String content) {
        s3Client.putObject(bucketName, blobName, content);
    }

    @Override
    public void uploadBlobFromFile(String bucketName, String blobName, String filePath) {
        File file = new File(filePath);
        // TransferManager may split a large file into parts sent in parallel; waitForCompletion
        // blocks the caller until the whole upload finishes or fails.
        Upload upload = transferManager.upload(bucketName, blobName, file);
        try {
            upload.waitForCompletion();
        } catch (AmazonClientException | InterruptedException e) {
            // Client failures and interruption are both rethrown unchecked, so callers see a
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void uploadBlobFromStream(String bucketName, String blobName, InputStream stream) {
        // Unlike in uploadBlobFromBytes, the metadata carries no content length, so the SDK does
        // not know the size up front.
        s3Client.putObject(bucketName, blobName, stream, new ObjectMetadata());
    }

    @Override
    public void uploadBlobFromBytes(String bucketName, String blobName, byte[] bytes) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        ObjectMetadata meta = new ObjectMetadata();
        // The length comes from the array, e.g. 1024 for a 1024-byte array, so the request
        // declares its exact size.
        meta.setContentLength(bytes.length);
        s3Client.putObject(bucketName, blobName, inputStream, meta);
    }

    @Override
    public String downloadBlobToString(String bucketName, String blobName) {
        return s3Client.getObjectAsString(bucketName, blobName);
    }

    @Override
    public void downloadBlobToFile(String bucketName, String blobName, String filePath) {
        File file = new File(filePath);
        // Blocks like the upload, with the TransferManager writing the object to filePath.
        Download download = transferManager.download(bucketName, blobName, file);
        try {
            download.waitForCompletion();
        } catch (AmazonClientException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @SuppressWarnings("resource")
    public ByteArrayOutputStream downloadBlobToStream(String bucketName, String blobName) {
        S3Object s3object = s3Client.getObject(bucketName, blobName);
        S3ObjectInputStream inputStream = s3object.getObjectContent();
        ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
        // 3 * 1048576 = 3,145,728-byte read buffer; the whole object still ends up in memory in
        // outputStream.
        byte[] buffer = new byte[3 * 1048576];

        try {
            int length;
            // The loop ends when read returns -1 at end of stream; each chunk is appended with its
            // actual length, so a short final read adds no stale bytes.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } 
        
        return outputStream;
    }
    
    @Override
    public byte[] downloadBlobToBytes(String bucketName, String blobName) {
        // Same in-memory download, returned as a single byte array.
        return downloadBlobToStream(bucketName, blobName).toByteArray();
    }
    
    @Override
    public void deleteBlob(String bucketName, String blobName) {
        s3Client.deleteObject(bucketName, blobName);
    }

    @Override
    public boolean isBucketPublicAccessible(String bucketName) {
        boolean accessible = false;
        boolean blockPublicAcls = false;
        boolean blockPublicPolicy = false;
        
        /* Check if BlockPublicAcls and BlockPublicPolicy are enabled */
        try {
            GetPublicAccessBlockRequest request = new GetPublicAccessBlockRequest().withBucketName(bucketName);
            GetPublicAccessBlockResult result = s3Client.getPublicAccessBlock(request);
            blockPublicAcls = result.getPublicAccessBlockConfiguration().getBlockPublicAcls();
            blockPublicPolicy = result.getPublicAccessBlockConfiguration().getBlockPublicPolicy();
        }
        catch (Exception e) {
            /* No readable public access block configuration: treat nothing as blocked */
            blockPublicAcls = false;
            blockPublicPolicy = false;
        }
        // With both blocks on, neither an ACL nor a policy can make the bucket public, so no
        // further calls are made.
        if (blockPublicAcls && blockPublicPolicy) {
            return false;
        }
        /*
        If the bucket is not blocked for ACLs, get bucket ACL and check permissions
        */
        if (!blockPublicAcls) {
            // This call is outside any try, so an error reading the ACL reaches the caller instead
            // of yielding false.
            AccessControlList acl = s3Client.getBucketAcl(bucketName);
            List<Grant> grants = acl.getGrantsAsList();
            /* Any grant to the AllUsers group makes the bucket public */
            for (Grant g : grants) {
                String id = g.getGrantee().getIdentifier();
                if ("http://acs.amazonaws.com/groups/global/AllUsers".equals(id)) {
                    accessible = true;
                    break;
                }
            }
        }
        /*
        If the bucket is not blocked for policies and ACL does not grant public access,
        get bucket policy status and check public permissions
        */
        if (accessible || blockPublicPolicy) {
            return accessible;
        }

        try {
            GetBucketPolicyStatusRequest statusRequest = new GetBucketPolicyStatusRequest().withBucketName(bucketName);
            GetBucketPolicyStatusResult statusResult = s3Client.getBucketPolicyStatus(statusRequest);
            if (statusResult != null) {
                accessible = statusResult.getPolicyStatus().getIsPublic();
            }
        }
        catch (Exception e) {
            /* No readable policy status: treat the bucket as not public */
            accessible = false;
        }
        
        return accessible;
    }

    @Override
    public void close() {
        // The transfer manager is stopped before the client it uses; the instance cannot be used
        // after this.
        transferManager.shutdownNow();
        s3Client.shutdown();
    }

    /**
     * Returns the object's metadata serialized by Gson into a JSON string, for callers that want
     * text rather than SDK types.
     */
    public String getObjectMetadata(String bucketName, String keyName) {
        ObjectMetadata metadata = s3Client.getObjectMetadata(bucketName, keyName);
        // Only the metadata is requested, so no object content is fetched.
        return new Gson().toJson(metadata);
    }
    
    public String getS3AccountId() {
          // Canonical ID of the owner of the account whose credentials this client uses.
          return s3Client.getS3AccountOwner().getId();
    }

    /**
     * Creates a new AccessControlList instance and sets the given object ID as the objects owner.
     * @param id Owner's ID (Canonical user ID).
     * @param displayName Owner's display name. It is optional and can be null.
     * @return AccessControlList instance initialized with the owner info.
     */
    public AccessControlList createAcl(String id, String displayName) {
          AccessControlList acl = new AccessControlList();
          // A null id leaves the ACL without an owner; displayName is used only together with an
          // id.
          if (id != null) {
                Owner owner = new Owner(id, displayName);
                acl.setOwner(owner);
          }
          return acl;
    }

    /**
     * The ACL getters and setters below pass straight through to the SDK client with no extra
     * checks.
     */
    public AccessControlList getBucketAcl(GetBucketAclRequest getBucketAclRequest) {
          return s3Client.getBucketAcl(getBucketAclRequest);
    }

    public AccessControlList getBucketAcl(String bucketName) {
          return s3Client.getBucketAcl(bucketName);
    }

    public AccessControlList getObjectAcl(GetObjectAclRequest getObjectAclRequest) {
          return s3Client.getObjectAcl(getObjectAclRequest);
    }

    public AccessControlList getObjectAcl(String bucketName, String key) {
          return s3Client.getObjectAcl(bucketName, key);
    }

    public AccessControlList getObjectAcl(String bucketName, String key, String versionId) {
          return s3Client.getObjectAcl(bucketName, key, versionId);
    }
    
    public void setBucketAcl(SetBucketAclRequest setBucketAclRequest) {
          s3Client.setBucketAcl(setBucketAclRequest);
    }

    public void setBucketAcl(String bucketName, AccessControlList acl) {
          s3Client.setBucketAcl(bucketName, acl);
    }

    public void setObjectAcl(SetObjectAclRequest setObjectAclRequest) {
          s3Client.setObjectAcl(setObjectAclRequest);
    }
    
    public void setObjectAcl(String bucketName, String key, AccessControlList acl) {
          s3Client.setObjectAcl(bucketName, key, acl);
    }

    /**
     * Plain pass-through; unlike the putObjectFrom methods, it returns the SDK result object
     * rather than JSON.
     */
    public PutObjectResult putObject(PutObjectRequest putObjectRequest) {
        return s3Client.putObject(putObjectRequest);
    }

    public void grantCanonicalPermission(AccessControlList acl, String id, String access) {
        // access must match a Permission enum constant name exactly, including case; any other
        // string makes valueOf throw IllegalArgumentException. The grant changes only the given
        // ACL object, which takes effect once it is passed to setBucketAcl or setObjectAcl.
        acl.grantPermission(new CanonicalGrantee(id), Permission.valueOf(access));
    }

    public void grantEmailPermission(AccessControlList acl, String email, String access) {
        // The same access rule applies; the grantee is identified by email address.
        acl.grantPermission(new EmailAddressGrantee(email), Permission.valueOf(access));
    }

    public void grantGroupPermission(AccessControlList acl, String groupGrantee, String access) {
        // groupGrantee is likewise resolved by the exact name of a GroupGrantee enum constant.
        acl.grantPermission(GroupGrantee.valueOf(groupGrantee), Permission.valueOf(access));
    }
    
    public String putObjectFromBytes(String bucketName, String keyName, byte[] bytes,
        Map<String, String> customHeaders, boolean sse, String cannedAcl) {

        ObjectMetadata objectMetadata = new ObjectMetadata();
        // The length comes from the array, so the SDK knows the full size before sending.
        objectMetadata.setContentLength(bytes.length);

        if (sse == true) {
            // Asks S3 to store the object with AES-256 server-side encryption.
            objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        }
        
        PutObjectRequest putRequest = new PutObjectRequest(bucketName, keyName, new ByteArrayInputStream(bytes), objectMetadata);
        
        if (cannedAcl != null) {
              // cannedAcl must be an exact CannedAccessControlList constant name; null sends no
              // canned ACL.
              putRequest.setCannedAcl(CannedAccessControlList.valueOf(cannedAcl));
        }

        if (customHeaders != null) {
              for (Map.Entry<String, String> m : customHeaders.entrySet()) {
                  // Each map entry becomes an extra HTTP header on this one request; a null map
                  // adds none.
                  putRequest.putCustomRequestHeader(m.getKey(), m.getValue());
              }
        }

        PutObjectResult result = s3Client.putObject(putRequest);

        // The PutObjectResult is serialized with Gson, so callers get its fields as JSON text.
        return new Gson().toJson(result);
    }

    public String putObjectFromString(String bucketName, String keyName, String content,
        Map<String, String> customHeaders, boolean sse, String cannedAcl) {
        
        // Encodes as UTF-8 before delegating, so the content length counts bytes: "é" is one
        // character but two bytes.
        return putObjectFromBytes(bucketName, keyName, content.getBytes(Charset.forName("UTF-8")), 
              customHeaders, sse, cannedAcl);
    }
    
    public String putObjectFromFile(String bucketName, String keyName, String filePath,
        Map<String, String> customHeaders, boolean sse, String cannedAcl) {

        File file = new File(filePath);
        // With a File source the request takes the length from the file itself, so no length is
        // set here.
        PutObjectRequest putRequest = new PutObjectRequest(bucketName, keyName, file);
        
        if (sse) {
            // Metadata is attached only when SSE is requested; otherwise the request keeps its
            // default metadata.
            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
            putRequest.setMetadata(objectMetadata);
        }
        
        if (cannedAcl != null) {
              putRequest.setCannedAcl(CannedAccessControlList.valueOf(cannedAcl));
        }
        
        if (customHeaders != null) {
              for (Map.Entry<String, String> m : customHeaders.entrySet()) {
                  putRequest.putCustomRequestHeader(m.getKey(), m.getValue());
              }
        }

        PutObjectResult result = s3Client.putObject(putRequest);

        return new Gson().toJson(result);
    }
    
    public String putObjectFromStream(String bucketName, String keyName, InputStream input,
        Map<String, String> customHeaders, boolean sse, String cannedAcl) {
        
        // No content length is set, because the stream's size is not known here.
        ObjectMetadata objectMetadata = new ObjectMetadata();
        if (sse) {
            objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        }
        PutObjectRequest putRequest = new PutObjectRequest(bucketName, keyName, input, objectMetadata);
        
        if (cannedAcl != null) {
              putRequest.setCannedAcl(CannedAccessControlList.valueOf(cannedAcl));
        }

        if (customHeaders != null) {
              for (Map.Entry<String, String> m : customHeaders.entrySet()) {
                  putRequest.putCustomRequestHeader(m.getKey(), m.getValue());
              }
        }

        PutObjectResult result = s3Client.putObject(putRequest);

        return new Gson().toJson(result);
    }

    public void createBucketWithAcl(String bucketName, String region) {
        CreateBucketRequest createBucketRequest;
        // A null or empty region creates the bucket without a region argument; otherwise the
        // bucket is created in that region.
        if (region == null || region.length() == 0) {
            createBucketRequest = new CreateBucketRequest(bucketName).withCannedAcl(CannedAccessControlList.BucketOwnerFullControl);
        } else {
            createBucketRequest = new CreateBucketRequest(bucketName, region).withCannedAcl(CannedAccessControlList.BucketOwnerFullControl);
        }
          
        // ObjectWriter ownership leaves ACLs enabled on the new bucket, so its canned ACL and
        // later ACL calls take effect.
        createBucketRequest.setObjectOwnership(ObjectOwnership.ObjectWriter);
        s3Client.createBucket(createBucketRequest);
    }
    
    @Override
    public void copyBlob(String sourceBucketName, String sourceBlobName, String targetBucketName, String targetBlobName) {
            /* Source and destination are the same object, so no need to copy */
        if (sourceBucketName.equals(targetBucketName) && sourceBlobName.equals(targetBlobName)) {
            return;
        }
        
            // Server-side copy through copyObject; an existing target object is overwritten.
            s3Client.copyObject(sourceBucketName, sourceBlobName, targetBucketName, targetBlobName);
            
    }

    @Override
    public boolean isBucketWritable(String bucketName) {
        boolean writable = false;
        
        try {
            /* Get bucket ACL, verify if any grant allows writing */
            AccessControlList acl = s3Client.getBucketAcl(bucketName);
            List<Grant> grants = acl.getGrantsAsList();
            /* FULL_CONTROL or WRITE permission makes the bucket writable */
            for( Grant grant : grants ) {
                // The grantee is not checked, so any grant of FULL_CONTROL or WRITE counts,
                // including one held by the bucket owner.
                Permission permission = grant.getPermission();
                String permissionString = permission.toString();
                if (permissionString.equals("FULL_CONTROL") || permissionString.equals("WRITE")) {
                    writable = true;
                    break;
                }
            }           
        }
        catch (Exception e) {
            // Any failure, such as lacking the right to read the ACL, counts as not writable.
            writable = false;
        }

    return writable;
}

    @Override
    public void uploadBlobFromIStream(String bucketName, String blobName, IRISObject stream) throws IOException {
        // A null stream, or one whose Size is 0, returns before any multipart upload is started,
        // so no object is created.
        if (stream != null) {
            long size = stream.getLong("Size");
            if (size == 0) return;
        }
        else {
            return;
        }

        // Holds the ETag of each sent part, in order, for the final complete call.
        List<PartETag> partETags = new ArrayList<PartETag>();
        InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, blobName );
        // The upload ID from this response ties every part and the completion to one multipart
        // upload.
        InitiateMultipartUploadResult initResponse = s3Client.initiateMultipartUpload(initRequest);
        // S3 part numbers start at 1 and rise by one per part.
        int i = 1;
        // Rewind moves the read position to the start, so the whole stream is sent even if it was
        // read before.
        stream.invoke("Rewind");
        java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
        while(!(stream.getBoolean("AtEnd"))) {
            // Each Read asks for up to BUFFER_LENGTH bytes, and the result is buffered in os until
            // a part is ready.
            byte[] b = stream.invokeBytes("Read", BUFFER_LENGTH);
            os.write(b);
            // A part is sent once os holds at least PART_SIZE (9 * 1024 * 1024 = 9,437,184) bytes,
            // or after a read shorter than BUFFER_LENGTH. Example: if every read returns a full
            // BUFFER_LENGTH, a part goes out each time the buffered total reaches 9,437,184 bytes,
            // and a final short read flushes the rest as the last part.
            if ((os.size() >= PART_SIZE) || (b.length < BUFFER_LENGTH)) {
                UploadPartRequest uploadRequest = new UploadPartRequest().withBucketName(bucketName)
                    .withKey(blobName).withUploadId(initResponse.getUploadId()).withPartNumber(i++)
                    .withInputStream(new ByteArrayInputStream(os.toByteArray())).withPartSize(os.size());
                
                UploadPartResult uploadResult = s3Client.uploadPart(uploadRequest);
                partETags.add(uploadResult.getPartETag());
                // Reset so the next part starts empty; without it, data would repeat across parts.
                os.reset();  
            }
        }

        /* Upload data still buffered when the stream ended on a full read */
        if (os.size() > 0) {
            // Example: when the stream length is an exact multiple of BUFFER_LENGTH and the total
            // stays under PART_SIZE, no short read occurs, so this is the only part sent.
            UploadPartRequest uploadRequest = new UploadPartRequest().withBucketName(bucketName)
                .withKey(blobName).withUploadId(initResponse.getUploadId()).withPartNumber(i++)
                .withInputStream(new ByteArrayInputStream(os.toByteArray())).withPartSize(os.size());

            UploadPartResult uploadResult = s3Client.uploadPart(uploadRequest);
            partETags.add(uploadResult.getPartETag());
            os.reset();
        }

        CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucketName, blobName,
                    initResponse.getUploadId(), partETags);
        // Completion assembles the listed parts, in part-number order, into the object named
        // blobName.
        s3Client.completeMultipartUpload(compRequest);
    }

    @Override
    @SuppressWarnings("resource")
    public IRISObject downloadBlobToIStream(String bucketName, String blobName) throws IOException {
        int len;
        // Gets the gateway's IRIS connection and creates a new stream object through it with %New.
        IRIS iris = GatewayContext.getIRIS();
        IRISObject stream = (IRISObject) iris.classMethodObject("%GlobalBinaryStream", "%New");
        S3Object s3object = s3Client.getObject(bucketName, blobName);
        S3ObjectInputStream inputStream = s3object.getObjectContent();
        byte[] buffer = new byte[BUFFER_LENGTH];

        // Reads until end of stream, writing every chunk to the IRISObject stream in order.
        while ((len = inputStream.read(buffer)) > 0) {
            // A full read passes the buffer as is; a short read passes a copy trimmed to len, so
            // no stale bytes from an earlier read are written.
            if (len == BUFFER_LENGTH) {
                stream.invoke("Write", buffer);
            } else {
                stream.invoke("Write", Arrays.copyOfRange(buffer, 0, len));
            }
        }

        return stream;
    }
}
