/*
 * Runs the storage adapters against each provider number in turn (0, 1 and 2), using a direct
 * Client to make buckets and to check what the adapters left. The outbound test uploads from a
 * string, bytes, a file and a host stream, then deletes one blob. The inbound test polls twice
 * with a done-list and an archive, then once more under another config name with deletion. The
 * S3-only test covers putObject with headers and canned ACLs, and a listing longer than one page.
 * Bucket names carry the provider number, so the runs never share buckets.
 */
package com.cyvodex.cloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.cyvodex.cloud.storage.AmazonS3Client;
import com.cyvodex.cloud.storage.AmazonS3OutboundAdapter;
import com.cyvodex.cloud.storage.BlobInfo;
import com.cyvodex.cloud.storage.Client;
import com.cyvodex.cloud.storage.ClientFactory;
import com.cyvodex.cloud.storage.InboundAdapter;
import com.cyvodex.cloud.storage.InboundInput;
import com.cyvodex.cloud.storage.OutboundAdapter;
import com.cyvodex.cloud.utils.IRISUtil;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISObject;

/** The storage jobs on S3 (0, s3proxy), Azure (1, azurite) and Cloud Storage (2, stand-in). */
class StorageJobsTest extends CloudJob {

	/** The settings naming the provider: StorageProvider, EndPoint, ProviderCredentialsFile (StorageRegion unset). */
	static Object[] provider(long provider, Object... more) {
		// Settings go as name, value pairs; for the credentials file, 0 gives AWS, 1 gives Azure
		// and anything else gives the Cloud Storage key.
		List<Object> s = new ArrayList<Object>(List.of("StorageProvider", provider, "ProviderCredentialsFile",
				provider == 0 ? AWS_CREDENTIALS : provider == 1 ? AZURE : GCS_KEY));
		// Only S3 is pointed at the local s3 endpoint; the other providers get no EndPoint
		// setting.
		if (provider == 0)
			s.addAll(List.of("EndPoint", "http://127.0.0.1:" + s3.getPort()));
		s.addAll(List.of(more));
		return s.toArray();
	}

	static Client client(long provider) {
		// Built with the same endpoint and credentials as provider(), so this client sees what the
		// adapter wrote.
		return ClientFactory.createStorageClient((int) provider, provider == 0 ? "http://127.0.0.1:" + s3.getPort() : null,
				provider == 0 ? AWS_CREDENTIALS : provider == 1 ? AZURE : GCS_KEY, null);
	}

	/**
	 * Names come in listing order; the assertions expect them sorted by name.
	 */
	static List<String> names(Client c, String bucket) {
		List<String> names = new ArrayList<String>();
		for (BlobInfo b : c.listBlobs(bucket))
			names.add(b.getName());
		return names;
	}

	@ParameterizedTest
	@ValueSource(longs = { 0, 1, 2 })
	void outbound(long provider) throws Exception {
		Client c = client(provider);
		c.createBucket("out-" + provider);
		// 7 << 20 is 7 MiB, or 7,340,032 bytes; seeding Random with the provider makes the data
		// the same on every run.
		byte[] data = new byte[7 << 20];
		new Random(provider).nextBytes(data);
		Path file = Files.writeString(DIR.resolve("upload-" + provider + ".txt"), "from a file");
		OutboundAdapter out = outbound(new OutboundAdapter(), provider(provider));
		out.uploadBlobFromString("out-" + provider, "a.txt", "text");
		out.uploadBlobFromBytes("out-" + provider, "b.bin", data);
		out.uploadBlobFromFile("out-" + provider, "c.txt", file.toString());
		IRISObject stream = (IRISObject) IRIS.createIRIS(connection).classMethodObject("%GlobalBinaryStream", "%New");
		// Writes in 1 MiB slices, seven in all; the length is a whole number of MiB, so
		// copyOfRange never pads the last slice with zeros.
		for (int i = 0; i < data.length; i += 1 << 20)
			stream.invoke("Write", Arrays.copyOfRange(data, i, i + (1 << 20)));
		out.uploadBlobFromIStream("out-" + provider, "d.bin", stream);
		out.deleteBlob("out-" + provider, "a.txt");
		// No bucket named none-N is ever created, so this upload must fail.
		assertThrows(RuntimeException.class, () -> out.uploadBlobFromString("none-" + provider, "a.txt", "text"));
		out.OnTearDown();
		// a.txt was deleted, leaving the other three.
		assertEquals("[b.bin, c.txt, d.bin]", names(c, "out-" + provider).toString());
		assertArrayEquals(data, c.downloadBlobToBytes("out-" + provider, "b.bin"));
		assertEquals("from a file", new String(c.downloadBlobToBytes("out-" + provider, "c.txt"), StandardCharsets.UTF_8));
		assertArrayEquals(data, c.downloadBlobToBytes("out-" + provider, "d.bin"));
		c.close();
	}

