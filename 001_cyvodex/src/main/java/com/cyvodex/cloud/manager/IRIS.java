/*
 * Supplies the role-specific pieces of provisioning for full-kit, WS, AR and SAM instances. Each
 * instance is a string map keyed by names such as Role, NonRoot and SkipCloning. Validators check
 * passwords, license directories and web gateway paths, and populateDefaults fills port and
 * mount-point gaps in each map. The generate methods turn a Goal, the Settings and an instance map
 * into docker option strings or shell command strings. postExecute issues follow-up goals through
 * Provision.dispatchCommand in a fixed order, then verify checks mirror status and runs a one-line
 * session command, writing fields of the shared Settings as it goes.
 */
package com.cyvodex.cloud.manager;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.cyvodex.cloud.manager.Provision.Goal;
import com.cyvodex.cloud.manager.Provision.Settings;

/**
 * Holds only static members; all state arrives through the Provision, Settings and instance maps
 * passed in.
 */
public class IRIS {

	static final String DefaultISCUser = "SuperUser";
	/**
	 * Accepts any password of 3 to 128 characters; validatePassword falls back to it when an
	 * instance sets no ISCPasswordRegex.
	 */
	static final String DefaultISCPasswordRegex = "^.{3,128}$";
	static final String DefaultISCSuperServerPort = "1972";
	static final String DefaultISCWebServerPort = "52773";
	static final String DefaultISCAgentPort = "2188";
	static final String DefaultISCLicenseServerPort = "4002";
	static final String DefaultISCWebGatewayPort = "80";
	/**
	 * Container-side port that the WS role publishes when SysContainerLockedDown is "1", in place
	 * of DefaultISCWebGatewayPort.
	 */
	static final String DefaultISCLockedDownWebGatewayPort = "52773";
	static final String DefaultISCInstallDir = "/usr/irissys";
	static final String DefaultISCScriptDir = "/dev/Cloud/ICM/";
	/**
	 * generateDockerCreateOptions passes ISC_INSTANCE_NAME only when the configured instance name
	 * differs from this value.
	 */
	static final String DefaultISCInstance = "IRIS";
	static final String DefaultISCNamespace = "IRISCLUSTER";
	static final String DefaultISCContainer = "iris";
	static final String DefaultWebGatewayUser = "CSPSystem";
	/**
	 * Also a case label in validateWebGateway, where it and FailOver are the only accepted
	 * AlternativeServers values.
	 */
	static final String DefaultAltServers = "LoadBalancing";
	static final String DefaultDataMountPoint = "/irissys/data";
	static final String DefaultWIJMountPoint = "/irissys/wij";
	static final String DefaultJournal1MountPoint = "/irissys/journal1";
	static final String DefaultJournal2MountPoint = "/irissys/journal2";
	static final String DefaultISCPasswordFile = "password.isc";
	static final int DefaultPasswordHashWorkFactor = 10000;
	static final String DefaultPasswordHashAlgorithm = "SHA512";
		
	static final Logger logger = LogManager.getLogger(IRIS.class);

	/**
	 * For INSTALL, RUN and UPGRADE it dispatches the configuration goals in the listed order, then
	 * runs IAM.postExecute and verify; START only waits for startup. Any other goal returns at
	 * once, so portal URLs are logged only after these goals. An exception from any dispatch
	 * propagates and skips every step after it.
	 */
	static void postExecute(Provision provision) 
		throws Exception {
		Settings settings = provision.settings;
		ArrayList<LinkedHashMap<String, String>> instances = provision.instances;
		
		switch (settings.goal) {
			
			case INSTALL:
			case RUN:
			case UPGRADE: {
				provision.dispatchCommand(Goal.WAIT_STARTED);
				provision.dispatchCommand(Goal.GET_CONFIGURED);
				provision.dispatchCommand(Goal.CONFIGURE_WEB_GATEWAY);
				provision.dispatchCommand(Goal.CONFIGURE_ODBC);
				provision.dispatchCommand(Goal.CONFIGURE_ACCESS);
				provision.dispatchCommand(Goal.CHANGE_WEBGATEWAY_PASSWORD);
				provision.dispatchCommand(Goal.VALIDATE_LICENSE);
				provision.dispatchCommand(Goal.INITIALIZE_SHARDS);
				provision.dispatchCommand(Goal.ASSIGN_SHARDS);
				provision.dispatchCommand(Goal.CONFIGURE_APP_SERVERS);
				provision.dispatchCommand(Goal.VERIFY_SHARDS);
				provision.dispatchCommand(Goal.REGISTER_SAM_SERVER);
				provision.dispatchCommand(Goal.REGISTER_SAM_CLIENT);
				provision.dispatchCommand(Goal.DELETE_CPF);
				provision.dispatchCommand(Goal.SET_CONFIGURED);
				IAM.postExecute(provision);
				verify(provision);
				break;
			}
			
			case START: {
				provision.dispatchCommand(Goal.WAIT_STARTED);
				break;
			}
			
			default: {
				return;
			}
			
		}
		
		// Announce portal URLs
		LinkedHashMap<String, String> shardMaster = Utils.findShardMaster(instances);
		if (shardMaster != null) {
			String host = null;
			String port = null;
			// With NoPWS the portal is reached through a WS instance rather than the shard master
			// itself. The nth full-kit instance is paired with the nth WS instance, so the shard
			// master's position among full-kit instances picks its gateway.
			if (Boolean.parseBoolean(provision.defaults.get("NoPWS"))) {
				ArrayList<LinkedHashMap<String, String>> irislist = new ArrayList<LinkedHashMap<String, String>>(instances.stream().filter(p -> Utils.isFullKit(p)).collect(Collectors.toList()));
				ArrayList<LinkedHashMap<String, String>> webgateways = new ArrayList<LinkedHashMap<String, String>>(instances.stream().filter(p -> p.get("Role").equals("WS")).collect(Collectors.toList()));
				int index = irislist.indexOf(shardMaster);
				LinkedHashMap<String, String> webgateway = webgateways.get(index);
				String[] applicationPaths = webgateway.getOrDefault("ApplicationPath", "").split(",");
				// Only announced when that gateway's comma-separated ApplicationPath list contains
				// /csp/sys; otherwise host stays null and nothing is logged.
				if (Arrays.asList(applicationPaths).contains("/csp/sys")) {
					host = Utils.publicHostname(webgateway);
					port = webgateway.get("WebGatewayPort");
				}
			} else {
				// Otherwise the URL is built from the load balancer found for the shard master,
				// with BastionDNSName and BastionWebServerPort handed to checkOverride ahead of
				// the plain hostname and WebServerPort.
				shardMaster = Utils.findLoadBalancer(instances, shardMaster);
				host = Utils.checkOverride(shardMaster.get("BastionDNSName"), Utils.publicHostname(shardMaster));
				port = Utils.checkOverride(shardMaster.get("BastionWebServerPort"), shardMaster.get("WebServerPort"));
			}
			if (host != null) {
				String url = "http://" + host + (port.equals("80") ? "" : ":" + port) + "/csp/sys/UtilHome.csp";
				logger.info("-> Management Portal available at: " + url);
			}
		}

		// Only the first SAM instance is announced, and its portal port 8080 is fixed here rather
		// than read from the map.
		LinkedHashMap<String, String> samNode = instances.stream().filter(p -> p.get("Role").equals("SAM")).findFirst().orElse(null);
		if (samNode != null) {
			String publicHost = Utils.publicHostname(samNode);
			logger.info("-> SAM Portal available at: http://" + publicHost + ":8080/api/sam/app/index.csp#/cluster/1");
		}
	}
	
