/*
 * Polls one cloud storage bucket and feeds each new or changed blob to its business host.
 * `OnConnected` reads the host settings and builds the storage client, which `OnInit`, `OnTask`
 * and `OnTearDown` then use. Each `OnTask` lists the matching blobs oldest-update first and
 * streams each unseen one into an inbound input for processing. It then optionally archives the
 * blob, copies failed blobs to an error location, and deletes the source. Update timestamps stored
 * in a persistent table keyed by host, bucket and blob name decide what counts as already done on
 * the next poll.
 */
package com.cyvodex.cloud.storage;

import com.cyvodex.jdbc.IRISObject;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;

/**
 * Inbound adapter to support polling data from a cloud storage bucket.
 */
public class InboundAdapter extends com.cyvodex.enslib.pex.InboundAdapter {

    /**
     * Shared by every adapter instance; it turns the blob's update time into the suffix that
     * `targetBlobName` inserts before the extension.
     */
    static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Global name whose subscripts are (host config name, bucket, blob name) and whose value is
     * the blob's update time in milliseconds.
     */
    static String DONE_TABLE = "Ens.AppData";

    private int provider;
    private String endPoint;
    private String credentialsFile;
    private String region;
    private String bucketName;
    private String blobNamePrefix;
    private String blobNamePattern;
    private boolean deleteAfterDownload;
    private boolean appendTimestamp;
    private String archiveBucket;
    private String archiveFolder;
    private String errorBucket;
    private String errorFolder;
    private String businessHostConfigName;
    private Client client = null;

    public void OnInit() throws Exception {        
        // Uses the client and settings filled in by `OnConnected`, so that call must already have
        // run. Only buckets this adapter will write to or delete from are checked.
        if (this.deleteAfterDownload == true && this.bucketName != null && this.bucketName.length() > 0) {
            if (this.client.isBucketWritable(this.bucketName) == false) {
                throw new Exception("Bucket " + this.bucketName + " is not writable");
            }
        }

        if (this.archiveBucket != null && this.archiveBucket.length() > 0) {
            if (this.client.isBucketWritable(this.archiveBucket) == false) {
                throw new Exception("Bucket " + this.archiveBucket + " is not writable");
            }
        }

        if (this.errorBucket != null && this.errorBucket.length() > 0) {
            if (this.client.isBucketWritable(this.errorBucket) == false) {
                throw new Exception("Bucket " + this.errorBucket + " is not writable");
            }
        }
    }

    public void OnConnected() throws Exception {
        this.provider = ((Long)irisHandle.get("StorageProvider")).intValue();
        this.endPoint = irisHandle.getString("EndPoint");
        this.credentialsFile = (String)irisHandle.get("ProviderCredentialsFile");
        this.region = (String)irisHandle.get("StorageRegion");
        this.bucketName = (String)irisHandle.get("BucketName");
        this.blobNamePrefix = (String)irisHandle.get("BlobNamePrefix");
        this.blobNamePattern = (String)irisHandle.get("BlobNamePattern");
        this.deleteAfterDownload = irisHandle.getBoolean("DeleteAfterDownload");

        if (this.credentialsFile != null) {
            // Expands a leading "~" to the user's home directory, so "~/key.json" becomes that
            // directory followed by "/key.json".
            this.credentialsFile = this.credentialsFile.replaceFirst("^~",System.getProperty("user.home"));
        }

        this.appendTimestamp = irisHandle.getBoolean("AppendTimestamp");
        this.archiveBucket = irisHandle.getString("ArchiveBucket");
        this.archiveFolder = irisHandle.getString("ArchiveFolder");
        if (this.archiveFolder != null) {
            // Strips leading and trailing slashes, so "/arch/in/" becomes "arch/in" and
            // `targetBlobName` can join it with a single "/".
            this.archiveFolder = this.archiveFolder.replaceAll("^/+", "").replaceAll("/+$", "");
        }

        this.errorBucket = irisHandle.getString("ErrorBucket");
        this.errorFolder = irisHandle.getString("ErrorFolder");
        if (this.errorFolder != null) {
            this.errorFolder = this.errorFolder.replaceAll("^/+", "").replaceAll("/+$", "");
        }

        // The host's configuration name is read from the business host, not the adapter, and
        // scopes this host's done entries.
        this.businessHostConfigName = BusinessHost.irisHandle.getString("%ConfigName");

        this.client = ClientFactory.createStorageClient(this.provider, this.endPoint, this.credentialsFile, this.region);
    }