	@ParameterizedTest
	@ValueSource(longs = { 0, 1, 2 })
	void inbound(long provider) throws Exception {
		Client c = client(provider);
		String in = "in-" + provider, archive = "archive-" + provider;
		c.createBucket(in);
		c.createBucket(archive);
		c.uploadBlobFromString(in, "a.csv", "1,2");
		c.uploadBlobFromString(in, "b.csv", "3,4");
		c.uploadBlobFromString(in, "notes.txt", "skip");
		// The config name keys the done-list in ^Ens.AppData, which is checked below.
		IRISObject host = object("Cloud.Host", "%ConfigName", "Poller");
		// kept: polled twice, each blob processed once (done-list), archived under done/
		InboundAdapter keep = inbound(new InboundAdapter(), host, provider(provider, "BucketName", in, "BlobNamePattern", "*.csv",
				"DeleteAfterDownload", false, "AppendTimestamp", false, "ArchiveBucket", archive, "ArchiveFolder", "/done/"));
		keep.OnTask();
		// The second poll finds both csv blobs in the done-list and processes nothing, so only two
		// inputs come from this adapter.
		keep.OnTask();
		keep.OnTearDown();
		// The ArchiveFolder /done/ ends up as the prefix done/, with no leading slash.
		assertEquals("[done/a.csv, done/b.csv]", names(c, archive).toString());
		IRIS iris = IRIS.createIRIS(connection);
		// The done-list keeps each blob's update time in milliseconds, under config name, bucket
		// and blob name.
		assertEquals((Long) c.getBlobInfo(in, "a.csv").getUpdateTime().getTime(), iris.getLong("^Ens.AppData", "Poller", in, "a.csv"));
		// deleted: polled once by another host
		host.set("%ConfigName", "Mover");
		InboundAdapter delete = inbound(new InboundAdapter(), host, provider(provider, "BucketName", in, "BlobNamePattern", "*.csv",
				"DeleteAfterDownload", true, "AppendTimestamp", false));
		delete.OnTask();
		delete.OnTearDown();
		// notes.txt does not match *.csv, so it is neither processed nor deleted.
		assertEquals("[notes.txt]", names(c, in).toString());
		assertEquals(true, host.getBoolean("%WaitForNextCallInterval"));
		List<String> got = new ArrayList<String>();
		for (Object input : processed(host)) {
			InboundInput i = (InboundInput) input;
			got.add(i.getBlobName() + "=" + new String(IRISUtil.convertIStreamToJBytes(i.getContent()), StandardCharsets.UTF_8));
		}
		// The first two inputs come from Poller, the last two from Mover.
		assertEquals("[a.csv=1,2, b.csv=3,4, a.csv=1,2, b.csv=3,4]", got.toString());
		c.close();
	}

	@Test
	void s3PutObject() throws Exception {
		// Provider 0 gives an AmazonS3Client, which has the S3-only calls used below.
		AmazonS3Client c = (AmazonS3Client) client(0);
		c.createBucket("put");
		Path file = Files.writeString(DIR.resolve("put.txt"), "file");
		Map<String, String> headers = Map.of("x-amz-meta-origin", "jobs");
		AmazonS3OutboundAdapter put = outbound(new AmazonS3OutboundAdapter(), "ProviderCredentialsFile", AWS_CREDENTIALS);
		assertTrue(put.putObjectFromString("put", "s.txt", "text", headers, false, "PublicRead").contains("1cb251ec0d568de6a929b520c4aed8d1"));
		put.putObjectFromBytes("put", "b.bin", new byte[] { 1, 2, 3 }, null, false, null);
		put.putObjectFromFile("put", "f.txt", file.toString(), headers, false, "Private");
		put.putObjectFromStream("put", "st.txt", new ByteArrayInputStream("stream".getBytes(StandardCharsets.UTF_8)), null, false, null);
		// With the fifth argument true, the call fails with status 501 and stores nothing, so
		// e.bin is missing from the listing.
		assertEquals(501, assertThrows(AmazonS3Exception.class, () -> put.putObjectFromBytes("put", "e.bin", new byte[1], null, true, null)).getStatusCode());
		put.OnTearDown();
		assertEquals("[b.bin, f.txt, s.txt, st.txt]", names(c, "put").toString());
		assertEquals("text file stream", c.downloadBlobToString("put", "s.txt") + " " + c.downloadBlobToString("put", "f.txt") + " "
				+ c.downloadBlobToString("put", "st.txt"));
		// The x-amz-meta-origin header comes back as user metadata named origin.
		assertTrue(c.getObjectMetadata("put", "f.txt").contains("\"origin\":\"jobs\""));
		// a listing longer than one page is read whole
		for (int i = 0; i <= 1000; i++)
			c.uploadBlobFromString("put", "many/" + i, "x");
		// The 1001 keys, numbered 0 to 1000, are one more than the 1000 keys an S3 listing page
		// holds, so this count shows every page was read.
		assertEquals(1001, c.listBlobs("put", "many/").size());
		// PublicRead on s.txt grants read access to the AllUsers group.
		assertTrue(c.getObjectAcl("put", "s.txt").getGrantsAsList().toString().contains("AllUsers"));
		c.close();
	}
}
