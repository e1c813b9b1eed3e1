/*
 * Runs per-host remote operations for a provisioning run, using ssh and scp, or an Agent command
 * line when settings.icmAgent is set. sshCommand builds one SSH object per instance and asks
 * preSshCommand whether the host applies and which command to run. It starts each accepted object
 * on its own thread, joining at once when the instance asks to Serialize, then polls the threads
 * and either records their errors or calls postSshCommand. On each thread, runImpl dispatches on
 * the goal to a step such as provision, copyCPF or install, and every step sends its remote work
 * through shellExec and copyFiles. Steps pass results along by reading stdOut right after a
 * command and by writing values back into the shared instance maps, such as HostOS, LocalIPAddress
 * and the bastion port entries on peers.
 */
package com.cyvodex.cloud.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One object per host and goal. It holds that host's instance map, the instance list it shares
 * with the sibling objects of the same run, and the command string that preSshCommand prepares and
 * doGeneric later runs.
 */
class SSH extends Runnable {
	/**
	 * Default for LocalScriptDir, set by populateDefaults. Because it ends in '/', copyFiles
	 * expands it to the directory's entries, so provision copies the scripts directly into the
	 * remote ICM home instead of nesting a toHost directory there.
	 */
	static final String DefaultLocalScriptDir = "/ICM/etc/toHost/";
	/**
	 * Default for FileSystem, set by populateDefaults; provision exports it as ICM_FILE_SYSTEM to
	 * mountVolumes.sh on root installs.
	 */
	static final String DefaultFileSystem = "xfs";
	/**
	 * Kept as a string because it is passed to Utils.checkOverride next to BastionSSHPort. The
	 * bastion step parses it to 22 as the base for forwarded ports, 22 + 3000 + offset.
	 */
	static final String DefaultSSHPort = "22";
	/**
	 * Both files live in <StateDir>/<MachineName>. Every shellExec and copyFiles call redirects
	 * with '>', which truncates them, so a step that reads stdOut sees only the output of the most
	 * recent remote command.
	 */
	static final String SSHout = "ssh.out"; // initial ssh.out
	static final String SSHerr = "ssh.err"; // initial ssh.err

	static final Logger logger = LogManager.getLogger(SSH.class);
	final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;

	// host-specific state
	Provision.Settings settings;
	/**
	 * This host's map. Steps read configuration from it and also write results into it, for
	 * example Home, ISCInstallDir, HostOS, LocalIPAddress, WeaveArgs and Configured.
	 */
	LinkedHashMap<String,String> instance;
	/**
	 * The run's full instance list, taken from provision.instances rather than copied. The bastion
	 * step writes BastionIPAddress, BastionDNSName and the Bastion*Port entries into the peer maps
	 * held here.
	 */
	ArrayList<LinkedHashMap<String,String>> instances = null;
	/**
	 * The goal for this object. It can differ from settings.goal: start() and usePassword() test
	 * settings.goal, the goal of the whole run.
	 */
	Provision.Goal goal;

	String machineName = null;
	ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
	ByteArrayOutputStream streamErr = new ByteArrayOutputStream();
	/**
	 * Starts as settings.command. preSshCommand may replace it with a generated command, and many
	 * steps overwrite it, so doGeneric runs whatever value the field holds when runImpl reaches
	 * it.
	 */
	String command = null;

	/**
	 * Set only by provision. While it is true, shellExec and copyFiles log in with sshpass and
	 * SSHPassword instead of loading the private key with ssh-add. provision sets it back to false
	 * once configNode.sh has run.
	 */
	boolean usePassword = false; // SSH with password
	String role = null;
	
	/**
	 * Every instance map must supply MachineName, Role and StateDir. The constructor throws if the
	 * state directory cannot be created, and sshCommand constructs an object even for hosts that
	 * preSshCommand will skip.
	 */
	SSH(Provision provision, LinkedHashMap<String,String> instance, Provision.Goal goal) throws Exception {
		super(provision, instance, goal.toString());
		this.settings  = provision.settings;
		this.instances = provision.instances;
		this.instance  = instance;
		this.goal      = goal;

		command        = settings.command;
		// The number of instances that the settings select, handed to init together with the two
		// output paths.
		int matches    = Utils.countMatches(instances, settings);

		machineName    = instance.get("MachineName");
		role           = instance.get("Role");

		// Create state directory (must use <StateDir>/<MachineName> to support serialization)
		Path stateDir = Paths.get(instance.get("StateDir"), machineName);
		Files.createDirectories(stateDir);

		// For example, StateDir /state and MachineName node-1 give /state/node-1/ssh.out and
		// /state/node-1/ssh.err.
		Path stdOut = Paths.get(stateDir.toString(), SSHout);
		Path stdErr = Paths.get(stateDir.toString(), SSHerr);
		// Start with fresh ssh.err
		stdErr.toFile().delete();

		// ssh.err is deleted before init, so error text from an earlier run is not left in the
		// file at the start of this one.
		init(stdOut, stdErr, matches);
	}
	
	@Override
	void runImpl() {
		try {
			switch (goal) {
				// These goals only execute the command field, which preSshCommand has already set
				// to a generated command or left as settings.command.
				case PS:
				case SSH:
				case EXEC:
				case WAIT_STARTED:
				case TERMINAL:
				case SQL_SHELL:
				case CONFIGURE_WEB_GATEWAY:
				case CONFIGURE_ODBC:
				case CONFIGURE_CONSUL:
					doGeneric();
					break;

				case ISCOS:
					doGeneric();

					// Treat an irissession error as a failure
					if (exitValue == 0 && IRIS.irissessionErrorOccurred(stdOut)) {
						exitValue = 1;
					}
					break;

				case START: start(); break;
				case STOP: stop(); break;

				// The source and destination come from settings.localPath and settings.remotePath.
				// When options contain retrieve, copyFiles reverses the direction.
				case SCP:
				case CP:
					copyFiles(settings.localPath, settings.remotePath);
					break;

				// The steps run in order: license directory, CPF deltas, CSP.ini, then the web
				// server config. Each step returns early for roles it does not apply to, so a
				// single goal covers every role.
				case COPY_STARTUP_FILES: copyLicenseDir(); copyCPF(); copyCSPINI(); copyCSPCONF(); break;
				case COPY_LICENSE: copyLicense(); break;
				case DELETE_CPF: deleteCPF(); break;
				// Both goals call provision, which returns at once unless the goal matches whether
				// this host is a bastion.
				case CONFIGURE_BASTION:
				case PROVISION: 
					provision(); 
					break;
				case CONFIGURE_SAM: configureSAM(); break;
				case REGISTER_SAM_SERVER:
				case REGISTER_SAM_CLIENT:
					registerSAM(); 
					break;
				
				case WEAVE: weave(); break;
				case DOWNLOAD: download(); break;
				case INSTALL: install(); break;
				case UNINSTALL: uninstall(); break;
				case SET_CONFIGURED: setConfigured(); break;
				case GET_CONFIGURED: getConfigured(); break;
				// The exception thrown here is caught just below, so an unknown goal is reported
				// through caughtException like any other failure.
				default: throw new ICMException("Unrecognized goal '" + goal.toString() + "'");
			}
		} catch (Throwable e) {
			caughtException = e;
		}
	}