    /**
     * Later steps rely on the list's order and on one blob's failure not stopping the rest. Every
     * listed blob gets a done entry afterwards, whether it was processed, failed or skipped.
     */
    public void OnTask() throws Exception {
        // List all blobs to poll
        List<BlobInfo> blobList = this.client.listBlobs(this.bucketName, this.blobNamePrefix, this.blobNamePattern);

        // Sort them by the update timestamp
        blobList.sort(new Comparator<BlobInfo>() {
            public int compare(BlobInfo b1, BlobInfo b2) {
                // Blobs without an update time count as time 0 and therefore come first. Times 5
                // and 3 give d = 2 and return 1, placing the 3 blob first.
                long d = (b1.getUpdateTime() == null ? 0 : b1.getUpdateTime().getTime()) 
                        - (b2.getUpdateTime() == null ? 0 : b2.getUpdateTime().getTime());
                return d < 0 ? -1
                        : ( d == 0 ? 0 : 1);
            }
        });

        // Process them one by one
        for (BlobInfo b : blobList) {
            // For blob that hasn't been processed yet or has been updated
            String blobName = b.getName();
            // Looks up the update time stored for this blob on an earlier poll, or null when none
            // exists.
            Long milliseconds = irisHandle.iris.getLong(DONE_TABLE, new Object[]{businessHostConfigName, this.bucketName, blobName});
            // A blob is processed when it was never seen, has no update time, or its update time
            // changed; a blob with no update time is therefore processed on every poll.
            if (milliseconds == null || b.getUpdateTime() == null || milliseconds.longValue() != b.getUpdateTime().getTime()) {
                boolean blobError = false;
                boolean copyError = false;
                
                try {
                    // Process one blob at a time
                    String metaData = null;
                    IRISObject content = this.client.downloadBlobToIStream(this.bucketName, blobName);
                    InboundInput input = new InboundInput(blobName, metaData, content);
                    // Create the inbound input object in IRIS
                    IRISObject irisInput = (IRISObject)irisHandle.invokeObject("CreateInboundInput", new Object[]{input});
                    BusinessHost.ProcessInput(irisInput);
                } catch (Exception e) {
                    // The archive, error copy and delete steps still run after a failure, so a
                    // failed blob is still deleted when deleteAfterDownload is set and its copies succeed.
                    blobError = true;
                    LOGERROR("Error processing blob: " + blobName + ": " + e.getMessage());
                }

                // The timestamp stays null unless `appendTimestamp` is set and the blob has an
                // update time, in which case archive and error copies get it as a suffix.
                String timestamp = null;
                
                if (this.appendTimestamp == true && b.getUpdateTime() != null) {
                    timestamp = this.FORMATTER.format(b.getUpdateTime());
                }

                if (this.archiveBucket != null && this.archiveBucket.length() > 0) {
                    // Copy to archive folder/bucket
                    String targetBlob = targetBlobName(this.archiveFolder, blobName, timestamp);
                    try {
                        this.client.copyBlob(this.bucketName, blobName, this.archiveBucket, targetBlob);
                    } catch (Exception e) {
                        copyError = true;
                        LOGWARNING("Error copying blob: " + blobName + ": " + e.getMessage());
                    }
                }

                // Error copies are made only for blobs whose download or processing threw.
                if (blobError && this.errorBucket != null && this.errorBucket.length() > 0) {
                    // Copy to error folder/bucket
                    String targetBlob = targetBlobName(this.errorFolder, blobName, timestamp);
                    try {
                        this.client.copyBlob(this.bucketName, blobName, this.errorBucket, targetBlob);
                    } catch (Exception e) {
                        copyError = true;
                        LOGWARNING("Error copying errored blob: " + blobName + ": " + e.getMessage());
                    }
                }

                // Any failed archive or error copy keeps the source blob, so it is not lost before
                // a copy exists.
                if (this.deleteAfterDownload == true && !copyError) {
                    // Delete from source folder/bucket
                    try {
                        this.client.deleteBlob(this.bucketName, blobName);
                    } catch (Exception e) {
                        LOGWARNING("Error deleting blob: " + blobName + ": " + e.getMessage());
                    }
                }
            }
        }

        // Mark blobs as done and remove the older entries
        this.irisHandle.iris.kill(DONE_TABLE, new Object[]{this.businessHostConfigName, this.bucketName});
        // The subtree was cleared just above, so entries for blobs no longer listed disappear and
        // only this poll's blobs remain; a missing update time is stored as 0.
        for (BlobInfo b : blobList) {
            this.irisHandle.iris.set(b.getUpdateTime() == null ? 0 : b.getUpdateTime().getTime(), DONE_TABLE, new Object[]{this.businessHostConfigName, this.bucketName, b.getName()});
        }

        // Wait before polling for another batch
        this.BusinessHost.irisHandle.set("%WaitForNextCallInterval", true);
    }

    public void OnTearDown() throws Exception {
        if (this.client != null) {
            this.client.close();
        }
    }

    /**
     * Builds a copy's name as folder plus blob name with "-appendix" inserted before the last dot.
     * For example, ("arch", "report.csv", "T") gives "arch/report-T.csv", and with no appendix it
     * gives "arch/report.csv".
     */
    static String targetBlobName(String prefix, String blobName, String appendix) {
        String name;
        int i = blobName.lastIndexOf(".");
        // No dot, or a dot only at index 0, appends the suffix at the end: ".env" with "T" becomes
        // ".env-T".
        if (i <= 0) {
            if (prefix == null || prefix.length() == 0) {
                name = blobName + (appendix == null ? "" : "-" + appendix);
            } else {
                name = prefix + "/" + blobName + (appendix == null ? "" : "-" + appendix);
            }
        } else {
            if (prefix == null || prefix.length() == 0) {
                // The last dot is searched in the whole name, including any folder part, and the
                // text after it is kept as the extension.
                name = blobName.substring(0, i)
                    + (appendix == null ? "" : "-" + appendix)
                    + "." + blobName.substring(i + 1);
            } else {
                name = prefix + "/" + blobName.substring(0, i) 
                    + (appendix == null ? "" : "-" + appendix)
                    + "." + blobName.substring(i + 1);
            }
        }
        
        return name;
    }
}