	static void preStart(Provision provision) 
			throws Exception {
		provision.dispatchCommand(Goal.COPY_STARTUP_FILES);
	}

	static void postInstall(Provision provision) 
			throws Exception {
		provision.dispatchCommand(Goal.COPY_LICENSE);
	}
	
	/**
	 * Only CREATE, CONFIGURE_WEB_GATEWAY and CONFIGURE_ODBC produce options; every other goal gets
	 * an empty string.
	 */
	static String generateDockerOptions(Goal goal, Settings settings,
			ArrayList<LinkedHashMap<String, String>> instances, LinkedHashMap<String, String> instance) {
		switch (goal) {
			
			case CREATE: {
				return generateDockerCreateOptions(settings, instances, instance);
			}
			
			case CONFIGURE_WEB_GATEWAY:
			case CONFIGURE_ODBC: {
				return generateDockerExecOptions(goal, settings, instances, instance);
			}
			
			default: {
				return "" ;
			}
		}
	}

	/**
	 * The only option produced is --user root for CONFIGURE_ODBC on a full-kit role.
	 * CONFIGURE_WEB_GATEWAY also arrives here but falls to the default and returns an empty
	 * string.
	 */
	static String generateDockerExecOptions(Goal goal, Settings settings,
			ArrayList<LinkedHashMap<String, String>> instances, LinkedHashMap<String, String> instance) {
		String options = "";
		String role = instance.get("Role");
		switch (goal) {
			case CONFIGURE_ODBC: {
				if (Utils.isFullKit(role)) {
					options += " --user root";
				}
				break;
			}
			default: {
				break;
			}
		}
		return options;
	}
	
	/**
	 * Builds docker create options by concatenation, each fragment starting with a space. The
	 * overlay decides networking: weave publishes ports, host adds peer host entries. Role and
	 * mount points then add a capability, environment variables and volumes. Expects Role,
	 * ISCInstallDir and the four mount points to be set; populateDefaults supplies the mount
	 * points.
	 */
	static String generateDockerCreateOptions(Settings settings, 
			ArrayList<LinkedHashMap<String, String>> instances, LinkedHashMap<String, String> instance) {
		String options = "";
		String role = instance.get("Role");
		switch (settings.overlay) {
			
			// Publish relevant ports.
			case "weave": {
				String iscAgentPort = instance.get("ISCAgentPort");
				// Full-kit roles publish each port under the same number inside and outside the
				// container, and the ISCAgent port only when mirroring.
				if (Utils.isFullKit(role, true)) {
					String webServerPort = instance.get("WebServerPort");
					String superServerPort = instance.get("SuperServerPort");
					String licenseServerPort = instance.get("LicenseServerPort");
					options += " --publish=" + superServerPort + ":" + superServerPort;
					options += " --publish=" + licenseServerPort + ":" + licenseServerPort + "/udp";
					options += " --publish=" + webServerPort + ":" + webServerPort;
					if (settings.mirror) {
						options += " --publish=" + iscAgentPort + ":" + iscAgentPort;
					}
				} else {
					if (role.equals("AR")) {
						options += " --publish=" + iscAgentPort + ":" + iscAgentPort;
					} else if (role.equals("WS")) {
						// The WS container port is 80 by default, 52773 when locked down, else
						// WebServerPort for NonRoot; the lock-down test wins over NonRoot. For
						// example, WebGatewayPort 8080 with SysContainerLockedDown "1" gives
						// --publish=8080:52773.
						String internalPort = DefaultISCWebGatewayPort;
						if (instance.getOrDefault("SysContainerLockedDown", "0").equals("1")) {
							internalPort = DefaultISCLockedDownWebGatewayPort;
						} else if (Boolean.parseBoolean(instance.get("NonRoot"))) {
							internalPort = instance.get("WebServerPort");
						}
						options += " --publish=" + instance.get("WebGatewayPort") + ":" + internalPort;
					}
				}
				break;
			}
			
			// Add all instances (instance names must be hostnames!) as known hosts.
			case "host":
				// Peers without docker are skipped, and no entry is added for a peer whose public
				// hostname is already its IP address.
				for (LinkedHashMap<String, String> peer : instances) {
					if (!Utils.hasDocker(peer)) {
						continue;
					}
					String peerName = Utils.publicHostname(peer);
					String peerIP = peer.get("IPAddress");
					if (!peerName.equals(peerIP)) {
						options += " --add-host=" + peerName + ":" + peerIP;
					}
				}
				if (role.equals("SAM")) {
					// SAM services resolve to this instance's address
					String host = Utils.ipAddress(instance);
					options += " --add-host=prometheus:" + host;
					options += " --add-host=grafana:" + host;
					options += " --add-host=nginx:" + host;
					options += " --add-host=alertmanager:" + host;
				}
				break;	
				
			default:
				break;					
		}
		
		// AR containers get the SYS_ADMIN capability whatever the overlay.
		if (role.equals("AR")) {
			options += " --cap-add SYS_ADMIN";
		}
		
		// Points the WS gateway at CSP.ini and CSP.conf under the ICM home returned by
		// Utils.getICMhome; containerless runs skip this.
		if (role.equals("WS") && !settings.containerless) {
			options += " --env ISC_CSP_INI_FILE=" + Utils.getICMhome(settings, instance) + "csp/CSP.ini";
			options += " --env ISC_CSP_CONF_FILE=" + Utils.getICMhome(settings, instance) + "csp/CSP.conf";
		}
		
		// Mount ICM home from host
		String icmHomeHost = Utils.getICMhome(true, instance);
		String icmHomeContainer = Utils.getICMhome(false, instance);
		options += " --volume=" + icmHomeHost + ":" + icmHomeContainer;
		options += " --restart=unless-stopped";

		// Mount data, WIJ and journal directories from host unless they lie inside the install directory
		String dataMountPoint = instance.get("DataMountPoint");
		String iscInstallDir = instance.get("ISCInstallDir");
		// This is a plain string-prefix test. With ISCInstallDir /usr/irissys, a DataMountPoint of
		// /usr/irissys/data adds no volume, while the default /irissys/data is mounted at the same
		// path.
		if (!dataMountPoint.startsWith(iscInstallDir)) {
			if (role.equals("SAM")) {
				// SAM keeps its data under /dur and its configuration under /config
				options += " --volume=" + dataMountPoint + ":/dur";
				options += " --volume=" + dataMountPoint + "/SAM:/config";
			} else {
				options += " --volume=" + dataMountPoint + ":" + dataMountPoint;
			}
		}
		String wijMountPoint = instance.get("WIJMountPoint");
		if (!wijMountPoint.startsWith(iscInstallDir)) {
			options += " --volume=" + wijMountPoint + ":" + wijMountPoint;
		}
		String journal1MountPoint = instance.get("Journal1MountPoint");
		if (!journal1MountPoint.startsWith(iscInstallDir)) {
			options += " --volume=" + journal1MountPoint + ":" + journal1MountPoint;
		}
		String journal2MountPoint = instance.get("Journal2MountPoint");
		if (!journal2MountPoint.startsWith(iscInstallDir)) {
			options += " --volume=" + journal2MountPoint + ":" + journal2MountPoint;
		}
		
		// Specify instance name for containers and set data directory _if cloning_
		if (!settings.iscInstance.equals(IRIS.DefaultISCInstance)) {
			options += " --env ISC_INSTANCE_NAME=" + settings.iscInstance;
		}
		// Unless SkipCloning is true, the data directory comes from getDataDir, for example
		// /irissys/data/IRIS, or /dur/iconfig for SAM.
		if (!Boolean.parseBoolean(instance.get("SkipCloning"))) {
			String iscDataDir = getDataDir(instance, settings);
			options += " --env ISC_DATA_DIRECTORY=" + iscDataDir;
		}
		
		// Uses the container-side ICM home, since this environment variable is read inside the
		// container.
		String remoteCPF = icmHomeContainer + "cpf/icm.cpf";
		options += " --env ISC_CPF_MERGE_FILE=" + remoteCPF;
		
		return options;
	}
	
