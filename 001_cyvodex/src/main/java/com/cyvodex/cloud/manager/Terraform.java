/*
 * Runs Terraform for each provisioning definition and turns its output into instance records. Each
 * Terraform object handles one definition in one phase: it prepares a per-machine state directory,
 * copies the infrastructure template there, writes terraform.tfvars during the INIT of a provision
 * goal, and runs the terraform command on its own thread. The public static terraformCommand runs
 * INIT, PLAN, REFRESH and APPLY first on the shared defaults and then on every definition, and
 * after that reads each terraform.out to build the instance list. For unprovisioning it runs INIT,
 * REFRESH and DESTROY on the definitions first and then on the defaults. The other static helpers
 * fill in defaults, check definitions for each provider, and add load-balancer and volume fields;
 * all of them change the maps they are given in place.
 */
package com.cyvodex.cloud.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("deprecation")

class Terraform extends Runnable {

	// Default terraformDir
	static final String DefaultTerraformDir = "/ICM/etc/Terraform/";

	// Special files in subdirectories
	static final String TerraformLog = "terraform.log";
	static final String TerraformErr = "terraform.err";
	/**
	 * Each machine's state directory holds this output. generateInstances parses it, and
	 * definitions that have a Count pass the common base directory's copy as a -var-file.
	 */
	static final String TerraformOut = "terraform.out";
	/**
	 * Written only during the INIT of a provision goal. It is named relative to the -chdir
	 * directory when passed with -var-file.
	 */
	static final String TerraformVars = "terraform.tfvars";
	static final String TerraformState = "terraform.tfstate";
	/**
	 * The template is copied from terraformDir into the machine's state directory, and its
	 * variable declarations decide which definition entries go into terraform.tfvars.
	 */
	static final String TerraformInfrastructure = "infrastructure.tf";

	// Phases of Terraform operations
	public enum Phase {
		/**
		 * terraformCommand(Provision) runs these phases in a fixed order. INIT gets no -var-file
		 * or -state arguments.
		 */
		INIT, PLAN, APPLY, DESTROY, REFRESH
	};

	static final Logger logger = LogManager.getLogger(Terraform.class);

	final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
	/**
	 * Every Terraform object gets the same Settings object from the Provision. The constructor may
	 * set force to true on it, so the confirmation prompt shows at most once for each run.
	 */
	Provision.Settings settings;

	/**
	 * Holds the caller's map without copying it. generateTerraformVars adds an OutputFile entry to
	 * it.
	 */
	LinkedHashMap<String, String> definition;
	Phase phase;
	/**
	 * Source directory of the infrastructure template: TerraformDir/provider/Instance when the
	 * definition has a Count, otherwise TerraformDir/provider/VPC.
	 */
	Path terraformDir;

	// Constructor
	Terraform(Provision provision,
			LinkedHashMap<String, String> definition, Phase phase) throws Exception {

		// Invoke parent constructor
		super(provision, definition, phase.toString());
		settings = provision.settings;

		// Stow parameters
		this.definition = definition;
		this.phase = phase;

		// Create state subdirectory if it does not already exist
		Path subDir = Utils.makeSubDir(settings.stateDir, definition);
		// The subdirectory is created only in the INIT phase of a provision goal. Other phases and
		// goals use it as it is.
		if (phase.equals(Phase.INIT)
			&& settings.goal.equals(Provision.Goal.PROVISION)) {
			if (Files.exists(subDir)) {
				// An existing directory with neither reprovision nor force set leads to a warning
				// and a prompt. force is then set on the shared settings, so later definitions in
				// the same run are not asked again.
				if (!settings.reprovision && !settings.force) {
					logger.warn("Warning: Updating existing configuration; if parameters have changed, may cause problems up to and including data loss.");
					Utils.yesToContinue();
					settings.force = true;
				}
			} else {
				// Files.createDirectory does not create parents, so settings.stateDir must already
				// exist.
				Files.createDirectory(subDir);
			}
		}

		// Compute terraformDir
		var terraformDirName = definition.get("TerraformDir");
		// Example: TerraformDir "/ICM/etc/Terraform/", provider AWS and a Count key resolve to
		// /ICM/etc/Terraform/AWS/Instance. Without Count the last part is VPC.
		var terraformDirType = definition.containsKey("Count") ? "Instance" : "VPC";
		terraformDir = Paths.get(terraformDirName,
			settings.provider.toString(), terraformDirType);

		// Create stdout and stderr
		var stdOut = Paths.get(subDir.toString(), TerraformLog);
		var stdErr = Paths.get(subDir.toString(), TerraformErr);
		// The command line appends stderr with 2>> while it truncates stdout with >. Removing the
		// file here keeps earlier phases' stderr out of it.
		stdErr.toFile().delete();

		// Invoke common initialization
		init(stdOut, stdErr, 0);
	}