	/**
	 * Prepares a fresh host in a fixed order. It waits for ssh, reads HOME, copies scripts, runs
	 * configNode.sh, copies TLS files, then creates or mounts data directories. It may run the
	 * preInstallDocker.sh and install scripts, records HostOS, LocalIPAddress and LocalHostname,
	 * and finally sets up bastion port forwarding. Several steps read stdOut from the command just
	 * before them, so a query and its read must stay next to each other.
	 */
	private void provision() throws Exception {
		// Decided once per call from the run goal, SSHKeyOnly, the provider and the agent flag. It
		// is reset to false after configNode.sh, so password login covers only the early steps.
		usePassword = usePassword(); // Install SSH keys?
		boolean configBastion = role.equals("BH");
		// This is an XOR: CONFIGURE_BASTION continues only on BH hosts and PROVISION only on
		// non-BH hosts. For example, PROVISION on a BH host gives false ^ true = true, and the
		// method returns.
		if (goal.equals(Provision.Goal.CONFIGURE_BASTION) ^ configBastion) return;

		// Math.max ensures at least one attempt, so a value of 0 or less still tries once. A
		// missing MaxConnectAttempts makes parseInt throw NumberFormatException.
		int maxConnectAttempts = Math.max(Integer.parseInt(instance.get("MaxConnectAttempts")), 1);
		for (int i=1; i<=maxConnectAttempts; i++) {
			try {
				// Connect to host
				shellExec("/bin/true");
				if (i>1)
					logger.info("...connection to " + machineName + " succeeded");
				break;
			}
			catch (Exception e) {
				logger.warn("SSH connection to " + machineName + " failed (attempt " + i + " of " + maxConnectAttempts + ")...");
				// With MaxConnectAttempts 3, attempts 1 and 2 each sleep RetryInterval before
				// retrying. A failure on attempt 3 rethrows that attempt's exception, which ends
				// provision.
				if (i>=maxConnectAttempts) {
					throw e;
				}
				int retryInterval = Integer.parseInt(instance.get("RetryInterval"));
				Utils.sleep(retryInterval);
				continue;
			}
		}

		// Make initial host query
		logger.info("Inspecting environment for " + machineName + "...");
		String home = null;
		// The field is set so the command stays recorded. Utils.LoadEnv then parses the env output
		// from stdOut into a map.
		command = "env";
		shellExec(command);
		// Only HOME is used. putIfAbsent keeps a Home that is already configured, while the local
		// home variable always takes the remote value for the emptiness check.
		LinkedHashMap<String,String> hostEnv = Utils.LoadEnv(stdOut);

		// Configure node attributes
		for (Map.Entry<String,String> entry : hostEnv.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			switch (key) {
				case "HOME":
					home = value;
					instance.putIfAbsent("Home", value);
					break;
				default: break;
			}
		}
		if (home == null || home.isEmpty()) {
			throw new ICMException("Error: Could not determine HOME");
		}
		logger.info("...inspected environment for " + machineName);

		// Set default ISCInstallDir
		boolean nonRoot = Boolean.parseBoolean(instance.get("NonRoot"));
		// NonRoot installs default to the remote home directory, and root installs default to
		// /usr/irissys. putIfAbsent lets a configured ISCInstallDir override either one.
		if (nonRoot) {
			instance.putIfAbsent("ISCInstallDir", home);
		}
		else {
			instance.putIfAbsent("ISCInstallDir", "/usr/irissys");
		}

		// Create ~/ICM directory
		logger.info("Copying files to " + machineName + "...");
		// Callers append names directly, as in icmHome + "tls/" and icmHome + "configNode.sh", so
		// the value is expected to end in a slash.
		String icmHome = Utils.getICMhome(true, instance);
		makeRemoteDir(icmHome);

		// Copy provisioning / configuration scripts to ~/ICM
		String localScriptDir = instance.get("LocalScriptDir");
		copyFiles(localScriptDir, icmHome);

		// Only for PreExisting hosts. With the agent, a configure_ssh.done sentinel is touched in
		// icmHome. Without it, the local SSH public key is copied to icmHome as authorized_keys.
		if (settings.provider.equals("PreExisting")) {
			if (settings.icmAgent) {
				String sentinel = icmHome + "configure_ssh.done";
				touchRemoteFile(sentinel);
			}
			else {
				// Copy SSH public key to ~/ICM/authorized_keys
				File sshPubKey = new File(instance.get("SSHPublicKey"));
				copyFiles(sshPubKey.toString(), icmHome + "authorized_keys");
			}
		}

		// The local variable named command hides the field here, so the chmod is not stored in the
		// field that doGeneric and logging use.
		if (settings.icmAgent) {
			String command = "chmod 755 " + icmHome + "*.sh";
			shellExec(command);
		}
		logger.info("...copied files to " + machineName);

		// Configure node
		logger.info("Configuring " + machineName + "...");

		// Each export is chained with && in front of the script, so configNode.sh sees every
		// variable. Optional values use getOrDefault with "", so a missing key is exported empty.
		String env = "export ICM_PROVIDER=" + settings.provider;
		// Only CN hosts get password login, and only when there are consul servers. Each '$' in
		// the hash is escaped as '\$' so that the shell running the command treats it literally
		// instead of expanding it as a variable.
		if (role.equals("CN") && (settings.consulServers > 0)) {
			String sshPassword = instance.get("SSHPassword");
			AbstractMap.SimpleEntry<String,String> pair = Utils.hashPasswordSSL(sshPassword);
			String hash = pair.getKey().replace("$","\\$");
			env += " && export ICM_PASSWORD_LOGIN=enable";
			env += " && export ICM_PASSWORD_HASH=" + hash;
		}
		env += " && export HTTP_PROXY=" + instance.getOrDefault("HttpProxy", "");
		env += " && export HTTPS_PROXY=" + instance.getOrDefault("HttpsProxy", "");
		env += " && export NO_PROXY=" + instance.getOrDefault("NoProxy", "");
		env += " && export WGET_VER=" + instance.getOrDefault("WgetVersion", "");
		env += " && export NETTOOLS_VER=" + instance.getOrDefault("NetToolsVersion", "");
		env += " && export IPUTILS_VER=" + instance.getOrDefault("IPUtilsVersion", "");
		env += " && export IPROUTE_VER=" + instance.getOrDefault("IPRouteVersion", "");
		env += " && export NON_ROOT=" + nonRoot;
		command = env + " && " + icmHome + "configNode.sh";
		shellExec(command);
		logger.info("...configured " + machineName);
		usePassword = false; // no need for sshpass

		// Copy custom TLS files to ~/ICM/tls
		logger.info("Copying more files to " + machineName + "...");
		// TLSKeyDir must contain ca.pem, server-cert.pem and server-key.pem. Each file is copied
		// into icmHome/tls/, which is created first.
		String tlsLocalDir = instance.get("TLSKeyDir");
		String tlsRemoteDir = icmHome + "tls/";
		makeRemoteDir(tlsRemoteDir);
		copyFiles(tlsLocalDir + "/ca.pem", tlsRemoteDir);
		copyFiles(tlsLocalDir + "/server-cert.pem", tlsRemoteDir);
		copyFiles(tlsLocalDir + "/server-key.pem", tlsRemoteDir);
		logger.info("...copied more files to " + machineName);

		// NonRoot hosts only get plain directories, and only full kits get the WIJ and journal
		// directories. Root hosts instead have mountVolumes.sh mount devices onto those points.
		if (nonRoot) {
			// Create local directories
			logger.info("Creating local directories on " + machineName + "...");
			makeRemoteDir(instance.get("DataMountPoint"));

			if (Utils.isFullKit(instance)) {
				makeRemoteDir(instance.get("WIJMountPoint"));
				makeRemoteDir(instance.get("Journal1MountPoint"));
				makeRemoteDir(instance.get("Journal2MountPoint"));			
			}
			logger.info("...created local directories on " + machineName);
		}
		else {
			// Mount volumes as needed
			logger.info("Mounting volumes on " + machineName + "...");
			// These values use get without a default, so a missing key is exported as the text
			// null.
			env = "export ICM_DATA_MOUNT_POINT=" + instance.get("DataMountPoint");
			env += " && export ICM_WIJ_MOUNT_POINT=" + instance.get("WIJMountPoint");
			env += " && export ICM_JOURNAL1_MOUNT_POINT=" + instance.get("Journal1MountPoint");
			env += " && export ICM_JOURNAL2_MOUNT_POINT=" + instance.get("Journal2MountPoint");

			env += " && export ICM_DATA_DEVICE_NAME=" + instance.get("DataDeviceName");
			env += " && export ICM_WIJ_DEVICE_NAME=" + instance.get("WIJDeviceName");
			env += " && export ICM_JOURNAL1_DEVICE_NAME=" + instance.get("Journal1DeviceName");
			env += " && export ICM_JOURNAL2_DEVICE_NAME=" + instance.get("Journal2DeviceName");
			env += " && export ICM_FILE_SYSTEM=" + instance.get("FileSystem");

			command = env + " && " + icmHome + "mountVolumes.sh";
			shellExec(command);
			logger.info("...mounted volumes on " + machineName);
		}

		// Docker host?
		if (!settings.containerless && Utils.hasDocker(instance)) {
			// Pre-install Docker
			logger.info("Installing Docker on " + machineName + "...");
			command = icmHome + "preInstallDocker.sh";
			shellExec(command);

			// Install Docker
			env = "export DOCKER_VER=" + instance.get("DockerVersion");
			env += " && export ICM_PROVIDER=" + settings.provider;
			env += " && export DOCKER_STORAGE_DRIVER=" + instance.get("DockerStorageDriver");
			env += " && export HTTP_PROXY=" + instance.getOrDefault("HttpProxy", "");
			env += " && export HTTPS_PROXY=" + instance.getOrDefault("HttpsProxy", "");
			env += " && export NO_PROXY=" + instance.getOrDefault("NoProxy", "");

			// When DockerURL is non-empty, installDockerEE.sh runs with DOCKER_URL exported.
			// Otherwise installDockerCE.sh runs with the same base exports.
			String dockerURL = instance.get("DockerURL");
			if (dockerURL != null && !dockerURL.isEmpty()) {
				// Install Enterprise edition
				env += " && export DOCKER_URL=" + dockerURL;
				command = env + " && " + icmHome + "installDockerEE.sh";
			}
			else {
				// Install Community edition
				command = env + " && " + icmHome + "installDockerCE.sh";
			}
			shellExec(command);
			logger.info("...installed Docker on " + machineName);
		}

		logger.info("Determining host OS of " + machineName + "...");
		// Takes the ID line of /etc/os-release and strips the quotes. ID="centos" becomes "centos"
		// after the first cut and centos after the second. An unquoted ID=ubuntu has no '"' to cut
		// on, so cut passes ubuntu through whole.
		command = "grep ^ID= /etc/os-release | cut -d= -f2 | cut -d\\\" -f2";
		shellExec(command);

		// Learn and store host's OS
		String hostOS = Utils.readFile(stdOut.toString());
		hostOS = hostOS.trim();
		if (hostOS == null || hostOS.isEmpty()) {
			throw new ICMException("Error: Unable to determine host OS");
		}
		instance.put("HostOS", hostOS);
		logger.info("...determined host OS of " + machineName);

		if (settings.containerless && role.equals("WS") && !nonRoot) {
			logger.info("Installing Apache httpd on " + machineName + "...");

			// Invoke installHttpd.sh on supported host OSes
			switch (hostOS) {
				// Only these four HostOS values are accepted; any other value aborts provisioning
				// with an ICMException.
				case "ubuntu":
				case "rhel":
				case "centos":
				case "sles":
					String sudo = nonRoot ? "" : "sudo ";
					command = sudo + icmHome + "installHttpd.sh " + machineName;
					shellExec(command);
					logger.info("...installed Apache httpd on " + machineName);
					break;
				default: 
					throw new ICMException("Host OS '" + hostOS + "' not supported for role '" + role + "'");
			}
		}

		logger.info("Determining local IP address of " + machineName + "...");

		// Make final host query
		command = "(hostname -I 2>/dev/null || hostname -i) | cut -d\" \" -f1";
		shellExec(command);

		// Learn and store local host's IP address
		String localIP = Utils.readFile(stdOut.toString());
		localIP = localIP.trim();
		Utils.validateIPAddress(localIP);
		if (localIP == null || localIP.isEmpty()) {
			throw new ICMException("Error: Unable to determine local IP address");
		}
		instance.put("LocalIPAddress", localIP);
		logger.info("...determined local IP address of " + machineName);

		// Getting/set host name for locally installed services
		if (settings.containerless || settings.overlay.equals("host")) {
			logger.info("Determining local hostname of " + machineName + "...");

			// Query the remote hostname
			shellExec("hostname");

			// Read the hostname from the output
			String localHost = Utils.readFile(stdOut.toString());
			localHost = localHost.trim();
			if (localHost == null || localHost.isEmpty()) {
				throw new ICMException("Error: Unable to determine local hostname");
			}
			instance.put("LocalHostname", localHost);
			logger.info("...determined local hostname of " + machineName);
		}

		// Configure bastion host (BH)
		if (configBastion) {
			logger.info("Configuring bastion on " + machineName + "...");

			// For each non-BH peer, builds argument triples of bastion port, peer IP and peer port
			// for configBastion.sh. It also writes the bastion address and ports into the peer
			// maps, which shellExec and copyFiles then use to reach that peer.
			String bastionIPAddress = instance.get("IPAddress");
			String bastionDNSName = Utils.publicHostname(instance);
			int offset = 0, sshPort = 22;
			boolean bastionReset = Boolean.parseBoolean(instance.get("BastionReset"));
			
			command = icmHome + "configBastion.sh";
			// BastionReset is consumed: it is set to false in the map before the command runs, so
			// only this run exports BASTION_RESET=1.
			if (bastionReset) {
				instance.put("BastionReset", "false");
				command = " export BASTION_RESET=1 && " + command;
			}
			for (LinkedHashMap<String,String> peer : instances) {
				if (peer.get("Role").equals("BH")) continue; // ignore BH

				// Map peer instance to BastionSSHPort
				++offset;
				// offset counts non-BH peers from 1 in list order, skipping BH entries. Every
				// forwarded port of a peer is shifted by the same offset, which keeps peers apart.
				String ipAddress = peer.get("IPAddress");
				peer.put("BastionIPAddress", bastionIPAddress);
				peer.put("BastionDNSName", bastionDNSName);

				sshPort = Integer.parseInt(DefaultSSHPort);
				// The first peer's ssh maps to 22 + 3000 + 1 = 3023 and the second peer's to 3024.
				// The peer's own ssh port stays 22.
				Integer bastionSSHPort = sshPort + 3000 + offset;
				peer.put("BastionSSHPort", bastionSSHPort.toString());
				command += " " + bastionSSHPort + " " + ipAddress + " " + sshPort;

				if (Utils.isFullKit(peer)) {
					// Map peer Superserver to BastionSuperServerPort
					Integer superServerPort = Integer.parseInt(peer.get("SuperServerPort"));
					// The same offset is added to each full-kit service port. For example,
					// SuperServerPort 5000 on the second peer is forwarded at 5002.
					Integer bastionSuperServerPort = superServerPort + offset;
					peer.put("BastionSuperServerPort", bastionSuperServerPort.toString());
					command += " " + bastionSuperServerPort + " " + ipAddress + " " + superServerPort;

					// Map peer Web Server to BastionWebServerPort
					Integer webServerPort = Integer.parseInt(peer.get("WebServerPort"));
					Integer bastionWebServerPort = webServerPort + offset;
					peer.put("BastionWebServerPort", bastionWebServerPort.toString());
					command += " " + bastionWebServerPort + " " + ipAddress + " " + webServerPort;
				}
				if (!settings.containerless && Utils.hasDocker(peer)) {
					// Map peer Docker port to BastionDockerPort
					Integer dockerPort = Integer.parseInt("2376");
					Integer bastionDockerPort = dockerPort + offset;
					peer.put("BastionDockerPort", bastionDockerPort.toString());
					command += " " + bastionDockerPort + " " + ipAddress + " " + dockerPort;
				}
			}
			// All mappings accumulate in one command line, so configBastion.sh receives every
			// peer's triples in a single call.
			shellExec(command);
			logger.info("...configured bastion on " + machineName);
		}
	}

