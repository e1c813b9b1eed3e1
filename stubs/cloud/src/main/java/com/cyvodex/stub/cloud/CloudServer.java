package com.cyvodex.stub.cloud;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in, over HTTPS, for the cloud services that the 002_cloud adapters call and that cannot
 * be had here: CloudWatch, CloudWatch Logs, CloudWatch Events, SNS (Aws), HealthLake
 * (HealthLake) and Google Cloud Storage with its OAuth token endpoint (Gcs). One JDK HttpsServer
 * per port given, all with the same handler and state. A request to Cloud Storage is known by its
 * path; any other request must carry an AWS Signature Version 4 made with the one access key the
 * server knows, and goes to the service named in its credential scope (an unsigned or wrongly
 * signed request gets 403). Gzip-encoded bodies are decoded. The state is in memory; the caller
 * makes log streams and topics and reads what the calls left through the public members of aws.
 */
public class CloudServer implements AutoCloseable {
	public final Aws aws = new Aws();
	private final HealthLake healthLake = new HealthLake();
	private final Gcs gcs = new Gcs();

	private final String accessKey;
	private final String secretKey;
	private final List<HttpsServer> servers = new ArrayList<HttpsServer>();
	private final ExecutorService pool = Executors.newCachedThreadPool();

	/** One request: its exchange and body, and for AWS the region and service it was signed for. */
	static final class Call {
		final HttpExchange x;
		final byte[] body;
		String region;
		String service;

		Call(HttpExchange x, byte[] body) {
			this.x = x;
			this.body = body;
		}

		String header(String name) {
			return x.getRequestHeaders().getFirst(name);
		}

		String path() {
			return x.getRequestURI().getRawPath();
		}

		/** Query (or form body) parameters, decoded; the last value of a name wins. */
		static Map<String, String> params(String query) {
			Map<String, String> p = new HashMap<String, String>();
			if (query != null && !query.isEmpty())
				for (String pair : query.split("&")) {
					String[] kv = pair.split("=", 2);
					p.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
				}
			return p;
		}

		void reply(int status, String contentType, byte[] data, String... headers) throws IOException {
			if (contentType != null)
				x.getResponseHeaders().set("Content-Type", contentType);
			for (int i = 0; i + 1 < headers.length; i += 2)
				x.getResponseHeaders().set(headers[i], headers[i + 1]);
			boolean empty = data == null || data.length == 0;
			x.sendResponseHeaders(status, empty ? -1 : data.length);
			if (!empty)
				try (OutputStream out = x.getResponseBody()) {
					out.write(data);
				}
		}
	}

	/**
	 * @param tls The server's key, for every port
	 * @param accessKey The access key id AWS requests must be signed with
	 * @param secretKey Its secret
	 * @param ports The loopback ports to listen on (0 picks a free one)
	 */
	public CloudServer(SSLContext tls, String accessKey, String secretKey, int... ports) throws IOException {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		try {
			for (int port : ports) {
				HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
				s.setHttpsConfigurator(new HttpsConfigurator(tls));
				s.createContext("/", this::handle);
				s.setExecutor(pool);
				s.start();
				servers.add(s);
			}
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/** The port of the i-th listener. */
	public int getPort(int i) {
		return servers.get(i).getAddress().getPort();
	}

	@Override
	public void close() {
		for (HttpsServer s : servers)
			s.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			boolean gzip = "gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"));
			Call c = new Call(x, (gzip ? new GZIPInputStream(x.getRequestBody()) : x.getRequestBody()).readAllBytes());
			String path = c.path();
			if (path.equals("/token") || path.startsWith("/storage/v1/") || path.startsWith("/upload/storage/v1/")
					|| path.startsWith("/download/storage/v1/")) {
				gcs.handle(c);
				return;
			}
			String[] scope = signedScope(c);
			if (scope == null) {
				c.reply(403, "text/plain", "Request not signed by a known key".getBytes(StandardCharsets.UTF_8));
				return;
			}
			c.region = scope[2];
			c.service = scope[3];
			if (c.service.equals("healthlake"))
				healthLake.handle(c);
			else
				aws.handle(c);
		} catch (RuntimeException | IOException e) { // a body it cannot read, or a fault of its own
			byte[] b = e.toString().getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(500, b.length);
			x.getResponseBody().write(b);
		} finally {
			x.close();
		}
	}

	/**
	 * Checks the request's Signature Version 4 (Authorization header) against the known key: the
	 * credential scope [key, date, region, service, "aws4_request"], or null if the signature is
	 * missing or does not match.
	 */
	private String[] signedScope(Call c) {
		String auth = c.header("Authorization");
		if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 "))
			return null;
		Map<String, String> f = new HashMap<String, String>();
		// The X-Amz-Date is only signed, never compared with the clock. Real AWS rejects a request
		// whose date is about 15 minutes or more away from its own time.
		for (String part : auth.substring(17).split(",")) {
			String[] kv = part.trim().split("=", 2);
			f.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String[] scope = String.valueOf(f.get("Credential")).split("/");
		if (scope.length != 5 || !scope[0].equals(accessKey) || f.get("SignedHeaders") == null)
			return null;
		String path = c.path();
		StringBuilder canonical = new StringBuilder(c.x.getRequestMethod()).append('\n');
		canonical.append(path.isEmpty() ? "/" : encode(path, true)).append('\n');
		List<String> query = new ArrayList<String>();
		// Call.params keeps one value per name, so a query that repeats a name is canonicalised
		// with only its last value. Signature Version 4 keeps and sorts every pair.
		for (Map.Entry<String, String> e : Call.params(c.x.getRequestURI().getRawQuery()).entrySet())
			query.add(encode(e.getKey(), false) + "=" + encode(e.getValue(), false));
		query.sort(null);
		canonical.append(String.join("&", query)).append('\n');
		for (String h : f.get("SignedHeaders").split(";")) {
			List<String> values = c.x.getRequestHeaders().get(h);
			canonical.append(h).append(':').append(values == null ? "" : String.join(",", values).trim().replaceAll(" +", " ")).append('\n');
		}
		String payload = c.header("X-Amz-Content-Sha256");
		canonical.append('\n').append(f.get("SignedHeaders")).append('\n').append(payload != null ? payload : hex(sha256(c.body)));
		String toSign = "AWS4-HMAC-SHA256\n" + c.header("X-Amz-Date") + "\n" + String.join("/", Arrays.copyOfRange(scope, 1, 5)) + "\n"
				+ hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
		byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
		for (int i = 1; i < 5; i++)
			key = hmac(key, scope[i]);
		return hex(hmac(key, toSign)).equals(f.get("Signature")) ? scope : null;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** RFC 3986 encoding as signatures use it; a path keeps its slashes. */
	static String encode(String s, boolean path) {
		String e = URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		return path ? e.replace("%2F", "/") : e;
	}

	static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte v : b)
			s.append(String.format("%02x", v));
		return s.toString();
	}
}