	/**
	 * Builds the argument string for the container's own command, chosen by role. AR gets the
	 * START_ISCAGENT command wrapped in single quotes; outside containerless mode that is ' -p
	 * 2188', giving " ' -p 2188'". WS gets --server with its MachineName. SAM gets --check-caps
	 * false and a key only when LicenseKey is non-empty. Other roles get instance, log and key
	 * arguments, plus ' --ISCAgentPort 2188' when mirroring and the role can mirror.
	 */
	static String generateContainerOptions(Settings settings,
			ArrayList<LinkedHashMap<String, String>> instances, LinkedHashMap<String, String> instance) throws Exception {
		String options = "";
		String role = instance.get("Role");
		if (role.equals("AR")) {
			options += " '";
			options += generateCommand(Goal.START_ISCAGENT, settings, instances, instance);
			options += "'";
		} else if (role.equals("WS")) {
			String machineName = instance.get("MachineName");
			options += " --server " + machineName + " --verbose";	
		} else if (role.equals("SAM")) {
			// Skip capability check
			options += " --check-caps false";
			
			String licenseKey = instance.get("LicenseKey");
			if (licenseKey != null && !licenseKey.isEmpty()) {
				String icmHome = Utils.getICMhome(settings, instance);
				options += " --key " + icmHome + "/license/" + licenseKey;
			}
		} else {
			// Specify instance as we are running in containers
			options += " --instance " + settings.iscInstance;
			// Log file in data directory
			options += " --log " + getDataDir(instance, settings) + "/mgr/messages.log";
			// License key in ICM home
			String licenseKey = instance.get("LicenseKey");
			String icmHome = Utils.getICMhome(settings, instance);
			options += " --key " + icmHome + "/license/"+ licenseKey;
			
			// If mirroring, also launch the ISCAgent
			boolean canMirror = Utils.canMirror(role);
			if (settings.mirror && canMirror) {
				options += generateCommand(Goal.START_ISCAGENT, settings, instances, instance); 
			}
		}
		return options;
	}

