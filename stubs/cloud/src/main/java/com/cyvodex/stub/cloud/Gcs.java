/*
 * Serves a token endpoint and part of the Cloud Storage JSON API from memory, behind one
 * synchronized handler so all state changes are serialized.
 */
package com.cyvodex.stub.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32C;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stands in for Google Cloud Storage's JSON API and for the OAuth 2.0 token endpoint its service
 * account credentials use. Token: POST /token gives a bearer token, which every storage call must
 * carry (else 401). Storage: buckets (insert, get), objects (list by prefix, get, delete, rewrite
 * to another name or bucket in one step), uploads (multipart; resumable, in chunks with
 * Content-Range: 308 until the last) and downloads (alt=media, with Range). Objects are kept in
 * memory with their generation, size, MD5 and CRC32C.
 */
class Gcs {
	private static final Pattern RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");

	/** An object: its resource and its data. */
	private static final class Blob {
		final ObjectNode resource;
		final byte[] data;

		Blob(ObjectNode resource, byte[] data) {
			this.resource = resource;
			this.data = data;
		}
	}

	/** Buckets by name: their resource and their objects by name. */
	private final Map<String, ObjectNode> buckets = new LinkedHashMap<String, ObjectNode>();
	private final Map<String, TreeMap<String, Blob>> objects = new LinkedHashMap<String, TreeMap<String, Blob>>();
	private final Set<String> tokens = new HashSet<String>();
	/** Resumable uploads by id: the object's resource so far and the data received. */
	private final Map<String, Object[]> uploads = new LinkedHashMap<String, Object[]>();
	private long generation = System.currentTimeMillis() * 1000;

	synchronized void handle(CloudServer.Call c) throws IOException {
		String path = c.path();
		String method = c.x.getRequestMethod();
		Map<String, String> q = CloudServer.Call.params(c.x.getRequestURI().getRawQuery());
		// Any request to /token gets a fresh token without its body being read, whereas Google's
		// endpoint issues one only for a validly signed assertion.
		if (path.equals("/token")) {
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			json(c, 200, Aws.JSON.createObjectNode().put("access_token", token).put("expires_in", 3600).put("token_type", "Bearer"));
			return;
		}
		String auth = c.header("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
			error(c, 401, "Invalid Credentials");
			return;
		}
		String[] p = path.split("/");
		for (int i = 0; i < p.length; i++)
			p[i] = CloudServer.decode(p[i]);
		int at = p[1].equals("storage") ? 3 : 4; // index of "b"
		if (p.length == at + 1 && method.equals("POST")) { // bucket insert
			String name = Aws.JSON.readTree(c.body).path("name").asText();
			if (buckets.containsKey(name)) {
				error(c, 409, "Bucket " + name + " already exists");
				return;
			}
			String now = Instant.now().toString();
			buckets.put(name, Aws.JSON.createObjectNode().put("kind", "storage#bucket").put("id", name).put("name", name)
					.put("location", "US").put("storageClass", "STANDARD").put("timeCreated", now).put("updated", now));
			objects.put(name, new TreeMap<String, Blob>());
			json(c, 200, buckets.get(name));
			return;
		}
		String bucket = p.length > at + 1 ? p[at + 1] : "";
		TreeMap<String, Blob> blobs = objects.get(bucket);
		if (blobs == null) {
			error(c, 404, "The specified bucket does not exist.");
			return;
		}
		if (p.length == at + 2) {
			json(c, 200, buckets.get(bucket));
		} else if (p.length == at + 3 && p[1].equals("upload")) {
			upload(c, q, bucket, blobs);
		} else if (p.length == at + 3) { // list
			// All matching objects come back in one response with no nextPageToken, unlike Cloud
			// Storage, which pages object listings.
			ObjectNode list = Aws.JSON.createObjectNode().put("kind", "storage#objects");
			ArrayNode items = Aws.JSON.createArrayNode();
			for (Blob b : blobs.values())
				if (b.resource.path("name").asText().startsWith(q.getOrDefault("prefix", "")))
					items.add(b.resource);
			if (items.size() > 0)
				list.set("items", items);
			json(c, 200, list);
		} else {
			Blob b = blobs.get(p[at + 3]);
			if (b == null) {
				error(c, 404, "No such object: " + bucket + "/" + p[at + 3]);
			} else if (p.length == at + 9 && p[at + 4].equals("rewriteTo") && method.equals("POST")) {
				TreeMap<String, Blob> target = objects.get(p[at + 6]);
				if (target == null) {
					error(c, 404, "The specified bucket does not exist.");
					return;
				}
				Blob copy = store(p[at + 6], target, b.resource.deepCopy().put("name", p[at + 8]), b.data);
				// Rewrite always finishes in one call here; Cloud Storage may answer done false
				// with a rewriteToken to continue.
				json(c, 200, Aws.JSON.createObjectNode().put("kind", "storage#rewriteResponse").put("done", true)
						.put("totalBytesRewritten", String.valueOf(b.data.length)).put("objectSize", String.valueOf(b.data.length))
						.set("resource", copy.resource));
			} else if (method.equals("DELETE")) {
				blobs.remove(p[at + 3]);
				c.reply(204, null, null);
			} else if (p[1].equals("download") || "media".equals(q.get("alt"))) {
				download(c, b);
			} else {
				json(c, 200, b.resource);
			}
		}
	}

