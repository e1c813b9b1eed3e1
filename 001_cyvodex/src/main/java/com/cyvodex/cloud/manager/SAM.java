/*
 * Sets up monitoring on the first node with role SAM: it generates configuration files and starts
 * Prometheus, Alertmanager, Grafana and nginx containers. It also builds curl commands that
 * register the cluster and its nodes with the SAM admin API. configureSAM sets the shared settings
 * machine, image and container for each provision.run call and restores them afterwards. The
 * option generators key off settings.container, so their output follows whichever container is
 * current. populateDefaults supplies pinned image tags and validate checks SAM definitions.
 */
package com.cyvodex.cloud.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAM {
	static final String DefaultLocalSAMDir = "/ICM/etc/SAM";
	static final String DefaultPrometheusImage = "prom/prometheus:v2.39.0";
	/**
	 * The --add-host entries in generateDockerOptions use literal names that equal these container
	 * names.
	 */
	static final String DefaultPrometheusContainer = "prometheus";
	static final String DefaultGrafanaImage = "grafana/grafana:9.1.7";
	static final String DefaultGrafanaContainer = "grafana";
	static final String DefaultNginxImage = "nginx:1.23.1-alpine";
	static final String DefaultNginxContainer = "nginx";
	static final String DefaultAlertmanagerImage = "prom/alertmanager:v0.24.0";
	static final String DefaultAlertmanagerContainer = "alertmanager";
	static final Logger logger = LogManager.getLogger(SAM.class);

	static void configureSAM(Provision provision) throws Exception {
		Provision.Settings settings = provision.settings;
		ArrayList<LinkedHashMap<String, String>> instances = provision.instances;

		// don't do anything unless SAM role specified
		LinkedHashMap<String, String> instance = instances.stream().filter(p -> p.get("Role").equals("SAM"))
				.findFirst().orElse(null);
		// Without a SAM node, configureSAM does nothing.
		if (instance == null)
			return;

		// generate configuration files
		provision.dispatchCommand(Provision.Goal.CONFIGURE_SAM);

		// list images and containers to spin up
		String[] containers = { DefaultPrometheusContainer, DefaultAlertmanagerContainer, DefaultGrafanaContainer,
				DefaultNginxContainer };
		// containers and imageKeys are parallel arrays: entry i of one pairs with entry i of the
		// other, so they must change together.
		String[] imageKeys = { "PrometheusImage", "AlertmanagerImage", "GrafanaImage", "NginxImage" };

		// save settings
		String machine = settings.machine;
		String image = settings.image;
		String container = settings.container;

		// spin containers
		try {
			// Every container goes on the SAM node, and finally restores the original values even
			// if a run throws.
			settings.machine = instance.get("MachineName");
			for (int i = 0; i < containers.length; ++i) {
				settings.container = containers[i];
				settings.image = instance.get(imageKeys[i]);
				logger.info("Installing " + settings.container + " on " + settings.machine + "...");
				provision.run();
				logger.info("...installed " + settings.container + " on " + settings.machine);
			}
		}

		// restore settings
		finally {
			settings.machine = machine;
			settings.image = image;
			settings.container = container;
		}
	}

	/**
	 * Builds a curl command that uses the given HTTP method against port 8080 on the SAM node,
	 * authenticating as ISCUser with settings.iscPassword. A SAM node under REGISTER_SAM_SERVER
	 * posts a cluster named after the common base, and a non-SAM node under REGISTER_SAM_CLIENT
	 * posts a target.
	 */
	static String generateCommand(Provision.Goal goal, Provision.Settings settings,
			ArrayList<LinkedHashMap<String, String>> instances, LinkedHashMap<String, String> instance, String method)
			throws Exception {
		LinkedHashMap<String, String> samNode = instances.stream().filter(p -> p.get("Role").equals("SAM")).findFirst()
				.orElse(null);
		String user = samNode.get("ISCUser");
		String curl = "curl --request " + method
				+ " --silent --fail --show-error --header \"Content-Type: application/json\" --user " + user + ":"
				+ settings.iscPassword;
		String host = Utils.ipAddress(samNode);
		String url = "http://" + host + ":8080/api/sam/admin/";
		String data = " --data ";

		String cluster = Utils.makeCommonBase(samNode);
		String desc = instance.get("DockerImage");
		String role = instance.get("Role");
		if (role.equals("SAM") && goal.equals(Provision.Goal.REGISTER_SAM_SERVER)) {
			// The JSON body is double-quoted for the shell with its inner quotes escaped, giving
			// for example "{\"name\":\"c\",\"description\":\"d\"}".
			data += "\"{\\\"name\\\":\\\"" + cluster + "\\\",\\\"description\\\":\\\"" + desc + "\\\"}\" ";
			url += "cluster";
		} else if (!role.equals("SAM") && goal.equals(Provision.Goal.REGISTER_SAM_CLIENT)) {
			String machine = instance.get("MachineName");
			String targetHost = Utils.ipAddress(instance);
			String targetPort = instance.get("WebServerPort");
			// In NoPWS mode the target is a WS gateway's IP and WebGatewayPort instead of the
			// node's own web server.
			if (Boolean.parseBoolean(instance.get("NoPWS"))) {
				ArrayList<LinkedHashMap<String, String>> webgateways = (ArrayList<LinkedHashMap<String, String>>) instances
						.clone();
				webgateways.removeIf(p -> !p.get("Role").equals("WS"));
				if (webgateways.size() <= 0)
					throw new ICMException("Role SAM requires at least one node of type WS in NoPWS mode");

				// pick a WS based on the instance's position in the list
				int index = instances.indexOf(instance);
				// Rotating left by the node's index puts the gateway at index mod count first; for
				// example, index 4 with three WS nodes selects position 1. The list is a shallow
				// clone, so instances is unchanged.
				Collections.rotate(webgateways, -index);

				LinkedHashMap<String, String> webgateway = webgateways.get(0);
				targetHost = Utils.ipAddress(webgateway);
				targetPort = webgateway.get("WebGatewayPort");
			}

			String target = targetHost + ":" + targetPort;
			// Every target is registered with cluster "1", an empty urlPrefix and dashboardId "2".
			data += "\"{\\\"name\\\":\\\"" + machine + "\\\",\\\"description\\\":\\\"" + desc + "\\\",\\\"cluster\\\":\\\"1\\\",\\\"instance\\\":\\\"" + target + "\\\",\\\"urlPrefix\\\":\\\"\\\",\\\"dashboardId\\\":\\\"2\\\"}\" ";
			url += "target";
		}

		// assemble command
		return curl + data + url;
	}

	/**
	 * Adds a restart policy and bind mounts under DataMountPoint/SAM. For example, /data mounts
	 * /data/SAM/prometheus at /config for Prometheus.
	 */
	static String generateDockerOptions(Provision.Settings settings, LinkedHashMap<String, String> instance) {
		String options = " --restart=unless-stopped";
		String dataDir = instance.get("DataMountPoint") + "/SAM";
		String container = settings.container;
		if (container.equals(DefaultPrometheusContainer)) {
			options += " -v " + dataDir + "/prometheus:/config";
		} else if (container.equals(DefaultAlertmanagerContainer)) {
			options += " -v " + dataDir + "/alertmanager:/config";
		} else if (container.equals(DefaultGrafanaContainer)) {
			options += " -v " + dataDir + "/grafana:/var/lib/grafana";
			options += " -v " + dataDir + "/grafana/grafana.ini:/etc/grafana/grafana.ini";
			options += " -v " + dataDir + "/grafana/datasource.yml:/etc/grafana/provisioning/datasources/datasource.yml";
			options += " -v " + dataDir + "/grafana/dashboard-provider.yml:/etc/grafana/provisioning/dashboards/dashboard-provider.yml";
			options += " -v " + dataDir + "/grafana/dashboard.json:/var/lib/grafana/dashboards/dashboard.json";
		} else if (container.equals(DefaultNginxContainer)) {
			options += " -v " + dataDir + "/nginx/nginx.conf:/etc/nginx/nginx.conf";
			// On weave, nginx publishes port 8080, the same port generateCommand addresses on the
			// SAM node.
			if (settings.overlay.equals("weave"))
				options += " -p 8080:8080";
		}

		// resolve container names to the host address on the host overlay
		if (settings.overlay.equals("host")) {
			// Each container maps iris and every other container's name to the host IP, skipping
			// its own name.
			String host = Utils.ipAddress(instance);
			options += " --add-host=iris:" + host;
			if (!container.equals(DefaultPrometheusContainer))
				options += " --add-host=prometheus:" + host;
			if (!container.equals(DefaultGrafanaContainer))
				options += " --add-host=grafana:" + host;
			if (!container.equals(DefaultNginxContainer))
				options += " --add-host=nginx:" + host;
			if (!container.equals(DefaultAlertmanagerContainer))
				options += " --add-host=alertmanager:" + host;
		}

		return options;
	}

	/**
	 * Only Prometheus and Alertmanager get arguments, and both read their config from /config, the
	 * directory mounted by generateDockerOptions. Any other container gets an empty string rather
	 * than an exception.
	 */
	static String generateContainerOptions(Provision.Settings settings, LinkedHashMap<String, String> instance)
			throws Exception {
		String options = "";

		String container = settings.container;
		if (container.equals(DefaultPrometheusContainer))
			options += " --web.enable-lifecycle --config.file=/config/isc_prometheus.yml --storage.tsdb.retention.time=2h";
		else if (container.equals(DefaultAlertmanagerContainer))
			options += " --config.file=/config/isc_alertmanager.yml --data.retention=24h";

		return options;
	}

	/**
	 * putIfAbsent keeps any image a definition already names.
	 */
	static void populateDefaults(LinkedHashMap<String, String> map) {
		map.putIfAbsent("PrometheusImage", DefaultPrometheusImage);
		map.putIfAbsent("AlertmanagerImage", DefaultAlertmanagerImage);
		map.putIfAbsent("GrafanaImage", DefaultGrafanaImage);
		map.putIfAbsent("NginxImage", DefaultNginxImage);
	}

	/**
	 * Only SAM definitions are checked, and each must name all four images.
	 */
	static void validate(Provision.Settings settings, LinkedHashMap<String, String> definition, File file) {
		String role = definition.get("Role");
		if (role == null || !role.equals("SAM"))
			return;

		Utils.requireKey(settings, definition, "PrometheusImage", file);
		Utils.requireKey(settings, definition, "AlertmanagerImage", file);
		Utils.requireKey(settings, definition, "GrafanaImage", file);
		Utils.requireKey(settings, definition, "NginxImage", file);
	}

}