	/**
	 * Returns the shell command for one goal on one instance, or throws ICMException for goals it
	 * does not handle. The result starts as "true", a shell no-op, and stays so when no branch
	 * applies. Examples are a WS whose HostOS is none of ubuntu, sles, rhel or centos for START or
	 * STOP, and UNINSTALL on an AR. PS returns null for roles other than full kit, WS and AR.
	 */
	static String generateCommand(Goal goal, Settings settings,
			ArrayList<LinkedHashMap<String, String>> instances, LinkedHashMap<String, String> instance) 
				throws Exception {

		String command = "true";

		boolean nonRoot = Boolean.parseBoolean(instance.get("NonRoot"));

		String icmHome = Utils.getICMhome(settings, instance);
		
		// Set up paths for container, container via ssh, and non-containerized ISCAgent
		String iscInstallDir = instance.get("ISCInstallDir");
		
		String iscPkgDir = " ISC_PACKAGE_INSTALLDIR=" + iscInstallDir;
		
		// ISCScriptDir is appended straight onto the install directory, so the default gives
		// /usr/irissys/dev/Cloud/ICM/ and the script names below are appended after its trailing
		// slash.
		String iscScriptDir = iscInstallDir + instance.get("ISCScriptDir");
		
		// Agent scripts are taken from the install directory for NonRoot installs and from
		// /usr/local/etc/irissys otherwise.
		String iscBinDir = (nonRoot) ? iscInstallDir : "/usr/local/etc/irissys";
		
		String role = instance.get("Role");

		// Prepend sudo for non-containerized host
		String sudo = (settings.containerless) ? "sudo " : "";
		
		// Define ICM properties for nonroot installs and containers
		
		String iscInstanceName = " ISC_PACKAGE_INSTANCENAME=" + settings.iscInstance;

		boolean skipCloning = Boolean.parseBoolean(instance.get("SkipCloning"));
		
		// Empty with SkipCloning, so no data directory is passed in that case.
		String iscDataDir = (skipCloning) ? "" : " ISC_DATA_DIRECTORY=" + getDataDir(instance, settings);
		
		String iscDeltas = " ISC_CPF_MERGE_FILE=" + icmHome + "cpf/icm.cpf";

		// For NonRoot with the default install directory, prefix becomes "PATH=$PATH:/usr/irissys
		// IRISSYS=/usr/irissys"; otherwise prefix is just sudo, which is empty unless
		// containerless.
		String iscSysDir = (nonRoot) ? " IRISSYS=" + iscInstallDir : "";
		
		// For non-root installs, add the install directory to the path so that
		// the iris script etc. can be called directly, and set IRISSYS.
		String prefix = (nonRoot) ? "PATH=$PATH:" + iscInstallDir + iscSysDir : sudo;
		
		// Define pertinent environment variables when running on the host
		String env = (settings.containerless) ? prefix + iscPkgDir + iscInstanceName
				+ iscDataDir + iscDeltas + " " : "";
		
		String hostOS = instance.get("HostOS");
		
		String iscCSPINI = " ISC_CSP_INI_FILE=" + Utils.getICMhome(settings, instance) + "csp/CSP.ini";

		String iscCSPCONF = " ISC_CSP_CONF_FILE=" + Utils.getICMhome(settings, instance) + "csp/CSP.conf";
		
		// Generate appropriate commands
		boolean isFullKit = Utils.isFullKit(instance);
		// Most goals start with env, which is empty unless containerless. For a containerless root
		// install of IRIS it reads "sudo  ISC_PACKAGE_INSTALLDIR=/usr/irissys
		// ISC_PACKAGE_INSTANCENAME=IRIS ISC_DATA_DIRECTORY=/irissys/data/IRIS
		// ISC_CPF_MERGE_FILE=<icmHome>cpf/icm.cpf " followed by the goal's command.
		switch (goal) {
			
			case START: {
				// A NonRoot WS is started with iris start like a full kit; a root WS instead
				// starts the host's web server service, chosen by HostOS.
				if (isFullKit || (nonRoot && role.equals("WS"))) {
					command = env + " iris start " + settings.iscInstance;
				} else if (role.equals("WS")) {
					if (hostOS.equals("ubuntu") || hostOS.equals("sles")) {
						command = sudo + "service apache2 start";
					} else if (hostOS.equals("rhel") || hostOS.equals("centos")) {
						command = sudo + "httpd -k start";
					}
				} else if (role.equals("AR")) {
					// Root installs append " true" to the agent start and stop scripts; NonRoot
					// installs pass no extra argument.
					command = env + iscBinDir + "/startISCAgent.sh " + instance.get("ISCAgentPort");
					command += (nonRoot) ? "" : " true";
				}
				break;
			}
			
			case INSTALL: {
				// Three installers are used. AR runs agentinstall, root WS runs installCSP.sh with
				// the CSP file locations, and all other cases run irisinstall_silent with
				// unattended settings. Paths under ICM/kit are relative to the working directory
				// of the command.
				if (role.equals("AR")) {
					command = prefix;
					command += " ISC_PACKAGE_MODE=unattended";
					command += " ICM/kit/agentinstall quiet 2>&1";
				} else if (!nonRoot && (role.equals("WS"))) {
					command = env;
					command += iscCSPINI;
					command += iscCSPCONF;
					command += " ICM/installCSP.sh ICM/kit/";
				} else {
					// Escape $ in the password
					String iscPassword = settings.iscPassword.replace("$","\\\\\\\\044");
					command = prefix;
					command += iscInstanceName;
					command += iscPkgDir;
					command += " ISC_PACKAGE_STARTIRIS=Y";
					command += " ISC_PACKAGE_UNICODE=Y";
					command += " ISC_PACKAGE_INITIAL_SECURITY=Normal";
					command += " ISC_PACKAGE_USER_PASSWORD=" + iscPassword;
					command += " ISC_PACKAGE_MODE=unattended";
					if (Boolean.parseBoolean(instance.get("NoPWS"))) {
						// Tell the installer not to configure a web server
						command += " ISC_PACKAGE_WEB_CONFIGURE=N";
					}
					command += " ICM/kit/irisinstall_silent 2>&1";
				}
				break;
			}
			
			case CONFIGURE_WEB_GATEWAY: {
				// Change the web gateway password
				command = env + iscScriptDir + "changePasswordCSP.sh '" + settings.iscPassword + "'";
				break;
			}
			
			case CONFIGURE_ODBC: {
				String port = instance.get("SuperServerPort");
				// bash -c runs the ODBC script with the SuperServer port and the single-quoted
				// password as its arguments.
				command = env + "bash -c \"" + iscScriptDir + "configODBC.sh " + port + " '" + settings.iscPassword + "'\"";
				break;
			}

			case WAIT_STARTED: {
				String jobTimeout = instance.get("JobTimeout");
				// SAM waits with waitISC.sh and no arguments; other roles pass the instance name
				// and JobTimeout as --maxWait.
				if (role.equals("SAM")) {
					command = env + iscScriptDir + "waitISC.sh";
				} else {
					command = env + iscScriptDir + "waitReady.sh"; 
					command += " --instance " + settings.iscInstance;
					command += " --maxWait " + jobTimeout;
				}
				break;
			}
			
			case START_ISCAGENT: {
				// Containerless runs the agent start script directly. In containers only the port
				// argument is returned, -p for AR and --ISCAgentPort for others, for
				// generateContainerOptions to append.
				if (settings.containerless) {
					command = env + iscBinDir + "/startISCAgent.sh " + instance.get("ISCAgentPort");
					command += (nonRoot) ? "" : " true";
				} else if (role.equals("AR")) {
					command = env + " -p " + instance.get("ISCAgentPort");
				} else {
					command = env + " --ISCAgentPort " + instance.get("ISCAgentPort");
				}
				break;
			}

			case STOP_ISCAGENT: {
				command = env + iscBinDir + "/stopISCAgent.sh";
				command += (nonRoot) ? "" : " true";
				break;
			}
			
			// TERMINAL and SQL_SHELL append settings.command, when non-empty, after the namespace
			// given with -U.
			case TERMINAL: {
				command = env + "iris session " + settings.iscInstance + " -U " + settings.namespace;
				if (settings.command!=null && !settings.command.isEmpty()) {
					command += " " + settings.command;
				}
				break;
			}
			
			case SQL_SHELL: {
				command = env + "iris sql " + settings.iscInstance + " -U " + settings.namespace;
				if (settings.command!=null && !settings.command.isEmpty()) {
					command += " " + settings.command;
				}
				break;			
			}
			
			case ISCOS: {
				// Halt is appended after two spaces so the session ends once the command has run.
				// The text is then piped into iris session through echo -e.
				command = settings.command + "  Halt";
				command = "/bin/echo -e '" + command + "' | " + prefix + " iris session " + settings.iscInstance + 
					" -U " + settings.namespace;
				// Containerless escaping turns $ into four backslashes plus 044, a double quote
				// into three backslashes plus the quote, and each parenthesis into three
				// backslashes plus the parenthesis.
				if (settings.containerless) {
					// Must escape dollar signs, quotes, and parentheses
					command = command.replace("$", "\\\\\\\\044");
					command = command.replace("\"", "\\\\\\\"");
					command = command.replace("(", "\\\\\\(");
					command = command.replace(")", "\\\\\\)");
				} else {
					// Must escape dollar signs, backslash, quotes, and newline
					command = command.replace("$", "\\044");
					command = command.replace("\\", "\\\\");
					command = command.replace("\"", "\\\"");
					command = command.replace("\n", "\\n");
					// Run under a pseudo-tty
					command = Utils.pseudoTTY(command);
				} 
				break;
			}

			case STOP: {
				// STOP follows the same role split as START: full kit or NonRoot WS stops quietly
				// through iris, a root WS stops its web server service, and AR runs the stop
				// script.
				if (isFullKit || (nonRoot && role.equals("WS"))) {
					command = env + "iris stop " + settings.iscInstance + " quietly";
				} else if (role.equals("WS")) {
					if (hostOS.equals("ubuntu") || hostOS.equals("sles")) {
						command = sudo + "service apache2 stop";
					} else if (hostOS.equals("rhel") || hostOS.equals("centos")) {
						command = sudo + "httpd -k stop";
					}
				} else if (role.equals("AR")) {
					command = env + iscBinDir + "/stopISCAgent.sh";
					command += (nonRoot) ? "" : " true";
				}
				break;
			}

			case PS: {
				if (isFullKit || (nonRoot && role.equals("WS"))) {
					// Prints the iris qlist output with errors discarded, or "missing" when the
					// command fails.
					command = env + "iris qlist " + settings.iscInstance + " 2> /dev/null || echo missing";
				} else if (role.equals("AR")) {
					// Prints running=yes or running=no, then version=. When ISCAgent -v fails, the
					// fallback echo "1 2 3 missing" is cut to its fourth space-separated field,
					// giving version=missing.
					command = "ps -e|grep ISCAgent>/dev/null&&echo running=yes||echo running=no"; 
					command += "  && echo version=$(LD_LIBRARY_PATH=" + iscBinDir + " " + iscBinDir + 
							"/ISCAgent -v 2> /dev/null || echo 1 2 3 missing | cut -d\" \" -f4)";
				} else if (role.equals("WS")) {
					String pidFile = "";
					if (hostOS==null || hostOS.isEmpty()) {
						command = "echo missing";
					} else if (hostOS.equals("ubuntu")) {
						pidFile = "/run/apache2/apache2.pid";
					} else if (hostOS.equals("rhel") || hostOS.equals("centos")) {
						pidFile = "/run/httpd/httpd.pid";
					} else if (hostOS.equals("sles")) {
						pidFile = "/run/httpd.pid";
					}
					// Report web gateway version and whether the web server process is running
					command = "echo version=$(cat /opt/webgateway/buildver 2> /dev/null || echo missing) && echo running=$(sudo test -e " + pidFile + " && echo yes || echo no)"; 
				} else {
					command = null;
				}
				break;
			}
			
			case UNINSTALL: {
				if (isFullKit || (nonRoot && role.equals("WS"))) {
					command = env;
					command += " iris delete " + settings.iscInstance;
				}
				break;
			}			
			
			default: {
				// Reached for every goal not listed above.
				throw new ICMException("Not an CyvoDex IRIS-specific goal: '" + goal.toString().toLowerCase() + "'");
			}
			
		}
		
		return command;
	}