	private void upload(CloudServer.Call c, Map<String, String> q, String bucket, TreeMap<String, Blob> blobs) throws IOException {
		byte[] body = c.body;
		String type = String.valueOf(c.header("Content-Type"));
		if ("resumable".equals(q.get("uploadType")) && q.containsKey("upload_id")) {
			Object[] u = uploads.get(q.get("upload_id"));
			Matcher m = RANGE.matcher(String.valueOf(c.header("Content-Range")));
			if (u == null || !m.matches()) {
				error(c, u == null ? 404 : 400, "No such upload or no Content-Range");
				return;
			}
			ByteArrayOutputStream data = (ByteArrayOutputStream) u[1];
			if (m.group(2) != null && Long.parseLong(m.group(2)) == data.size())
				data.write(body);
			if (!m.group(4).equals("*") && data.size() == Long.parseLong(m.group(4))) {
				uploads.remove(q.get("upload_id"));
				json(c, 200, store(bucket, blobs, (ObjectNode) u[0], data.toByteArray()).resource);
			} else if (data.size() > 0) {
				c.reply(308, null, null, "Range", "bytes=0-" + (data.size() - 1));
			} else {
				c.reply(308, null, null);
			}
			return;
		}
		ObjectNode meta;
		byte[] data;
		if (type.startsWith("multipart/related")) {
			String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String[] parts = text.split(Pattern.quote(boundary));
			meta = (ObjectNode) Aws.JSON.readTree(parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4));
			String content = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
			data = content.substring(0, content.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
		} else {
			meta = body.length > 0 ? (ObjectNode) Aws.JSON.readTree(body) : Aws.JSON.createObjectNode();
			data = null;
		}
		if (q.containsKey("name"))
			meta.put("name", q.get("name"));
		if (data != null) {
			json(c, 200, store(bucket, blobs, meta, data).resource);
		} else {
			String id = UUID.randomUUID().toString();
			uploads.put(id, new Object[] { meta, new ByteArrayOutputStream() });
			c.reply(200, null, null, "Location",
					"https://" + c.header("Host") + c.path() + "?uploadType=resumable&upload_id=" + id);
		}
	}

	private void download(CloudServer.Call c, Blob b) throws IOException {
		int from = 0;
		int to = b.data.length - 1;
		String range = c.header("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			from = Integer.parseInt(r[0]);
			if (!r[1].isEmpty())
				to = Math.min(to, Integer.parseInt(r[1]));
		}
		// A range starting past the end yields an empty 206 here, where Cloud Storage answers 416.
		byte[] part = from > to ? new byte[0] : java.util.Arrays.copyOfRange(b.data, from, to + 1);
		String[] headers = { "x-goog-generation", b.resource.path("generation").asText(), "x-goog-stored-content-length",
				String.valueOf(b.data.length), "x-goog-hash",
				"crc32c=" + b.resource.path("crc32c").asText() + ",md5=" + b.resource.path("md5Hash").asText(), "Content-Range",
				"bytes " + from + "-" + to + "/" + b.data.length };
		// The generation, hash and stored-length headers go only with ranged replies here, while
		// Cloud Storage sends them on every media download.
		c.reply(range == null ? 200 : 206, "application/octet-stream", part, range == null ? new String[0] : headers);
	}

	private Blob store(String bucket, TreeMap<String, Blob> blobs, ObjectNode meta, byte[] data) {
		String name = meta.path("name").asText();
		String now = Instant.now().toString();
		CRC32C crc = new CRC32C();
		crc.update(data);
		byte[] md5;
		try {
			md5 = MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		long gen = ++generation;
		meta.put("kind", "storage#object").put("id", bucket + "/" + name + "/" + gen).put("bucket", bucket)
				.put("generation", String.valueOf(gen)).put("metageneration", "1").put("size", String.valueOf(data.length))
				.put("md5Hash", Base64.getEncoder().encodeToString(md5))
				.put("crc32c", Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array()))
				.put("timeCreated", now).put("updated", now);
		if (!meta.has("contentType"))
			meta.put("contentType", "application/octet-stream");
		Blob b = new Blob(meta, data);
		blobs.put(name, b);
		return b;
	}

	private static void json(CloudServer.Call c, int status, JsonNode body) throws IOException {
		c.reply(status, "application/json; charset=UTF-8", Aws.JSON.writeValueAsBytes(body));
	}

	private static void error(CloudServer.Call c, int status, String message) throws IOException {
		ObjectNode e = Aws.JSON.createObjectNode();
		e.putObject("error").put("code", status).put("message", message).putArray("errors").addObject().put("message", message)
				.put("domain", "global").put("reason", status == 404 ? "notFound" : status == 401 ? "authError" : "invalid");
		json(c, status, e);
	}
}