	/**
	 * Runs only for roles that Utils.isFullKit(role, true) accepts, and only when LicenseDir is
	 * set.
	 */
	private void copyLicenseDir() throws Exception {
		if (!Utils.isFullKit(role, true)) return;

		String localLicenseDir = instance.get("LicenseDir");
		String icmHome = Utils.getICMhome(true, instance);
		String remoteLicenseDir = icmHome + "license/";

		// A LicenseDir ending in '/' has its contents copied into license/. Without the slash, scp
		// -r places the directory itself inside license/.
		if (localLicenseDir != null && !localLicenseDir.isEmpty()) {
			// Copy local directory
			logger.info("Copying license directory " + localLicenseDir + " to " + machineName + "...");
			makeRemoteDir(remoteLicenseDir);
			copyFiles(localLicenseDir, remoteLicenseDir);
			logger.info("...copied license directory " + localLicenseDir + " to " + machineName);
		}
	}

	/**
	 * Runs only for containerless full kits. It copies the key named by LicenseKey from
	 * ~/ICM/license/, filled by copyLicenseDir, to <ISCInstallDir>/mgr/iris.key, so that directory
	 * must already exist on the host.
	 */
	private void copyLicense() throws Exception {
		if (!Utils.isFullKit(role)) return;
		if (!settings.containerless) return;

		String icmHome = Utils.getICMhome(true, instance);
		String remoteLicenseDir = icmHome + "license/";
		String remoteLicenseSrc = remoteLicenseDir + instance.get("LicenseKey");
		String remoteLicenseDst = instance.get("ISCInstallDir") + "/mgr/iris.key";

		logger.info("Copying license " + remoteLicenseSrc + " to " + remoteLicenseDst + " on " + machineName + "...");
		boolean nonRoot = Boolean.parseBoolean(instance.get("NonRoot"));
		// Root installs need sudo to write into the install directory. NonRoot installs own it, so
		// the plain cp is used.
		String sudo = nonRoot ? "" : "sudo ";
		command = sudo + "cp " + remoteLicenseSrc + " " + remoteLicenseDst;
		shellExec(command);
		logger.info("...copied license " + remoteLicenseSrc + " to " + remoteLicenseDst + " on " + machineName);
	}

