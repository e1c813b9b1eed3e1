/*
 * Runs one docker client command per selected machine, each in its own thread, against that
 * machine's Docker daemon over TLS. dockerCommand builds a Docker for every instance, and
 * preDockerCommand decides whether the machine takes part and sets the in-container command for
 * exec goals. runImpl then joins connection and dockerArguments into a bash line, with output
 * redirected into the machine's state directory. The calling thread polls the workers and, for
 * each that ends without errors, runs postDockerCommand. That step records rows in
 * settings.response or writes image properties back into the instance map. Errors from any machine
 * are collected, and after every thread has finished one exception is thrown.
 */
package com.cyvodex.cloud.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Docker goals, one thread per machine as in SSH: the local docker client talks to each machine's
 * Docker daemon over TLS (port 2376, or the bastion's forwarded port) with the client
 * certificates in TLSKeyDir; output goes to docker.out and docker.err in the machine's state
 * directory.
 */
class Docker extends Runnable {
	static final String DockerOut = "docker.out";
	static final String DockerErr = "docker.err";
	static final String DefaultDockerPort = "2376";
	static final String DefaultStorageDriver = "overlay2";
	static final String DefaultWeaveNetVersion = "2.8.1";
	/**
	 * Drivers accepted by validateStorageDriver; the order only affects how they are listed in its
	 * error message.
	 */
	static final String[] StorageDrivers = { "overlay2", "fuse-overlayfs", "btrfs", "zfs", "vfs", "devicemapper" };
	// image label of a locked-down CyvoDex IRIS image
	static final String LockedDownLabel = "com.cyvodex.lockeddown";
	// environment variable that nginx-based images (such as the nginx web gateway) carry
	static final String NginxEnv = "NGINX_VERSION";

	static final Logger logger = LogManager.getLogger(Docker.class);

	Provision.Settings settings;
	LinkedHashMap<String, String> instance;
	ArrayList<LinkedHashMap<String, String>> instances;
	Provision.Goal goal;
	String machineName;
	String role;
	String container;
	String image;
	/**
	 * Set by preDockerCommand for the exec-style goals, which dockerArguments wraps in sh -c;
	 * stays null for the other goals.
	 */
	String command = null;

	Docker(Provision provision, LinkedHashMap<String, String> instance, Provision.Goal goal) throws Exception {
		super(provision, instance, goal.toString());
		this.settings = provision.settings;
		this.instances = provision.instances;
		this.instance = instance;
		this.goal = goal;

		machineName = instance.get("MachineName");
		role = instance.get("Role");
		container = settings.container;
		// The instance's DockerImage wins when non-empty, else the -image setting; e.g. an empty
		// DockerImage keeps settings.image.
		image = Utils.checkOverride(settings.image, instance.get("DockerImage"));
		// Number of instances selected by -machine and -role, handed to init; displayFile later
		// shows output on the console only when this is at most 1.
		int matches = Utils.countMatches(instances, settings);

		// Same state directory as SSH: <StateDir>/<MachineName>
		Path stateDir = Paths.get(instance.get("StateDir"), machineName);
		Files.createDirectories(stateDir);
		Path stdOut = Paths.get(stateDir.toString(), DockerOut);
		Path stdErr = Paths.get(stateDir.toString(), DockerErr);
		// Only a stale docker.err is removed; in non-interactive runs docker.out is truncated by
		// the shell's ">" redirect.
		stdErr.toFile().delete();

		init(stdOut, stdErr, matches);
	}

	@Override
	void runImpl() {
		try {
			String cmdLine = "docker" + connection() + " " + dockerArguments();
			if (settings.interactive) {
				// All three streams stay on the terminal so the user can type into an "exec -it"
				// session; nothing is captured in docker.out or docker.err.
				cmdLine += " < /dev/tty > /dev/tty 2> /dev/tty";
			} else {
				// Stdin from /dev/null keeps the docker client from waiting on input while several
				// machines run at once.
				cmdLine += " < /dev/null > " + stdOut + " 2> " + stdErr;
			}
			exitValue = Utils.execute(cmdLine, settings, instance, goal.toString());

			// Treat an irissession error as a failure
			if (goal.equals(Provision.Goal.ISCOS) && exitValue == 0 && IRIS.irissessionErrorOccurred(stdOut)) {
				exitValue = 1;
			}
		} catch (Throwable e) {
			caughtException = e;
		}
	}

	/**
	 * Options that point the docker client at the machine's daemon.
	 */
	private String connection() {
		String host = Utils.checkOverride(instance.get("BastionIPAddress"), instance.get("IPAddress"));
		String port = Utils.checkOverride(instance.get("BastionDockerPort"), DefaultDockerPort);
		String tlsDir = instance.get("TLSKeyDir");
		// TLSKeyDir must hold ca.pem, cert.pem and key.pem; --tlsverify makes the client check the
		// daemon against ca.pem.
		return " -H tcp://" + host + ":" + port + " --tlsverify --tlscacert=" + tlsDir + "/ca.pem"
				+ " --tlscert=" + tlsDir + "/cert.pem --tlskey=" + tlsDir + "/key.pem";
	}

	/**
	 * The docker command and its arguments for the goal.
	 */
	private String dockerArguments() throws Exception {
		switch (goal) {
			case PULL:
				return "pull " + image;
			case CREATE:
				return "create --name " + container + createOptions() + " " + image + containerOptions();
			case START:
				return "start " + container;
			case STOP:
				return "stop " + container;
			case RM:
				return "rm -f " + container;
			case DOCKER:
				// The -command text is passed verbatim as the docker arguments.
				return settings.command;
			case CP:
				return "cp " + settings.localPath + " " + container + ":" + settings.remotePath;
			case PS:
				// Three "|"-separated fields per container, which postDockerCommand splits.
				return "ps -a --format '{{.Names}}|{{.Status}}|{{.Image}}'";
			case INSPECT_LABEL:
				// Prints the labels as a JSON object, read back by postDockerCommand.
				return "image inspect --format '{{json .Config.Labels}}' " + image;
			case INSPECT_ENV:
				return "image inspect --format '{{json .Config.Env}}' " + image;
			case EXEC:
			case ISCOS:
			case TERMINAL:
			case SQL_SHELL:
			case WAIT_STARTED:
			case CONFIGURE_WEB_GATEWAY:
			case CONFIGURE_ODBC:
				// -it only in interactive mode; the generated command is passed to sh -c as a
				// single quoted word.
				String options = settings.interactive ? " -it" : "";
				options += IRIS.generateDockerOptions(goal, settings, instances, instance);
				return "exec" + options + " " + container + " sh -c " + quote(command);
			default:
				throw new ICMException("Unrecognized goal '" + goal.toString() + "'");
		}
	}

	/**
	 * docker create options: network, the container's own options, then the user's -options.
	 */
	private String createOptions() throws Exception {
		String options = "";
		// Only weave and host add network options; any other overlay adds none.
		switch (settings.overlay) {
			case Provision.Overlay.WEAVE:
				options += " --network weave " + instance.get("WeaveArgs").trim();
				// On weave the container gets the same host name that privateHostname gives peers
				// for it.
				options += " --hostname " + Utils.privateHostname(instance, container, settings);
				break;
			case Provision.Overlay.HOST:
				options += " --network host";
				break;
			default:
				break;
		}
		// Container-specific options are chosen by container name; the user's -options come last,
		// after the generated ones.
		if (container.equals(settings.iscContainer)) {
			options += IRIS.generateDockerOptions(goal, settings, instances, instance);
		} else if (container.equals(Consul.CONSUL_IMAGE)) {
			options += Consul.generateDockerOptions(instance);
		} else if (isSAMContainer()) {
			options += SAM.generateDockerOptions(settings, instance);
		}
		if (settings.options != null && !settings.options.isEmpty()) {
			options += " " + settings.options;
		}
		return options;
	}

	/**
	 * Arguments after the image: the container's own, then the user's -command.
	 */
	private String containerOptions() throws Exception {
		String options = "";
		if (container.equals(settings.iscContainer)) {
			options += IRIS.generateContainerOptions(settings, instances, instance);
		} else if (container.equals(Consul.CONSUL_IMAGE)) {
			options += Consul.generateContainerOptions();
		} else if (isSAMContainer()) {
			options += SAM.generateContainerOptions(settings, instance);
		}
		// For CREATE, -command becomes the container's arguments after the image.
		if (settings.command != null && !settings.command.isEmpty()) {
			options += " " + settings.command;
		}
		return options;
	}

	private boolean isSAMContainer() {
		return Arrays.asList(SAM.DefaultPrometheusContainer, SAM.DefaultAlertmanagerContainer, SAM.DefaultGrafanaContainer,
				SAM.DefaultNginxContainer).contains(container);
	}

	/**
	 * Single-quotes a word for the shell.
	 */
	private static String quote(String word) {
		// Closes the quote, adds an escaped quote and reopens it; e.g. it's becomes 'it'\''s'.
		return "'" + word.replace("'", "'\\''") + "'";
	}

	/**
	 * Decides whether the machine takes part; sets the command of exec goals.
	 */
	private boolean preDockerCommand() throws Exception {
		// Checks run in order, and any false return skips the machine without starting a thread.
		if (!Utils.isMatch(instance, settings)) return false;

		// Skip already configured hosts
		if (Boolean.parseBoolean(instance.get("Configured"))) return false;

		// Bastion hosts and load balancers run no containers
		if (!Utils.hasDocker(role)) return false;

		// No CyvoDex IRIS container on plain VMs and Consul nodes (docker commands run on every host)
		if (!goal.equals(Provision.Goal.DOCKER) && container.equals(settings.iscContainer)
				&& (role.equals(Provision.Role.VM) || role.equals(Provision.Role.CN))) return false;

		// Only the CyvoDex IRIS image's properties are recorded
		if ((goal.equals(Provision.Goal.INSPECT_LABEL) || goal.equals(Provision.Goal.INSPECT_ENV))
				&& !container.equals(settings.iscContainer)) return false;

		boolean isFullKit = Utils.isFullKit(instance);
		switch (goal) {
			case PULL:
				logger.info("Pulling image " + image + " on " + machineName + "...");
				break;
			case CREATE:
				logger.info("Creating container " + container + " on " + machineName + "...");
				break;
			case START:
				logger.info("Starting container " + container + " on " + machineName + "...");
				break;
			case STOP:
				logger.info("Stopping container " + container + " on " + machineName + "...");
				break;
			case RM:
				logger.info("Removing container " + container + " on " + machineName + "...");
				break;
			case DOCKER:
				logger.info("Executing command 'docker " + settings.command + "' on " + machineName + "...");
				break;
			case CP:
				// A null remote path becomes "", so the target reads "container:".
				if (settings.remotePath == null) settings.remotePath = "";
				logger.info("Copying " + settings.localPath + " to " + machineName + ":" + container + ":" + settings.remotePath + " ...");
				break;
			case EXEC:
				command = settings.command;
				logger.info("Executing command '" + command + "' in container " + container + " on " + machineName + "...");
				break;
			case WAIT_STARTED:
				// Unlike the other IRIS goals, SAM machines also qualify here, since their
				// container is an IRIS instance.
				if (!Utils.isFullKit(instance, true)) return false;
				command = IRIS.generateCommand(goal, settings, instances, instance);
				logger.info("Waiting for CyvoDex IRIS to start on " + machineName + "...");
				break;
			case ISCOS:
				if (!isFullKit) return false;
				command = IRIS.generateCommand(goal, settings, instances, instance);
				logger.info("Executing '" + settings.command + "' on " + machineName + "...");
				break;
			case TERMINAL:
			case SQL_SHELL:
				// Only these two goals explain the skip; the other full-kit goals skip silently.
				if (!isFullKit) {
					logger.info("Command '" + settings.command + "' cannot be run on role '" + role + "'");
					return false;
				}
				command = IRIS.generateCommand(goal, settings, instances, instance);
				break;
			case CONFIGURE_WEB_GATEWAY:
				if (!isFullKit) return false;
				command = IRIS.generateCommand(goal, settings, instances, instance);
				logger.info("Configuring Web Gateway on " + machineName + "...");
				break;
			case CONFIGURE_ODBC:
				if (!isFullKit) return false;
				command = IRIS.generateCommand(goal, settings, instances, instance);
				logger.info("Configuring ODBC on " + machineName + "...");
				break;
			default:
				break;
		}
		return true;
	}

	private void postDockerCommand() throws Exception {
		switch (goal) {
			case PS:
				// Lines without exactly three fields, or whose name does not wholly match the
				// container pattern, are ignored.
				for (String line : Utils.readFile(stdOut.toString()).split("\n")) {
					String[] cols = line.split("\\|");
					if (cols.length != 3 || !cols[0].matches(container)) continue;

					// Status is docker's first word ("Up", "Exited", "Created"); health follows in
					// parentheses for running containers, e.g. "Up 2 minutes (healthy)"
					String status = cols[1].trim();
					// E.g. "Up 2 minutes (healthy)" gives state "Up" and health "healthy"; "Exited
					// (0) 3 hours ago" gives "Exited" and no health, since it doesn't end with
					// ")".
					String state = status.split(" ")[0];
					ObjectNode containerNode = JsonNodeFactory.instance.objectNode();
					containerNode.put("MachineName", machineName);
					containerNode.put("Role", role);
					containerNode.put("IPAddress", instance.get("IPAddress"));
					containerNode.put("Container", cols[0]);
					containerNode.put("Status", state);
					if (state.equals("Up") && status.endsWith(")")) {
						containerNode.put("Health", status.substring(status.lastIndexOf('(') + 1, status.length() - 1));
					}
					containerNode.put("DockerImage", cols[2]);
					String dnsName = instance.get("DNSName");
					if (dnsName != null && !dnsName.isEmpty()) {
						containerNode.put("DNSName", dnsName);
					}
					((ArrayNode) settings.response).add(containerNode);
				}
				break;

			case INSPECT_LABEL: {
				// An image without labels prints JSON null; path on it yields a missing node whose
				// text is "", which records "0".
				JsonNode labels = new ObjectMapper().readTree(stdOut.toFile());
				String lockedDown = labels.path(LockedDownLabel).asText();
				// Only "1" or "true" count as locked down; everything else is stored as "0".
				instance.put("SysContainerLockedDown", (lockedDown.equals("1") || lockedDown.equals("true")) ? "1" : "0");
				break;
			}

			case INSPECT_ENV: {
				boolean nginx = false;
				// A null Env prints JSON null, which iterates as empty and leaves "0".
				for (JsonNode variable : new ObjectMapper().readTree(stdOut.toFile())) {
					nginx |= variable.asText().startsWith(NginxEnv + "=");
				}
				instance.put("SysWebgatewayNginx", nginx ? "1" : "0");
				break;
			}

			case DOCKER:
			case EXEC:
			case ISCOS:
			case TERMINAL:
			case SQL_SHELL:
				if (!settings.interactive) {
					// An empty docker.out gets a short confirmation instead of a pointer to the
					// file.
					if (stdOut.toFile().length() > 0) {
						logger.info("-> Output in " + stdOut.toString());
						Utils.displayFile(stdOut, matches, goal);
					} else {
						logger.info("...executed on " + machineName);
					}
				}
				break;

			case WAIT_STARTED:
				logger.info("...CyvoDex IRIS started on " + machineName);
				break;
			case CONFIGURE_WEB_GATEWAY:
				logger.info("...configured Web Gateway on " + machineName);
				break;
			case CONFIGURE_ODBC:
				logger.info("...configured ODBC on " + machineName);
				break;
			case PULL:
				logger.info("...pulled image " + image + " on " + machineName);
				break;
			case CREATE:
				logger.info("...created container " + container + " on " + machineName);
				break;
			case START:
				logger.info("...started container " + container + " on " + machineName);
				break;
			case STOP:
				logger.info("...stopped container " + container + " on " + machineName);
				break;
			case RM:
				logger.info("...removed container " + container + " on " + machineName);
				break;
			case CP:
				logger.info("...copied to " + machineName + ":" + container);
				break;
			default:
				break;
		}
	}

	static void dockerCommand(Provision.Goal goal, Provision provision) throws Exception {
		Provision.Settings settings = provision.settings;
		ArrayList<LinkedHashMap<String, String>> instances = provision.instances;
		HashMap<Thread, Docker> threads = new HashMap<Thread, Docker>();

		for (LinkedHashMap<String, String> instance : instances) {
			// Built before the skip check, so every instance gets its state directory created and
			// docker.err removed.
			Docker docker = new Docker(provision, instance, goal);

			// Skip to next machine?
			if (!docker.preDockerCommand()) continue;

			// Launch thread
			Thread thread = new Thread(docker);
			threads.put(thread, docker);
			thread.start();

			// With Serialize the next machine waits, but the thread stays in the map so
			// postDockerCommand still runs for it below.
			if (Boolean.parseBoolean(instance.get("Serialize"))) {
				// Wait for thread to finish before running next
				thread.join();
			}
		}

		// Wait for all tasks to complete
		boolean errorsOccurred = false;
		// Each pass waits up to a second per live thread; finished ones are handled and removed,
		// so results come in map order rather than instance order.
		while (!threads.isEmpty()) {
			for (Iterator<Map.Entry<Thread, Docker>> iter = threads.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<Thread, Docker> entry = iter.next();
				Thread thread = entry.getKey();
				thread.join(1000); // 1sec
				if (thread.isAlive()) continue;

				// Handle callback
				Docker docker = entry.getValue();
				JsonNode dockerErrors = docker.errors;
				// A failing machine doesn't stop the wait; all errors go into the response before
				// the single exception below.
				if (dockerErrors != null) {
					// Record errors and keep waiting for remaining threads
					errorsOccurred = true;
					((ArrayNode) settings.response).add(dockerErrors);
				} else {
					docker.postDockerCommand();
				}
				iter.remove();
			}
		}
		if (errorsOccurred) {
			throw new ICMException("Errors occurred during execution; aborting operation");
		}
	}

	static void populateDefaults(LinkedHashMap<String, String> map) {
		// putIfAbsent keeps values already set in the definitions and only fills gaps.
		map.putIfAbsent("DockerStorageDriver", DefaultStorageDriver);
		map.putIfAbsent("WeaveNetVersion", DefaultWeaveNetVersion);
		// Image properties, updated from the image by INSPECT_LABEL and INSPECT_ENV before the
		// container is created
		map.putIfAbsent("SysContainerLockedDown", "0");
		map.putIfAbsent("SysWebgatewayNginx", "0");
	}

	static void validateStorageDriver(Provision.Settings settings, LinkedHashMap<String, String> map, File file) {
		// requireKey rejects a missing or empty value first; the list check is then
		// case-sensitive.
		Utils.requireKey(settings, map, "DockerStorageDriver", file);
		String driver = map.get("DockerStorageDriver");
		if (!Arrays.asList(StorageDrivers).contains(driver)) {
			throw new ICMException("Error: Unrecognized DockerStorageDriver '" + driver + "' in file " + file
					+ " (expected one of " + String.join(", ", StorageDrivers) + ")");
		}
	}
}
