/*
 * Runs the icm command line end to end against this host. startHosts brings up an sshd on a free
 * loopback port and an ssh-agent, icm launches a fresh JVM with the test's own class path, and
 * each test checks the exit code, the output and the files left behind. The ordered tests share
 * state through the temporary directory: Order 1 provisions deployment "a", and Orders 2 to 4
 * reuse it for ssh and scp, for a merge with deployment "b", and for unprovision, so they depend
 * on running in that order. usageAndVersion and missingKeyIsNamed need nothing provisioned.
 */
package com.cyvodex.cloud.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The cloud manager's jobs, each run as a user runs icm: a java process with Main, in a deployment
 * directory, with the terraform stand-in on PATH. The machines are this host, reached over a real
 * sshd on 127.0.0.1 (its own host key, port and home directory) through an ssh-agent.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IcmJobsTest {
	/**
	 * Absolute working directory of the test JVM; ../stubs/bin, etc/Terraform and etc/toHost are
	 * resolved from it.
	 */
	static final Path module = Paths.get("").toAbsolutePath();
	/**
	 * The four names provision must produce from definitions.json (2 AR, 2 VM, Label ICM, Tag
	 * TEST), in the order inventory lists them.
	 */
	static final String[] machines = { "ICM-AR-TEST-0001", "ICM-AR-TEST-0002", "ICM-VM-TEST-0001", "ICM-VM-TEST-0002" };
	static final ObjectMapper json = new ObjectMapper();

	/**
	 * Static, so one directory serves the whole class: keys, sshd files and deployments persist
	 * from one test to the next.
	 */
	@TempDir
	static Path dir;
	/**
	 * Remote $HOME of every login, through SetEnv in sshd_config; provision puts ICM/configNode.sh
	 * here and scp copies note.txt into it.
	 */
	static Path home;
	static int sshPort;
	static Process sshd;
	static Process agent;

	/**
	 * One child process's exit code and its stdout and stderr merged into one string.
	 */
	record Run(int exit, String output) {
	}

	@BeforeAll
	static void startHosts() throws Exception {
		// Setup fails with this message when the sshd binary is not at the fixed path used below.
		assertTrue(new File("/usr/sbin/sshd").exists(), "needs Debian's openssh-server");
		home = Files.createDirectories(dir.resolve("home"));
		// Two ed25519 key pairs with empty passphrase: hostkey for sshd, and id, whose public half
		// is the only authorized login key.
		for (String key : new String[] { "hostkey", "id" }) {
			run(dir, "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve(key).toString());
		}
		// Binds port 0 and closes it again, only to obtain a free port number for sshd.
		try (ServerSocket socket = new ServerSocket(0)) {
			sshPort = socket.getLocalPort();
		}
		// StrictModes no lets sshd use key files in the temp directory whatever their permissions;
		// SetEnv HOME is what sshAndScp sees through "echo remote:$HOME".
		Files.writeString(dir.resolve("sshd_config"), String.join("\n", "ListenAddress 127.0.0.1", "Port " + sshPort,
				"HostKey " + dir.resolve("hostkey"), "AuthorizedKeysFile " + dir.resolve("id.pub"), "StrictModes no",
				"PidFile " + dir.resolve("sshd.pid"), "SetEnv HOME=" + home, "Subsystem sftp /usr/lib/openssh/sftp-server", ""));
		// createDirectories does nothing when the directory already exists.
		Files.createDirectories(Paths.get("/run/sshd"));
		// -D keeps sshd in the foreground, so this Process is the daemon itself and destroy stops
		// it; -e sends its log to stderr, which start merges into hosts.log.
		sshd = start("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString());
		// -a binds the agent socket at a known path, which run passes to every child as
		// SSH_AUTH_SOCK.
		agent = start("ssh-agent", "-D", "-a", dir.resolve("agent.sock").toString());
		// Waits up to 100 × 100 ms = 10 s for the socket; if it never appears the loop simply
		// ends.
		for (int i = 0; i < 100 && !Files.exists(dir.resolve("agent.sock")); i++) {
			Thread.sleep(100);
		}
		// Retries a TCP connect every 100 ms until sshd accepts; after 100 failed tries, about 10
		// s, setup fails.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", sshPort)) {
				break;
			} catch (java.io.IOException e) {
				assertTrue(i < 100, "sshd did not start");
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopHosts() {
		sshd.destroy();
		agent.destroy();
	}

	/**
	 * Both daemons append to the same hosts.log; writing to a file keeps their output from filling
	 * a pipe nobody reads.
	 */
	static Process start(String... command) throws Exception {
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("hosts.log").toFile()).start();
	}

	/** Runs a command in cwd with the stand-ins on PATH and the agent; returns exit code and output. */
	static Run run(Path cwd, String... command) throws Exception {
		// Standard input from /dev/null makes a child that waits for input read end-of-file at
		// once instead of hanging.
		ProcessBuilder builder = new ProcessBuilder(command).directory(cwd.toFile()).redirectErrorStream(true)
				.redirectInput(new File("/dev/null"));
		// The commands in ../stubs/bin come before the inherited PATH, so they shadow installed
		// commands of the same name.
		builder.environment().put("PATH", module.resolve("../stubs/bin").normalize() + ":" + System.getenv("PATH"));
		builder.environment().put("SSH_AUTH_SOCK", dir.resolve("agent.sock").toString());
		// usageAndVersion expects this value back as "Build Version: test-build".
		builder.environment().put("ICM_VERSION", "test-build");
		Process process = builder.start();
		// Output is read to end before waitFor, so the child never blocks on a full pipe; the read
		// returns once the child closes its output.
		String output = new String(process.getInputStream().readAllBytes());
		// A child still running after 120 s fails the test, naming the command.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), "timed out: " + Arrays.toString(command));
		return new Run(process.exitValue(), output);
	}

	static Run icm(Path cwd, String... args) throws Exception {
		// Entries are made absolute because the child runs in cwd, where relative class path
		// entries would resolve elsewhere.
		String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.map(entry -> Paths.get(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
		// Uses the java binary of the running JVM, under java.home.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				classPath, Main.class.getName()));
		command.addAll(Arrays.asList(args));
		return run(cwd, command.toArray(new String[0]));
	}

	/** A deployment directory with two roles of two machines on AWS, containerless. */
	static Path deployment(String name) throws Exception {
		Path deployment = Files.createDirectories(dir.resolve(name));
		Path tls = Files.createDirectories(deployment.resolve("tls"));
		// All six TLS files are created empty.
		for (String file : new String[] { "ca.pem", "cert.pem", "key.pem", "server-cert.pem", "server-key.pem", "SSLConfig.Properties" }) {
			Files.writeString(tls.resolve(file), "");
		}
		// Filled in order by formatted: the current user and the id key pair for SSH, the sshd
		// port as BastionSSHPort, then the TLS, Terraform and script directories, and
		// deployment/data as DataMountPoint, which provisionThenInventory checks exists
		// afterwards.
		Files.writeString(deployment.resolve("defaults.json"), """
				{ "Provider": "AWS", "Label": "ICM", "Tag": "TEST", "Region": "us-east-1", "Zone": "us-east-1a",
				  "Credentials": "credentials", "AMI": "ami-0", "InstanceType": "m5.large", "Containerless": "true",
				  "SkipTopologyValidation": "true", "SSHUser": "%s", "SSHPrivateKey": "%s", "SSHPublicKey": "%s.pub",
				  "BastionSSHPort": "%d", "TLSKeyDir": "%s", "TerraformDir": "%s/", "LocalScriptDir": "%s/",
				  "DataDeviceName": "existing", "DataMountPoint": "%s" }
				""".formatted(System.getProperty("user.name"), dir.resolve("id"), dir.resolve("id"), sshPort, tls,
				module.resolve("etc/Terraform"), module.resolve("etc/toHost"), deployment.resolve("data")));
		Files.writeString(deployment.resolve("definitions.json"), """
				[ { "Role": "VM", "Count": "2" }, { "Role": "AR", "Count": "2" } ]
				""");
		return deployment;
	}

	@Test
	void usageAndVersion() throws Exception {
		for (String[] args : new String[][] { {}, { "help" }, { "--help" } }) {
			Run run = icm(dir, args);
			assertEquals(0, run.exit());
			assertTrue(run.output().contains("Usage: icm COMMAND [OPTIONS]"), run.output());
			assertTrue(run.output().contains("Build Version: test-build"), run.output());
		}
		Run run = icm(dir, "version");
		assertEquals(0, run.exit());
		assertFalse(run.output().contains("Usage"), run.output());
		assertTrue(run.output().contains("ICM Version: ") && run.output().contains("Build Version: test-build"), run.output());
	}

	@Test
	void missingKeyIsNamed() throws Exception {
		Path deployment = Files.createDirectories(dir.resolve("mistake"));
		// defaults.json lacks Provider, so provision must exit 1 and name that key and file.
		Files.writeString(deployment.resolve("defaults.json"), "{ \"Label\": \"ICM\", \"Tag\": \"TEST\" }");
		Files.writeString(deployment.resolve("definitions.json"), "[ { \"Role\": \"VM\", \"Count\": \"1\" } ]");
		Run run = icm(deployment, "provision");
		assertEquals(1, run.exit());
		assertTrue(run.output().contains("requires key \"Provider\" (not found in file defaults.json)"), run.output());
	}

	@Test
	@Order(1)
	void provisionThenInventory() throws Exception {
		Path a = deployment("a");
		Run run = icm(a, "provision");
		assertEquals(0, run.exit(), run.output());
		assertTrue(Files.exists(home.resolve("ICM/configNode.sh")) && Files.isDirectory(a.resolve("data")), run.output());
		assertTrue(run.output().contains("To destroy: icm unprovision [-cleanUp] [-force]"), run.output());

		run = icm(a, "inventory");
		assertEquals(0, run.exit(), run.output());
		for (String machine : machines) {
			assertTrue(run.output().matches("(?s).*\n" + machine + " +127\\.0\\.0\\.1 +localhost +AWS +us-east-1 +a *\n.*"), run.output());
		}
		run = icm(a, "inventory", "-json");
		assertEquals(0, run.exit(), run.output());
		// inventory -json writes response.json into the deployment directory; machines[3],
		// ICM-VM-TEST-0002, must be the fourth entry.
		JsonNode response = json.readTree(a.resolve("response.json").toFile());
		assertEquals(4, response.size());
		assertEquals(machines[3], response.get(3).get("MachineName").asText());
	}

	@Test
	@Order(2)
	void sshAndScp() throws Exception {
		// Deployment "a" as left by provisionThenInventory.
		Path a = dir.resolve("a");
		Run run = icm(a, "ssh", "-command", "echo remote:$HOME");
		assertEquals(0, run.exit(), run.output());
		// A public key line is "type key comment", so index 1 is the encoded key itself.
		String hostKey = Files.readString(dir.resolve("hostkey.pub")).split(" ")[1];
		for (String machine : machines) {
			// Each machine's output lands under state/<first 11 characters>/<name>/:
			// "ICM-AR-TEST-0001" gives state/ICM-AR-TEST/ICM-AR-TEST-0001/ssh.out.
			Path out = a.resolve("state/" + machine.substring(0, 11) + "/" + machine + "/ssh.out");
			assertEquals("remote:" + home + "\n", Files.readString(out));
			// the host's key is kept from the first login, so later logins check it
			assertTrue(Files.readString(out.resolveSibling("known_hosts")).contains(hostKey));
		}

		// -machine takes a regular expression; it matches ICM-VM-TEST-0001 only, which the next
		// two asserts confirm.
		run = icm(a, "ssh", "-machine", "ICM-VM-.*-0001", "-command", "uname -s");
		assertEquals(0, run.exit(), run.output());
		assertTrue(run.output().contains("on host ICM-VM-TEST-0001...") && run.output().contains("\nLinux\n"), run.output());
		assertFalse(run.output().contains("on host ICM-VM-TEST-0002"), run.output());

		Files.writeString(a.resolve("note.txt"), "copied by icm scp\n");
		run = icm(a, "scp", "-localPath", "note.txt", "-remotePath", home.resolve("note.txt").toString());
		assertEquals(0, run.exit(), run.output());
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
		// "...copied to " lines: one per machine, four.
		assertEquals(4, run.output().split("\\.\\.\\.copied to ", -1).length - 1, run.output());
		assertEquals("copied by icm scp\n", Files.readString(home.resolve("note.txt")));
	}

	@Test
	@Order(3)
	void mergeTwoDeployments() throws Exception {
		Run run = icm(deployment("b"), "provision");
		assertEquals(0, run.exit(), run.output());
		Path out = Files.createDirectories(dir.resolve("merged"));
		// Merges "a" with "b" given through -options; the result has both deployments' 4 machines,
		// 8 definitions, Provider PreExisting and Tag MERGE.
		run = icm(dir.resolve("a"), "merge", "-options", "../b", "-localPath", out.toString());
		assertEquals(0, run.exit(), run.output());
		JsonNode defaults = json.readTree(out.resolve("defaults.json").toFile());
		assertEquals("PreExisting", defaults.get("Provider").asText());
		assertEquals("MERGE", defaults.get("Tag").asText());
		JsonNode definitions = json.readTree(out.resolve("definitions.json").toFile());
		assertEquals(8, definitions.size());
		assertEquals("AR", definitions.get(0).get("Role").asText());
		assertEquals("VM", definitions.get(7).get("Role").asText());
		assertEquals("127.0.0.1", definitions.get(7).get("IPAddress").asText());
	}

	@Test
	@Order(4)
	void unprovisionCleansUp() throws Exception {
		Path a = dir.resolve("a");
		Run run = icm(a, "unprovision", "-force", "-cleanUp");
		assertEquals(0, run.exit(), run.output());
		assertTrue(run.output().contains("...completed destroy of ICM-VM-TEST") && run.output().contains("...completed destroy of ICM-TEST"), run.output());
		// -cleanUp must leave neither the state directory nor instances.json behind.
		assertFalse(Files.exists(a.resolve("state")) || Files.exists(a.resolve("instances.json")));
	}

	@Test
	@Order(5)
	void sqlStopsAtLicenceCheck() throws Exception {
		// SQL runs on full-kit roles only (here DM), which need a licence key: without one the
		// provision stops at the licence check, so icm sql has no machine to run on
		Path c = deployment("c");
		// Replaces the definitions with a single DM machine.
		Files.writeString(c.resolve("definitions.json"), "[ { \"Role\": \"DM\", \"Count\": \"1\" } ]");
		Run run = icm(c, "provision");
		assertTrue(run.exit() == 1 && run.output().contains("CyvoDex IRIS license required for role 'DM'"), run.output());
		run = icm(c, "sql", "-command", "SELECT 1");
		// Provision stopped before writing instances.json, so sql fails at reading it.
		assertTrue(run.exit() == 1 && run.output().contains("No such file: " + c.resolve("instances.json")), run.output());
	}

	@Test
	@Order(6)
	void containerGoals() throws Exception {
		// Provisioning in container mode would install Docker on this host, so the machine is
		// provisioned containerless and the deployment then runs containers on it (docker is the
		// stand-in); the container is not ISCContainer, as for a user's own containers
		Path d = deployment("d");
		Files.writeString(d.resolve("definitions.json"), "[ { \"Role\": \"VM\", \"Count\": \"1\" } ]");
		ObjectNode defaults = (ObjectNode) json.readTree(d.resolve("defaults.json").toFile());
		// put returns the node, so writeValue saves the changed defaults; RetryCount 1 applies to
		// this provision.
		json.writeValue(d.resolve("defaults.json").toFile(), defaults.put("RetryCount", "1"));
		assertEquals(0, icm(d, "provision").exit());
		// The same node is changed again in place, so RetryCount 1 stays while Containerless
		// becomes false and Overlay host.
		json.writeValue(d.resolve("defaults.json").toFile(), defaults.put("Containerless", "false").put("Overlay", "host"));

		Run run = icm(d, "run", "-container", "web", "-image", "alpine:3", "-options", "--env GREETING=hello");
		assertEquals(0, run.exit(), run.output());
		// Row template for ps; %s takes the status, Up or Exited.
		String row = "(?s).*\nICM-VM-TEST-0001 +127\\.0\\.0\\.1 +web +%s +alpine:3\n.*";
		run = icm(d, "ps", "-container", "web");
		assertTrue(run.exit() == 0 && run.output().matches(row.formatted("Up")), run.output());
		run = icm(d, "exec", "-container", "web", "-command", "echo $GREETING from $(pwd)");
		assertEquals(0, run.exit(), run.output());
		// exec must see GREETING from the run options and run in the web container's rootfs under
		// the deployment directory.
		assertTrue(run.output().contains("\nhello from " + d.resolve("docker-standin/127.0.0.1_2376/containers/web/rootfs") + "\n"), run.output());

		Files.writeString(d.resolve("note.txt"), "copied by icm cp\n");
		run = icm(d, "cp", "-container", "web", "-localPath", "note.txt", "-remotePath", "/note.txt");
		assertTrue(run.exit() == 0 && run.output().contains("...copied to ICM-VM-TEST-0001:web"), run.output());
		// cp to /note.txt must put the file where cat, run in the container's working directory,
		// finds it.
		assertTrue(icm(d, "exec", "-container", "web", "-command", "cat note.txt").output().contains("\ncopied by icm cp\n"));

		assertEquals(0, icm(d, "stop", "-container", "web").exit());
		assertTrue(icm(d, "ps", "-container", "web").output().matches(row.formatted("Exited")));
		run = icm(d, "docker", "-command", "ps -a --format '{{.Names}}: {{.Status}}'");
		// The docker goal passes its -command as raw docker arguments; the stopped container must
		// report Exited (0).
		assertTrue(run.exit() == 0 && run.output().contains("\nweb: Exited (0)\n"), run.output());
		assertEquals(0, icm(d, "rm", "-container", "web").exit());
		assertFalse(icm(d, "ps", "-container", "web").output().contains(" web "));

		// a goal on a container that is gone: docker's error, exit 1
		run = icm(d, "start", "-container", "web");
		// After rm the container is gone, so start exits 1 with the daemon's error.
		assertTrue(run.exit() == 1 && run.output().contains("Error response from daemon: No such container: web"), run.output());
	}
}