	// Create ICM-specific CPF deltas
	private void copyCPF() throws Exception {
		// Writes the delta file locally and then copies it. The same section header, such as
		// [Startup] or [Actions], is written again for each later block that needs it, each time
		// preceded by a blank line.
		if (!Utils.isFullKit(instance, true)) return;

		// Write CPF deltas to the state directory
		Path path = Paths.get(instance.get("StateDir"), machineName, "icm.cpf");
		// FileWriter truncates any earlier icm.cpf. The finally block closes the writer even when
		// a step throws, and the copy below runs only after the file is complete.
		PrintWriter writer = new PrintWriter(new FileWriter(path.toFile()));
		try {
			// Append user-specified UserCPF for all nodes (if any)
			String userCPF = instance.get("UserCPF");
			// UserCPF lines are copied first and unchanged, so the generated sections follow the
			// user's. A path that does not exist aborts with an ICMException.
			if (userCPF != null && !userCPF.isEmpty()) {
				Path userCPFpath = Paths.get(userCPF);
				if (!Files.exists(userCPFpath)) {
					throw new ICMException("File '" + userCPF + "' not found");
				}

				Scanner scanner = new Scanner(userCPFpath);
				try {
					while (scanner.hasNextLine()) {
						writer.println(scanner.nextLine());
					}
				}
				finally {
					scanner.close();
				}
			}

			if (!settings.containerless) {
				// Set password hash for SYS user
				String algorithm = IRIS.DefaultPasswordHashAlgorithm;
				int iterations = IRIS.DefaultPasswordHashWorkFactor;
				// Only with containers. The SYS password goes in as
				// PasswordHash=<hash>,<salt>,<iterations>,<algorithm>, with hash and salt
				// hex-encoded by Utils.bin2hex and the IRIS defaults for the work factor and
				// algorithm.
				AbstractMap.SimpleEntry<byte[],byte[]> pair = Utils.hashPassword(settings.iscPassword, iterations, algorithm);
				String hash = Utils.bin2hex(pair.getKey());
				String salt = Utils.bin2hex(pair.getValue());

				writer.println("\n[Startup]");
				writer.println("PasswordHash=" + hash + "," + salt + "," + iterations + "," + algorithm);
			}

			// Subsequent steps only apply to full kits
			if (Utils.isFullKit(instance)) {
				String superServerPort = instance.get("SuperServerPort");

				// Set SuperServer port
				writer.println("\n[Startup]");
				writer.println("DefaultPort=" + superServerPort);
				writer.println("WebServerPort=" + instance.get("WebServerPort"));

				// Member defaults to empty. ArbiterURL is added to the mirror and shard actions
				// only when Utils.getArbiter returns a non-empty host.
				String member = instance.getOrDefault("Member", "");
				String mirrorSetName = instance.get("MirrorSetName");
				String tlsDir = Utils.getTLSdir(settings, instance);
				AbstractMap.SimpleEntry<String,Integer> arbiter = Utils.getArbiter(settings, instances);
				String arbiterHost = arbiter.getKey();
				Integer arbiterPort = arbiter.getValue();

				// Mirror-capable roles get ConfigMirror with their Member and, as Primary, the
				// private hostname of the shard primary that Utils.findShardPrimary returns.
				if (settings.mirror && Utils.canMirror(role)) {
					// Configure mirror
					writer.println("\n[Actions]");
					String action = "ConfigMirror:Name=" + mirrorSetName;
					action += ",Member=" + member;
					LinkedHashMap<String,String> primary = Utils.findShardPrimary(instances, instance);
					String host = Utils.privateHostname(primary, settings.iscContainer, settings);
					action += ",Primary=" + host;
					action += ",SSLDir=" + tlsDir;
					if (arbiterHost != null && !arbiterHost.isEmpty()) {
						action += ",ArbiterURL=" + arbiterHost + ":" + arbiterPort;
					}
					writer.println(action);
				}

				// Enable sharding on all Data Servers
				if (Utils.hasRole(instances, "DS")) {
					writer.println("\n[Startup]");
					writer.println("EnableSharding=1");
				}

				String namespace = settings.namespace;
				LinkedHashMap<String,String> master = Utils.findShardMaster(instances);
				// Canonical nodes whose Member is not drasync join the sharded cluster. The shard
				// master, found by comparing map equality, writes Role=NODE1 instead of its own
				// role.
				if (Utils.isCanonical(instance) && !member.equals("drasync")) {
					// Configure shard (default namespace)
					writer.println("\n[Actions]");
					String shardRole = role;
					if (instance.equals(master)) {
						shardRole = "NODE1";
					}
					String action = "ConfigShardedCluster:Role=" + shardRole;
					if (settings.mirror && Utils.canMirror(role)) {
						action += ",Member=" + member;
						action += ",Regexp=-[0-9]+";
						// MasterRegexp is '-' plus the last dash-separated part of the master's
						// MachineName. For example, data-0-1 splits into data, 0 and 1, giving -1.
						String[] pieces = master.get("MachineName").split("-");
						String shardMasterRegexp = "-" + pieces[pieces.length - 1];
						action += ",MasterRegexp=" + shardMasterRegexp;
						action += ",SSLDir=" + tlsDir;
						if (arbiterHost != null && !arbiterHost.isEmpty()) {
							action += ",ArbiterURL=" + arbiterHost + ":" + arbiterPort;
						}
					}
					if (settings.mirror && role.equals("DATA") && !member.equals("primary")) {
						// Non-primary mirrored data nodes connect to their shard primary
						master = Utils.findShardPrimary(instances, instance);
					}
					String host = Utils.privateHostname(master, settings.iscContainer, settings);
					host = Utils.privateHostname(master, settings.iscContainer, settings);
					String clusterURL = "IRIS://" + host + ":" + superServerPort + "/" + namespace;
					action += ",ClusterURL=" + clusterURL;
					writer.println(action);
				}

				// Create TLS configurations
				writer.println("\n[Actions]");
				// tlsDir is joined directly to file names, so Utils.getTLSdir is expected to
				// return a path ending in a slash.
				String certAuth = tlsDir + "ca.pem";
				String serverCert = tlsDir + "server-cert.pem";
				String serverKey = tlsDir + "server-key.pem";
				writer.println("CreateSSLConfigs:Name=%SuperServer,CAFile=" + certAuth + ",CertificateFile=" + serverCert + ",CipherList=ALL:!aNULL:!eNULL:!EXP:!SSLv2,Ciphersuites=TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256,Description=SSL/TLS Server Configuration for JDBC,Enabled=1,PrivateKeyFile=" + serverKey + ",PrivateKeyType=2,Protocols=24,Type=1,VerifyDepth=9,VerifyPeer=3");
				writer.println("CreateSSLConfigs:Name=%ECPServer,CAFile=" + certAuth + ",CertificateFile=" + serverCert + ",CipherList=ALL:!aNULL:!eNULL:!EXP:!SSLv2,Ciphersuites=TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256,Description=SSL/TLS Server Configuration for ECP,Enabled=1,PrivateKeyFile=" + serverKey + ",PrivateKeyType=2,Type=1,VerifyDepth=9,VerifyPeer=3");
				writer.println("CreateSSLConfigs:Name=%ECPClient,CAFile=" + certAuth + ",CertificateFile=" + serverCert + ",CipherList=ALL:!aNULL:!eNULL:!EXP:!SSLv2,Ciphersuites=TLS_AES_256_GCM_SHA384:TLS_CHACHA20_POLY1305_SHA256:TLS_AES_128_GCM_SHA256,Description=SSL/TLS Client Configuration for ECP,Enabled=1,PrivateKeyFile=" + serverKey + ",PrivateKeyType=2,Type=0,VerifyDepth=9,VerifyPeer=1,AuthorizeCN=1");
				// Enable ECP service
				writer.println("ModifyService:Name=%service_ecp,Enabled=1");
				// Enable SSL on the SuperServer and ECP server
				boolean newSuperServer = Boolean.parseBoolean(instance.getOrDefault("NewSuperServer", "true"));
				// NewSuperServer defaults to true. Then TLS is attached to the SuperServer port
				// through ModifyServer, and otherwise through the SSLSuperServer system flag.
				if (newSuperServer) {
					writer.println("ModifySystem:Name=SYSTEM,SSLECPServer=1");
					writer.println("ModifyServer:Port=" + superServerPort + ",SSLConfig=%SuperServer,SSLSupportLevel=1");
				}
				else {
					writer.println("ModifySystem:Name=SYSTEM,SSLSuperServer=1,SSLECPServer=1");
				}

				// Create default namespace on data servers
				writer.println("\n[Actions]");
				// The namespace is lower-cased for the directory; for example, namespace USER
				// gives <data dir>/mgr/user. The database and namespace share the namespace's
				// name.
				String dataDir = IRIS.getDataDir(instance, settings) + "/mgr/" + namespace.toLowerCase();
				switch (role) {
					case "DS":
					case "DM":
					case "DATA":
						if (settings.mirror) {
							writer.println("CreateDatabase:Name=" + namespace + ",Directory=" + dataDir + ",MirrorSetName=" + mirrorSetName + ",MirrorDBName=" + namespace);
						}
						else {
							writer.println("CreateDatabase:Name=" + namespace + ",Directory=" + dataDir);
						}
						writer.println("CreateNamespace:Name=" + namespace + ",Globals=" + namespace + ",Routines=" + namespace);
						break;

					// AM, QS and COMPUTE get a logical-only remote database on a target: the shard
					// master for canonical nodes, and otherwise the host Utils.getServer picks. If
					// no target is found, none of these lines are written.
					case "AM":
					case "QS":
					case "COMPUTE":
						{
							LinkedHashMap<String,String> target = null;
							if (Utils.isCanonical(instance)) {
								// Shard node
								target = master;
							}
							else {
								target = Utils.getServer(instance, instances);
							}

							if (target != null) {
								String targetName = target.get("MachineName");
								String targetHost = Utils.privateHostname(target, settings.iscContainer, settings);
								int targetPort = Integer.parseInt(target.get("SuperServerPort"));
								if (settings.mirror) {
									String targetMirrorSetName = target.get("MirrorSetName");
									// When mirrored, the database is addressed as :mirror:<target
									// MirrorSetName>:<namespace> instead of a directory path.
									writer.println("CreateDatabase:Name=" + namespace + ",Directory=:mirror:" + targetMirrorSetName + ":" + namespace + ",Server=" + targetName + ",LogicalOnly=1");
								}
								else {
									writer.println("CreateDatabase:Name=" + namespace + ",Directory=" + dataDir + ",Server=" + targetName + ",LogicalOnly=1");
								}
								writer.println("CreateNamespace:Name=" + namespace + ",Globals=" + namespace + ",Routines=" + namespace);

								// The ECP server entry is named after the target's MachineName in
								// upper case and uses its private hostname and SuperServerPort.
								String ecpServers = "CreateECPServer:Name=" + targetName.toUpperCase();
								ecpServers += ",Address=" + targetHost + ",Port=" + targetPort;
								ecpServers += ",MirrorConnection=" + (settings.mirror ? "1" : "0");
								ecpServers += ",SSLConfig=1";
								writer.println(ecpServers);
							}
						}
						break;

					default:
						break;
				}

				// Automatically create IAM password
				boolean hasIAM = instances.stream().anyMatch( p -> Boolean.parseBoolean( p.get("IAM")) );
				// hasIAM is true when any instance's IAM value parses as true. The password
				// written is Utils.md5Hash of Utils.makeCommonBase(instance).
				if (hasIAM) {
					String iamPassword = Utils.md5Hash(Utils.makeCommonBase(instance));

					writer.println("\n[Actions]");
					writer.println("ModifyApplication:Name=/api/iam,Enabled=1");
					writer.println("ModifyUser:Name=IAM,Enabled=1,PasswordExternal=" + iamPassword);
				}

				// Is System Alerting and Monitoring running?
				if (Utils.hasRole(instances, "SAM") && !Boolean.parseBoolean(instance.get("NoPWS"))) {
					// The web server is switched on when any host has the SAM role, unless this
					// host sets NoPWS.
					writer.println("\n[Startup]");
					writer.println("WebServer=1");
				}

				boolean isLockedDown = instance.getOrDefault("SysContainerLockedDown", "0").equals("1");
				if (isLockedDown) {
					// Enable bindings service
					writer.println("\n[Actions]");
					writer.println("ModifyService:Name=%service_bindings,Enabled=1");
				}

				// Define license
				writer.println("\n[Startup]");
				// The array must have at least three entries. Index 0 is LicenseID, 1 is the LOCAL
				// server, and 2 is BACKUP, which is written only when it is not the text null.
				String[] licenseConfig = IRIS.generateLicenseConfig(settings, instances, instance);
				writer.println("LicenseID=" + licenseConfig[0]);
				writer.println("\n[LicenseServers]");
				writer.println("LOCAL=" + licenseConfig[1]);
				if (!licenseConfig[2].equals("null"))
					writer.println("BACKUP=" + licenseConfig[2]);

				// Set server connection limits and WIJ directory
				writer.println("\n[config]");
				// Both limits grow with cluster size but never drop below 64. For example, 50
				// instances give 100 and 20 instances give 64.
				writer.println("MaxServerConn=" + Math.max(64, 2 * instances.size()));
				writer.println("MaxServers=" + Math.max(64, 2 * instances.size()));
				writer.println("wijdir=" + instance.get("WIJMountPoint"));

				// Set journal directories
				writer.println("\n[Journal]");
				writer.println("CurrentDirectory=" + instance.get("Journal1MountPoint"));
				writer.println("AlternateDirectory=" + instance.get("Journal2MountPoint"));
			}
		}
		finally {
			writer.close();
		}

		// Copy ICM CPF deltas to ~/ICM/cpf, overwriting as needed
		logger.info("Copying CPF deltas to " + machineName + "...");
		// The copy starts only after the writer is closed in the finally block, so the complete
		// file reaches ~/ICM/cpf/, which is created first.
		String icmHome = Utils.getICMhome(true, instance);
		String remoteCPFdir = icmHome + "cpf/";
		makeRemoteDir(remoteCPFdir);
		copyFiles(path.toString(), remoteCPFdir);
		logger.info("...copied CPF deltas to " + machineName);
	}

	/**
	 * Removes only the remote ~/ICM/cpf/icm.cpf and leaves the local copy in the state directory.
	 * rm -f succeeds even when the file is absent.
	 */
	private void deleteCPF() throws Exception {
		if (!Utils.isFullKit(instance, true)) return;

		logger.info("Deleting CPF deltas on " + machineName + "...");
		String icmHome = Utils.getICMhome(true, instance);
		String command = "rm -f " + icmHome + "cpf/icm.cpf";

		shellExec(command);
		logger.info("...deleted CPF deltas on " + machineName);
	}