	@Override
	void runImpl() {
		// Any Throwable goes into caughtException instead of being thrown, because this body runs
		// on a worker thread started by terraformCommand.
		try {

			// Copy Terraform infrastructure file to state directory,
			// generating tfvars file if necessary
			var stateDir = Paths.get(settings.stateDir.toString(),
				definition.get("MachineName")).toString();
			var srcPath = Paths.get(terraformDir.toString(),
				TerraformInfrastructure);
			var destPath = Paths.get(stateDir, TerraformInfrastructure);
			// In the INIT of a provision goal, tfvars is regenerated and the template overwritten,
			// so edited definitions or templates take effect. Otherwise the copy is made only when
			// the file is missing, because Files.copy without REPLACE_EXISTING throws
			// FileAlreadyExistsException.
			if (settings.goal.equals(Provision.Goal.PROVISION)
				&& phase.equals(Phase.INIT)) {
				generateTerraformVars(definition);
				Files.copy(srcPath, destPath,
					StandardCopyOption.REPLACE_EXISTING);
			} else if (!Files.exists(destPath)) {
				Files.copy(srcPath, destPath);
			}

			// Change directory to state directory
			var cmdLine = "terraform";
			cmdLine += " -chdir=" + stateDir;

			// Add Terraform command
			switch (phase) {
				case INIT:
					// -plugin-dir makes Terraform take provider plugins from /usr/local/bin
					// instead of installing them.
					cmdLine += " init -plugin-dir=/usr/local/bin";
					break;
				case PLAN:
					cmdLine += " plan";
					break;
				case APPLY:
					// -auto-approve skips Terraform's confirmation prompt. Together with
					// -input=false added below, apply and destroy never wait on standard input.
					cmdLine += " apply -auto-approve=true";
					break;
				case DESTROY:
					cmdLine += " destroy -auto-approve=true";
					break;
				case REFRESH:
					cmdLine += " refresh";
					break;
			}

			// Shut up, Terraform
			cmdLine += " -no-color";
			cmdLine += " -input=false";

			// Add var files
			if (!phase.equals(Phase.INIT)) {
				if (definition.containsKey("Count")) {
					// This is the same common base name that terraformCommand(Phase, Provision,
					// LinkedHashMap) uses as MachineName for the defaults. The defaults' state
					// directory is therefore where this terraform.out is expected, and the
					// defaults phases run before the definitions phases.
					var commonBase = Utils.makeCommonBase(definition);
					var commonVars = Paths
						.get(settings.stateDir.toAbsolutePath().toString(),
							commonBase, Terraform.TerraformOut)
						.toFile();
					// A missing common output aborts this phase. The ICMException lands in
					// caughtException through the catch below.
					if (!commonVars.exists()) {
						throw new ICMException("Cannot find/open file "
							+ commonVars);
					}
					cmdLine += " -var-file " + commonVars;
				}
				cmdLine += " -var-file " + Terraform.TerraformVars;
				cmdLine += " -state " + Terraform.TerraformState;
			}

			// stdout is truncated with > on each run, and stderr is appended with 2>>.
			cmdLine += " > " + stdOut.toString();
			cmdLine += " 2>> " + stdErr.toString();

			// Run it
			exitValue = Utils.execute(cmdLine, settings,
				definition, phase.toString());
		} catch (Throwable e) {
			caughtException = e;
		}
	}

	// Generate terraform.tfvars file for a node
	private void generateTerraformVars(
		LinkedHashMap<String, String> definition) throws Exception {

		// Delete old terraform.tfvars
		Path subDir = Utils.makeSubDir(settings.stateDir, definition);
		// Deleting and then creating the file guarantees an empty tfvars. The
		// FileAlreadyExistsException catch covers a file that appears between the two calls.
		Path terraformVars = Paths.get(subDir.toString(), TerraformVars);
		Files.deleteIfExists(terraformVars);

		// Create new (empty) terraform.tfvars
		try {
			Files.createFile(terraformVars);
		} catch (FileAlreadyExistsException e) {
			// AOK
		}

		// Obtain list of Terraform variable names
		Path terraformIF = Paths.get(terraformDir.toString(),
			TerraformInfrastructure);
		Scanner scanner = null;
		// The template is read fully into memory once, so each definition entry can be matched
		// against every line.
		List<String> lines = new ArrayList<String>();
		try {
			scanner = new Scanner(terraformIF);
			while (scanner.hasNextLine()) {
				lines.add(scanner.nextLine());
			}
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}

		// Append known variables into terraform.tfvars
		definition.put("OutputFile", TerraformOut);
		// Entries follow the LinkedHashMap insertion order. An entry is written only if some
		// template line is `variable "Key"` with optional leading spaces or tabs. For example, `
		// variable "Region" {` admits the Region entry, and keys the template does not declare are
		// left out.
		for (Map.Entry<String, String> entry : definition.entrySet()) {
			boolean found = false;
			for (String line : lines) {
				found = found || line.matches(
					"[ \t]*variable[ \t]+\"" + entry.getKey() + "\".*");
			}
			if (found) {
				var setting = Utils.makeSetting(entry);
				// Each matching entry is appended in the text produced by Utils.makeSetting, so
				// the file builds up one entry at a time.
				Files.write(terraformVars, setting.getBytes(),
					StandardOpenOption.APPEND);
			}
		}
	}

