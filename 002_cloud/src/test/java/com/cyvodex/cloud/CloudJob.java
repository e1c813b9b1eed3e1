package com.cyvodex.cloud;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.BeforeEach;

import com.cyvodex.enslib.pex.BusinessHost;
import com.cyvodex.enslib.pex.InboundAdapter;
import com.cyvodex.enslib.pex.OutboundAdapter;
import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISObject;
import com.cyvodex.stub.DatabaseServer;
import com.cyvodex.stub.cloud.CloudServer;

/**
 * The engine's side of the adapter jobs, started once per test JVM before any SDK class loads: the
 * database server (stand-in) with a connection that GatewayContext hands to the adapters, as inside
 * the gateway; the cloud stand-in on a free port and on 443; s3proxy (filesystem) on free ports,
 * plain and TLS; azurite from PATH. It writes the files that the JVM flags in the pom name (hosts,
 * trust store, regions) and the credentials files the settings name, all under target/cloud.
 */
abstract class CloudJob {
	static final String KEY = "AKIDSTANDIN", SECRET = "stand-in-secret";
	static final Path DIR = Paths.get("target", "cloud").toAbsolutePath();
	static final String AWS_CREDENTIALS = DIR.resolve("aws-credentials").toString();
	static final String GCS_KEY = DIR.resolve("gcs-key.json").toString();
	static final String AZURE = DIR.resolve("azure.properties").toString();
	static CloudServer cloud;
	static S3Proxy s3;
	static IRISConnection connection;

	static {
		try {
			start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static void start() throws Exception {
		if (Files.exists(DIR))
			try (Stream<Path> old = Files.walk(DIR)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		Files.createDirectories(DIR);
		Files.writeString(DIR.resolve("hosts"),
				"127.0.0.1 localhost healthlake.us-east-1.amazonaws.com storage.googleapis.com\n");
		Path p12 = DIR.resolve("stand-in.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "stand-in", "-keyalg", "RSA", "-dname", "CN=stand-in", "-validity", "2", "-ext",
				"SAN=ip:127.0.0.1,dns:healthlake.us-east-1.amazonaws.com,dns:storage.googleapis.com",
				"-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", "stand-in").inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(p12), "stand-in".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "stand-in".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		cloud = new CloudServer(tls, KEY, SECRET, 0, 443);
		Properties fs = new Properties();
		fs.setProperty("jclouds.filesystem.basedir", DIR.resolve("s3").toString());
		s3 = S3Proxy.builder()
				.blobStore(ContextBuilder.newBuilder("filesystem").overrides(fs).build(BlobStoreContext.class).getBlobStore())
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, KEY, SECRET).endpoint(URI.create("http://127.0.0.1:0"))
				.secureEndpoint(URI.create("https://127.0.0.1:0")).sslContext(tls).build();
		s3.start();
		while (!s3.getState().equals("STARTED"))
			Thread.sleep(10);
		StringBuilder regions = new StringBuilder("<XmlResponse><Regions><Region><Name>us-east-1</Name>");
		for (String service : new String[] { "monitoring", "logs", "events", "sns", "healthlake", "s3" })
			regions.append("<Endpoint><ServiceName>").append(service).append("</ServiceName><Http>false</Http><Https>true</Https><Hostname>127.0.0.1:")
					.append(service.equals("s3") ? s3.getSecurePort() : cloud.getPort(0)).append("</Hostname></Endpoint>");
		Files.writeString(DIR.resolve("regions.xml"), regions.append("</Region></Regions></XmlResponse>"));
		Files.writeString(Paths.get(AWS_CREDENTIALS), "[default]\naws_access_key_id = " + KEY + "\naws_secret_access_key = " + SECRET + "\n");

		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		String pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPrivate().getEncoded())
				+ "\\n-----END PRIVATE KEY-----\\n";
		Files.writeString(Paths.get(GCS_KEY), "{\"type\":\"service_account\",\"project_id\":\"stand-in\",\"private_key_id\":\"1\",\"private_key\":\""
				+ pem + "\",\"client_email\":\"adapter@stand-in.iam.gserviceaccount.com\",\"client_id\":\"1\","
				+ "\"token_uri\":\"https://127.0.0.1:" + cloud.getPort(0) + "/token\"}");

		int azurePort;
		try (ServerSocket free = new ServerSocket(0)) {
			azurePort = free.getLocalPort();
		}
		Process azurite = new ProcessBuilder("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(azurePort), "--location",
				DIR.resolve("azurite").toString(), "--disableTelemetry").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(azurite::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(azurite.getInputStream(), StandardCharsets.UTF_8));
		for (String line = out.readLine(); line != null && !line.contains("successfully listens"); line = out.readLine())
			System.out.println(line);
		Files.writeString(Paths.get(AZURE), "DefaultEndpointsProtocol=http\nAccountName=devstoreaccount1\n"
				+ "AccountKey=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==\n"
				+ "BlobEndpoint=http://127.0.0.1:" + azurePort + "/devstoreaccount1\n");

		DatabaseServer db = new DatabaseServer(0, "_SYSTEM", "SYS", "USER");
		connection = (IRISConnection) DriverManager.getConnection("jdbc:IRIS://127.0.0.1:" + db.getPort() + "/USER", "_SYSTEM", "SYS");
	}

	@BeforeEach
	void gateway() {
		GatewayContext.setConnection(connection);
	}

	/** A host object of the given class with the given properties (name, value, ...). */
	static IRISObject object(String cls, Object... properties) throws Exception {
		IRISObject o = (IRISObject) IRIS.createIRIS(connection).classMethodObject(cls, "%New");
		for (int i = 0; i < properties.length; i += 2)
			o.set((String) properties[i], properties[i + 1]);
		return o;
	}

	/** The engine's start of an outbound adapter: settings, OnConnected, OnInit. */
	static <A extends OutboundAdapter> A outbound(A adapter, Object... settings) throws Exception {
		adapter.irisHandle = object("Cloud.Settings", settings);
		adapter.OnConnected();
		adapter.OnInit();
		return adapter;
	}

	/** The engine's start of an inbound adapter: settings, business host, OnConnected, OnInit. */
	static <A extends InboundAdapter> A inbound(A adapter, IRISObject host, Object... settings) throws Exception {
		adapter.irisHandle = object("Cloud.Settings", settings);
		adapter.BusinessHost = new BusinessHost();
		adapter.BusinessHost.irisHandle = host;
		adapter.OnConnected();
		adapter.OnInit();
		return adapter;
	}

	/** The inputs the business host has processed, in order (their Input: the adapter's Java object). */
	static List<Object> processed(IRISObject host) throws Exception {
		IRISObject inputs = (IRISObject) host.get("Inputs");
		List<Object> list = new ArrayList<Object>();
		for (long i = 1; i <= inputs.invokeLong("Count"); i++)
			list.add(((IRISObject) inputs.invokeObject("GetAt", i)).get("Input"));
		return list;
	}
}