	/**
	 * For WS hosts, builds CSP.ini: [SYSTEM] connection settings, a target server list filtered by
	 * NoPWS, canonical and mirror settings and rotated for each gateway, optional application path
	 * sections, and one section per target server. It then copies the file to the host.
	 */
	private void copyCSPINI() throws Exception {
		if (!role.equals("WS")) return;

		String iscInstallDir = instance.get("ISCInstallDir");
		boolean nonRoot = Boolean.parseBoolean(instance.get("NonRoot"));
		// Containerless root installs use the fixed /opt/webgateway, which uninstall also removes
		// on WS hosts.
		if (settings.containerless && !nonRoot) {
			iscInstallDir = "/opt/webgateway";
		}
		// The gateway library path is the install directory itself for NonRoot and its bin
		// subdirectory otherwise.
		String gatewayLib = nonRoot ? iscInstallDir : iscInstallDir + "/bin";

		// Write CSP.ini to <StateDir>/<MachineName>
		String fileName = "CSP.ini";
		Path path = Paths.get(instance.get("StateDir"), machineName, fileName);
		PrintWriter writer = new PrintWriter(new FileWriter(path.toFile()));
		try {

			String host = Utils.privateHostname(instance, settings.iscContainer, settings);
			String webServerPort = instance.get("WebServerPort"); 
			String webGatewayUser = instance.get("WebGatewayUser");
			boolean noPWS = Boolean.parseBoolean(instance.get("NoPWS"));

			// Set [SYSTEM] connection parameters
			writer.println("[SYSTEM]");
			writer.println("IRISCONNECT_LIBRARY_PATH=" + gatewayLib);
			writer.println("Instance_Host_Name=" + host + ":" + webServerPort);
			writer.println("System_Manager=*.*.*.*");
			writer.println("Username=" + webGatewayUser);
			writer.println("Password=" + settings.iscPassword);
			writer.println("RELOAD=1");

			// Configure system servers
			ArrayList<LinkedHashMap<String,String>> targetServers = (ArrayList<LinkedHashMap<String,String>>) instances.clone();
			// The clone is a new list holding the same maps, so removeIf changes only the list.
			// With NoPWS only full kits remain. With canonical settings only canonical hosts
			// remain, minus non-primary members when mirroring. Otherwise only AM hosts remain,
			// falling back to the shard master when there are none.
			if (noPWS) {
				targetServers.removeIf(p -> !Utils.isFullKit(p));
			}
			else if (settings.canonical) {
				targetServers.removeIf(p -> !Utils.isCanonical(p));

				if (settings.mirror) {
					// Hosts for which Utils.canMirror holds must have a Member entry, because
					// equals is called on it directly.
					targetServers.removeIf(p -> (Utils.canMirror(p) && !p.get("Member").equals("primary")));
				}
			}
			else {
				targetServers.removeIf(p -> !p.get("Role").equals("AM"));

				if (targetServers.isEmpty()) {
					LinkedHashMap<String,String> shardMaster = Utils.findShardMaster(instances);
					targetServers.add(shardMaster);
				}
			}
				
			// Rotate target servers per web gateway to spread the load
			ArrayList<LinkedHashMap<String,String>> webgateways = (ArrayList<LinkedHashMap<String,String>>) instances.clone();
			webgateways.removeIf(p -> !p.get("Role").equals("WS"));
			// index is this gateway's position among WS hosts, in instance order. It sets how far
			// the target list is rotated.
			int index = webgateways.indexOf(instance);
			// A rotation by -index moves that many entries from the front to the back. For
			// example, targets [A, B, C] for the second gateway (index 1) become [B, C, A], so the
			// gateways get different Default_Server values.
			Collections.rotate(targetServers, -index);

			if (instance.containsKey("ApplicationPath")) {
				// ApplicationPath is a comma-separated list. Each path gets an Enabled line in
				// [APP_PATH_INDEX] and its own [APP_PATH:<path>] section.
				String[] applicationPaths = instance.get("ApplicationPath").split(",");
				String altServers = null;

				// Default configuration for applications
				writer.println("\n[APP_PATH_INDEX]");
				for (String applicationPath : applicationPaths) {
					writer.println(applicationPath + "=Enabled");
				}

				// Configure application paths
				altServers = instance.get("AlternativeServers");
				for (String applicationPath : applicationPaths) {
					writer.println("\n[APP_PATH:" + applicationPath + "]");
					writer.println("Alternative_Servers=" + altServers);
					writer.println("GZIP_Compression=Enabled");
					writer.println("GZIP_Minimum_File_Size=500");
					writer.println("GZIP_Exclude_File_Types=jpeg gif ico png gz zip mp3 mp4 tiff");
					writer.println("Response_Size_Notification=Chunked Transfer Encoding and Content Length");
					writer.println("KeepAlive=No Action");
					writer.println("Non_Parsed_Headers=Enabled");
					// targetServers must not be empty here, because its first entry, after
					// rotation, is read directly.
					writer.println("Default_Server=" + targetServers.get(0).get("MachineName"));

					if (!noPWS) {
						// Alternative servers are numbered from 0 in rotated order. They are left
						// out when NoPWS is set.
						for (int i = 0; i < targetServers.size(); i++) {
							String remoteHost = targetServers.get(i).get("MachineName");
							writer.println("Alternative_Server_" + i + "=1~~~~~~" + remoteHost);
						}
					}
				}
			}

			// Default configuration for system servers
			writer.println("\n[SYSTEM_INDEX]");
			for (LinkedHashMap<String,String> targetServer : targetServers) {
				String remoteHost = targetServer.get("MachineName");
				writer.println(remoteHost + "=Enabled");
			}

			// Set server configuration parameters
			for (LinkedHashMap<String,String> targetServer : targetServers) {
				String remoteHost = targetServer.get("MachineName");
				String remoteIP = Utils.ipAddress(targetServer);
				String remotePort = targetServer.get("SuperServerPort");
				String member = targetServer.get("Member");
				// The password is written as base64 of iscPassword's bytes in the platform default
				// charset, after the ]]] prefix.
				String remotePassword = new String( Base64.getEncoder().encode( settings.iscPassword.getBytes() ) );
				// A server is mirror-aware only when mirroring is on, the server's Member is
				// non-empty and NoPWS is not set.
				boolean mirror = settings.mirror && (member != null) && !member.isEmpty() && !noPWS;
				String tlsDir = Utils.getTLSdir(settings, instance);

				writer.println("\n[" + remoteHost + "]");
				writer.println("Ip_Address=" + remoteIP);
				writer.println("TCP_Port=" + remotePort);
				writer.println("Product=0");
				writer.println("Minimum_Server_Connections=3");
				writer.println("Maximum_Session_Connections=3");
				writer.println("Connection_Security_Level=10");
				writer.println("SSLCC_Key_Type=2");
				writer.println("SSLCC_Protocol=48@");
				writer.println("SSLCC_Cipher_Suites=ALL:!aNULL:!eNULL:!EXP:!SSLv2");
				writer.println("SSLCC_Certificate_File=" + tlsDir + "server-cert.pem");
				writer.println("SSLCC_Certificate_Key_File=" + tlsDir + "server-key.pem");
				writer.println("SSLCC_CA_Certificate_File=" + tlsDir + "ca.pem");
				writer.println("Username=" + webGatewayUser);
				writer.println("Password=]]]" + remotePassword);
				writer.println("Mirror_Aware=" + (mirror ? 1 : 0));
			}
		}
		finally {
			writer.close();
		}

		logger.info("Copying " + fileName + " to " + machineName + "...");
		String remoteCSPdir = null;
		// For NonRoot, the file goes straight into <ISCInstallDir>/csp/bin after sudo chown and
		// chmod make it writable, so scp can overwrite it. Root installs put it in ~/ICM/csp/
		// instead.
		if (nonRoot) {
			remoteCSPdir = iscInstallDir + "/csp/bin";

			// Enable file to be overwritten
			String command = "sudo chown -R $(id -un) " + remoteCSPdir + " && chmod -R u+w,o-w " + remoteCSPdir;
			shellExec(command);
		}
		else {	
			String icmHome = Utils.getICMhome(true, instance);
			remoteCSPdir = icmHome + "csp/";
			makeRemoteDir(remoteCSPdir);
		}
		copyFiles(path.toString(), remoteCSPdir);
		logger.info("...copied " + fileName + " to " + machineName);
	}

	/**
	 * For WS hosts, writes the web server configuration. With SysWebgatewayNginx set to 1 it
	 * writes location blocks. Otherwise it writes module lines, standalone server settings for
	 * NonRoot, handler locations and a directory rule. NonRoot names the file httpd.conf and
	 * places it in <ISCInstallDir>/httpd/conf; root installs put CSP.conf in ~/ICM/csp.
	 */
	private void copyCSPCONF() throws Exception {
		if (!role.equals("WS")) return;

		String iscInstallDir = instance.get("ISCInstallDir");
		boolean nonRoot = Boolean.parseBoolean(instance.get("NonRoot"));
		if (settings.containerless && !nonRoot) {
			iscInstallDir = "/opt/webgateway";
		}
		String dataDir = IRIS.getDataDir(instance, settings);
		String gatewayBin = nonRoot ? iscInstallDir + "/csp/bin" : iscInstallDir + "/bin";
		// NonRoot keeps the module under the install directory's csp/bin and the config under the
		// data directory's csp/bin. Root installs use <install>/bin for both.
		String gatewayConf = nonRoot ? dataDir + "/csp/bin" : iscInstallDir + "/bin";

		// Write web server configuration to <StateDir>/<MachineName>
		String fileName = nonRoot ? "httpd.conf" : "CSP.conf";
		Path path = Paths.get(instance.get("StateDir"), machineName, fileName);
		PrintWriter writer = new PrintWriter(new FileWriter(path.toFile()));
		try {
			if (instance.getOrDefault("SysWebgatewayNginx", "0").equals("1")) {
				writer.println("location /csp/bin/Systems {");
				writer.println("    CSPFileTypes cxw;");
				writer.println("    CSPNSD_pass 127.0.0.1:7038;");
				writer.println("    CSPNSD_response_headers_maxsize 8k;");
				writer.println("    CSPNSD_connect_timeout 300s;");
				writer.println("    CSPNSD_send_timeout 300s;");
				writer.println("    CSPNSD_read_timeout 300s;");
				writer.println("}");
				writer.println("location /csp/bin/RunTime {");
				writer.println("    CSPFileTypes cxw;");
				writer.println("    CSPNSD_pass 127.0.0.1:7038;");
				writer.println("    CSPNSD_response_headers_maxsize 8k;");
				writer.println("    CSPNSD_connect_timeout 300s;");
				writer.println("    CSPNSD_send_timeout 300s;");
				writer.println("    CSPNSD_read_timeout 300s;");
				writer.println("}");
			}
			else {
				String module = "CSPa24";
				writer.println("CSPModulePath \"" + gatewayBin + "\"");	
				writer.println("CSPConfigPath \"" + gatewayConf + "\"");
				writer.println("LoadModule csp_module_sa \"" + gatewayBin + "/" + module + ".so\"");
		 
				if (nonRoot) {
					String httpLogs = dataDir + "/httpd/logs";
					writer.println("ServerRoot " + iscInstallDir + "/httpd");
					writer.println("PidFile " + httpLogs + "/httpd.pid");
					writer.println("ErrorLog " + httpLogs + "/error.log");
					writer.println("LogLevel error");
					// The escaped quotes produce the line LogFormat "%h %l %u %t \"%r\" %>s %b"
					// common in the file.
					writer.println("LogFormat \"%h %l %u %t \\\"%r\\\" %>s %b\" common");
					writer.println("StartServers 5");
					writer.println("MinSpareThreads 2");
					writer.println("MaxSpareThreads 20");
					writer.println("ServerLimit 256");
				}
		 
				// Enable a path and set a handler for it
				writer.println("\n<Location \"/csp/bin/Systems/\">");
				writer.println("    SetHandler csp-handler-sa");
				writer.println("</Location>");
				writer.println("<Location \"/csp/bin/RunTime/\">");
				writer.println("    SetHandler csp-handler-sa");
				writer.println("</Location>");

				if (instance.containsKey("ApplicationPath")) {
					String[] applicationPaths = instance.get("ApplicationPath").split(",");

					// Enable application paths
					for (String applicationPath : applicationPaths) {
						// Enable a path and set a handler for it
						writer.println("<Location \"" + applicationPath + "\">");
						writer.println("    CSP On");
						writer.println("    SetHandler csp-handler-sa");
						writer.println("</Location>");
					}
				}

				// Deny access to log, ini, pid and exe files in the gateway directory
				writer.println("\n<Directory \"" + gatewayConf + "\">");
				writer.println("    AllowOverride None");
				writer.println("    Options None");
				writer.println("    Require all granted");
				// The Java string yields the pattern \.(log|ini|pid|exe)$, which matches file
				// names ending in one of these four extensions.
				writer.println("    <FilesMatch \"\\.(log|ini|pid|exe)$\">");
				writer.println("        Require all denied");
				writer.println("    </FilesMatch>");
				writer.println("</Directory>");
			}
		}
		finally {
			writer.close();
		}

		logger.info("Copying " + fileName + " to " + machineName + "...");
		String remoteCSPdir = null;
		if (nonRoot) {
			remoteCSPdir = iscInstallDir + "/httpd/conf";

			// Enable file to be overwritten
			String command = "sudo chown -R $(id -un) " + remoteCSPdir + " && chmod -R u+w,o-w " + remoteCSPdir;
			shellExec(command);
		}
		else {	
			String icmHome = Utils.getICMhome(true, instance);
			remoteCSPdir = icmHome + "csp";
			makeRemoteDir(remoteCSPdir);
		}
		copyFiles(path.toString(), remoteCSPdir);
		logger.info("...copied " + fileName + " to " + machineName);
	}