	// Output is member: { LicenseID, LicenseServer (primary), LicenseServer (backup) }.
	/* 		Rules for String format:
	 * 	- if Machine is not a license server, use private hostname of the license server
	 * 	- if Machine is the license server, use LocalHostname in containerless, localhost on host overlay,
	 * 	  and append the license directory
	 */
	static String[] generateLicenseConfig(Settings settings, 
			ArrayList<LinkedHashMap<String, String>> instances, LinkedHashMap<String, String> instance) 
				throws Exception {
		
		// The shard master acts as the primary license server and must be present among the
		// instances.
		LinkedHashMap<String, String> shardMaster = Utils.findShardMaster(instances);

		String licenseDir = instance.get("LicenseDir");
		String licenseKey = instance.get("LicenseKey");

		// Path to the local license, in order to compute the license id
		File licenseKeyFile = new File(licenseDir, licenseKey);
	
		// The ID is read from the key file on the machine running this code. licenseDir is then
		// reassigned to the license directory under ICM home, which only the server strings use.
		String licenseId = getLicenseID(licenseKeyFile);
		
		// Directory containing license key under ICM home
		String icmHome = Utils.getICMhome(settings, instance);
		licenseDir = icmHome + "license/";

		// String containing <hostname>,<port>(,<licenseDir>)?
		String licenseHost = Utils.privateHostname(shardMaster, settings.iscContainer, settings);
		// Map equality compares contents, so this is true when the instance holds the same entries
		// as the shard master.
		if (shardMaster.equals(instance)) {
			if (settings.containerless) {
				licenseHost = instance.get("LocalHostname");
			} else {
				if (settings.overlay.equals("host")) {
					licenseHost = "localhost";
				}
			}
		}
		String licensePort = shardMaster.get("LicenseServerPort");
		// A non-master instance gets "<private host>,4002" with the default port; the master on
		// host overlay gets "localhost,4002,<icmHome>license/".
		String licenseServerPrimary = licenseHost + "," + licensePort;
		if (shardMaster.equals(instance)) {
			licenseServerPrimary += "," + licenseDir;
		}

		// The literal string "null", not a null reference, marks a missing backup.
		String licenseServerBackup = "null";
		// The backup license server follows the same host and directory rules as the primary.
		shardMaster = Utils.findShardMasterBackup(instances);
		if (shardMaster != null) {
			licenseHost = Utils.privateHostname(shardMaster, settings.iscContainer, settings);
			if (shardMaster.equals(instance)) {
				if (settings.containerless) {
					licenseHost = instance.get("LocalHostname");
				} else {
					if (settings.overlay.equals("host")) {
						licenseHost = "localhost";
					}
				}
			}
			licensePort = shardMaster.get("LicenseServerPort");
			licenseServerBackup = licenseHost + "," + licensePort;
			if (shardMaster.equals(instance)) {
				licenseServerBackup += "," + licenseDir;
			}
		}

		String[] licenseConfig = new String[] { licenseId, licenseServerPrimary, licenseServerBackup };
		
		return licenseConfig;
	
	}
	
