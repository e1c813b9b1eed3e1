/*
 * Installs an IAM service next to PostgreSQL on the first node flagged IAM, which must have role
 * CN; this happens only for the RUN goal. postExecute drives the steps by rewriting the shared
 * Provision.Settings fields that dispatchCommand and run read, then restores them.
 * generateDockerOptions and generateContainerOptions derive their output from settings.container,
 * so each container name must be set before they are called.
 */
package com.cyvodex.cloud.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IAM {
	/**
	 * These container names also serve as hostnames in the generated options (KONG_PG_HOST,
	 * --link, --add-host). They must stay compile-time constants because they appear in switch
	 * case labels.
	 */
	static final String DefaultPostgresContainer = "db";
	static final String DefaultPostgresImage = "postgres:latest";
	/**
	 * This is only a default: populateDefaults copies it into definitions that lack
	 * PostgresPassword, and generateDockerOptions reads the password from the instance.
	 */
	static final String DefaultPostgresPassword = "iam";
	static final String DefaultIAMContainer = "iam";
	static final Logger logger = LogManager.getLogger(IAM.class);

	static void postExecute(Provision provision) throws Exception {
		Provision.Settings settings = provision.settings;
		ArrayList<LinkedHashMap<String, String>> instances = provision.instances;
		switch (settings.goal) {
		case RUN:
			// Only the first node with IAM=true is used. If no node is flagged, nothing is
			// installed.
			LinkedHashMap<String, String> instance = instances.stream().filter(p -> Boolean.parseBoolean(p.get("IAM"))).findFirst().orElse(null);
			if (instance == null)
				return;

			String role = instance.get("Role");
			if (!role.equals("CN"))
				throw new ICMException("IAM can only be installed on 'CN' node (got '" + role + "')");

			// save settings
			String machine = settings.machine;
			String command = settings.command;
			String image = settings.image;
			String container = settings.container;
			String options = settings.options;

			// The order matters: the pgdata volume must exist before PostgreSQL mounts it, and
			// PostgreSQL must be up before the migrations and IAM containers point KONG_PG_HOST at
			// db.
			try {
				// create volume
				settings.machine = instance.get("MachineName");
				settings.command = "volume create --name pgdata";
				provision.dispatchCommand(Provision.Goal.DOCKER);

				// spin PostgreSQL container
				settings.image = instance.get("PostgresImage");
				settings.container = DefaultPostgresContainer;
				settings.options = generateDockerOptions(settings, instance, instances);
				settings.command = generateContainerOptions(settings);
				logger.info("Installing postgres on " + settings.machine + "...");
				provision.run("Up");
				logger.info("...installed postgres on " + settings.machine);

				// run migrations
				settings.image = instance.get("IAMImage");
				settings.container = DefaultIAMContainer + "-migrations";
				settings.options = generateDockerOptions(settings, instance, instances);
				settings.command = generateContainerOptions(settings);
				logger.info("Installing " + settings.container + " on " + settings.machine + "...");
				// The migrations container runs the one-shot bootstrap command, so it is passed
				// "Exited" where the long-running containers are passed "Up".
				provision.run("Exited");
				logger.info("...installed " + settings.container + " on " + settings.machine);

				// spin IAM container
				settings.container = DefaultIAMContainer;
				// The image and options from the migrations step are reused, because
				// generateDockerOptions produces identical options for both IAM container names;
				// only a restart policy is appended.
				settings.options += " --restart=unless-stopped";
				settings.command = generateContainerOptions(settings);
				logger.info("Installing " + settings.container + " on " + settings.machine + "...");
				provision.run("Up");
				logger.info("...installed " + settings.container + " on " + settings.machine);
			}

			// restore settings
			finally {
				// This runs even when a step throws, so later goals see the caller's settings
				// again.
				settings.machine = machine;
				settings.image = image;
				settings.container = container;
				settings.options = options;
				settings.command = command;
			}

			// This is reached only when every step succeeded.
			String host = Utils.publicHostname(instance);
			logger.info("-> IAM portal available at: http://" + host + ":8002/overview");
			return;
		default:
			return;
		}
	}

	/**
	 * Returns docker run options for the db, migrations or iam container named by
	 * settings.container, and throws ICMException for any other name.
	 */
	static String generateDockerOptions(Provision.Settings settings, LinkedHashMap<String, String> instance,
			ArrayList<LinkedHashMap<String, String>> instances) throws Exception {
		LinkedHashMap<String, String> master = Utils.findShardMaster(instances);
		String options = "";

		switch (settings.container) {
		case DefaultPostgresContainer:
			options = "--restart=unless-stopped -it -v pgdata:/var/lib/postgresql/data -e POSTGRES_DB=iam";
			options += " -e POSTGRES_USER=iam -e POSTGRES_PASSWORD=" + instance.get("PostgresPassword");
			options += " --health-cmd=\"pg_isready -U iam\" --health-interval=30s --health-timeout=30s --health-retries=3";
			break;
		case DefaultIAMContainer + "-migrations":
		case DefaultIAMContainer:
			String iamHost = Utils.publicHostname(instance);
			String port = master.get("WebServerPort");
			String irisHost = Utils.privateHostname(master, settings.iscContainer, settings);
			// The IRIS password is the MD5 of the instance's common base and is embedded in
			// ISC_IRIS_URL as user IAM's credentials.
			String password = Utils.md5Hash(Utils.makeCommonBase(instance));
			// In NoPWS mode the URL targets a WS gateway's IP and WebGatewayPort instead of the
			// shard master. Gateways are picked round-robin by node position: for example, index 3
			// with two WS nodes picks webgateways.get(1).
			if (Boolean.parseBoolean(instance.get("NoPWS"))) {
				ArrayList<LinkedHashMap<String, String>> webgateways = (ArrayList<LinkedHashMap<String, String>>) instances
						.clone();
				webgateways.removeIf(p -> !p.get("Role").equals("WS"));
				if (webgateways.size() <= 0)
					throw new ICMException("IAM requires at least one node of type WS in NoPWS mode");

				int index = instances.indexOf(instance);
				LinkedHashMap<String, String> webgateway = webgateways.get(index % webgateways.size());
				irisHost = Utils.ipAddress(webgateway);
				port = webgateway.get("WebGatewayPort");
			}
			options = " -e KONG_ADMIN_ACCESS_LOG=/dev/stdout -e KONG_ADMIN_ERROR_LOG=/dev/stderr";
			options += " -e KONG_PROXY_ACCESS_LOG=/dev/stdout -e KONG_PROXY_ERROR_LOG=/dev/stderr";
			options += " -e KONG_ADMIN_LISTEN=0.0.0.0:8001 -e KONG_DATABASE=postgres -e KONG_ANONYMOUS_REPORTS=off";
			options += " -e KONG_CASSANDRA_CONTACT_POINTS=" + DefaultPostgresContainer + " -e KONG_PG_DATABASE=iam";
			options += " -e KONG_PG_HOST=" + DefaultPostgresContainer + " -e KONG_PG_USER=iam -e KONG_PG_PASSWORD=" + instance.get("PostgresPassword");
			options += " -e KONG_PORTAL=on -e KONG_PORTAL_GUI_PROTOCOL=http -e KONG_PORTAL_GUI_HOST=" + iamHost + ":8003";
			options += " -e ISC_IRIS_URL=http://IAM:" + password + "@" + irisHost + ":" + port + "/api/iam/license";
			// On weave, the containers link to db by name and the IAM ports 8000-8004 and
			// 8443-8445 are published.
			if (settings.overlay.equals("weave")) {
				options += " --link " + DefaultPostgresContainer + ":" + DefaultPostgresContainer;
				options += " -p 8000-8004:8000-8004 -p 8443-8445:8443-8445";
			}
			break;
		default:
			throw new ICMException("Unrecognized container: " + settings.container);
		}

		// resolve container names to the host address on the host overlay
		if (settings.overlay.equals("host")) {
			String host = Utils.ipAddress(instance);
			options += " --add-host " + DefaultPostgresContainer + ":" + host;
			options += " --add-host " + DefaultIAMContainer + "-migrations:" + host;
			options += " --add-host " + DefaultIAMContainer + ":" + host;
		}

		return options;
	}

	/**
	 * Only the migrations container gets a command; db and iam get an empty one, and unknown names
	 * throw, as in generateDockerOptions.
	 */
	static String generateContainerOptions(Provision.Settings settings) throws Exception {
		String command = "";

		switch (settings.container) {
		case DefaultIAMContainer + "-migrations":
			command = "kong migrations bootstrap";
			break;
		case DefaultIAMContainer:
		case DefaultPostgresContainer:
			break;
		default:
			throw new ICMException("Unrecognized container: " + settings.container);
		}

		return command;
	}

	/**
	 * putIfAbsent keeps values already present in the definition.
	 */
	static void populateDefaults(LinkedHashMap<String, String> map) {
		map.putIfAbsent("PostgresImage", DefaultPostgresImage);
		map.putIfAbsent("PostgresPassword", DefaultPostgresPassword);
	}

	/**
	 * Only CN definitions with IAM=true are checked, and those must name both images.
	 */
	static void validate(Provision.Settings settings, LinkedHashMap<String, String> definition, File file) {
		String role = definition.get("Role");
		if (role == null || !role.equals("CN"))
			return;

		if (!Boolean.parseBoolean(definition.get("IAM")))
			return;

		Utils.requireKey(settings, definition, "IAMImage", file);
		Utils.requireKey(settings, definition, "PostgresImage", file);
	}

}