	/**
	 * Only .tgz and .tar.gz kits are accepted, with the location taken from Utils.checkOverride of
	 * settings.image and KitURL. Either way the archive ends up at ICM/kit.tgz, relative to the
	 * remote login directory, is unpacked into ICM/kit and then removed.
	 */
	private void download() throws Exception {
		String command = null;

		logger.info("Downloading kit on " + machineName + "...");

		// Determine kit location
		String kitURL = Utils.checkOverride(settings.image, instance.get("KitURL"));
		if (!kitURL.endsWith(".tgz") && !kitURL.endsWith(".tar.gz")) {
			throw new ICMException("Kit had unexpected suffix (expected .tar.gz, .tgz)");
		}
		String suffix = "tgz";


		if (kitURL.startsWith("file:")) {
			// Use local kit
			kitURL = kitURL.replaceFirst("file:", "");
			// replaceFirst strips only the scheme; for example, file:/tmp/kit.tar.gz becomes
			// /tmp/kit.tar.gz. The ln runs remotely, so that path must exist on the host, and -f
			// replaces any earlier link.
			command = "ln -fs " + kitURL + " ICM/kit." + suffix;
		}
		else {
			// Download kit
			command = "wget --quiet --output-document ICM/kit." + suffix + " " + kitURL;
		}
		shellExec(command);

		// Extract kit archive
		command = "mkdir -p ICM/kit; tar zxf ICM/kit.tgz -C ICM/kit --strip-components=1";
		// --strip-components=1 drops the archive's top-level directory, so the kit's files sit
		// directly in ICM/kit.
		shellExec(command);

		// Clean up
		command = "rm ICM/kit.tgz";
		shellExec(command);
		logger.info("...downloaded kit on " + machineName);
	}

	/**
	 * Creates the install directory first for NonRoot and runs the generated install command. It
	 * then removes the ICM/kit that download unpacked, so download must precede it. On
	 * mirror-capable and AR hosts it also starts the agent when mirroring is on.
	 */
	private void install() throws Exception {
		String command = null;

		boolean nonRoot = Boolean.parseBoolean(instance.get("NonRoot"));
		String iscInstallDir = instance.get("ISCInstallDir");

		// Install kit
		logger.info("Installing kit on " + machineName + "...");
		if (nonRoot) {
			makeRemoteDir(iscInstallDir);
		}
		command = IRIS.generateCommand(Provision.Goal.INSTALL, settings, instances, instance);
		shellExec(command);

		// Cleanup after install
		command = "rm -rf ICM/kit";
		shellExec(command);

		if (settings.mirror && (Utils.canMirror(role) || role.equals("AR"))) {
			command = IRIS.generateCommand(Provision.Goal.START_ISCAGENT, settings, instances, instance);
			shellExec(command);
		}
		logger.info("...installed kit on " + machineName);
	}

	private void start() throws Exception {
		String command = null;

		logger.info("Starting CyvoDex IRIS on " + machineName + "...");
		command = IRIS.generateCommand(Provision.Goal.START, settings, instances, instance);
		shellExec(command);

		boolean nonRoot = Boolean.parseBoolean(instance.get("NonRoot"));
		// Tests settings.goal, the goal of the whole run, because this object's goal is START.
		// After a NonRoot full-kit install, every directory under the install directory is made
		// writable by the user.
		if (settings.goal.equals(Provision.Goal.INSTALL) && nonRoot && Utils.isFullKit(instance)) {
			// Enable uninstaller to modify contents
			String iscInstallDir = instance.get("ISCInstallDir");
			command = "find " + iscInstallDir + " -type d -exec chmod u+w {} +";
			shellExec(command);
		}
		logger.info("...started CyvoDex IRIS on " + machineName);
	}

	private void stop() throws Exception {
		String command = null;

		logger.info("Stopping CyvoDex IRIS on " + machineName + "...");
		command = IRIS.generateCommand(Provision.Goal.STOP, settings, instances, instance);
		shellExec(command);
		logger.info("...stopped CyvoDex IRIS on " + machineName);
	}

	/**
	 * Full kits run the generated uninstall command, then delete ISCInstallDir: with sudo for
	 * root, and together with ~/bin/iris and ~/bin/irissession for NonRoot. Mirror-capable and AR
	 * hosts also stop the agent and remove its files. Root WS hosts remove the gateway files.
	 */
	private void uninstall() throws Exception {
		logger.info("Uninstalling CyvoDex IRIS on " + machineName + "...");

		boolean nonRoot = Boolean.parseBoolean(instance.get("NonRoot"));

		if (Utils.isFullKit(instance)) {
			command = IRIS.generateCommand(Provision.Goal.UNINSTALL, settings, instances, instance);
			shellExec(command);

			command = "rm -rf " + instance.get("ISCInstallDir");
			if (nonRoot) {
				command += " ~/bin/iris ~/bin/irissession";
			}
			else {
				command = "sudo " + command;
			}
			shellExec(command);
		}

		if (settings.mirror && (Utils.canMirror(role) || role.equals("AR"))) { 
			command = IRIS.generateCommand(Provision.Goal.STOP_ISCAGENT, settings, instances, instance);
			shellExec(command);

			if (nonRoot) {
				command = "rm -rf " + instance.get("ISCInstallDir");
				shellExec(command);
			}
			else {
				command = "sudo systemctl disable ISCAgent.service 2>&1";
				shellExec(command);

				command = "sudo rm -rf /etc/init.d/ISCAgent /etc/systemd/system/ISCAgent.service /usr/local/etc/irissys/ISCAgent* /var/run/iscagent.status /var/run/ISCAgent.pid /etc/iscagent/iscagent.conf /var/log/iscagent_console.log";
				shellExec(command);

				command = "sudo systemctl daemon-reload && sudo systemctl reset-failed";
				shellExec(command);
			}
		}

		if (!nonRoot && role.equals("WS")) {
			// HostOS is stored by provision; it must be present here and decides which web server
			// config directory is cleaned.
			String hostOS = instance.get("HostOS");
			if (hostOS.equals("ubuntu")) {
				command = "sudo rm -rf /opt/webgateway /etc/apache2/mods-*/CSP.*";
			}
			else if (hostOS.equals("rhel") || hostOS.equals("centos")) {
				command = "sudo rm -rf /opt/webgateway /etc/httpd/conf.d/CSP.*";
			}
			else if (hostOS.equals("sles")) {
				command = "sudo rm -rf /opt/webgateway /etc/apache2/conf.d/CSP.*";
			}
			shellExec(command);
		}

		logger.info("...uninstalled CyvoDex IRIS on " + machineName);
	}

	/**
	 * Touches <DataMountPoint>/ICM/<container>.configure.done on the data volume unless Configured
	 * is already true. It then removes the Configured key from the map, so preSshCommand no longer
	 * skips the host because of it.
	 */
	private void setConfigured() throws Exception {
		logger.info("Setting ICM state on " + machineName + "...");
		// Update configured as needed
		if (! Boolean.parseBoolean(instance.get("Configured"))) {
			// Create ICM directory on the data volume
			String dataMountPoint = instance.get("DataMountPoint");
			String durableICM = dataMountPoint + "/ICM/";
			makeRemoteDir(durableICM);

			// Store on durable volume
			String sentinel = durableICM + settings.container + ".configure.done";
			touchRemoteFile(sentinel);
		}
		instance.remove("Configured");
		logger.info("...set ICM state on " + machineName);
	}