	// Run Terraform commands for the current goal and return generated instances
	static ArrayList<LinkedHashMap<String, String>> terraformCommand(
		Provision provision) throws Exception {

		// Invoke apply or destroy command
		ArrayList<LinkedHashMap<String, String>> instances = null;
		// Each call below throws when any task reports errors, so later phases run only after
		// earlier ones succeed. The defaults are applied before the definitions, which lets
		// instance runs read the defaults' terraform.out.
		if (provision.settings.goal.equals(Provision.Goal.PROVISION)) {

			// Invoke provisioning actions
			terraformCommand(Phase.INIT, provision, provision.defaults);
			terraformCommand(Phase.PLAN, provision, provision.defaults);
			terraformCommand(Phase.REFRESH, provision, provision.defaults);
			terraformCommand(Phase.APPLY, provision, provision.defaults);
			terraformCommand(Phase.INIT, provision, provision.definitions);
			terraformCommand(Phase.PLAN, provision, provision.definitions);
			terraformCommand(Phase.REFRESH, provision, provision.definitions);
			terraformCommand(Phase.APPLY, provision, provision.definitions);

			// Generate instances
			instances = generateInstances(provision);
		} else if (provision.settings.goal.equals(
			Provision.Goal.UNPROVISION)) {

			// Prompt for confirmation
			if (!provision.settings.force) {
				// The prompt is skipped when force is set, including when the constructor set it
				// earlier in this run.
				logger.warn("Warning: This will delete the existing configuration, including all persistent data volumes.");
				Utils.yesToContinue();
			}

			// Invoke unprovisioning actions
			try {
				// Failures while destroying the definitions are logged and swallowed so the
				// defaults still get destroyed. Failures in the defaults sequence below propagate
				// to the caller.
				terraformCommand(Phase.INIT,
					provision, provision.definitions);
				terraformCommand(Phase.REFRESH,
					provision, provision.definitions);
				terraformCommand(Phase.DESTROY,
					provision, provision.definitions);
			} catch (Throwable e) {
				logger.warn("Warning: Errors encountered while unprovisioning instances; continuing");
			}
			terraformCommand(Phase.INIT,
				provision, provision.defaults);
			terraformCommand(Phase.REFRESH,
				provision, provision.defaults);
			terraformCommand(Phase.DESTROY,
				provision, provision.defaults);
		} else {
			throw new ICMException("Unrecognized goal '"
				+ provision.settings.goal + "'");
		}

		// Return list of instances
		return instances;
	}

	// Run Terraform command
	@SuppressWarnings("unchecked")
	private static void terraformCommand(Phase phase,
		Provision provision, LinkedHashMap<String, String> specimen)
		throws Exception {

		// Set temporary machine name
		var definition = (LinkedHashMap<String, String>) specimen.clone();
		var commonBase = Utils.makeCommonBase(definition);
		// Using the common base as MachineName makes the defaults' state directory
		// stateDir/commonBase, which is the path runImpl checks for the common terraform.out.
		definition.put("MachineName", commonBase);

		// Wrap temporary definition in ArrayList
		var definitions = new ArrayList<LinkedHashMap<String, String>>();
		definitions.add(definition);
		terraformCommand(phase, provision, definitions);
	}

	// Run Terraform command
	private static void terraformCommand(Phase phase,
		Provision provision,
		ArrayList<LinkedHashMap<String, String>> definitions)
		throws Exception {

		// Invoke requests
		var threads = new HashMap<Thread, Terraform>();
		for (var definition : definitions) {
			Terraform terraform = new Terraform(provision, definition, phase);
			// preTerraformCommand returns true in every case as written. A false return would skip
			// the definition without starting a thread.
			var valid = terraform.preTerraformCommand();
			if (!valid) {
				continue;
			}

			// Invoke request in background
			var thread = new Thread(terraform);
			threads.put(thread, terraform);
			thread.start();

			// Allow serialization
			if (Boolean.parseBoolean(definition.get("Serialize"))) {
				thread.join();
			}
		}

		// Wait for requests to complete
		var errorsOccurred = false;
		// Each pass waits at most one second per thread, then moves on. Finished entries are
		// removed through the iterator, which avoids ConcurrentModificationException, and the
		// outer loop ends when none remain.
		while (!threads.isEmpty()) {
			Iterator<Map.Entry<Thread, Terraform>> iter = threads.entrySet().iterator();
			while (iter.hasNext()) {
				var entry = iter.next();
				var thread = entry.getKey();
				thread.join(1000);
				if (thread.isAlive()) {
					continue;
				}
				var terraform = entry.getValue();
				JsonNode terraformErrors = terraform.errors;
				// A non-null errors node counts as failure and is added to the shared response
				// array, which the cast assumes is an ArrayNode. postTerraformCommand runs only
				// for tasks without errors.
				if (terraformErrors != null) {
					errorsOccurred = true;
					((ArrayNode) provision.settings.response)
						.add(terraformErrors);
				} else {
					terraform.postTerraformCommand(provision);
				}
				iter.remove();
			}
		}

		// Terminate in case of Error
		if (errorsOccurred) {
			if (!phase.equals(Phase.DESTROY)) {
				logger.error("To reprovision, specify -stateDir "
					+ provision.settings.stateDir);
			}
			throw new ICMException(
				"Errors occurred during execution; aborting operation");
		}
	}

