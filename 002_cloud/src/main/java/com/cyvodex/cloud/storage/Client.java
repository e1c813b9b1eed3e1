/*
 * Defines the storage operations every provider client supplies, with buckets and blobs addressed
 * by name, and builds convenience calls on top of them as default methods. The defaults add
 * wildcard filtering over listBlobs, charset decoding and IRISObject conversion through IRISUtil
 * over the byte transfers, a move as copy then delete, and a write probe. Implementations may
 * override the defaults, as the Azure client does for the IRISObject transfers.
 */
package com.cyvodex.cloud.storage;

import com.cyvodex.cloud.utils.IRISUtil;
import com.cyvodex.jdbc.IRISObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public interface Client {

	/**
	 * 3 MiB (3,145,728 bytes); interface fields are implicitly public static final, and the Azure
	 * client uses this as its chunk size for IRISObject transfers.
	 */
	final int BUFFER_LENGTH = 3 * 1024 * 1024;

	public boolean bucketExists(String bucketName);

	public BucketInfo getBucketInfo(String bucketName);

	public void createBucket(String bucketName);

	public List<BucketInfo> listBuckets();

	public void deleteBucket(String bucketName);

	public boolean blobExists(String bucketName, String blobName);

	public BlobInfo getBlobInfo(String bucketName, String blobName);

	public List<BlobInfo> listBlobs(String bucketName);

	public List<BlobInfo> listBlobs(String bucketName, String prefix);

	default public List<BlobInfo> listBlobs(String bucketName, String prefix, String pattern) {
		List<BlobInfo> blobs = listBlobs(bucketName, prefix);
		// A null or blank pattern returns the prefix listing unfiltered.
		if (pattern != null && !pattern.trim().isEmpty()) {
			ArrayList<BlobInfo> blobList = new ArrayList<BlobInfo>();
			// Dots are escaped first so the dots introduced for '?' and '*' stay wildcards; '?'
			// becomes zero or one character and '*' any run. For example 'log?.txt' becomes
			// 'log.?\.txt', which matches both 'log1.txt' and 'log.txt'; because matches() needs
			// the whole name to fit, '*.csv' does not match 'a.csv.bak'.
			String regex = pattern.replace(".", "\\.").replace("?", ".?").replace("*", ".*?");
			Pattern p = Pattern.compile(regex);
			for (BlobInfo b : blobs) {
				if (p.matcher(b.getName()).matches()) {
					blobList.add(b);
				}
			}
			return blobList;
		} else {
			return blobs;
		}
	}

	public void uploadBlobFromString(String bucketName, String blobName, String content);

	public void uploadBlobFromFile(String bucketName, String blobName, String filePath);

	public void uploadBlobFromStream(String bucketName, String blobName, InputStream stream);

	public void uploadBlobFromBytes(String bucketName, String blobName, byte[] bytes);

	public String downloadBlobToString(String bucketName, String blobName);

	public void downloadBlobToFile(String bucketName, String blobName, String filePath);

	public ByteArrayOutputStream downloadBlobToStream(String bucketName, String blobName);

	public byte[] downloadBlobToBytes(String bucketName, String blobName);

	public void deleteBlob(String bucketName, String blobName);

	public boolean isBucketPublicAccessible(String bucketName);

	public void close();

	default String downloadBlobToString(String bucketName, String blobName, String blobEncoding)
			throws UnsupportedEncodingException {
		byte[] bytes = downloadBlobToBytes(bucketName, blobName);
		// An unknown charset name throws UnsupportedEncodingException.
		return new String(bytes, blobEncoding);
	}

	default void uploadBlobFromIStream(String bucketName, String blobName, IRISObject stream) throws IOException {
		// The whole IRISObject is converted to one byte array before the upload, so its full
		// content is held in memory.
		byte[] bytes = IRISUtil.convertIStreamToJBytes(stream);
		uploadBlobFromBytes(bucketName, blobName, bytes);
	}

	default IRISObject downloadBlobToIStream(String bucketName, String blobName) throws IOException {
		byte[] bytes = downloadBlobToBytes(bucketName, blobName);
		return IRISUtil.convertJBytesToIStream(bytes);
	}

	default IRISObject downloadBlobToICStream(String bucketName, String blobName, String blobEncoding)
			throws IOException {
		// A null or blank encoding falls back to UTF-8 before the bytes are converted.
		String encoding = blobEncoding != null && !blobEncoding.trim().isEmpty() ? blobEncoding : "UTF-8";
		byte[] bytes = downloadBlobToBytes(bucketName, blobName);
		return IRISUtil.convertJBytesToICStream(bytes, encoding);
	}

	public void copyBlob(String sourceBucketName, String sourceBlobName, String targetBucketName,
			String targetBlobName);

	default public void moveBlob(String sourceBucketName, String sourceBlobName, String targetBucketName,
			String targetBlobName) {
		// The same-location check must come first: without it the copy of a blob onto itself would
		// do nothing and the delete would remove the only copy.
		if (sourceBucketName.equals(targetBucketName) && sourceBlobName.equals(targetBlobName)) {
			return;
		}
		copyBlob(sourceBucketName, sourceBlobName, targetBucketName, targetBlobName);
		deleteBlob(sourceBucketName, sourceBlobName);
	}

	default public boolean isBucketWritable(String bucketName) {
		boolean writable = true;
		try {
			// Probes write access by uploading a one-space blob under a random UUID name and
			// deleting it; an exception from either step gives false, and if only the delete
			// fails, the probe blob stays in the bucket.
			String blobName = UUID.randomUUID().toString();
			uploadBlobFromString(bucketName, blobName, " ");
			deleteBlob(bucketName, blobName);
		} catch (Exception e) {
			writable = false;
		}
		return writable;
	}
}