	/**
	 * The remote test prints True or False. A line counts when Boolean.parseBoolean accepts it,
	 * which ignores case, and any such line makes the result true. This call overwrites the
	 * command field.
	 */
	private boolean remoteFileExists(String file) throws Exception {
		boolean exists = false;
		command = "test -e " + file + " && echo True || echo False";
		shellExec(command);

		Scanner scanner = new Scanner(stdOut);
		try {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				exists = exists || Boolean.parseBoolean(line); 
			}
		}
		finally {
			scanner.close();
		}
		return exists;
	}

	/**
	 * Uses the same sentinel path as setConfigured and stores "true" or "false" in Configured.
	 * preSshCommand reads that value to skip configured hosts on later goals.
	 */
	private void getConfigured() throws Exception {
		logger.info("Getting ICM state from " + machineName + "...");

		// Check whether the *.configure.done sentinel exists
		String dataMountPoint = instance.get("DataMountPoint");
		String durableICM = dataMountPoint + "/ICM/";
		String sentinel = durableICM + settings.container + ".configure.done";
		Boolean configured = remoteFileExists(sentinel);

		instance.put("Configured", configured.toString());
		logger.info("...got ICM state from " + machineName);
	}

	private void weave() throws Exception {
		String command = null;

		String icmHome = Utils.getICMhome(true, instance);
		String ipAddress = " " + Utils.ipAddress(instance) + " ";
		String weavePeers = instance.get("WeavePeers");

		// Remove ourself from Weave peers
		weavePeers = weavePeers.replace(ipAddress, " ").trim();

		// Install Weave
		logger.info("Installing Weave Net on " + machineName + "...");
		String weavePassword = instance.get("WeavePassword");
		String env = "export WEAVE_VER=" + instance.get("WeaveNetVersion");

		boolean weaveReset = Boolean.parseBoolean(instance.get("WeaveReset"));
		// WeaveReset is consumed: it is set to false before the script runs, so only this run
		// exports WEAVE_RESET=1.
		if (weaveReset) {
			// Reset Weave
			env += " && export WEAVE_RESET=1";
			// Only needs to run once
			instance.put("WeaveReset", "false");
		}
		command = env + " && " + icmHome + "installWeave.sh " + weavePassword + " " + weavePeers;
		shellExec(command);
		logger.info("...installed Weave Net on " + machineName);

		logger.info("Collecting Weave info for " + machineName + "...");
		command = "weave dns-args";
		shellExec(command);

		// Collect Weave info
		String dnsArgs = Utils.readFile(stdOut.toString());
		if (dnsArgs == null || dnsArgs.isEmpty() ) {
			throw new ICMException("Error: Unable to retrieve Weave info");
		}
		// The dns-args output is stored as read, without trimming. Empty output aborts with an
		// ICMException.
		instance.put("WeaveArgs", dnsArgs);
		logger.info("...collected Weave info for " + machineName);
	}

	/**
	 * Runs only on SAM hosts, and only once, because an existing <DataMountPoint>/SAM marks the
	 * host as done. The source has no trailing slash, so scp -r copies the SAM directory itself
	 * under DataMountPoint, which creates that marker.
	 */
	void configureSAM() throws Exception {
		if (!role.equals("SAM")) return;

		String dataDir = instance.get("DataMountPoint");
		String remoteSamDir = dataDir + "/SAM";
		Boolean configured = remoteFileExists(remoteSamDir);
		if (configured) return;
		logger.info("Configuring SAM on " + machineName + "...");

		copyFiles("/ICM/etc/SAM", dataDir);

		// Make SAM directory writable by all users
		command = "sudo chmod -R 777 " + remoteSamDir;
		shellExec(command);
		logger.info("...configured SAM on " + machineName);
	}

	/**
	 * Runs only when some host has the SAM role and this host passes Utils.isFullKit(instance,
	 * true). The server goal applies to the SAM host itself and the client goal to every other
	 * host. The DELETE's ICMException is ignored, so a missing earlier registration does not stop
	 * the POST.
	 */
	void registerSAM() throws Exception {
		LinkedHashMap<String,String> samNode = instances.stream().filter( p -> p.get("Role").equals("SAM")).findFirst().orElse(null);
		if (samNode == null) return;
		if (!Utils.isFullKit(instance, true)) return;

		if ((   role.equals("SAM") && goal.equals(Provision.Goal.REGISTER_SAM_SERVER)) ||
				(  !role.equals("SAM") && goal.equals(Provision.Goal.REGISTER_SAM_CLIENT)) ) {
			logger.info("Configuring SAM cluster on " + machineName + "...");
			try {
				command = SAM.generateCommand(goal, settings, instances, instance, "DELETE");
				shellExec(command);
			} catch (ICMException e) {} // Ignore failure to delete a previous registration
			command = SAM.generateCommand(goal, settings, instances, instance, "POST");
			shellExec(command);
			logger.info("...configured SAM cluster on " + machineName);
		}
	}

	/**
	 * Runs the command field as left by preSshCommand. A null or empty command makes shellExec
	 * open a login without a remote command.
	 */
	private void doGeneric() throws Exception {
		shellExec(command);
	}

	/**
	 * Copies localPath to remotePath on this host, or the reverse when options contain retrieve;
	 * retrieval needs exactly one matching host. With the agent, the transfer goes through an
	 * Agent command line and retrieval is refused. Otherwise scp runs against the address and port
	 * chosen below. Either way exitValue is set from Utils.execute.
	 */
	private void copyFiles(String localPath, String remotePath) throws Exception {
		if (settings.icmAgent) {
			// BastionIPAddress, which provision's bastion step writes into peers, is passed with
			// IPAddress to Utils.checkOverride to pick the address the Agent targets.
			String ipAddress = Utils.checkOverride(instance.get("BastionIPAddress"), instance.get("IPAddress") );
			if (settings.options != null && settings.options.equals("retrieve")) {
				// Retrieve files
				int matches = Utils.countMatches(instances, settings);
				if (matches != 1) {
					throw new ICMException("Error: Can only retrieve via 'scp' from one host at a time");
				}
				throw new ICMException("Error: ICMAgent doesn't support scp retrieval");
			}

			// Copy files
			command = "Agent ";
			command += "-security " + instance.get("ICMAgentSecurity") + " ";
			command += "-secret '" + instance.get("ICMAgentSecret") + "' ";
			command += "-target " + ipAddress + " ";
			command += "-command 'scp " + localPath + " " + remotePath + "'";
			command += " > " + stdOut.toString() + " 2> " + stdErr.toString();
			exitValue = Utils.execute(command, settings, instance, goal.toString());
		}
		else {
			String privKey = instance.get("SSHPrivateKey");
			String sshUser = instance.get("SSHUser");
			String ipAddress = Utils.checkOverride(instance.get("BastionIPAddress"), instance.get("IPAddress") );
			// BastionSSHPort, also written by the bastion step, is checked against the default
			// port 22 in the same way.
			String port = Utils.checkOverride(instance.get("BastionSSHPort"), DefaultSSHPort);

			// Copy all files in directory
			if (localPath.endsWith("/")) {
				localPath = localPath + "*";
			}

			// Copy local to remote
			if (usePassword) {
				// Login with password
				String sshPassword = instance.get("SSHPassword");
				command = "sshpass -p '" + sshPassword + "'";
			}
			else {
				// Reuse existing passwordless login (if exists)
				command = "ssh-add " + privKey + " &&";
			}
			// known_hosts sits beside ssh.out in this host's state directory, so each host keeps
			// its own file. accept-new records the host key at first contact and refuses a changed
			// key later.
			command += " scp -o UserKnownHostsFile=" + stdOut.resolveSibling("known_hosts") + " -o StrictHostKeyChecking=accept-new -o LogLevel=error -r";
			command += " -i " + privKey + " -P " + port;

			// In retrieve mode the remote path comes first and the local path second, reversing
			// the default direction.
			if (settings.options != null && settings.options.contains("retrieve")) {
				// Retrieve files
				int matches = Utils.countMatches(instances, settings);
				if (matches != 1) {
					throw new ICMException("Error: Can only retrieve via 'scp' from one host at a time");
				}
				command += " " + sshUser + "@" + ipAddress + ":" + remotePath + " " + localPath;
			}
			else {
				// Copy files
				command += " " + localPath + " " + sshUser + "@" + ipAddress + ":" + remotePath;
			}
			command += " > " + stdOut.toString() + " 2> " + stdErr.toString();
			exitValue = Utils.execute(command, settings, instance, goal.toString());
		}
	}

	private void makeRemoteDir(String remoteDir) throws Exception {
		makeRemoteDir(remoteDir, false);
	}

	/**
	 * separatorsToUnix turns backslashes into forward slashes. mkdir -p creates missing parents
	 * and also succeeds when the directory already exists.
	 */
	private void makeRemoteDir(String remoteDir, boolean sudo) throws Exception {
		remoteDir = FilenameUtils.separatorsToUnix(remoteDir);
		String command = "mkdir -p " + remoteDir;
		if (sudo) command = "sudo " + command; 
		shellExec(command);
	}

	private void touchRemoteFile(String remoteFile) throws Exception {
		touchRemoteFile(remoteFile, false);
	}

	private void touchRemoteFile(String remoteFile, boolean sudo) throws Exception {
		remoteFile = FilenameUtils.separatorsToUnix(remoteFile);
		String command = "touch " + remoteFile;
		if (sudo) command = "sudo " + command; 
		shellExec(command);
	}

	private void shellExec(String command) throws Exception {
		shellExec(command, instance);
	}

	/**
	 * Runs a command on dest, writing output to stdOut and stdErr and the exit code to exitValue.
	 * It throws ICMException when errorsOccurred(dest) reports a failure; provision's retry loop
	 * and every step rely on that to stop. The one-argument form passes this host's instance.
	 */
	private void shellExec(String command, LinkedHashMap<String,String> dest) throws Exception {
		String destIPAddress = dest.get("IPAddress");

		if (settings.icmAgent) {
			// A null command becomes empty, so the Agent line still has a valid -command argument.
			if (command == null) command = "";

			String sshCmd = "Agent ";
			sshCmd += "-security " + instance.get("ICMAgentSecurity") + " ";
			sshCmd += "-secret '" + instance.get("ICMAgentSecret") + "' ";
			sshCmd += "-target " + destIPAddress + " ";
			sshCmd += "-command 'ssh " + command + "'";

			// Interactive sessions need a terminal, so the agent path refuses them before anything
			// runs.
			if (settings.interactive) {
				throw new ICMException("Error: ICMAgent doesn't support interactive ssh");
			}
			sshCmd += " < /dev/null > " + stdOut + " 2> " + stdErr;
			exitValue = Utils.execute(sshCmd, settings, dest, goal.toString());

			if (errorsOccurred(dest)) {
				throw new ICMException("SSH operation failed");
			}
		}
		else {
			String bastionIPAddress = dest.get("BastionIPAddress");
			String ipAddress = Utils.checkOverride(bastionIPAddress, destIPAddress);
			String port = Utils.checkOverride(dest.get("BastionSSHPort"), DefaultSSHPort);
			String privKey = dest.get("SSHPrivateKey");
			String sshUser = dest.get("SSHUser");
			if (command == null) command = "";

			// Run command
			String sshCmd;
			// usePassword selects sshpass with SSHPassword. Otherwise ssh-add loads the private
			// key into the running agent, and -A below forwards that agent to the host.
			if (usePassword) {
				// Login with password
				String sshPassword = dest.get("SSHPassword");
				sshCmd = "sshpass -p '" + sshPassword + "'";
			}
			else {
				// Reuse existing passwordless login (if exists)
				sshCmd = "ssh-add " + privKey + " &&";
			}
			// -t asks for a terminal on the remote side. Host keys go to the per-host known_hosts
			// file next to ssh.out.
			sshCmd += " ssh -A -t -o UserKnownHostsFile=" + stdOut.resolveSibling("known_hosts") + " -o StrictHostKeyChecking=accept-new -o LogLevel=error"; // host key kept from the first login
			sshCmd += " -i " + privKey;
			sshCmd += " -p " + port + " " + sshUser + "@" + ipAddress;
			// The command is wrapped in single quotes, so the local shell passes it to the remote
			// shell without expanding it. An empty command gives a plain login.
			if (command != null && !command.isEmpty()) {
				sshCmd += " '" + command + "'";
			}
			// Interactive sessions are attached to the controlling terminal, so nothing reaches
			// ssh.out. Otherwise stdin is /dev/null, so ssh never waits for input.
			if (settings.interactive) {
				sshCmd += " < /dev/tty > /dev/tty 2> /dev/tty";
			}
			else {
				sshCmd += " < /dev/null > " + stdOut + " 2> " + stdErr;
			}
			exitValue = Utils.execute(sshCmd, settings, dest, goal.toString());

			if (errorsOccurred(dest)) {
				throw new ICMException("SSH operation failed");
			}
		}
	}

	/**
	 * Returns true only for PROVISION runs on PreExisting hosts that use neither the agent nor
	 * SSHKeyOnly; every other case logs in with the key.
	 */
	boolean usePassword() {
		// Provisioning operation?
		if (!settings.goal.equals(Provision.Goal.PROVISION)) return false;

		// SSH'ing with SSH key?
		if(Boolean.parseBoolean(instance.get("SSHKeyOnly"))) return false;

		switch (settings.provider) {
			case "PreExisting":
				// ICM Agent?
				if (! settings.icmAgent) return true;
				break;
			 
			default:
				break;
		}

		return false;
	}

	/**
	 * Runs on the launching thread before the worker starts. It returns false to skip the host and
	 * may replace the command field. It skips hosts the settings do not match, hosts already
	 * Configured (except for SET_CONFIGURED), LB hosts, and VM, CN or BH hosts for goals outside
	 * the allowed list. WEAVE is allowed for those roles only when Utils.hasDocker(role) holds.
	 */
	private boolean preSshCommand() throws Exception {
		// Checks to see if instance should be skipped
		if (!Utils.isMatch(instance, settings)) return false;

		// Skip already configured hosts (except if just updating state)
		if (Boolean.parseBoolean(instance.get("Configured")) && !goal.equals(Provision.Goal.SET_CONFIGURED)) return false;

		// Ignore LB node
		if (role.equals("LB")) return false;

		// Reject unsupported operations for VM, CN and BH nodes
		if (role.equals("VM") || role.equals("CN") || role.equals("BH")) {
			switch (goal) {
				case SSH:
				case CONFIGURE_CONSUL:
				case SCP:
				case CONFIGURE_BASTION:
				case PROVISION:
					break;
				case WEAVE:
					if (!Utils.hasDocker(role)) return false;
					break;
				default:
					return false;
			}
		}

		String machineName = instance.get("MachineName");
		boolean isFullKit = Utils.isFullKit(instance);

		// Apply pre-ssh command customizations
		switch (goal) {
			case PS:   
				// ps applies to full kits, AR and WS hosts, each getting an IRIS-generated status
				// command; any other role is skipped.
				if (isFullKit || role.equals("AR") || role.equals("WS")) {
					command = IRIS.generateCommand(goal, settings, instances, instance);
					break;
				}
				return false;

			case SSH:
				if (command != null && !command.isEmpty()) {
					logger.info("Executing command '" + command + "' on host " + machineName + "...");
				}
				break;

			case EXEC:
				logger.info("Executing command '" + command + "' on host " + machineName + "...");
				if (settings.interactive) {
					// Ensure PTY so that "irissession -B IRIS" doesn't terminate
					command = Utils.pseudoTTY(command);
				}
				break;

			case WAIT_STARTED:
				if (!isFullKit) return false;

				command = IRIS.generateCommand(goal, settings, instances, instance);
				logger.info("Waiting for CyvoDex IRIS to start on " + machineName + "...");
				break;

			case TERMINAL:
			case SQL_SHELL:
				if (!isFullKit) {
					logger.info("Command '" + settings.command + "' cannot be run on role '" + role + "'");
					return false;
				}
				command = IRIS.generateCommand(goal, settings, instances, instance);
				break;

			case CONFIGURE_WEB_GATEWAY:
				if (!isFullKit) {
					return false;
				}
				command = IRIS.generateCommand(goal, settings, instances, instance);
				logger.info("Configuring Web Gateway on " + machineName + "...");
				break;

			case CONFIGURE_ODBC:
				if (!isFullKit) {
					return false;
				}
				command = IRIS.generateCommand(goal, settings, instances, instance);
				logger.info("Configuring ODBC on " + machineName + "...");
				break;

			case CONFIGURE_CONSUL:
				if (!instance.getOrDefault("Member","").equals("consulserver")) return false;

				command = Consul.generateCommand(settings, instance);
				logger.info("Configuring Consul on " + machineName + "...");
				break;

			case ISCOS:
				if (!isFullKit) return false;

				command = IRIS.generateCommand(goal, settings, instances, instance);
				logger.info("Executing '" + settings.command + "' on " + machineName + "...");
				break;

			case SCP:
			case CP:
				// A null remotePath becomes empty because copyFiles concatenates it. With
				// retrieve, more than one matching host is refused here, and copyFiles itself
				// refuses any count other than one.
				if (settings.remotePath == null) settings.remotePath = "";

				if (settings.options != null && settings.options.equals("retrieve")) {
					int matches = Utils.countMatches(instances, settings);
					if (matches > 1) {
						throw new ICMException("Error: Can only retrieve files from one host at a time");
					}
					logger.info("Copying " + machineName + ":" + settings.remotePath + " to " + settings.localPath + " ...");
				}
				else {
					logger.info("Copying " + settings.localPath + " to " + machineName + ":" + settings.remotePath + " ...");
				}
				break;

			default: break;
		}
		return true;
	}

	/**
	 * sshCommand calls this on the launching thread after a worker ends without errors. For PS it
	 * parses stdOut into a JSON row appended to settings.response. For output goals it displays
	 * the output file, and for the rest it only logs completion.
	 */
	private void postSshCommand() throws Exception {
		switch (goal) {
			case PS:
				// Parse output
				{
					String iscInstance = settings.iscInstance;
					String ipAddress   = instance.get("IPAddress");
					String dnsName     = instance.get("DNSName");
					String kit         = "";
					String status      = "unknown";
					String health      = "";

					Scanner scanner = new Scanner(stdOut);
					try {
						while (scanner.hasNextLine()) {
							String line = scanner.nextLine();
							// A line containing missing marks the product as not installed and
							// stops parsing, so the remaining lines are ignored.
							if (line.contains("missing")) {
								status = "not installed";
								break;
							}

							if (Utils.isFullKit(instance)) {
								// iris-status output
								String cols[] = line.split("\\^");
								if (cols.length != 13) {
									status = "Error: Got " + cols.length + " columns (expected 13)";
									continue;
								}

								iscInstance = cols[0];

								// Determine Kit symbol
								kit = cols[2];

								// Determine Server running status
								status = cols[3].split(",")[0];

								// Determine sharding health
								health = cols[8];
							}
							else if (role.equals("AR")) {
								// iscagent status output
								String cols[] = line.split("=");
								
								// Agent output is key=value. running=yes gives running and any
								// other value gives down. Lines that are not split into exactly
								// two parts are ignored.
								if (line.contains("ISCAgent is down.")) {
									status = "down";
									continue;
								}

								// Unknown error, ignore
								if (cols.length != 2) continue;

								if (cols[0].equals("running")) {
									// Determine Server running status
									if (cols[1].equals("yes")) {
										status = "running";
									}
									else {
										status = "down";
									}
								}
								else if (cols[0].equals("version")) {
									// The kit is the last space-separated word of the version
									// value; for example, version=Agent 1.2 gives 1.2.
									String[] ver = cols[1].split(" ");
									kit = ver[ver.length - 1];
								}
							}
							else if (role.equals("WS")) {
								// Web Gateway status output
								String cols[] = line.split("=");
								if (cols.length != 2) {
									status = "Error: Got " + cols.length + " columns (expected 2)";
									continue;
								}

								if (cols[0].equals("running")) {
									// Determine Server running status
									if (cols[1].equals("yes")) {
										status = "running";
									}
									else {
										status = "down";
									}
								}
								else if (cols[0].equals("version")) {
									kit = cols[1];
								}
							}
						}
					}
					finally {
						scanner.close();
					}

					// Generate JSON response
					ObjectNode containerNode = JsonNodeFactory.instance.objectNode();
					containerNode.put("MachineName", machineName);
					containerNode.put("Role", role);
					containerNode.put("IPAddress", ipAddress);
					containerNode.put("ISCInstance", iscInstance);
					containerNode.put("Kit", kit);
					containerNode.put("Status", status);

					if (health != null && !health.isEmpty()) {
						containerNode.put("Health", health);
					}
					if (dnsName != null && !dnsName.isEmpty()) {
						containerNode.put("DNSName", dnsName);
					}
					((ArrayNode)settings.response).add(containerNode);
				}
				break;

			case SSH:
			case EXEC:
			case TERMINAL:
			case SQL_SHELL:
			case ISCOS:
				// Interactive sessions wrote to the terminal, so there is no output file to show.
				if (!settings.interactive) {
					// Display output
					if (stdOut.toFile().length() > 0) {
						logger.info("-> Output in " + stdOut.toString());
						Utils.displayFile(stdOut, matches, goal);
					}
					else {
						logger.info("...executed on " + machineName);
					}
				}
				break;

			case WAIT_STARTED:
				// Check for output
				if (stdOut.toFile().length() == 0) {
					// Empty output counts only as a warning and not a failure, so the goal still
					// succeeds for this host.
					logger.warn("Warning: Lost contact with CyvoDex IRIS on " + machineName + ". Another connection attempt will be made during the next operation.");
					break;
				}
				logger.info("...CyvoDex IRIS started on " + machineName);
				break;

			case CONFIGURE_WEB_GATEWAY:
				logger.info("...configured Web Gateway on " + machineName);
				break;

			case CONFIGURE_ODBC:
				logger.info("...configured ODBC on " + machineName);
				break;
	 
			case CONFIGURE_CONSUL:
				logger.info("...configured Consul on " + machineName);
				break;

			case SCP:
			case CP:
				logger.info("...copied to " + machineName);
				break;

			default: break;
		}
	}

	/**
	 * Runs one goal across all instances. Construction happens for every instance, so each one
	 * gets its state directory and a fresh ssh.err even when preSshCommand then skips it.
	 */
	static void sshCommand(Provision.Goal goal, Provision provision) throws Exception {
		Provision.Settings settings = provision.settings;
		ArrayList<LinkedHashMap<String,String>> instances = provision.instances;
		HashMap<Thread, SSH> threads = new HashMap<Thread, SSH>();

		for (LinkedHashMap<String,String> instance : instances) {
			SSH ssh = new SSH(provision, instance, goal);

			// Skip to next container?
			boolean valid = ssh.preSshCommand();
			if (!valid) continue;

			// Launch thread
			Thread thread = new Thread(ssh);
			threads.put(thread, ssh);
			thread.start();

			// With Serialize set, the launching loop waits for this host's thread to finish before
			// starting the next one.
			if (Boolean.parseBoolean(instance.get("Serialize"))) {
				// Wait for thread to finish before running next
				thread.join();
			}
		}

		// Wait for all tasks to complete
		boolean errorsOccurred = false;
		// Polls with one-second joins, so finished threads are handled as the loop reaches them,
		// whatever order they were started in. One host's errors do not stop the collection of the
		// others, and the aggregate exception is thrown only after every thread has ended.
		while (!threads.isEmpty()) {
			for (Iterator<Map.Entry<Thread, SSH>> iter = threads.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<Thread, SSH> entry = iter.next();
				Thread thread = entry.getKey();
				thread.join(1000); // 1sec
				if (thread.isAlive()) continue;

				// Handle callback
				SSH ssh = entry.getValue();
				// A non-null errors value means the worker recorded a failure. Its JSON is added
				// to the response, and postSshCommand is skipped for that host.
				JsonNode sshErrors = ssh.errors;
				if (sshErrors != null) {
					// Record errors and keep waiting for remaining threads
					errorsOccurred = true;
					((ArrayNode)settings.response).add(sshErrors);
				}
				else {
					// Handle post-ssh command operations/validation
					ssh.postSshCommand();
				}
				iter.remove();
			}
		}
		if (errorsOccurred) {
			throw new ICMException("Errors occurred during execution; aborting operation");
		}
	}

	/**
	 * Fills LocalScriptDir and FileSystem only when they are absent, so configured values always
	 * take precedence over the defaults.
	 */
	static void populateDefaults(LinkedHashMap<String,String> map) {
		// Set default LocalScriptDir
		map.putIfAbsent("LocalScriptDir", DefaultLocalScriptDir);
		// Set default file system
		map.putIfAbsent("FileSystem", DefaultFileSystem);
	}
}