	/**
	 * Runs only for commands aimed at settings.iscContainer and for goals other than the listed
	 * housekeeping ones. When a LicenseKey is given, every regular file in LicenseDir must end in
	 * .key and carry a distinct LicenseID, and one must be named exactly LicenseKey. Throws
	 * ICMException on the first violation.
	 */
	static void validateLicense(Settings settings, LinkedHashMap<String, String> map, File file) throws Exception {
		
		// Skip unless the command targets the CyvoDex IRIS container
		if (!settings.container.equals(settings.iscContainer)) {
			return;
		}
		
		// Goals that don't need a license
		switch (settings.goal) {
			case INVENTORY:
			case PS:
			case PULL:
			case SCP:
			case SSH:
			case UNINSTALL:
			case UNPROVISION: {
				return;
			}
			default: {
				break;
			}
		}
		
		String role = map.get("Role");
		String licenseKey = map.get("LicenseKey");

		// Before doing anything, validate license if provided
		boolean haveLicense = licenseKey!=null && !licenseKey.isEmpty();
		if (haveLicense) {
			
			// Specified license requires license of the same name in LicenseDir
			String licenseDir = map.get("LicenseDir");
			if (licenseDir==null || licenseDir.isEmpty()) {
				throw new ICMException("Error: License key provided, but \"LicenseDir\" not found");
			}
			
			// LicenseDir must have a trailing slash
			if (!licenseDir.trim().endsWith("/")) {
				throw new ICMException("Error: Value for 'LicenseDir' in file " + file + " requires a trailing slash");
			}
			
			File licenseKeyDir = new File(licenseDir);
			if (!licenseKeyDir.isDirectory()) {
				throw new ICMException("Error: License directory not found: " + licenseDir);
			}
			
			boolean foundLicense = false;
			HashMap<String, File> licenseIds = new HashMap<String, File>();
			// Subdirectories are skipped, and every file is read for its ID even after the named
			// key is found. A misnamed or duplicate key anywhere in the directory therefore fails
			// validation.
			for (File key : licenseKeyDir.listFiles()) {
				if (key.isFile()) {
					if (!key.getName().endsWith(".key")) {
						throw new ICMException("Error: License key must end with '.key' (got '" + key + "')");
					}
					
					String licenseId = IRIS.getLicenseID(key);
					
					if (licenseIds.containsKey(licenseId)) {
						File otherKey = licenseIds.get(licenseId);
						throw new ICMException("Error: Duplicate license ID '" + licenseId + "' found in files " + key + " and " + otherKey);
					}
					licenseIds.put(licenseId, key);
					
					foundLicense |= key.getName().equals(licenseKey);
				}
			}
			
			if (!foundLicense) {
				throw new ICMException("Error: CyvoDex IRIS license not found: " + licenseDir + licenseKey);
			}
		}

		// Check that a license is given where needed and ignored elsewhere
		boolean nonRoot = Boolean.parseBoolean(map.get("NonRoot"));
		// Full kits and NonRoot WS need a key. A key on any other role is only logged, except SAM,
		// which takes one silently; a missing key where one is needed throws.
		boolean needLicense = Utils.isFullKit(role) || (nonRoot && role.equals("WS"));
		if (haveLicense && !needLicense && !role.equals("SAM")) {
			logger.info("CyvoDex IRIS license provided for role '" + role + "'; ignoring");
		} else if (!haveLicense && needLicense) {
			throw new ICMException("Error: CyvoDex IRIS license required for role '" + role + 
					"', but \"LicenseKey\" not found");
		}
		
	}