	// Method to invoke before Terraform Command
	private boolean preTerraformCommand() {
		// Logs the start of the phase for this machine, for example "Starting apply of
		// <MachineName>...".
		var machineName = definition.get("MachineName");
		logger.info("Starting " + phase.toString().toLowerCase() + " of " + machineName + "...");
		return true;
	}

	// Method to invoke after Terraform Command
	private void postTerraformCommand(Provision provision) throws Exception {
		// Logs completion. The caller reaches this only when the task reported no errors.
		var machineName = definition.get("MachineName");
		logger.info("...completed " + phase.toString().toLowerCase() + " of " + machineName);
	}

	// Populate extra attributes to instance definition
	static void populateDefaults(Provision.Settings settings,
		LinkedHashMap<String, String> map, String provider) {

		// Default Terraform directory
		map.putIfAbsent("TerraformDir", DefaultTerraformDir);

		// Populate zone map
		var zoneMap = "";
		// Builds the string "0,1,2,...,255": 256 entries, each mapping to itself, with a comma
		// before every entry except the first.
		for (var i = 0; i < 256; i++) {
			zoneMap += (i == 0) ? "" : ",";
			zoneMap += i;
		}
		map.putIfAbsent("ZoneMap", zoneMap);
		if (provider.equals("Azure")) {
			map.putIfAbsent("LocationMap", zoneMap);
			// Azure gets an empty Zone, which makes containsKey("Zone") true when
			// validateDefinition checks that map.
			map.putIfAbsent("Zone",  "");
		} else if (provider.equals("GCP")) {
			map.putIfAbsent("RegionMap", zoneMap);
		} else if (provider.equals("PreExisting")) {
			// PreExisting device names are set here. populateVolumes keeps names that are already
			// present, unless it writes "null" for NonRoot or partial-kit definitions.
			map.putIfAbsent("DataDeviceName", "existing");
			map.putIfAbsent("WIJDeviceName", "existing");
			map.putIfAbsent("Journal1DeviceName", "existing");
			map.putIfAbsent("Journal2DeviceName", "existing");
		}
	}

	// Validate instance definitions
	static void validateDefinitions(Provision.Settings settings,
		ArrayList<LinkedHashMap<String, String>> definitions, File file) {

		// Validate no clashing subnetNames
		{
			// Remembers the first role seen for each Azure SubnetName. Definitions with the same
			// role may share a subnet; different roles may not. For example, DATA then COMPUTE on
			// one subnet throws "Roles COMPUTE and DATA using same SubnetName".
			var roleBySubnetName = new LinkedHashMap<String, String>();
			for (var definition : definitions) {
				if (!definition.get("Provider").equals("Azure")) {
					continue;
				}
				var subnetName = definition.get("SubnetName");
				if (subnetName == null) {
					continue;
				}
				var role1 = definition.get("Role");
				var role2 = roleBySubnetName.getOrDefault(subnetName, role1);
				if (!role1.equals(role2)) {
					throw new ICMException("Roles " + role1 + " and " + role2
						+ " using same SubnetName \"" + subnetName + "\"" + " (must be unique)");
				}
				roleBySubnetName.put(subnetName, role1);
			}
		}

		// Run additional validation
		for (var definition : definitions) {
			// Per-definition checks run only after the cross-definition subnet check has passed
			// for the whole list.
			validateDefinition(settings, definition, file);
		}
	}