	// Read the LicenseID value from a license key file
	static String getLicenseID(File licenseKeyFile) throws Exception {
		// Only the first line starting with LicenseID= counts, and its remainder is trimmed, so
		// "LicenseID= ABC " gives "ABC".
		String licenseVar = "LicenseID=";
		String licenseId = null;
		Scanner scanner = new Scanner(licenseKeyFile);
		try {
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (line.startsWith(licenseVar)){
					licenseId = line.substring(licenseVar.length());
					break;
				}
			}
		} finally {
			scanner.close();
		}
		if (licenseId==null || licenseId.isEmpty()) {
			throw new ICMException("Error: Unable to find License ID in file " + licenseKeyFile);
		}
		return licenseId.trim();
	}

	/**
	 * Only WS maps are checked. AlternativeServers must be present and equal to LoadBalancing or
	 * FailOver. Each comma-separated ApplicationPath must not end in a slash and must not be
	 * exactly /csp, so "/app,/api/" fails on /api/.
	 */
	static void validateWebGateway(Settings settings, LinkedHashMap<String, String> map, File file) throws Exception {
		
		String role = map.get("Role");
		
		if (role.equals("WS")) {
			Utils.requireKey(settings, map, "AlternativeServers", file);
			String altServers = map.get("AlternativeServers");
			switch (altServers) {
				case IRIS.DefaultAltServers:
				case "FailOver": {
					if (map.containsKey("ApplicationPath")) {
						String[] applicationPaths = map.get("ApplicationPath").split(",");
						for (String applicationPath : applicationPaths) {
							if (applicationPath.endsWith("/")) {
								throw new ICMException("Application path has trailing slash: " + applicationPath);  	
							} else if (applicationPath.equals("/csp")) {
								throw new ICMException("Application path is reserved: " + applicationPath);  	
							}
						}
					}
					break;
				}
				default: {
					throw new ICMException("Unrecognized value for AlternativeServers: '" + altServers + "'");
				}
			}
				
		}
		
	}
	
	// Possible irissession errors
	static final String[] irissessionErrors = new String[]{
		"<UNKNOWN ERROR>",
		"<MAXNUMBER>",
		"<SELECT>",
		"<SYNTAX>",
		"<LABELREDEF>",
		"<MAXSTRING>",
		"<FUNCTION>",
		"<INTERRUPT>",
		"<NOLINE>",
		"<UNDEFINED>",
		"<SYSTEM>",
		"<EDITED>",
		"<COMMAND>",
		"<MAXARRAY>",
		"<NAME>",
		"<STORE>",
		"<SUBSCRIPT>",
		"<NOROUTINE>",
		"<DIVIDE>",
		"<SWIZZLE FAIL>",
		"<FRAMESTACK>",
		"<UNIMPLEMENTED>",
		"<STACK>",
		"<STRINGSTACK>",
		"<TIME ZONE>",
		"<REGULAR EXPRESSION>",
		"<DATABASE>",
		"<FILEFULL>",
		"<NAKED>",
		"<ROUTINELOAD>",
		"<PROTECT>",
		"<SYSTEM>",
		"<NOTOPEN>",
		"<TERMINATOR>",
		"<DISKHARD>",
		"<BLOCKNUMBER>",
		"<NAME>",
		"<NOJOB>",
		"<READ>",
		"<WRITE>",
		"<ENDOFFILE>",
		"<PARAMETER>",
		"<NETWORK>",
		"<RECOMPILE>",
		"<NO MAILBOX>",
		"<CP NOT STARTED>",
		"<WRITE DEMON FAILED>",
		"<GARBAGE COLLECTOR FAILED>",
		"<MAGTAPE>",
		"<WAIT FOR CLEANUP>",
		"<TOO MANY USERS>",
		"<LOGIN INHIBITED>",
		"<HALTED>",
		"<NOT PRIMARY VOLUME>",
		"<CORRUPT VOLUME SET>",
		"<DATABASE MAP LABEL>",
		"<VOLUME SET ALREADY CREATED>",
		"<VOLUME IS NOT FORMATTED>",
		"<CONFLICTING BLOCK NUMBERS>",
		"<COLLATION NOT SUPPORTED>",
		"<ZTRAP>",
		"<NODEV>",
		"<LANGUAGE MISMATCH>",
		"<DIRECTORY>",
		"<NOSYS>",
		"<BADIMPLICIT>",
		"<NETGLOREF>",
		"<NETFORMAT>",
		"<DSCON>",
		"<NETVERSION>",
		"<NETJOBMAX>",
		"<NETRETRY>",
		"<NAMEADD>",
		"<JOBLOCK>",
		"<NETLOCK>",
		"<ILLEGAL VALUE>",
		"<TOOMANYFILES>",
		"<CLUSTERFAIL>",
		"<LIST>",
		"<NAMESPACE>",
		"<MAXSCOPE>",
		"<COMMITFAIL>",
		"<ROLLFAIL>",
		"<NETSRVFAIL>",
		"<COLLATEMISMATCH>",
		"<SLMSPAN>",
		"<WIDE CHAR>",
		"<SYNTAX>",
		"<FUNCTION>",
		"<ILLEGAL VALUE>",
		"<UNDEFINED>",
		"<SYNTAX>",
		"<SYNTAX>",
		"<PARAMETER>",
		"<NOLINE>",
		"<LINELEVEL>",
		"<UNDEFINED>",
		"<COMMAND>",
		"<COMMAND>",
		"<SYNTAX>",
		"<COMMAND>",
		"<PARAMETER>",
		"<DUPLICATEARG>",
		"<GLODEFCHANGE>",
		"<NOJOB>",
		"<COLLATECHANGE>",
		"<NAMESPACE>",
		"<NORESTART>",
		"<COMMAND>",
		"<COLLATEMISMATCH>",
		"<MNEMONICSPACE>",
		"<NOLINE>",
		"<ROUDEFCHANGE>",
		"<MNEMONICSPACE>",
		"<MNEMONICSPACE>",
		"<SYNTAX>",
		"<SUBSCRIPT>",
		"<FUNCTION>",
		"<SYNTAX>",
		"<INVTRANSLOCK>",
		"<INVTRANSQUIT>",
		"<ILLEGAL VALUE>",
		"<COMMAND>",
		"<COMMAND>",
		"<PARAMETER>",
		"<ECODETRAP>",
		"<LOCKLOST>",
		"<NETWORK DATA UPDATE FAILED>",
		"<TRANSLOST>",
		"<ZOLE>",
		"<LICENSE LIMIT EXCEEDED>",
		"<LICENSE SERVER UNAVAILABLE>",
		"<NLS TABLE>",
		"<TRANSLATE>",
		"<NULL VALUE>",
		"<LIST>",
		"<LIST>",
		"<VALUE OUT OF RANGE>",
		"<RANGE>",
		"<DOMAINSPACERETRY>",
		"<CLIENT-SERVER MISMATCH>",
		"<STRMISMATCH>",
		"<INVALID CLASS>",
		"<INTERNAL OBJECT ERROR>",
		"<INVALID OREF>",
		"<METHOD DOES NOT EXIST>",
		"<PROPERTY DOES NOT EXIST>",
		"<CLASS DOES NOT EXIST>",
		"<CLASS DESCRIPTOR>",
		"<CLASS COMPILING>",
		"<CLASS RECOMPILED>",
		"<INSUFFICIENT CLASS MEMORY>",
		"<TOO MANY USERS OF CLASS>",
		"<TOO MANY OREFS>",
		"<CANNOT GET THIS PROPERTY>",
		"<CANNOT SET THIS PROPERTY>",
		"<REMOTE CLASS RECOMPILED>",
		"<REMOTE CLASS EDITED>",
		"<CLASS EDITED>",
		"<NOROUTINE>",
		"<CLASS TOO BIG TO LOAD>",
		"<CLASS TOO BIG TO SAVE>",
		"<CORRUPT OBJECT>",
		"<DISCONNECT>",
		"<NO CURRENT OBJECT>",
		"<OUT OF $ZF HEAP SPACE>",
		"<TOO MANY CLASSES>",
		"<NETWORK DATA UPDATE FAILED - STRMISMATCH>",
		"<NETWORK DATA UPDATE FAILED - STRINGSTACK>",
		"<NETWORK DATA UPDATE FAILED - DIRECTORY>",
		"<NETWORK DATA UPDATE FAILED - DISKHARD>",
		"<NETWORK DATA UPDATE FAILED - DATABASE>",
		"<NETWORK DATA UPDATE FAILED - CLUSTERFAILED>",
		"<NETWORK DATA UPDATE FAILED - CLIENT-SERVER MISMATCH>",
		"<NETWORK DATA UPDATE FAILED - PROTECT>",
		"<NETWORK DATA UPDATE FAILED - BLOCKNUMBER>",
		"<NETWORK DATA UPDATE FAILED - FILEFULL>",
		"<NETWORK DATA UPDATE FAILED - MAXSTRING>",
		"<NETWORK DATA UPDATE FAILED - SUBSCRIPT>",
		"<NETWORK DATA UPDATE FAILED - SYSTEM>",
		"<NETWORK DATA UPDATE FAILED - WIDECHAR>",
		"<NETWORK DATA UPDATE FAILED - NETVERSION>",
		"<NETWORK DATA UPDATE FAILED - NETFORMAT>",
		"<NETWORK DATA UPDATE FAILED - NETGLOREF>",
		"<INVALID BIT STRING>",
		"<ROUTINE TOO BIG TO SAVE>",
		"<NO SOURCE>",
		"<STORE>",
		"<INVALID TYPE>",
		"<INVALID OREF>",
		"<INVALID ARGUMENT>",
		"<DYNAMIC LIBRARY LOAD>",
		"<Java VM not loaded>",
		"<PRIVATE PROPERTY>",
		"<PRIVATE METHOD>",
		"<Java Exception>",
		"<NETWORK UNLICENSED>",
		"<DDP JOB OVERFLOW>",
		"<SUBSCRIPT>",
		"<PROTECT>",
		"<LICENSE ALLOCATION EXCEEDED>",
		"<TRANSACTION LEVEL>",
		"<PROTECT>",
		"<PROTECT>",
		"<DSKFUL>",
		"<RESJOB>",
		"<ALARM>",
		"<TOO MANY LONG STRINGS>",
		"<EXTERNAL INTERRUPT>",
		"<UNIMPLEMENTED DOUBLE>",
		"<MV WRAPUP>",
		"<UNLICENSED>",
		"<PROTECT>",
		"<ARRAY DIMENSION>",
		"<THROW>",
		"<INVALID FILE VARIABLE>",
		"<INVALID SELECT LIST>",
		"<COMPLEX PATTERN>",
		"<CLASS PROPERTY>",
		"<MAX LOCKS>",
		"<LOCK TABLE FULL>",
		"<SERVER LOCK TABLE FULL>",
		"<MAX ROUTINES>",
		"<SHARED MEM HEAP>",
		"<MAXINCREMENT>",
		"<WRONG NAMESPACE>",
		"<_CALLBACK SYNTAX>",
		"<OBJECT DISPATCH>",
		"<COMMON MISMATCH>",
		"<ROUTINE LIMIT>",
		"<MAX $ZF STRING>",
		"<ROUTINE TOO COMPLEX>",
		"<INVALID GLOBAL REFERENCE>",
		"<TCPWRITE>",
		"<DIRECTORY>",
		"<METHOD NOT SUPPORTED>",
		"<MULTI NS NOT SUPPORTED>",
		"<TIMEOUT>",
		"<REMOTE EXECUTE INVALID READ>",
		"<REMOTE EXECUTE INVALID WRITE>",
		"<FIPS RESTRICT>",
		"<VECTOR>",
		"<NESTED TOO DEEP>",
	};

	/**
	 * Returns true when any line of the file at path starts with one of the irissessionErrors
	 * tags; a tag appearing later in a line does not count.
	 */
	static Boolean irissessionErrorOccurred(Path path) throws Exception {
		return irissessionErrorOccurred(path.toFile());	
	}
	
	/**
	 * Stops at the first matching line; the finally block closes the scanner on every exit,
	 * including that early return.
	 */
	private static Boolean irissessionErrorOccurred(File file) throws Exception {
		Scanner scanner = new Scanner(file);
		try {
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine(); 
				for (String irissessionError : irissessionErrors ) {
					if (line.startsWith(irissessionError)) {
						return true;
					}
				}
			}
		} finally {
			scanner.close();
		}
		return false;		
	}

	/**
	 * With SkipCloning the install directory serves as the data directory. Otherwise SAM uses
	 * /dur/iconfig, which lies under the /dur volume SAM mounts from DataMountPoint. Other roles
	 * use DataMountPoint plus the instance name, for example /irissys/data/IRIS.
	 */
	static String getDataDir(LinkedHashMap<String, String> instance, Settings settings) {
		String iscDataDir;
		boolean skipCloning = Boolean.parseBoolean(instance.get("SkipCloning"));
		if (skipCloning) {
			iscDataDir = instance.get("ISCInstallDir");
		} else {
			String role = instance.get("Role");
			if (role.equals("SAM")) {
				iscDataDir = "/dur/iconfig";
			} else {
				iscDataDir = instance.get("DataMountPoint") + "/" + settings.iscInstance;
			}
		}
		return iscDataDir;
	}
	
	/**
	 * A null password is not checked and passes, while a blank one throws. Otherwise it must match
	 * the instance's ISCPasswordRegex or, if that is unset or empty, the default of 3 to 128
	 * characters, so a 2-character password throws. The error message reports only the length.
	 */
	static void validatePassword(LinkedHashMap<String, String> instance, String password) {
		if (password==null) {
			return;
		}
		if (password.isEmpty()) {
			throw new ICMException("Error: CyvoDex IRIS password cannot be blank");
		}
		String regex = instance.get("ISCPasswordRegex");
		if (regex==null || regex.isEmpty()) {
			regex = IRIS.DefaultISCPasswordRegex;
		}
		if (!Utils.matchRegex(regex, password)) {
			throw new ICMException("Error: CyvoDex IRIS password length " + password.length()
					+ " (must match regex /" + regex + "/)");
		}
	}

	// Apply base defaults.
	static void populateDefaults(LinkedHashMap<String, String> map) {

		// putIfAbsent keeps any value already in the map, so these lines only fill gaps.
		map.putIfAbsent("SuperServerPort", IRIS.DefaultISCSuperServerPort);
		
		map.putIfAbsent("WebServerPort", IRIS.DefaultISCWebServerPort);
		
		map.putIfAbsent("ISCAgentPort", IRIS.DefaultISCAgentPort);

		map.putIfAbsent("LicenseServerPort", IRIS.DefaultISCLicenseServerPort);

		// WebServerPort is filled first because NonRoot copies it into WebGatewayPort, overwriting
		// any configured WebGatewayPort.
		boolean nonRoot = Boolean.parseBoolean(map.get("NonRoot"));
		if (nonRoot) {
			map.put("WebGatewayPort", map.get("WebServerPort"));
		} else {
			map.putIfAbsent("WebGatewayPort", IRIS.DefaultISCWebGatewayPort);
		}

		map.putIfAbsent("ISCScriptDir", IRIS.DefaultISCScriptDir);
		
		map.putIfAbsent("DataMountPoint", IRIS.DefaultDataMountPoint);
		
		map.putIfAbsent("WIJMountPoint", IRIS.DefaultWIJMountPoint);

		map.putIfAbsent("Journal1MountPoint", IRIS.DefaultJournal1MountPoint);
		
		map.putIfAbsent("Journal2MountPoint", IRIS.DefaultJournal2MountPoint);
	
		map.putIfAbsent("ISCUser", IRIS.DefaultISCUser);
		
		map.putIfAbsent("WebGatewayUser", IRIS.DefaultWebGatewayUser);

		map.putIfAbsent("AlternativeServers", IRIS.DefaultAltServers);
	}
	
	// Post-deployment verification.
	static void verify(Provision provision) throws Exception {
		
		Settings settings = provision.settings;
		ArrayList<LinkedHashMap<String, String>> instances = provision.instances;
		
		// Mirror status is only checked when mirroring. provision.ps runs first, and the loop then
		// reads Member and MirrorStatus from each instance map, defaulting to empty and unknown.
		if (settings.mirror) {
			provision.ps(false);
			for (LinkedHashMap<String, String> instance : instances) {
				if (!Utils.canMirror(instance)) {
					continue;
				}
				String machine = instance.get("MachineName");
				logger.info("Checking mirror status on " + machine + "...");
				String member = instance.getOrDefault("Member", "");
				String mirrorStatus = instance.getOrDefault("MirrorStatus", "unknown");
				
				
				// Mismatches only log a warning and never fail. Primary or backup members expect
				// PRIMARY or BACKUP, drasync members expect CONNECTED, and other member values are
				// not checked.
				switch (member) {
					case "primary":
					case "backup": {
						switch (mirrorStatus) {
							case "PRIMARY":
							case "BACKUP": {
								break;
							}
							default: {
								logger.warn("Warning: Mirror status of " + machine + " is " + mirrorStatus
										+ " (expected PRIMARY or BACKUP)");
								break;
							}
						}
						break;
					}
					case "drasync": {
						switch (mirrorStatus) {
							case "CONNECTED": {
								break;
							}
							default: {
								logger.warn("Warning: Mirror status of " + machine + " is " + mirrorStatus
										+ " (expected CONNECTED)");
								break;
							}
						}
						break;
					}
					default: {
						break;
					}
				}
				
				logger.info("...checked mirror status on " + machine);
			}
		}
		
		// Run a simple ObjectScript command to check that the instances respond
		settings.command = "w $zv";
		// These writes change the shared Settings, so later readers of provision.settings see the
		// w $zv command, non-interactive mode, empty options and the iscContainer target. The
		// ISCOS case of generateCommand builds its session input from settings.command.
		settings.interactive = false;
		settings.options = "";
		settings.container = settings.iscContainer;
		provision.dispatchCommand(Goal.ISCOS);

	}
	
}