	// Validate single instance definition
	static void validateDefinition(Provision.Settings settings,
		LinkedHashMap<String, String> definition, File file) {

		// Only the provision and unprovision goals are checked. Any other goal passes without
		// checks.
		switch (settings.goal) {
			case PROVISION:
			case UNPROVISION:

				// Validate fields using internal knowledge
				var role = definition.get("Role");
				// The break leaves the outer switch, so LB definitions skip both the provider keys
				// and the load-balancer check.
				if (role.equals("LB")) {
					break;
				}
				// A provider with no case here, such as PreExisting, needs no keys.
				switch (settings.provider) {
					case "AWS":
						Utils.requireKey(settings, definition, "Credentials", file);
						Utils.requireKey(settings, definition, "AMI", file);
						Utils.requireKey(settings, definition, "Zone", file);
						Utils.requireKey(settings, definition, "InstanceType", file);
						Utils.requireKey(settings, definition, "Region", file);
						// A missing volume type counts as "standard". Only types beginning with
						// "io" need an IOPS key; for example "io1" needs OSVolumeIOPS and "gp2"
						// does not.
						if (definition.getOrDefault(
							"OSVolumeType", "standard").startsWith("io")) {
							Utils.requireKey(settings, definition, "OSVolumeIOPS", file);
						}
						if (definition.getOrDefault(
							"DataVolumeType", "standard").startsWith("io")) {
							Utils.requireKey(settings, definition, "DataVolumeIOPS", file);
						}
						if (definition.getOrDefault(
							"WIJVolumeType", "standard").startsWith("io")) {
							Utils.requireKey(settings, definition, "WIJVolumeIOPS", file);
						}
						if (definition.getOrDefault(
							"Journal1VolumeType", "standard").startsWith("io")) {
							Utils.requireKey(settings, definition, "Journal1VolumeIOPS", file);
						}
						if (definition.getOrDefault(
							"Journal2VolumeType", "standard").startsWith("io")) {
							Utils.requireKey(settings, definition, "Journal2VolumeIOPS", file);
						}
						break;
					case "GCP":
						Utils.requireKey(settings, definition, "Credentials", file);
						Utils.requireKey(settings, definition, "Image", file);
						Utils.requireKey(settings, definition, "MachineType", file);
						Utils.requireKey(settings, definition, "Project", file);
						Utils.requireKey(settings, definition, "Region", file);
						Utils.requireKey(settings, definition, "Zone", file);
						break;
					case "Azure":
						Utils.requireKey(settings, definition, "AccountReplicationType", file);
						Utils.requireKey(settings, definition, "AccountTier", file);
						Utils.requireKey(settings, definition, "ClientId", file);
						Utils.requireKey(settings, definition, "ClientSecret", file);
						Utils.requireKey(settings, definition, "Location", file);
						Utils.requireKey(settings, definition, "Offer", file);
						Utils.requireKey(settings, definition, "PublisherName", file);
						Utils.requireKey(settings, definition, "Size", file);
						Utils.requireKey(settings, definition, "Sku", file);
						Utils.requireKey(settings, definition, "SubscriptionId", file);
						Utils.requireKey(settings, definition, "TenantId", file);
						Utils.requireKey(settings, definition, "Version", file);
						// Zone is checked only when it is absent. A present Zone passes even when
						// it is empty.
						if (!definition.containsKey("Zone")) {
							Utils.requireKey(settings, definition, "Zone", file);
						}
						break;
					case "vSphere":
						Utils.requireKey(settings, definition, "DNSServers", file);
						Utils.requireKey(settings, definition, "DNSSuffixes", file);
						Utils.requireKey(settings, definition, "Datacenter", file);
						// At least one of each pair (DatastoreCluster or Datastore, ResourcePool
						// or ComputeCluster) must be present. Otherwise an ICMException names both
						// keys.
						if (definition.containsKey("DatastoreCluster")) {
							Utils.requireKey(settings, definition, "DatastoreCluster", file);
						} else if (definition.containsKey("Datastore")) {
							Utils.requireKey(settings, definition, "Datastore", file);
						} else {
							throw new ICMException(
								"Error: Must provide one of 'Datastore' or 'DatastoreCluster'");
						}
						Utils.requireKey(settings, definition, "Domain", file);
						Utils.requireKey(settings, definition, "NetworkInterface", file);
						if (definition.containsKey("ResourcePool")) {
							Utils.requireKey(settings, definition, "ResourcePool", file);
						} else if (definition.containsKey("ComputeCluster")) {
							Utils.requireKey(settings, definition, "ComputeCluster", file);
						} else {
							throw new ICMException(
								"Error: Must provide one of 'ResourcePool' or 'ComputeCluster'");
						}
						Utils.requireKey(settings, definition, "Server", file);
						Utils.requireKey(settings, definition, "Template", file);
						Utils.requireKey(settings, definition, "VSpherePassword", file);
						Utils.requireKey(settings, definition, "VSphereUser", file);
						var diskPolicy = definition.getOrDefault("DiskPolicy", "thin");
						switch (diskPolicy) {
							case "thin":
							case "lazy":
							case "eagerZeroedThick":
								break;
							default:
								throw new ICMException("Error: Unrecognized DiskPolicy '"
									+ diskPolicy + "'");
						}
						var automationLevel = definition.getOrDefault("SDRSAutomationLevel", "automated");
						switch (automationLevel) {
							case "automated":
							case "manual":
								break;
							default:
								throw new ICMException("Error: Unrecognized SDRSAutomationLevel '"
									+ automationLevel + "'");
						}
						// Defaults to 1. A non-numeric value makes Integer.parseInt throw
						// NumberFormatException.
						var controllerCount = Integer.parseInt(
							definition.getOrDefault("SCSIControllerCount", "1"));
						if (controllerCount < 1 || controllerCount > 4) {
							throw new ICMException("Error: Invalid SCSIControllerCount"
								+ " (expected 1-4, got " + controllerCount + ")");
						}
						var volumes = new String[] {
								"DataVolumeSCSIController", "WIJVolumeSCSIController",
								"Journal1VolumeSCSIController",
								"Journal2VolumeSCSIController" };
						for (var volume : volumes) {
							var controller = Integer.parseInt(
								definition.getOrDefault(volume, "1"));
							// Each volume's controller must lie in 1..controllerCount. For
							// example, a count of 2 with DataVolumeSCSIController 3 fails with
							// "expected 1-2, got 3".
							if (controller < 1 || controller > controllerCount) {
								throw new ICMException("Error: Invalid " + volume + " (expected 1-"
									+ controllerCount + ", got " + controller + ")");
							}
						}
						break;
					case "Tencent":
						Utils.requireKey(settings, definition, "SecretKey", file);
						Utils.requireKey(settings, definition, "SecretID", file);
						Utils.requireKey(settings, definition, "Region", file);
						Utils.requireKey(settings, definition, "Zone", file);
						// Either InstanceType or all three of InstanceFamily, CPUCoreCount and
						// MemorySize must be given. A partial triple without InstanceType is
						// rejected.
						if (definition.containsKey("InstanceType")) {
							Utils.requireKey(settings, definition, "InstanceType", file);
						} else if (
						definition.containsKey("InstanceFamily")
							&& definition.containsKey("CPUCoreCount")
							&& definition.containsKey("MemorySize")) {
							Utils.requireKey(settings, definition, "InstanceFamily", file);
							Utils.requireKey(settings, definition, "CPUCoreCount", file);
							Utils.requireKey(settings, definition, "MemorySize", file);
						} else {
							throw new ICMException("Error: Must provide InstanceType or "
								+ "InstanceFamily/CPUCoreCount/MemorySize");
						}
						if (definition.containsKey("ImageId")) {
							Utils.requireKey(settings, definition, "ImageId", file);
						} else if (definition.containsKey("OSName")) {
							Utils.requireKey(settings, definition, "OSName", file);
						} else {
							throw new ICMException("Error: Must provide ImageId or OSName");
						}
						break;
				}

				// Validate load balancer support for the provider
				if (Boolean.parseBoolean(definition.get("LoadBalancer"))) {
					switch (settings.provider) {
						case "AWS":
						case "Tencent":
							// All AOK
							break;
						case "GCP":
							if (definition.get("Region").split(",").length > 1) {
								throw new ICMException(
									"Error: Load balancer not supported across multiple regions");
							}
							break;
						case "Azure":
							if (definition.get("Location").split(",").length > 1) {
								throw new ICMException(
									"Error: Load balancer not supported across multiple regions");
							}
							break;
						default:
							throw new ICMException(
								"Load balancer not supported for provider '"
									+ settings.provider + "'");
					}
				}
				break;
		}
	}

	// Generate instances JSON
	private static ArrayList<LinkedHashMap<String, String>> generateInstances(
		Provision provision) {

		// For each instance definition, read terraform.out, append to JSON objects
		var instances = new ArrayList<LinkedHashMap<String, String>>();
		// Every definition's terraform.out is parsed into the one shared list. Each line holds
		// kind, machine name and IP, then optional DNS name, zone and region.
		for (var definition : provision.definitions) {
			Scanner scanner = null;
			try {
				var labelIn = definition.get("Label");
				var roleIn = definition.get("Role");
				var tagIn = definition.get("Tag");
				var subDir = Utils.makeSubDir(provision.settings.stateDir, definition);
				var terraformOut = Paths.get(subDir.toString(), TerraformOut);
				scanner = new Scanner(terraformOut);
				while (scanner.hasNextLine()) {

					// Obtain line;
					var line = scanner.nextLine();
					var cols = line.split(",");
					// Lines with fewer than three columns are logged and skipped. With exactly
					// three, DNSName falls back to the IP and no zone or region is set.
					if (cols.length < 3) {
						logger.error("Error: Got " + cols.length + " columns (expected 3)");
						continue;
					}
					var kind = cols[0];
					var machineOut = cols[1];
					var ipaddr = cols[2];
					var dnsname = cols.length >= 4 ? cols[3] : ipaddr;
					var zone = cols.length >= 5 ? cols[4] : "";
					var region = cols.length >= 6 ? cols[5] : "";

					// Verify tokens in machine name
					switch (kind) {
						case "+":
						case "-":
							break;
						default:
							throw new ICMException(
								"Error: Got '" + kind + "' (expected '+' or '-')");
					}
					// The name must split on '-' into exactly four parts, and the first three must
					// match the definition's Label, Role and Tag. The role may also be LB. A
					// hyphen inside a label or tag gives more than four parts, so the line is
					// skipped.
					var parts = machineOut.split("-");
					if (parts.length != 4) {
						logger.error("Error: Machine name '" + machineOut + "' invalid");
						continue;
					}
					var labelOut = parts[0];
					var roleOut = parts[1];
					var tagOut = parts[2];
					if (!labelOut.equals(labelIn)) {
						logger.error("Error: Label '" + labelOut
							+ "' invalid (expected '" + labelIn + "')");
						continue;
					}
					if (!tagOut.equals(tagIn)) {
						logger.error("Error: Tag '" + tagOut
							+ "' invalid (expected '" + tagIn + "')");
						continue;
					}
					if (!roleOut.equals(roleIn)
						&& !roleOut.equals("LB")) {
						logger.error("Error: Role '" + roleOut
							+ "' invalid (expected '" + roleIn + "' or '" + "LB" + "')");
						continue;
					}

					// Remove machine name when decommissioning
					if (kind.equals("-")) {
						// "-" removes a previously added instance with this name from the shared
						// list, whichever definition added it.
						instances.removeIf(p -> p.get("MachineName").equals(machineOut));
						continue;
					}

					// Avoid duplication
					var found = false;
					for (var instance : instances) {
						var machineName = instance.get("MachineName");
						if (machineName != null && machineName.equals(machineOut)) {
							found = true;
						}
					}
					if (found) {
						continue;
					}

					// Build instance
					var instance = new LinkedHashMap<String, String>();
					if (provision.settings.image != null && !provision.settings.image.isEmpty()) {
						// This writes into the definition rather than the instance. The
						// propagation loop below then copies DockerImage into every non-LB
						// instance.
						definition.put("DockerImage", provision.settings.image);
					}
					try {
						Utils.validateHostname(dnsname);
					} catch (Exception e) {
						logger.warn("Warning: Hostname '" + dnsname + "' is invalid; using '"
							+ ipaddr + "' instead");
						// An invalid DNS name is replaced by the IP address, so DNSName is never
						// left invalid.
						dnsname = ipaddr;
					}
					instance.put("Label", labelOut);
					instance.put("Role", roleOut);
					instance.put("Tag", tagOut);
					instance.put("MachineName", machineOut);
					instance.put("IPAddress", ipaddr);
					instance.put("DNSName", dnsname);
					instance.put("StateDir", subDir.toAbsolutePath().toString());
					instance.put("MasterStateDir", provision.settings.stateDir.toAbsolutePath().toString());
					if (!zone.isEmpty()) {
						instance.put("AvailabilityZone", zone);
					}
					if (!region.isEmpty()) {
						// Azure takes the sixth column as Location, and other providers take it as
						// Region.
						if (provision.settings.provider.equals("Azure")) {
							instance.put("Location", region);
						} else {
							instance.put("Region", region);
						}
					}
					// LB instances record only the role they serve. Other instances copy every
					// definition entry except Count, and putIfAbsent keeps the values set above.
					if (roleOut.equals("LB")) {
						instance.put("TargetRole", roleIn);
					} else {
						// Propagate values from definition
						for (var entry : definition.entrySet()) {
							var key = entry.getKey();
							var value = entry.getValue();
							if (key.equals("Count")) {
								continue;
							}
							instance.putIfAbsent(entry.getKey(), value);
						}
					}
					instances.add(instance);
				}
			} catch (ICMException e) {
				// A kind error ends parsing of this definition only. Other failures, such as a
				// terraform.out that Scanner cannot open, are printed and the loop continues.
				logger.info(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
		}

		// Set instance count and sort by machine name
		var instanceCount = String.valueOf(instances.size());
		// InstanceCount is the total across all definitions, not a per-definition count, and it is
		// skipped when already present.
		instances.forEach(p -> {
			p.putIfAbsent("InstanceCount", instanceCount);
		});
		instances.sort(ByMachineName);

		// Return instances request
		return instances;
	}

	// Comparator for sorting by machine name
	public static Comparator<LinkedHashMap<String, String>> ByMachineName = new Comparator<LinkedHashMap<String, String>>() {
		@Override
		public int compare(LinkedHashMap<String, String> map1, LinkedHashMap<String, String> map2) {
			// Every map built by generateInstances has a MachineName. A map without one makes
			// compareTo throw NullPointerException.
			var machineName1 = map1.get("MachineName");
			var machineName2 = map2.get("MachineName");
			// The order is lexicographic, so "x-10" sorts before "x-9" unless the numbers are
			// zero-padded.
			return machineName1.compareTo(machineName2);
		}
	};

	// Modify instance definition
	static void populateDefinition(Provision.Settings settings,
		LinkedHashMap<String, String> definition, File file) {

		// Populate load balancer
		var loadBalancer = Boolean.parseBoolean(definition.get("LoadBalancer"));
		// Load-balancer fields are filled before volumes. populateLoadBalancer may also reset
		// LoadBalancer to false.
		if (loadBalancer) {
			populateLoadBalancer(settings, definition, file);
		}

		// Populate volumes
		populateVolumes(settings, definition);
	}

	// Populate load balancing
	static void populateLoadBalancer(Provision.Settings settings,
		LinkedHashMap<String, String> definition, File file) {

		// Populate values
		var role = definition.get("Role");
		switch (role) {
			case "DATA":
			case "COMPUTE":
			case "DM":
			case "AM":
				var superServerPort = definition.get("SuperServerPort");
				var webServerPort = definition.get("WebServerPort");
				definition.putIfAbsent("ForwardProtocol", "TCP");
				// Forwards both ports as a comma-separated pair; for example, ports 1000 and 2000
				// give "1000,2000". An absent port appears as the text "null".
				var forwardPort = superServerPort + "," + webServerPort;
				definition.putIfAbsent("ForwardPort", forwardPort);
				definition.putIfAbsent("HealthCheckProtocol", "HTTP");
				// Mirrored setups whose role can mirror check the mirror status page. All others
				// check the plain status page.
				if (settings.mirror && Utils.canMirror(role)) {
					definition.putIfAbsent("HealthCheckPath", "/csp/user/mirror_status.cxw");
				} else {
					definition.putIfAbsent("HealthCheckPath", "/csp/user/cache_status.cxw");
				}
				definition.putIfAbsent("HealthCheckPort", webServerPort);
				break;
			case "WS":
				var webGatewayPort = definition.get("WebGatewayPort");
				definition.putIfAbsent("ForwardProtocol", "TCP");
				definition.putIfAbsent("ForwardPort", webGatewayPort);
				// WS uses a plain TCP check on the gateway port, so the path is left empty.
				definition.putIfAbsent("HealthCheckProtocol", "TCP");
				definition.putIfAbsent("HealthCheckPath", "");
				definition.putIfAbsent("HealthCheckPort", webGatewayPort);
				break;
			case "CN":
			case "VM":
				Utils.requireKey(settings, definition, "ForwardProtocol", file);
				Utils.requireKey(settings, definition, "ForwardPort", file);
				Utils.requireKey(settings, definition, "HealthCheckProtocol", file);
				Utils.requireKey(settings, definition, "HealthCheckPort", file);
				var healthCheckProtocol = definition.get("HealthCheckProtocol");
				// For CN and VM the user must supply every field. HealthCheckPath is required only
				// when the protocol is HTTP, in any letter case.
				if (healthCheckProtocol.compareToIgnoreCase("http") == 0) {
					Utils.requireKey(settings, definition, "HealthCheckPath", file);
				} else {
					definition.putIfAbsent("HealthCheckPath", "");
				}
				break;
			default:
				logger.warn(
					"Load balancer not supported for role '" + role + "'; ignoring");
				// Other roles get LoadBalancer set to false, so validateDefinition's load-balancer
				// check skips them.
				definition.put("LoadBalancer", "false");
				break;
		}
	}

	// Populate volumes
	static void populateVolumes(Provision.Settings settings,
		LinkedHashMap<String, String> definition) {

		// Populate volume sizes
		var dataVolumeSize = 1;
		var role = definition.get("Role");
		// The data size starts at 1 and becomes 10 for roles with a local database. The WIJ and
		// journal volumes use the same value.
		if (Utils.hasLocalDatabase(role)) {
			dataVolumeSize = 10;
		}
		var osVolumeSize = 32;
		var provider = definition.get("Provider");
		// Tencent raises the sizes to at least 50 for the OS and 60 for data; for example, a
		// non-database role goes from 1 to 60. Azure's OS size is set to 0.
		switch (provider) {
			case "Tencent":
				osVolumeSize = Math.max(osVolumeSize, 50);
				dataVolumeSize = Math.max(dataVolumeSize, 60);
				break;
			case "Azure":
				osVolumeSize = 0;
				break;
		}
		definition.putIfAbsent("OSVolumeSize", String.valueOf(osVolumeSize));
		definition.putIfAbsent("DataVolumeSize", String.valueOf(dataVolumeSize));
		definition.putIfAbsent("WIJVolumeSize", String.valueOf(dataVolumeSize));
		definition.putIfAbsent("Journal1VolumeSize", String.valueOf(dataVolumeSize));
		definition.putIfAbsent("Journal2VolumeSize", String.valueOf(dataVolumeSize));

		// Populate volume device names
		var device = (String) null;
		// The first free device name depends on the provider. Other providers leave it null. On
		// AWS, "ubuntu" in SSHUser or DockerVersion moves the start from xvdb to xvdc.
		switch (provider) {
			case "AWS":
				var sshUser = definition.getOrDefault("SSHUser", "");
				var dockerVersion = definition.getOrDefault("DockerVersion", "");
				if (sshUser.contains("ubuntu")
					|| dockerVersion.contains("ubuntu")) {
					device = "xvdc";
				} else {
					device = "xvdb";
				}
				break;
			case "Azure":
				device = "sdc";
				break;
			case "GCP":
			case "vSphere":
				device = "sdb";
				break;
			case "Tencent":
				device = "vdb";
				break;
		}

		// Populate client/server device names
		var nonRoot = Boolean.parseBoolean(definition.get("NonRoot"));
		// NonRoot always sets DataDeviceName to the text "null", overwriting any given name. A
		// name is assigned only when none is present, and device advances only then, so a
		// user-supplied name does not use up a slot.
		if (nonRoot) {
			definition.put("DataDeviceName", "null");
		} else if (!definition.containsKey("DataDeviceName")) {
			definition.put("DataDeviceName", device);
			device = Utils.incrementDevice(device);
		}
		// On a full kit, WIJ, Journal1 and Journal2 each take the next name from
		// Utils.incrementDevice in that order, but only when missing.
		if (!nonRoot && Utils.isFullKit(definition)) {
			if (!definition.containsKey("WIJDeviceName")) {
				definition.put("WIJDeviceName", device);
				device = Utils.incrementDevice(device);
			}
			if (!definition.containsKey("Journal1DeviceName")) {
				definition.put("Journal1DeviceName", device);
				device = Utils.incrementDevice(device);
			}
			if (!definition.containsKey("Journal2DeviceName")) {
				definition.put("Journal2DeviceName", device);
				device = Utils.incrementDevice(device);
			}
		} else {
			// NonRoot or partial-kit definitions get "null" for all three names, replacing any
			// value given earlier, including PreExisting's "existing".
			definition.put("WIJDeviceName", "null");
			definition.put("Journal1DeviceName", "null");
			definition.put("Journal2DeviceName", "null");
		}
	}
}
