/*
 * Drives the provisioning tool from the command line. The constructor parses the goal and options
 * into a Settings object and loads defaults.json into a string map. Except for a first provision
 * or any unprovision, it also loads and validates the instance list, and execute then dispatches
 * on the goal. Most goals become one or more dispatchCommand calls routed to the SSH, Docker or
 * JDBC helpers, and composite goals such as run, install and provision chain those calls in a
 * fixed order. The helpers receive this object and share the settings, defaults, definitions and
 * instances fields; settings.response collects results for getResponse, and persistInstances
 * writes the instance list back to instances.json.
 */
package com.cyvodex.cloud.manager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provision class
 * 
 * <p>This class controls the overall operation and provisioning logic for the CyvoDex Cloud Manager.
 */
public class Provision {

    /**
     * Default state directory name, relative to the working directory; showDestroyHelp compares
     * its absolute path with the chosen state directory to decide whether the unprovision hint
     * needs an explicit -stateDir.
     */
    static final String DefaultStateDir = "state";
    /**
     * These file names are opened relative to the current working directory by
     * loadAndValidateArguments, and merge joins them to each directory it scans.
     */
    static final String DefaultInstances = "instances.json";
    static final String DefaultDefinitions = "definitions.json";
    static final String DefaultSettings = "defaults.json";
    /**
     * Pattern that matches every machine; a -machine value equal to it is still accepted for
     * provision and unprovision, while any other value is rejected there.
     */
    static final String DefaultMachine = ".*";
    /**
     * Numeric defaults are kept as strings because populateDefaults stores them into the
     * string-valued defaults map with putIfAbsent, so a value set in defaults.json wins over
     * these.
     */
    static final String DefaultRetryInterval = "5000";
    static final String DefaultStatusInterval = "15";
    static final String DefaultRetryCount = "3";
    /**
     * Also parsed directly by blockUntil as its polling limit, independent of any
     * MaxConnectAttempts in defaults.json; with its one-second sleep that gives about sixty polls.
     */
    static final String DefaultMaxConnectAttempts = "60";
    static final String DefaultJobTimeout = "600";
    /**
     * Comma-separated cycle of mirror member types; populateInstances walks it in order to assign
     * members to DM and DS/DATA instances when mirroring is on.
     */
    static final String DefaultMirrorMap = "primary,backup";

    /**
     * User-supplied goal
     *
     * <p>ICM runs in one of these modes, specified as the mandatory first argument on the command line.
     */
    public static enum Goal {
        /**
         * Only provision, unprovision and the goals listed in loadAndValidateArguments can be
         * given on the command line. Others, such as WEAVE, SHRINK or SET_CONFIGURED, are steps
         * that composite goals pass to dispatchCommand. SQL_SHELL, TERMINAL and ISCOS replace sql
         * and session after parsing.
         */
        PROVISION,
        UNPROVISION,
        INVENTORY,
        SSH,
        SCP,
        DOCKER,
        PULL,
        CREATE,
        RUN,
        PS,
        UPGRADE,
        STOP,
        START,
        EXEC,
        RM,
        CP,
        SQL,
        INSTALL,
        UNINSTALL,
        SESSION,
        ISCOS,
        TERMINAL,
        WEAVE,
        CONFIGURE_ACCESS,
        VALIDATE_LICENSE,
        MIRROR_STATUS,
        CONFIGURE_APP_SERVERS,
        INITIALIZE_SHARDS,
        ASSIGN_SHARDS,
        VERIFY_SHARDS,
        WAIT_STARTED,
        CONFIGURE_WEB_GATEWAY,
        CONFIGURE_ODBC,
        CONFIGURE_CPF,
        START_ISCAGENT,
        STOP_ISCAGENT,
        COPY_STARTUP_FILES,
        DOWNLOAD,
        CONFIGURE_CONSUL,
        SET_CONFIGURED,
        GET_CONFIGURED,
        MERGE,
        CONFIGURE_BASTION,
        SHRINK,
        INSPECT_LABEL,
        INSPECT_ENV,
        CHANGE_WEBGATEWAY_PASSWORD,
        CONFIGURE_SAM,
        REGISTER_SAM_SERVER,
        REGISTER_SAM_CLIENT,
        CONFIGURE_IAM,
        DELETE_CPF,
        SQL_SHELL,
        COPY_LICENSE
    };

    // log4j2 logger
    static final Logger logger = LogManager.getLogger(Provision.class);

    // configuration settings (populated from command-line arguments)
    Settings settings = null;

    // default values (populated from file defaults.json)
    LinkedHashMap<String, String> defaults = null;

    // all machine definitions (populated from file definitions.json)
    ArrayList<LinkedHashMap<String, String>> definitions = null;

    // all machine instances (populated from file instances.json or terraform output)
    ArrayList<LinkedHashMap<String, String>> instances = null;

    // Factory for JSON presentation of command result
    final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;

    /**
     * Constructor.
     *
     * @param args command-line arguments
     */
    public Provision(String[] args) throws Exception {

        // With no arguments only the usage text is printed; settings stays null, which execute
        // treats as a request to do nothing.
        if (args == null || args.length < 1) {
            showUsage();
            return;
        }

        // verify software installation
        Utils.checkDependencies();
		
		// retrieve data from Consul
        Consul.getAll();

        // load settings from command line arguments and validate
        settings = loadAndValidateArguments(args);
        // Null means help or version output was produced instead of a command, including -version
        // given among the options; the other fields stay null and execute returns at once.
        if (settings == null) {
            return;
        }

        // load default values from defaults.json and validate
        defaults = loadAndValidateDefaults();

        // additional checks if we're going to do anything beyond provisioning
        if (!settings.reprovision
            && (settings.goal.equals(Goal.PROVISION)
                || settings.goal.equals(Goal.UNPROVISION))) {
            // A first provision or any unprovision stops here because instances.json may not exist
            // yet; execute loads definitions and instances itself around the Terraform step. A
            // reprovision continues and loads the current instances so scaleDefinitions can
            // compare counts against them.
            return;
        }

        // load machine instances and validate
        instances = loadAndValidateInstances(defaults);
        return;
    }

    /**
    * The main routine; dispatches according to the goal
    */
    public void execute() throws Exception {
        // initialization run; just quit
        if (settings == null) {
            return;
        }
        
        // dispatch commands according to goal
        switch (settings.goal) {
            // For providers other than PreExisting the order matters: definitions are validated,
            // Terraform.terraformCommand returns the instance list, and it is written to
            // instances.json before loadAndValidateInstances reads that file back and merges
            // defaults. With PreExisting there is no Terraform step and loadAndValidateInstances
            // reads definitions.json instead.
            case PROVISION:
                if (!settings.provider.equals(Provision.Provider.PREEXISTING)) {
                    definitions = loadAndValidateDefinitions(defaults);
                    instances = Terraform.terraformCommand(this);
                    persistInstances();
                }

                // load instances and validate
                instances = loadAndValidateInstances(defaults);
                // configureInstances already persists between its own steps; the call after it
                // records whatever those final steps added.
                configureInstances();
                persistInstances();
                break;
            // Unprovision needs the populated definitions for Terraform; with -cleanUp the state
            // directory and instances.json are deleted afterwards, and persistInstances also
            // refuses to write in this combination so the file is not recreated.
            case UNPROVISION:
                definitions = loadAndValidateDefinitions(defaults);
                Terraform.terraformCommand(this);
                if (settings.cleanUp) {
                    Utils.deleteFiles(settings.stateDir);
                    Utils.deleteFiles(settings.instances, true);
                }
                break;
            case INVENTORY:
                showInventory();
                break;
            case RUN:
                run();
                persistInstances();
                break;
            case INSTALL:
                install();
                persistInstances();
                break;
            case UPGRADE:
                upgrade();
                persistInstances();
                break;
            case UNINSTALL:
                uninstall();
                break;
            case PS:
                // The argument true prints the status table; blockUntil issues PS directly and
                // never prints.
                ps(true);
                break;
            case MERGE:
                merge();
                break;
            // Every remaining goal maps to a single remote command; goals such as INVENTORY or
            // MERGE have no entry in dispatchCommand and are therefore handled by the cases above.
            default:
                dispatchCommand(settings.goal);
                break;
        }

        // Reached only if the dispatched goal did not throw, so a failed command skips the IRIS
        // and Consul follow-up work.
        postExecute();
    }

    /**
     * The IRIS follow-up runs only when the target container is iscContainer; for ps the default
     * container is the pattern .* rather than that name, so IRIS.postExecute is skipped there
     * unless -container names it. Consul status is handled whenever ConsulServers from
     * defaults.json is positive.
     */
    private void postExecute() throws Exception {
        if (settings.container.equals(settings.iscContainer)) {
            IRIS.postExecute(this);
        }
        if (settings.consulServers > 0) {
            Consul.manageLocalStatus(settings);
        }
    }

    /**
     * Execute pre-start tasks
     *
     * <p>Tasks performed just pre-start, aka after image load and before IRIS container creation/start
     */
    void preStart() throws Exception {
        // run calls this between CREATE and START, and install before INSTALL, so the IRIS hook
        // sees a created but not yet started container or a not yet installed instance; other
        // containers get no hook.
        if (settings.container.equals(settings.iscContainer)) {
            IRIS.preStart(this);
        }
    }

    /**
     * Execute post containerless installation tasks
     *
     * <p>Tasks performed after installation and before IRIS is started
     */
    void postInstall() throws Exception {
        // install calls this after INSTALL and a STOP, so the IRIS hook works on a stopped
        // instance before START brings it up.
        if (settings.container.equals(settings.iscContainer)) {
            IRIS.postInstall(this);
        }
    }

    /**
     * Dispatch a command
     *
     * <p>ICM commands come in three flavors:
     * <ul>
     * <li>Linux commands exec'd on the remote target
     * <li>Docker commands exec'd on the remote target
     * <li>Docker commands exec'd inside the container on the remote target
     * </ul>
     * Each command is issued using an exec channel on the remote target.
     */
    void dispatchCommand(Goal goal) throws Exception {
        // Routes each goal to one of three transports; a goal missing from this switch ends in the
        // internal-error branch at the bottom, so a new goal must be added here before it can be
        // dispatched.
        switch (goal) {
            case PROVISION:
            case INSTALL:
            case UNINSTALL:
            case SSH:
            case SCP:
            case WEAVE:
            case DOWNLOAD:
            case CONFIGURE_CONSUL:
            case COPY_STARTUP_FILES:
            case GET_CONFIGURED:
            case SET_CONFIGURED:
            case CONFIGURE_BASTION:
            case CONFIGURE_IAM:
            case CONFIGURE_SAM:
            case REGISTER_SAM_SERVER:
            case REGISTER_SAM_CLIENT:
            case DELETE_CPF:
            case COPY_LICENSE:               
                // Host-level goals, including the PROVISION step issued by configureInstances and
                // the internal setup goals, always go over SSH regardless of deployment mode.
                SSH.sshCommand(goal, this);
                break;
            case RUN:
            case RM:
            case DOCKER:
            case PULL:
            case CREATE:
            case INSPECT_LABEL:
            case INSPECT_ENV:
                // Container-only goals; loadAndValidateDefaults already rejects RUN, RM, DOCKER
                // and PULL before dispatch when the deployment is containerless.
                Docker.dockerCommand(goal, this);
                break;
            case UPGRADE:
            case PS:
            case STOP:
            case START:
            case ISCOS:
            case WAIT_STARTED:
            case TERMINAL:
			case SQL_SHELL:
            case CONFIGURE_CPF:
            case CONFIGURE_WEB_GATEWAY:
            case CONFIGURE_ODBC:
                // Lifecycle and console goals exist in both modes: containerless deployments send
                // them over SSH, container deployments through the Docker helper.
                if (settings.containerless) {
                    SSH.sshCommand(goal, this);
                } else {
                    Docker.dockerCommand(goal, this);
                }
                break;
            case EXEC:
            case CP:
            case SESSION:
                if (settings.containerless) {
                    SSH.sshCommand(goal, this);
                } else {
                    Docker.dockerCommand(goal, this);
                }
                break;
            case SQL:
            case CONFIGURE_ACCESS:
            case VALIDATE_LICENSE:
            case ASSIGN_SHARDS:
            case CONFIGURE_APP_SERVERS:
            case VERIFY_SHARDS:
            case MIRROR_STATUS:
            case INITIALIZE_SHARDS:
            case SHRINK:
            case CHANGE_WEBGATEWAY_PASSWORD:
                // Goals that need a database connection go through JDBC. Several of them, such as
                // SHRINK and MIRROR_STATUS, are never accepted on the command line and are issued
                // here by scaleDefinitions and ps.
                JDBC.jdbcCommand(goal, this);
                break;
            default:
                throw new ICMException("Internal error: Goal '" + goal + "' not handled");
        }
    }

    /**
     * Issues PS and then MIRROR_STATUS before any printing; showProcesses reads the entries left
     * in settings.response, including an optional MirrorStatus field when mirroring is on. Passing
     * false gathers the same data without output.
     */
    void ps(Boolean show) throws Exception {
        dispatchCommand(Goal.PS);
        dispatchCommand(Goal.MIRROR_STATUS);
        if (show) {
            showProcesses();
        }
    }

    /**
     * Upgrade has no remote command of its own: containerless deployments reinstall through
     * install(), others replace the container through run(). Because the goal stays UPGRADE,
     * populateInstances has already substituted a given -image for DockerImage or KitURL, so the
     * new version comes from that option.
     */
    void upgrade() throws Exception {
        if (settings.containerless) {
            install();
        } else {
            run();
        }
    }

    /**
    * Start container(s) with optional state blocking
    *
    * <ul>
    * <li>Pull image
    * <li>Delete container
    * <li>Create container
    * <li>Wait until a specific container state is reached (optional)
    * </ul>
    */
    void run() throws Exception {
        run(null);
    }

    /**
     * Replaces the container in a fixed order: pull, stop and remove, inspect, create, IRIS
     * pre-start hook, start. Pulling first means that if PULL throws, the existing container has
     * not been touched yet.
     */
    void run(String state) throws Exception {
        dispatchCommand(Goal.PULL);
        Boolean ignoreExit = settings.ignoreExit;
        Boolean ignoreStderr = settings.ignoreStderr;
        // Stopping or removing a container that does not exist can fail, so both ignore flags are
        // forced on for just these two calls. The finally block restores the caller's values even
        // when a command throws, so later commands still report failures as configured.
        try {
            settings.ignoreExit = Boolean.TRUE;
            settings.ignoreStderr = Boolean.TRUE;
            dispatchCommand(Goal.STOP);
            dispatchCommand(Goal.RM);
        } finally {
            settings.ignoreExit = ignoreExit;
            settings.ignoreStderr = ignoreStderr;
        }
        dispatchCommand(Goal.INSPECT_LABEL);
        dispatchCommand(Goal.INSPECT_ENV);
        dispatchCommand(Goal.CREATE);
        preStart();
        dispatchCommand(Goal.START);
        // A null or empty state skips waiting; the no-argument form used by execute and upgrade
        // always passes null.
        if (state != null && !state.isEmpty()) {
            blockUntil(state);
        }
    }

    /**
    * Start containerless IRIS instance(s) with optional state blocking
    *
    * <ul>
    * <li>Download kit
    * <li>Stop and uninstall existing instance
    * <li>Install IRIS
    * <li>Wait until a specific instance state is reached (optional)
    * </ul>
    */
    void install() throws Exception {
        install(null);
    }

    /**
     * Containerless counterpart of run(String). The STOP after INSTALL lets postInstall work on a
     * stopped instance, and the following START brings it up with those changes applied.
     */
    void install(String state) throws Exception {
        dispatchCommand(Goal.DOWNLOAD);
        Boolean ignoreExit = settings.ignoreExit;
        Boolean ignoreStderr = settings.ignoreStderr;
        // As in run, errors from stopping or uninstalling an instance that is not there are
        // ignored only for these two calls, and the finally block restores the flags.
        try {
            settings.ignoreExit = Boolean.TRUE;
            settings.ignoreStderr = Boolean.TRUE;
            dispatchCommand(Goal.STOP);
            dispatchCommand(Goal.UNINSTALL);
        } finally {
            settings.ignoreExit = ignoreExit;
            settings.ignoreStderr = ignoreStderr;
        }
        preStart();
        dispatchCommand(Goal.INSTALL);
        dispatchCommand(Goal.STOP);
        postInstall();
        dispatchCommand(Goal.START);
        if (state != null && !state.isEmpty()) {
            blockUntil(state);
        }
    }

    /**
     * Unlike install, the ignore flags are not forced on here, so failures are handled with the
     * IgnoreExit and IgnoreStderr values from defaults.json.
     */
    void uninstall() throws Exception {
        dispatchCommand(Goal.STOP);
        dispatchCommand(Goal.UNINSTALL);
    }

    /**
    * Configure and start all instances
    *
    * <p>This is the implementation for the PROVISION goal.
    */
    private void configureInstances() throws Exception {
        // Each step is followed by persistInstances, so instances.json reflects every finished
        // step even if a later one throws.
        dispatchCommand(Goal.CONFIGURE_BASTION);
        persistInstances();

        dispatchCommand(Goal.PROVISION);
        persistInstances();

        // Overlay networking, Consul and SAM setup apply only to container deployments;
        // containerless deployments always have the host overlay set by loadAndValidateDefaults.
        if (!settings.containerless) {

            // set up overlay network
            switch (settings.overlay) {
                // Only the weave overlay needs setup here; host, none or any other value is
                // skipped.
                case Overlay.WEAVE:
                    configureWeave();
                    break;
                default:
                    break;
            }

            if (settings.consulServers > 0) {
                Consul.configureConsul(this);
			}
		
			// Called for every container deployment; any decision about whether SAM is wanted is
			// left to the SAM class.
			SAM.configureSAM(this);
        }

        // The inventory is printed first and the destroy hint last. showInventory only sets the
        // response for the inventory goal, so after provisioning the response is the stateDir
        // object built by showDestroyHelp.
        showInventory();
        showDestroyHelp();
		if(settings.consulServers > 0) {
			Consul.showCommand(instances);
		}
    }

    /**
     * Return JSON formatted response
     * @return JsonNode representation of output.
     */
    JsonNode getResponse() {
        // Null before settings exist, i.e. after usage, help or version output; otherwise whatever
        // the last step stored, such as the inventory array or the stateDir object.
        if (settings == null) {
            return null;
        }
        return settings.response;
    }

    /**
     * Display unprovision help
     */
    private void showDestroyHelp() {
        // The response object is built before the PreExisting check, so deployments that cannot be
        // unprovisioned still report their state directory.
        ObjectNode node = nodeFactory.objectNode();
        node.put("stateDir", settings.stateDir.toString());
        settings.response = node;
        if (settings.provider.equals(Provider.PREEXISTING)) {
            return;
        }
        // Example: a state directory named mystate resolves to a different absolute path than the
        // default, giving "icm unprovision -stateDir mystate [-cleanUp] [-force]"; with the
        // default directory the -stateDir part is left out.
        String command = "icm unprovision";
        String stateDir = settings.stateDir.toAbsolutePath().toString();
        String defaultStateDir = Paths.get(DefaultStateDir).toAbsolutePath().toString();
        if (!defaultStateDir.equals(stateDir)) {
            command += " -stateDir " + settings.stateDir.toString();
        }
        command += " [-cleanUp] [-force]";
        logger.info("To destroy: " + command);
    }

    /**
    * Show ICM version
    */
    private void showVersion() {

        // ICM programmatic version
        String jar = new File(Provision.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();
        // The name comes from the location this class was loaded from; for example a file named
        // icm-tool.jar is logged as icm-tool, while a class directory is shown under its own name.
        jar = jar.replaceAll("\\.jar", ""); // convert name format from binary to semantic
        logger.info("ICM Version: " + jar);

        // ICM git build version
        String build = System.getenv("ICM_VERSION");
        // A missing or empty ICM_VERSION environment variable is reported in the output instead of
        // raising an error.
        if (build == null || build.isEmpty()) {
            build = "(Error: ICM_VERSION is not set)";
        }
        logger.info("Build Version: " + build);
    }

    /**
    * Show usage message
    */
    private void showUsage() {
        // Role codes shown in the help text; SAM is accepted by validateRole but not listed here.
        String roles = "DM|DS|AM|QS|AR|LB|WS|CN|VM|DATA|COMPUTE|BH";
        String usage = "\nUsage: icm COMMAND [OPTIONS]\n";
        usage += "\nCommands:\n\n";
        usage += "    provision                 Create compute nodes\n";
        usage += "    unprovision               Destroy compute nodes\n";
        usage += "    inventory                 List compute nodes\n";
        usage += "    ssh                       Execute arbitrary command on host\n";
        usage += "    scp                       Copy local file to host\n";
        usage += "    sql                       Execute a SQL statement\n";
        usage += "    session                   Execute CyvoDex IRIS ObjectScript\n";
        usage += "    merge                     Merge deployments\n";
        usage += "    ps                        Show container status\n";
        usage += "    run                       Create + start containers\n";
        usage += "    start                     Start existing containers\n";
        usage += "    stop                      Stop running containers\n";
        usage += "    rm                        Delete containers\n";
        usage += "    upgrade                   Replace containers\n";
        usage += "    exec                      Execute an arbitrary command in a container\n";
        usage += "    cp                        Copy local file to container\n";
        usage += "    pull                      Download docker images\n";
        usage += "    docker                    Execute Docker command on host\n";
        usage += "\n    Containerless\n";
        usage += "    -------------\n";
        usage += "    ps                        Show InterSytems IRIS status\n";
        usage += "    install                   Install CyvoDex IRIS\n";
        usage += "    uninstall                 Uninstall CyvoDex IRIS\n";
        usage += "    start                     Start InterSytems IRIS\n";
        usage += "    stop                      Stop CyvoDex IRIS\n";
        usage += "    upgrade                   Upgrade CyvoDex IRIS\n";
        usage += "\nOptions:\n\n";
        usage += "    --stateDir <dir>          Machine state storage (default = .)\n";
        usage += "    --machine <regex>         Target machine regex (default = .*)\n";
        usage += "    --role <role>             " + roles + " (default = all)\n";
        usage += "    --container <name>        Target container (default = iris)\n";
        usage += "    --image <image>           Docker image\n";
        usage += "    --command <cmd>           Command to execute\n";
        usage += "    --interactive             Redirect input/output to console\n";
        usage += "    --localPath <path>        Local file or directory\n";
        usage += "    --remotePath <path>       Destination file or directory (default = /<Home>/<SSHUser>)\n";
        usage += "    --options <options>       Additional options (context dependent)\n";
        usage += "    --namespace <namespace>   Namespace (default = IRISCLUSTER)\n";
        usage += "    --cleanUp                 Delete machine state after unprovision\n";
        usage += "    --force                   Don't ask for confirmation\n";
        usage += "    --iscPassword <pass>      CyvoDex IRIS password\n";
        usage += "    --json                    Generate JSON output (file = response.json)\n";
        usage += "    --overrides <overrides>   Override JSON parameters for this command\n";
        usage += "    --verbose                 Show command details\n";
        usage += "    --help                    This help message\n";
        usage += "    --version                 Show ICM version\n";
        // The help text goes through the logger, so whether it appears depends on the log
        // configuration; version details follow it.
        logger.info(usage);
        showVersion();
    }

    private void showInventory() throws Exception {
        // The precision in %-40.40s and %-8.8s truncates the DNS name to 40 and the provider to 8
        // characters; -options wide switches to wider columns with up to 64 characters of DNS
        // name.
        String format = "%-30s %-16s %-40.40s %-8.8s %-10s %-4s";
        if (settings.options != null && settings.options.equals("wide")) {
            format = "%-40s %-16s %-64.64s %-8.8s %-16s %-4s";
        }
        logger.info(String.format(format, "Machine", "IP Address", "DNS Name", "Provider", "Region", "Zone"));
        logger.info(String.format(format, "-------", "----------", "--------", "--------", "------", "----"));
        // An extra %s column is appended for the reachability text, which stays empty unless
        // -command ping is given.
        format = format + " %s";
        ArrayNode inventoryNode = nodeFactory.arrayNode();
        for (LinkedHashMap<String, String> instance : instances) {
            // Only instances accepted by Utils.isMatch for the current settings are printed and
            // added to the JSON array.
            if (!Utils.isMatch(instance, settings)) {
                continue;
            }
            String machineName = instance.get("MachineName");
            String ipAddress = instance.get("IPAddress");
            String dnsName = instance.get("DNSName");
            String member = instance.get("Member");
            String role = instance.get("Role");
            // Load balancer entries show the role they front instead of an address, e.g. "(virtual
            // DM)" when TargetRole is DM; that text also goes into the JSON IPAddress field.
            if (role.equals(Role.LB)) {
                ipAddress = "(virtual " + instance.get("TargetRole") + ")";
            }
            // Without a DNS name the address is shown in both columns and is also what the ping
            // probe below resolves.
            if (dnsName == null || dnsName.isEmpty()) {
                dnsName = ipAddress;
            }
            String indicator = "";
            // Mirror members get a suffix on the machine name: + for primary, - for backup, ^ for
            // drasync and none for consulserver. Any other Member value aborts the whole listing
            // with an exception.
            if (member != null) {
                switch (member) {
                    case Member.PRIMARY:
                        indicator = "+";
                        break;
                    case Member.BACKUP:
                        indicator = "-";
                        break;
                    case Member.ASYNC:
                        indicator = "^";
                        break;
                    case Member.CONSULSERVER:
                        break;
                    default:
                        throw new ICMException("Unrecognized node type: '" + member + "'");
                }
            }
            String provider = instance.get("Provider");
            // Region falls back to Location and then to an empty string, so either key fills the
            // same column.
            String region = instance.getOrDefault("Region", instance.getOrDefault("Location", ""));
            String zone = instance.getOrDefault("AvailabilityZone", "");
            // Only the last character of the zone is printed, e.g. "zone-b" appears as "b"; the
            // JSON entry keeps the full zone.
            String zoneAbbrev = zone.isEmpty() ? "" : zone.substring(zone.length() - 1);
            String reachable = "";
            // With -command ping each listed host is probed in turn with a 5000 ms timeout, so
            // every unreachable machine adds up to five seconds to the listing.
            if (settings.command != null && settings.command.equals("ping")) {
                InetAddress inet = InetAddress.getByName(dnsName);
                reachable = inet.isReachable(5000) ? "reachable" : "not reachable";
            }
            logger.info(String.format(format, machineName + indicator, ipAddress, dnsName, provider, region, zoneAbbrev, reachable));
            ObjectNode machineNode = nodeFactory.objectNode();
            machineNode.put("MachineName", machineName);
            machineNode.put("Role", role);
            machineNode.put("IPAddress", ipAddress);
            machineNode.put("DNSName", dnsName);
            machineNode.put("Provider", provider);
            // Region and Zone are left out of the JSON entry when empty, instead of being written
            // as empty strings.
            if (!region.isEmpty()) {
                machineNode.put("Region", region);
            }
            if (!zone.isEmpty()) {
                machineNode.put("Zone", zone);
            }
            inventoryNode.add(machineNode);
        }
        // The array becomes the response only for the inventory goal; when provisioning calls this
        // method, showDestroyHelp sets the response afterwards.
        if (settings.goal.equals(Goal.INVENTORY)) {
            settings.response = inventoryNode;
        }
    }

    /**
     * Show process status
     */
    private void showProcesses() {
        if (settings.containerless) {
            showProcessesContainerless();
        } else {
            showProcessesContainer();
        }
    }

    /**
    * Show container status
    */
    private void showProcessesContainer() {
        // The Mirror column exists only for mirrored deployments, matching the optional
        // MirrorStatus value printed in each row.
        if (settings.mirror) {
            logger.info(String.format("%-30s %-16s %-20s %-8s %-10s %-10s %s", "Machine", "IP Address", "Container", "Status", "Health", "Mirror", "Image"));
            logger.info(String.format("%-30s %-16s %-20s %-8s %-10s %-10s %s", "-------", "----------", "---------", "------", "------", "------", "-----"));
        } else {
            logger.info(String.format("%-30s %-16s %-20s %-8s %-10s %s", "Machine", "IP Address", "Container", "Status", "Health", "Image"));
            logger.info(String.format("%-30s %-16s %-20s %-8s %-10s %s", "-------", "----------", "---------", "------", "------", "-----"));
        }
        for (JsonNode node : settings.response) {
            JsonNode machineNode = node.get("MachineName");
            JsonNode ipAddressNode = node.get("IPAddress");
            JsonNode containerNode = node.get("Container");
            JsonNode statusNode = node.get("Status");
            JsonNode imageNode = node.get("DockerImage");
            // Entries missing any of the five required fields are skipped without a message, so
            // partial entries never produce a row.
            if (machineNode == null ||
                ipAddressNode == null ||
                containerNode == null ||
                statusNode == null ||
                imageNode == null) {
                continue;
            }
            String machineName = machineNode.asText();
            String ipAddress = ipAddressNode.asText();
            String container = containerNode.asText();
            String status = statusNode.asText();
            // Containers in the Created state, created but never started, are hidden unless
            // -verbose is given.
            if (status.equals("Created") && !settings.verbose) {
                continue;
	}
            JsonNode healthNode = node.get("Health");
            // Health is optional and printed blank when absent.
            String health = (healthNode == null ? "" : healthNode.asText());

            String image = imageNode.asText();
            if (settings.mirror) {
                JsonNode mirrorNode = node.get("MirrorStatus");
                String mirrorStatus = (mirrorNode == null ? "" : mirrorNode.asText());
                logger.info(String.format("%-30s %-16s %-20s %-8s %-10s %-10s %s", machineName, ipAddress, container, status, health, mirrorStatus, image));
            } else {
                logger.info(String.format("%-30s %-16s %-20s %-8s %-10s %s", machineName, ipAddress, container, status, health, image));
            }
        }
    }

    /**
    * Show InterSytems IRIS status
    */
    private void showProcessesContainerless() {
        if (settings.mirror) {
            logger.info(String.format("%-30s %-16s %-10s %-20s %-8s %-10s %s", "Machine", "IP Address", "Instance", "Kit", "Status", "Health", "Mirror"));
            logger.info(String.format("%-30s %-16s %-10s %-20s %-8s %-10s %s", "-------", "----------", "--------", "---", "------", "------", "------"));
        } else {
            logger.info(String.format("%-30s %-16s %-10s %-20s %-8s %-10s", "Machine", "IP Address", "Instance", "Kit", "Status", "Health"));
            logger.info(String.format("%-30s %-16s %-10s %-20s %-8s %-10s", "-------", "----------", "--------", "---", "------", "------"));
        }
        // Containerless rows use ISCInstance and Kit in place of Container and DockerImage;
        // entries missing a required field are skipped the same way, but Created rows are not
        // filtered here.
        for (JsonNode node : settings.response) {
            JsonNode machineNode = node.get("MachineName");
            JsonNode ipAddressNode = node.get("IPAddress");
            JsonNode instanceNode = node.get("ISCInstance");
            JsonNode kitNode = node.get("Kit");
            JsonNode statusNode = node.get("Status");
            if (machineNode == null ||
                ipAddressNode == null ||
                instanceNode == null ||
                kitNode == null ||
                statusNode == null) {
                continue;
            }
            String machineName = machineNode.asText();
            String ipAddress = ipAddressNode.asText();
            String instance = instanceNode.asText();
            String kit = kitNode.asText();
            String status = statusNode.asText();
            JsonNode healthNode = node.get("Health");
            String health = (healthNode == null ? "" : healthNode.asText());
            if (settings.mirror) {
                JsonNode mirrorNode = node.get("MirrorStatus");
                String mirrorStatus = (mirrorNode == null ? "" : mirrorNode.asText());
                logger.info(String.format("%-30s %-16s %-10s %-20s %-8s %-10s %s", machineName, ipAddress, instance, kit, status, health, mirrorStatus));
            } else {
                logger.info(String.format("%-30s %-16s %-10s %-20s %-8s %-10s", machineName, ipAddress, instance, kit, status, health));
            }
        }
    }

    /**
     * Configure Weave service
     */
    private void configureWeave() throws Exception {
        // Builds a space-separated peer list from each instance that Utils.hasDocker accepts, with
        // a leading and a trailing space: hosts A and B give " A B ".
        String ipAddresses = " ";
        for (LinkedHashMap<String, String> instance : instances) {
            if (Utils.hasDocker(instance)) {
                String ipAddress = Utils.ipAddress(instance);
                ipAddresses += ipAddress + " ";
            }
        }
        // Copied into an effectively final local because the lambda cannot capture the reassigned
        // variable; every instance, with or without Docker, receives the same WeavePeers value.
        String weavePeers = ipAddresses;
        instances.forEach(p -> p.put("WeavePeers", weavePeers));
        // The WEAVE command runs after the peer list is stored on the instances, and the list is
        // persisted afterwards so WeavePeers is kept in instances.json.
        dispatchCommand(Goal.WEAVE);
        persistInstances();
    }

    /**
    * Block until all containers reach the given state
    */
    void blockUntil(String state) throws Exception {
        // Polls up to the MaxConnectAttempts constant (60) times, not the value from
        // defaults.json, sleeping one second between rounds.
        int maxConnectAttempts = Integer.parseInt(DefaultMaxConnectAttempts);
        for (int i = 0; i < maxConnectAttempts; i++) {
            // The response is reset before each PS so only the latest round's entries are
            // examined.
            settings.response = JsonNodeFactory.instance.arrayNode();
            dispatchCommand(Goal.PS);
            boolean done = true;
            for (JsonNode node : settings.response) {
                JsonNode statusNode = node.get("Status");
                if (statusNode != null) {
                    // Entries without a Status are ignored, so a round that returns no status at
                    // all counts as done; a single entry in another state keeps the loop going.
                    // Example: statuses running and exited while waiting for running fail the
                    // round.
                    done &= statusNode.asText().equals(state);
                }
            }
            if (done) {
                return;
            }
            Utils.sleep(1000L);
        }
        // After the last attempt the exception names the state that was not reached;
        // settings.response still holds the final round's PS results.
        throw new ICMException("Error: One or more containers didn't reach state '" + state + "'");
    }

    /**
    * Store instances configuration for future reference
    */
    void persistInstances() throws Exception {
        // After an unprovision with -cleanUp the state has been deleted, so nothing is written
        // back.
        if (settings.goal.equals(Goal.UNPROVISION)
            && settings.cleanUp) {
            return;
        }
        // populateInstances writes command-line overrides into the instance maps, so saving now
        // would make one-off values permanent.
        if (!settings.overrides.isEmpty()) {
            return; // don't record overrides in instances.json
        }
        // A null list is written as an empty JSON array rather than skipped.
        if (instances == null) {
            instances = new ArrayList<LinkedHashMap<String, String>>();
        }
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();
        // The whole file is rewritten with pretty printing on every call, and Consul.putAll then
        // receives this object.
        objectWriter.writeValue(settings.instances, instances);
        Consul.putAll(this);
    }

    /**
    * Parse arguments
    */
    private HashMap<String, String> parseArguments(String[] args, int start) {
        // Returns option names mapped to values, or null once -version is seen; a repeated option
        // overwrites the earlier value. Example: "--stateDir=s1 -json -role DM" gives stateDir=s1,
        // json=true and role=DM.
        HashMap<String, String> arguments = new HashMap<>();
        for (int i = start; i < args.length; i++) {
            String arg = args[i];
            String value = ""; // convenient default
            // Every argument after the goal must be an option; a bare word, including a value
            // given after a flag, is rejected.
            if (!arg.startsWith("-")) {
                throw new ICMException("Error: Unrecognized argument '" + arg + "' (try \"icm --help\")");
            }
            arg = arg.replaceAll("^-+", ""); // tolerate any number of preceding dashes
            // Splitting at the first equals sign only keeps later ones in the value, so
            // "-options=a=b" yields options "a=b".
            String[] parts = arg.split("=", 2);
            String key = parts[0];
            switch (key) {
                case "iscPassword":
                case "command":
                case "container":
                case "image":
                case "localPath":
                case "machine":
                case "namespace":
                case "options":
                case "remotePath":
                case "role":
                case "stateDir":
                case "overrides":
                    // A value comes either from the same argument or from the next one; for "-role
                    // DM" the loop index moves past DM so it is not read as an option.
                    if (parts.length > 1) {
                        value = parts[1]; // same parameter (e.g. --key=value)
                    } else {
                        i++; // next parameter (e.g. --key value)
                        if (i >= args.length) {
                            // An option that takes a value but is last on the line is reported
                            // instead of reading past the array.
                            throw new ICMException("Option '" + key + "' requires an argument (try \"icm -help\")");
                        }
                        value = args[i];
                    }
                    break;
                case "cleanUp":
                case "force":
                case "interactive":
                case "json":
                case "verbose":
                    // Flags take no value; "-json=x" still stores true because the part after the
                    // equals sign is ignored here.
                    value = "true"; // flag
                    break;
                case "version":
                    showVersion();
                    // Parsing ends at once, so options after -version are not checked.
                    return null;
                default:
                    throw new ICMException("Error: Unrecognized option '" + key + "' (try \"icm -help\")");
            }
            arguments.put(key, value);
        }
        return arguments;
    }

    /**
     * Load and validate command-line arguments
     *
     * <p>Command synopsys:
     * <ul><li><code>icm goal [-option1 [value1]] [-option2 [value2]] ...</code>
     * </ul>
     * A dash precedes each option. Any number of dashes are tolerated (e.g. <code>--version</code> is fine).
     * Most options are key/value pairs (e.g. <code>-key value</code>); values may optionally be separated by an equals sign
     * instead of a space (e.g. <code>-key=value</code>).
     */
    private Settings loadAndValidateArguments(String[] args) throws Exception {
        // Builds a fresh Settings in a fixed order: goal, machine and role, file locations, flags,
        // state directory, then goal-specific requirements. The constructor stores it in the field
        // only after this returns.
        Settings settings = new Settings();
        // Leading dashes are stripped and case is ignored for goals, so "--Run" selects RUN; help
        // and version are matched before that, exactly as written.
        String goal = args[0].replaceAll("^-+", "");
        switch (goal) {
            case "help":
                showUsage();
                return null;
            case "version":
                showVersion();
                return null;
            default:
                try {
                    settings.goal = Goal.valueOf(goal.toUpperCase());
                } catch (IllegalArgumentException e) {
                    throw new ICMException("Unrecognized goal: '" + goal + "' (try \"icm -help\")");
                }
                // Goal.valueOf also accepts internal goals such as WEAVE; this second switch
                // limits the command line to the goals meant for users.
                switch (settings.goal) {
                    case PROVISION:
                    case UNPROVISION:
                        // Provision and unprovision are refused when Consul reports the THIN
                        // client type.
                        if (Consul.getICMType().equals(Consul.ICMType.THIN)) {
                            throw new ICMException("Goal '" + goal + "' not available for thin ICM client");
                        }
                        break;
                    case INVENTORY:
                    case RUN:
                    case INSTALL:
                    case UPGRADE:
                    case UNINSTALL:
                    case PS:
                    case MERGE:
                    case SSH:
                    case SCP:
                    case STOP:
                    case START:
                    case EXEC:
                    case CP:
                    case SESSION:
                    case RM:
                    case DOCKER:
                    case PULL:
                    case CREATE:
                    case SQL:
                        break;
                    default:
                        throw new ICMException("Unrecognized goal: '" + goal + "' (try \"icm -help\")");
                }

                HashMap<String, String> arguments = parseArguments(args, 1);
                if (arguments == null) {
                    return null;
                }

                // --machine <regex>
                String machine = arguments.get("machine");
                // An empty -machine keeps the default pattern.
                if (machine != null && !machine.isEmpty()) {
                    settings.machine = machine;
                }

                // --role <role>
                String role = arguments.get("role");
                // The settings field is still null while this runs, so validateRole only checks
                // that the name is known; its containerless rule applies later when definitions or
                // instances are validated.
                validateRole(role);
                settings.role = role;

                // defaults
                settings.defaults = new File(DefaultSettings);
                // defaults.json is required for every goal; definitions.json only for provision
                // and unprovision, instances.json for every other goal.
                if (!settings.defaults.exists()) {
                    throw new ICMException("No such file: " + settings.defaults.getAbsolutePath());
                }

                // definitions
                settings.definitions = new File(DefaultDefinitions);

                // instances
                settings.instances = new File(DefaultInstances);
                // Provision and unprovision work on the whole deployment, so a role filter or a
                // non-default machine pattern is rejected for them.
                if (settings.goal.equals(Goal.PROVISION) || settings.goal.equals(Goal.UNPROVISION)) {
                    if (settings.role != null && !settings.role.isEmpty()) {
                        throw new ICMException("Option -role cannot be used with goal '" + goal + "'");
                    }
                    if (settings.machine != null && !settings.machine.isEmpty() && !settings.machine.equals(Provision.DefaultMachine)) {
                        throw new ICMException("Option -machine cannot be used with goal '" + goal + "'");
                    }
                    if (!settings.definitions.exists()) {
                        throw new ICMException("No such file: " + settings.definitions.getAbsolutePath());
                    }
                } else {
                    if (!settings.instances.exists()) {
                        throw new ICMException("No such file: " + settings.instances.getAbsolutePath());
                    }
                }

                // --remotePath <path>
                settings.remotePath = arguments.get("remotePath");

                // --options <options>
                settings.options = arguments.get("options");

                // boolean flags
                settings.force = arguments.containsKey("force");
                settings.cleanUp = arguments.containsKey("cleanUp");
                // A provision counts as a reprovision when instances.json already exists. The user
                // must confirm unless -force was given, and force is then set so that, for
                // example, the -verbose warning below does not ask again.
                settings.reprovision = (settings.goal.equals(Goal.PROVISION) && settings.instances.exists());
                if (settings.reprovision && !settings.force) {
                    logger.warn("Warning: Updating existing configuration; if parameters have changed, may cause problems up to and including data loss.");
                    Utils.yesToContinue();
                    settings.force = true;
                }

                // --stateDir <dir>
                String stateDir = arguments.get("stateDir");
                // State directory precedence: an explicit -stateDir, then MasterStateDir from the
                // first entry of instances.json, then, for provision only, the default "state"
                // directory, created if missing. Any other goal without a resolvable directory
                // fails.
                if (stateDir == null || stateDir.isEmpty()) {
                    if (settings.instances.exists()) {
                        ArrayList<LinkedHashMap<String, String>> arrayList = Utils.loadMapArray(settings.instances);
                        if (arrayList != null && arrayList.size() > 0) {
                            stateDir = arrayList.get(0).get("MasterStateDir");
                        }
                    }
                    if (stateDir == null || stateDir.isEmpty()) {
                        if (!settings.goal.equals(Goal.PROVISION)) {
                            throw new ICMException("Error: Could not determine state directory; try again with explicit --stateDir");
                        }
                        stateDir = Provision.DefaultStateDir;
                        if (!Files.exists(Paths.get(stateDir))) {
                            Files.createDirectory(Paths.get(stateDir));
                        }
                    }
                }
                // An explicit or recorded directory must already exist; only the default one is
                // ever created.
                settings.stateDir = Paths.get(stateDir);
                if (!settings.stateDir.toFile().exists()) {
                    throw new ICMException("Directory does not exist: " + stateDir);
                }

                // --container <name>
                settings.container = arguments.get("container");

                // --command <cmd>
                settings.command = arguments.get("command");

                // --interactive
                settings.interactive = arguments.containsKey("interactive");
                // sql and session become internal goals: interactive sql turns into SQL_SHELL,
                // interactive session into TERMINAL and non-interactive session into ISCOS.
                // Non-interactive sql stays SQL and needs -command.
                if (settings.goal.equals(Goal.SQL)) {
                    if (settings.interactive) {
                        settings.goal = Goal.SQL_SHELL;
                    } else if (settings.command == null || settings.command.isEmpty()) {
                        throw new ICMException("Goal '" + goal + "' requires option -command or -interactive");
                    }
                }
                if (settings.goal.equals(Goal.SSH) && !settings.interactive &&
                    (settings.command == null || settings.command.isEmpty())) {
                    throw new ICMException("Goal '" + goal + "' requires option -command for non-interactive mode");
                }
                if (settings.goal.equals(Goal.SESSION)) {
                    if (settings.interactive) {
                        settings.goal = Goal.TERMINAL;
                    } else if (settings.command == null || settings.command.isEmpty()) {
                        throw new ICMException("Goal '" + goal + "' requires option -command or -interactive");
                    } else {
                        settings.goal = Goal.ISCOS;
                    }
                }
                // Checked after the rewrites above, so SQL here always means non-interactive sql.
                switch (settings.goal) {
                    case EXEC:
                    case DOCKER:
                    case SQL:
                        if (settings.command == null || settings.command.isEmpty()) {
                            throw new ICMException("Goal '" + goal + "' requires option -command");
                        }
                        break;
                    default:
                        break;
                }

                String localFile = arguments.get("localPath");
                // merge, scp and cp need -localPath, and the path must exist except for scp with
                // -options retrieve, where it need not exist yet.
                switch (settings.goal) {
                    case MERGE:
                        // falls through
                    case SCP:
                        // falls through
                    case CP:
                        if (localFile == null || localFile.isEmpty()) {
                            throw new ICMException("Goal '" + goal + "' requires option -localPath");
                        }
                        settings.localPath = localFile;
                        if (!Paths.get(settings.localPath).toFile().exists() && !(settings.goal.equals(Goal.SCP) && settings.options != null && settings.options.equals("retrieve"))) {
                            throw new ICMException("No such file: " + settings.localPath);
                        }
                        break;
                    default:
                        break;
                }

                // --namespace <namespace>
                String namespace = arguments.get("namespace");
                if (namespace != null && !namespace.isEmpty()) {
                    settings.namespace = namespace;
                }

                // --image <image>
                settings.image = arguments.get("image");

                // --verbose
                settings.verbose = arguments.containsKey("verbose");
                // Verbose mode needs confirmation unless -force was given or the reprovision
                // prompt already set it.
                if (settings.verbose && !settings.force) {
                    logger.warn("Warning: Verbose mode may expose passwords on the console and record them in the log file.");
                    Utils.yesToContinue();
                }

                // --iscPassword <password>
                settings.iscPassword = arguments.get("iscPassword");
                // The password stays in settings but is masked in the arguments map, which is
                // logged below at debug level.
                if (settings.iscPassword != null && !settings.iscPassword.isEmpty()) {
                    arguments.put("iscPassword", "<hidden>"); // so we don't print it below
                }

                // --overrides <string>
                String overrides = arguments.get("overrides");
                // Overrides are parsed by Utils.loadMap into a string map and refused for
                // provision; for other goals populateInstances applies them to each instance and
                // persistInstances stops writing instances.json.
                if (overrides != null && !overrides.isEmpty()) {
                    if (settings.goal.equals(Goal.PROVISION)) {
                        throw new ICMException("Option -overrides not allowed for goal '" + goal + "'");
                    }
                    settings.overrides = Utils.loadMap(overrides);
                }

                // away we go
                String commandLine = "icm " + goal;
                for (Map.Entry<String,String> entry : arguments.entrySet()) {
                    commandLine += " --" + entry.getKey() + "=" + entry.getValue();
                }
                logger.debug(commandLine);
                return settings;
        }
    }

    /**
     * Null or empty means no role filter. Known codes pass; CN and SAM also fail when settings
     * exist and mark the deployment as containerless. Matching is exact and case-sensitive, so
     * "dm" is rejected.
     */
    void validateRole(String role) {
        if (role == null || role.isEmpty()) {
            return; // all roles
        }
        switch (role) {
            case Role.CN:
                // falls through
            case Role.SAM:
                if (settings != null && settings.containerless) {
                    throw new ICMException("Role '" + role + "' not supported in containerless mode");
                }
                // falls through
            case Role.AM:
                // falls through
            case Role.AR:
                // falls through
            case Role.BH:
                // falls through
            case Role.COMPUTE:
                // falls through
            case Role.DATA:
                // falls through
            case Role.DM:
                // falls through
            case Role.DS:
                // falls through
            case Role.LB:
                // falls through
            case Role.QS:
                // falls through
            case Role.VM:
                // falls through
            case Role.WS:
                break;
            default:
                throw new ICMException("Unrecognized role '" + role + "'");
        }
    }

    // configuration settings, i.e. command-line arguments
    public class Settings {
        Path stateDir = null;
        File defaults = null;
        File definitions = null;
        File instances = null;
        String localPath = null;
        String remotePath = null;
        /**
         * Starts as the match-everything pattern; an empty -machine leaves it unchanged.
         */
        String machine = Provision.DefaultMachine;
        String role = null;
        String namespace = null;
        /**
         * Target container; without -container, loadAndValidateDefaults sets it to iscContainer,
         * or to ".*" for ps.
         */
        String container = null;
        String image = null;
        String command = null;
        String prepend = null;
        String options = null;
        String iscPassword = null;
        /**
         * From ISCContainer in defaults.json, "iris" when absent; compared with container to
         * decide whether the IRIS hooks run.
         */
        String iscContainer = null;
        String provider = null;
        /**
         * The host overlay in containerless mode; otherwise the Overlay value from defaults.json,
         * or weave when that is empty.
         */
        String overlay = null;
        /**
         * Stays IRIS in container mode; only containerless deployments may replace it through
         * ISCInstance.
         */
        String iscInstance = null;
        /**
         * Parsed from ConsulServers; validateTopology accepts only 0, 1, 3 or 5 when provisioning.
         */
        int consulServers = 0;
        boolean verbose = false;
        boolean cleanUp = false;
        boolean interactive = false;
        /**
         * From Mirror in defaults.json; drives member assignment, topology checks and the Mirror
         * columns in ps output.
         */
        boolean mirror = false;
        boolean containerless = false;
        boolean icmAgent = false;
        boolean force = false;
        /**
         * Both ignore flags come from defaults.json; run and install force them on only while
         * stopping and removing or uninstalling.
         */
        boolean ignoreStderr = false;
        boolean ignoreExit = false;
        /**
         * True only for a provision when instances.json exists; the constructor then loads the
         * current instances and loadAndValidateDefinitions calls scaleDefinitions.
         */
        boolean reprovision = false;
        /**
         * Set when definitions.json contains a role that Utils.isCanonical accepts;
         * validateTopology then applies the DATA/COMPUTE rules instead of the DM/DS ones.
         */
        boolean canonical = false;
        /**
         * Only an initial value; every Settings returned by loadAndValidateArguments has the
         * parsed goal.
         */
        Goal goal = Goal.PROVISION;
        /**
         * Starts as an empty JSON array; steps such as showInventory, showDestroyHelp and
         * blockUntil replace it.
         */
        JsonNode response = JsonNodeFactory.instance.arrayNode();
        /**
         * Never null, because populateInstances and persistInstances use it directly; an empty map
         * means no -overrides was given.
         */
        LinkedHashMap<String, String> overrides = new LinkedHashMap<>();
    }

    /**
     * Load and validate default values
     *
     * <p>It applies default values to missing values and places default values in data structure.
     */
    private LinkedHashMap<String, String> loadAndValidateDefaults() throws Exception {
        // Returns null when defaults.json is missing, a case loadAndValidateArguments already
        // rejects. The returned map is both checked and extended with resolved values (Overlay,
        // Namespace, Provider) and module defaults, so later code reads them from defaults.
        File file = settings.defaults;
        if (file == null || ! file.exists()) {
            return null;
        }
        LinkedHashMap<String, String> map = Utils.loadMap(file);

        // is this is a containerless deployment?
        settings.containerless |= Boolean.parseBoolean(map.get("Containerless"));

        // is this is a non-root deployment?
        boolean nonRoot = Boolean.parseBoolean(map.get("NonRoot"));
        // NonRoot is accepted only together with Containerless.
        if (nonRoot && !settings.containerless) {
            throw new ICMException("Error: Non-root deployment only valid in containerless mode");
        }

        // is this a canonical deployment?
        settings.canonical |= checkCanonical();

        // set up network overlay
        if (settings.containerless) {
            // Goals that need Docker fail in containerless mode, and the overlay is forced to
            // host, replacing any Overlay from the file.
            switch (settings.goal) {
                case RUN:
                    // falls through
                case EXEC:
                    // falls through
                case CP:
                    // falls through
                case RM:
                    // falls through
                case DOCKER:
                    // falls through
                case PULL:
                    throw new ICMException("Error: Goal '" + settings.goal + "' not valid in containerless mode");
                default:
                    settings.overlay = Overlay.HOST;
                    break;
            }
        } else {
            // In container mode the kit goals fail, and the overlay comes from the file with weave
            // as the fallback.
            switch (settings.goal) {
                case INSTALL:
                    // falls through
                case UNINSTALL:
                    // falls through
                case DOWNLOAD:
                    throw new ICMException("Error: Goal '" + settings.goal + "' not valid in container mode");
                default:
                    settings.overlay = map.get("Overlay");
                    if (settings.overlay == null || settings.overlay.isEmpty()) {
                        settings.overlay = Overlay.WEAVE;
                    }
                    break;
            }
        }
        // Written back so definitions and instances inherit the resolved overlay when defaults are
        // copied into them.
        map.put("Overlay", settings.overlay);

        // CyvoDex IRIS password
        if (settings.iscPassword == null || settings.iscPassword.isEmpty()) {
            // A -iscPassword option wins; otherwise ISCPassword from the file is used, possibly
            // null, and populateInstances may later fill it by prompting.
            settings.iscPassword = map.get("ISCPassword");
        }

        // mirror deployment flag
        settings.mirror = Boolean.parseBoolean(map.get("Mirror"));

        // ICM agent flag
        settings.icmAgent = Boolean.parseBoolean(map.get("ICMAgent"));

        // CyvoDex IRIS namespace
        if (settings.namespace == null || settings.namespace.isEmpty()) {
            // Namespace precedence: -namespace, then Namespace in the file, then IRISCLUSTER.
            settings.namespace = map.get("Namespace");
            if (settings.namespace == null || settings.namespace.isEmpty()) {
                settings.namespace = "IRISCLUSTER";
            }
        }
        // USER and %SYS are refused as the deployment namespace except for the session and sql
        // goals and their rewritten forms.
        switch (settings.goal) {
            case ISCOS:
            case TERMINAL:
            case SQL_SHELL:
            case SQL:
                break;
            default:
                switch (settings.namespace) {
                    case "USER":
                    case "%SYS":
                        throw new ICMException("Namespace '" + settings.namespace + "' is reserved");
                    default:
                        break;
                }
                break;
        }
        // Stored so the resolved namespace is copied into every definition and instance.
        map.put("Namespace", settings.namespace);

        // CyvoDex IRIS container
        settings.iscContainer = map.get("ISCContainer");
        if (settings.iscContainer == null || settings.iscContainer.isEmpty()) {
            settings.iscContainer = "iris";
        }

        // stderr
        settings.ignoreStderr = Boolean.parseBoolean(map.get("IgnoreStderr"));

        // exit status
        settings.ignoreExit = Boolean.parseBoolean(map.get("IgnoreExit"));

        // CyvoDex IRIS instance
        settings.iscInstance = "IRIS";
        // In container mode a configured ISCInstance only produces a warning and the name stays
        // IRIS.
        String iscInstance = map.get("ISCInstance");
        if (iscInstance != null && ! iscInstance.isEmpty()) {
            if (settings.containerless) {
                settings.iscInstance = iscInstance;
            } else {
                logger.warn("Key 'ISCInstance' can't be overridden in container mode; ignoring");
            }
        }

        // provider
        settings.provider = map.get("Provider");
        if (settings.provider == null || settings.provider.isEmpty()) {
            // An empty Provider is handed to Utils.requireKey with the file name; the equals calls
            // below need a non-null provider.
            Utils.requireKey(settings, map, "Provider", file);
        }
        // Unprovision is refused for PreExisting, for which execute never runs Terraform when
        // provisioning.
        if (settings.provider.equals(Provider.PREEXISTING)) {
            if (settings.goal.equals(Goal.UNPROVISION)) {
                throw new ICMException("Can't unprovision deployments of type " + Provider.PREEXISTING);
            }
        }
        map.put("Provider", settings.provider);

        // container
        if (settings.container == null || settings.container.isEmpty()) {
            // For ps an unspecified container means every container (".*"); for other goals it
            // means the IRIS container.
            if (settings.goal.equals(Goal.PS)) {
                settings.container = ".*";
            } else {
                settings.container = settings.iscContainer;
            }
        }

        // Number of Consul servers
        settings.consulServers = Integer.parseInt(map.getOrDefault("ConsulServers", "0"));
		// A non-numeric ConsulServers makes parseInt throw NumberFormatException. When servers are
		// requested, the consul command must be available and Consul must report a type other than
		// NONE.
		if(settings.consulServers > 0) {
			Utils.checkDependency("Consul", "consul version");		
			if(Consul.getICMType().equals(Consul.ICMType.NONE)) {
				throw new ICMException("Error: ConsulServers > 0, but ICM not running in Consul mode");
			}				
		} 
        // populate default values
        populateDefaults(map, settings.provider);

        return map;
    }

    /**
     * Return true if canonical
     */
    private boolean checkCanonical() throws Exception {
        // A missing definitions.json means not canonical; otherwise one role accepted by
        // Utils.isCanonical is enough.
        File file = settings.definitions;
        if (file == null || !file.exists()) {
            return false;
        }
        ArrayList<LinkedHashMap<String, String>> map = Utils.loadMapArray(file);
        for (LinkedHashMap<String, String> entry : map) {
            String role = entry.get("Role");
            if (Utils.isCanonical(role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Populate default values
     *
     * <p>Defaults can be defined either here, or in individual modules. By convention,
     * the latter approach is used for defaults related to specific products and modules
     * (e.g. Terraform), while the former is for more generic defaults (e.g. RetryInterval).
     */
    private void populateDefaults(LinkedHashMap<String, String> map, String provider) throws Exception {
        // putIfAbsent keeps any value already present from defaults.json, so these constants only
        // fill gaps before the module defaults are added to the same map.
        map.putIfAbsent("Mirror", "false");
        map.putIfAbsent("RetryInterval", DefaultRetryInterval);
        map.putIfAbsent("RetryCount", DefaultRetryCount);
        map.putIfAbsent("JobTimeout", DefaultJobTimeout);
        map.putIfAbsent("StatusInterval", DefaultStatusInterval);
        map.putIfAbsent("MaxConnectAttempts", DefaultMaxConnectAttempts);
        map.putIfAbsent("MirrorMap", DefaultMirrorMap);
        IRIS.populateDefaults(map);
        Docker.populateDefaults(map);
        Terraform.populateDefaults(settings, map, provider);
        SSH.populateDefaults(map);
        IAM.populateDefaults(map);
        SAM.populateDefaults(map);
        // Added after the modules with putIfAbsent, so a value placed earlier by a module or the
        // file is kept.
        map.putIfAbsent("ICMAgent", "false");
    }

    /**
     * Load and validate machine definitions
     */
    private ArrayList<LinkedHashMap<String, String>> loadAndValidateDefinitions(LinkedHashMap<String, String> defaults) throws Exception {

        // read definitions from JSON config file
        File file = settings.definitions;
        // Read fresh from definitions.json on each call; execute, not this method, stores the
        // result in the field.
        ArrayList<LinkedHashMap<String, String>> definitions = Utils.loadMapArray(file);

        // static validations and mappings
        preValidateDefinitions(definitions, file);
        // preValidateDefinitions must run before this step: populating copies defaults, which
        // always contain Namespace and Mirror, into each definition, so checking afterwards would
        // reject every file.
        populateDefinitions(definitions, file);
        // Validation runs on populated definitions, so keys required by validateCommon may come
        // from defaults.json instead of the definition itself.
        validateDefinitions(definitions, file);

        // Topology and Terraform checks apply only when provisioning; unprovision only needs the
        // populated definitions.
        if (settings.goal.equals(Goal.PROVISION)) {
            validateTopology(definitions, file);
            Terraform.validateDefinitions(settings, definitions, file);
        }

        // reprovision
        if (settings.reprovision) {
            // On reprovision, definition counts are compared with the loaded instances so surplus
            // machines are marked for deletion and reset flags are set.
            scaleDefinitions(definitions);
        }
        return definitions;
    }

    /**
     * Rejects deployment-wide keys on individual entries: Tag, Label, Namespace, Mirror and
     * Containerless belong in defaults.json only, and so does Provider unless the deployment is
     * PreExisting. Instance files pass through untouched because only definitions.json is checked.
     */
    private void preValidateDefinitions(ArrayList<LinkedHashMap<String, String>> definitions, File file) {

        // only applies to the definitions file
        if (!file.equals(settings.definitions)) {
            return;
        }

        // must be specified in default values file, not definitions
        for (LinkedHashMap<String, String> definition : definitions) {
            for (Map.Entry<String, String> entry : definition.entrySet()) {
                String key = entry.getKey();
                switch (key) {
                    case "Tag":
                        // falls through
                    case "Label":
                        // falls through
                    case "Namespace":
                        // falls through
                    case "Mirror":
                        // falls through
                    case "Containerless":
                        throw new ICMException("Field \"" + key + "\" can only be specified in file " + settings.defaults);
                    case "Provider":
                        if (!settings.provider.equals(Provider.PREEXISTING)) {
                            throw new ICMException("Field \"" + key + "\" can only be specified in file " + settings.defaults);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Apply additional definition validations
     *
     * <p>Most validations for individual definitions are performed elsewhere, but a few are simple enough
     * to do in place.
     */
    private void validateDefinitions(ArrayList<LinkedHashMap<String, String>> definitions, File file) throws Exception {
        for (LinkedHashMap<String, String> definition : definitions) {
            validateDefinition(definition, file);
        }
    }

    /**
     * Checks one populated definition; a non-numeric Count or StartCount makes parseInt throw
     * NumberFormatException.
     */
    private void validateDefinition(LinkedHashMap<String, String> definition, File file) throws Exception {

        // simple validations
        validateCommon(definition, file);

        // Count
        Utils.requireKey(settings, definition, "Count", file);
        // Count must be present here, although populateDefinitions counted a missing Count as 1
        // when computing InstanceCount; Count 0 is allowed.
        int count = Integer.parseInt(definition.get("Count"));
        if (count < 0) {
            throw new ICMException("Error: 'Count' must be >= 0 (got " + count + ")");
        }

        // StartCount
        if (definition.containsKey("StartCount")) {
            int startCount = Integer.parseInt(definition.get("StartCount"));
            if (startCount < 1) {
                throw new ICMException("Error: 'StartCount' must be >= 1 (got " + startCount + ")");
            }
        }

        // password
        String iscPassword = definition.get("ISCPassword");
        if (iscPassword != null) {
            IRIS.validatePassword(definition, iscPassword);
        }

        // disallowed roles
        String role = definition.get("Role");
        // validateCommon returns early for LB entries, so this check is what keeps the LB role out
        // of definitions.json.
        if (role.equals(Role.LB)) {
            throw new ICMException("Error: Role '" + role + "' not allowed in file " + file);
        }
    }

    /**
     * Populate and fill in redundant definition values
     *
     * <p>Populate default values and construct MachineName, which must be unique.
     */
    private void populateDefinitions(ArrayList<LinkedHashMap<String, String>> definitions, File file) {

        // populate default values and generate MachineName
        int index = 1;
        int count = 0;
        Boolean hasBastion = false;
        for (LinkedHashMap<String, String> definition : definitions) {
            // DefinitionIndex is 1-based and follows file order.
            definition.put("DefinitionIndex", String.valueOf(index++));
            // InstanceCount adds each Count (default 1) plus one more for every definition
            // marked LoadBalancer. Example: Counts 2 and 3, no load balancers, gives 2+3 = 5.
            count += Integer.parseInt(definition.getOrDefault("Count", "1"));
            count += (Boolean.parseBoolean(definition.get("LoadBalancer")) ? 1 : 0);
            // Defaults fill only keys the definition lacks, so values set per definition win over
            // defaults.json.
            for (Map.Entry<String, String> entry : defaults.entrySet()) {
                definition.putIfAbsent(entry.getKey(), entry.getValue());
            }
            // MachineName is derived after defaults are merged, so Utils.makeMachineBase sees the
            // merged values.
            String machineName = Utils.makeMachineBase(definition);
            definition.put("MachineName", machineName);
            String role = definition.get("Role");
            // A BH role anywhere in the file makes the default PrivateSubnet true for every
            // definition.
            hasBastion |= role.equals(Role.BH);
            Terraform.populateDefinition(settings, definition, file);
        }

        // InstanceCount
        String instanceCount = String.valueOf(count);
        // Every definition gets the same total, set after the loop because it depends on all of
        // them.
        definitions.forEach(p -> p.put("InstanceCount", instanceCount));

        // private subnet
        String privateSubnet = hasBastion.toString();
        // putIfAbsent keeps an explicit PrivateSubnet; the value is also added to defaults so
        // instances populated later inherit it.
        definitions.forEach(p -> p.putIfAbsent("PrivateSubnet", privateSubnet));
        defaults.putIfAbsent("PrivateSubnet", privateSubnet);
    }

    /**
     * Set redeployment flag for definitions and validate shrinkage
     *
     * These steps are performed before repovisioning an existing deployment.
     */
    private void scaleDefinitions(ArrayList<LinkedHashMap<String, String>> definitions) throws Exception {

        // check for shrinking count; set deletion flag for unused definitions
        boolean shrink = false;
        boolean grow = false;
        for (LinkedHashMap<String, String> definition : definitions) {
            String role = definition.get("Role");
            // Each definition's Count is compared with the existing instances of its role, taken
            // in instances.json order.
            int count = Integer.parseInt(definition.get("Count"));
            // clone copies only the list, so the maps are shared: the Delete flag set below lands
            // on the entries of the instances field, where the commands dispatched next can read
            // it.
            ArrayList<LinkedHashMap<String, String>> existing = (ArrayList<LinkedHashMap<String, String>>) instances.clone();
            existing.removeIf(p -> !p.get("Role").equals(role));
            // Instances past the requested count are marked; with Count 2 and four existing DS
            // instances, the third and fourth get Delete=true.
            for (int i = count; i < existing.size(); i++) {
                shrink |= true;
                existing.get(i).put("Delete", "true");
            }
            // A higher count only records growth; execute runs Terraform after this method
            // returns.
            if (count > existing.size()) {
                grow |= true;
            }
        }
        // Shrinking first runs GET_CONFIGURED over SSH and then SHRINK over JDBC, both before
        // Terraform runs.
        if (shrink) {
            dispatchCommand(Goal.GET_CONFIGURED);
            dispatchCommand(Goal.SHRINK);
        }
        // Any change in size sets BastionReset on BH definitions and WeaveReset on all of them; an
        // unchanged deployment sets neither.
        if (shrink || grow) {
            for (LinkedHashMap<String, String> definition : definitions) {
                String role = definition.get("Role");
                if (role.equals(Role.BH)) {
                    definition.put("BastionReset", "true");
                }
                definition.put("WeaveReset", "true"); // all machines
            }
        }
    }

    /**
     * Validate a single definition
     */
    private void validateCommon(LinkedHashMap<String, String> map, File file) throws Exception {

        // configuration name and tag
        Utils.requireKey(settings, map, "Label", file);
        Utils.requireKey(settings, map, "Tag", file);

        // allowed Role
        Utils.requireKey(settings, map, "Role", file);
        // The role must be a known code; LB entries skip every check below, including SSH and TLS.
        String role = map.get("Role");
        validateRole(role);
        if (role.equals(Role.LB)) {
            return;
        }

        validateSSH(map, file);
        validateTLS(map, file);

        // license key
        IRIS.validateLicense(settings, map, file);

        // web gateway
        IRIS.validateWebGateway(settings, map, file);

        // SAM
        SAM.validate(settings, map, file);

        // IAM
        IAM.validate(settings, map, file);

        // Docker
        if (!settings.containerless) {
            // Storage driver checks apply only when containers are used.
            Docker.validateStorageDriver(settings, map, file);
        }

        // specific to service provider
        String[] deviceNames = {"DataDeviceName", "WIJDeviceName", "Journal1DeviceName", "Journal2DeviceName"};
        // All four device-name and mount-point keys must be present; merge writes "existing" for
        // the device names so merged deployments still pass.
        for (int i = 0; i < deviceNames.length; i++) {
            String key = deviceNames[i];
            Utils.requireKey(settings, map, key, file);
        }
        String[] mountPoints = {"DataMountPoint", "WIJMountPoint", "Journal1MountPoint", "Journal2MountPoint"};
        for (int i = 0; i < mountPoints.length; i++) {
            String key = mountPoints[i];
            Utils.requireKey(settings, map, key, file);
        }
    }

    /**
     * Validate SSH keys
     *
     * <p>If <code>SSHKeyOnly</code> is not true, this can be either a password or RSA key,
     * but at this time we only support password for specific providers/roles.
     */
    private void validateSSH(LinkedHashMap<String, String> map, File file) {

        // we don't need SSH keys for an ICM agent deployment
        if (settings.icmAgent) {
            // With ICMAgent set, SSHUser, passwords and key files are not checked at all.
            return;
        }

        // SSH user
        Utils.requireKey(settings, map, "SSHUser", file);

        // password
        String sshPassword = map.get("SSHPassword");
        // An empty SSHPassword counts as absent.
        boolean haveSSHpassword = (sshPassword != null && !sshPassword.isEmpty());
        // Password rules apply only when SSHKeyOnly is not true; the key files below are required
        // either way.
        if (!Boolean.parseBoolean(map.get("SSHKeyOnly"))) {
            String errMsg = null;
            // The two providers in this switch need a password. A CN role with Consul servers also
            // needs one, without ':' or '$'. When both apply, the CN message replaces the provider
            // one.
            switch (settings.provider) {
                case Provider.PREEXISTING:
                    // falls through
                case Provider.VSPHERE:
                    // these providers need a password
                    if (!haveSSHpassword) {
                        errMsg = "Provider " + settings.provider + " requires key \"SSHPassword\"";
                    }
                    break;
                default:
                    break;
            }

            // if the role is CN, we need a password
            String role = map.get("Role");
            if (role.equals(Role.CN) && settings.consulServers > 0) {
                if (!haveSSHpassword) {
                    errMsg = "Role " + role + " requires key \"SSHPassword\" when \"ConsulServers\" is non-zero (current value: " + settings.consulServers + ")";
                } else if (sshPassword.contains(":") || sshPassword.contains("$")) {
                    errMsg = "Value for key \"SSHPassword\" must not contain any of the following characters: ':' '$'";
                }
            }
            if (errMsg != null) {
                errMsg = "Error: " + errMsg;
                // The suggestion names the failing entry's role and the file, showing where the
                // password must be added.
                errMsg += "\nSuggestion: Generate a password using \"openssl rand -base64 32\" and add it to the \"" + role + "\" definition in " + file;
                throw new ICMException(errMsg);
            }
        }

        // RSA keys
        for (String sshKey : new String[]{"SSHPrivateKey", "SSHPublicKey"}) {
            // Both key paths must exist on the local machine; relative paths resolve against the
            // working directory.
            Utils.requireKey(settings, map, sshKey, file);
            File sshKeyFile = new File(map.get(sshKey));
            if (!sshKeyFile.exists()) {
                throw new ICMException(sshKey + " not found: " + sshKeyFile);
            }
        }
    }

    /**
     * Validate TLS keys
     *
     * <p>TLSKeyDir is a string, but we validated file they point to.
     */
    private void validateTLS(LinkedHashMap<String, String> map, File file) throws Exception {

        // TLS key directory
        Utils.requireKey(settings, map, "TLSKeyDir", file);
        // TLSKeyDir must exist locally; a relative path resolves against the working directory.
        File tlsKeyDir = new File(map.get("TLSKeyDir"));
        if (!tlsKeyDir.exists()) {
            throw new ICMException("TLSKeyDir not found: " + tlsKeyDir);
        }

        // SSL/TLS files
        Stream<String> tlsKeyFiles = Stream.of("cert.pem", "key.pem");
        // cert.pem and key.pem are needed for every goal; provisioning also needs ca.pem,
        // server-cert.pem and server-key.pem.
        if (settings.goal.equals(Goal.PROVISION)) {
            tlsKeyFiles = Stream.concat(tlsKeyFiles, Stream.of("ca.pem", "server-cert.pem", "server-key.pem"));
        }
        for (Object tlsKeyFile : tlsKeyFiles.toArray()) {
            Path path = Paths.get(tlsKeyDir.getPath(), (String)tlsKeyFile);
            if (!path.toFile().exists()) {
                throw new ICMException("File not found: " + path);
            }
        }

        // SSLConfig.Properties
        String sslConfig = map.get("SSLConfig");
        Path sslConfigPath;
        // SSLConfig may point anywhere; otherwise SSLConfig.Properties inside TLSKeyDir is used,
        // and either one must exist.
        if (sslConfig != null && !sslConfig.isEmpty()) {
            sslConfigPath = Paths.get(sslConfig);
        } else {
            sslConfigPath = Paths.get(tlsKeyDir.toString(), "SSLConfig.Properties");
        }
        if (!sslConfigPath.toFile().exists()) {
            throw new ICMException("File not found: " + sslConfigPath);
        }
        Scanner scanner = null;
        try {
            Set<String> names = new HashSet<>();
            scanner  = new Scanner(sslConfigPath);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Only lines with exactly one '=' are examined; lines without one or with more are
                // skipped. Example: "keyStore = ks.jks" gives name keyStore and value ks.jks after
                // trimming.
                String[] cols = line.split("=");
                if (cols.length == 2) {
                    String name = cols[0].trim();
                    String value = cols[1].trim();
                    // A name seen twice fails, whatever its values.
                    if (!names.add(name)) {
                        throw new ICMException("Duplicate entry: " + name + " (referenced in " + sslConfigPath +")");
                    }
                    // keyStore and trustStore paths must exist; relative values resolve against
                    // the working directory, not the config file's directory.
                    switch (name) {
                        case "keyStore":
                            // falls through
                        case "trustStore":
                            Path path = Paths.get(value);
                            if (!path.toFile().exists()) {
                                throw new ICMException("File not found: " + path + " (referenced in " + sslConfigPath +")");
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } finally {
            // Closes the scanner both on success and when a check inside the loop throws.
            scanner.close();
        }
    }

    /**
     * Populate redundant instance entries
     */
    private void populateInstances(ArrayList<LinkedHashMap<String, String>> instances, File file) throws Exception {
        // index numbers PreExisting machine names across the whole list; the two shard indexes
        // count DM and DS/DATA instances separately for mirror assignment.
        int index = 1;
        int shardMasterIndex = 0;
        int shardWorkerIndex = 0;
        for (LinkedHashMap<String, String> instance : instances) {

            // total instances needed to calculate number of shares
            instance.putIfAbsent("InstanceCount", String.valueOf(instances.size()));

            // populate default values
            for (Map.Entry<String, String> entry : defaults.entrySet()) {
                // Defaults fill missing keys with two exceptions that overwrite: -namespace on run
                // or install replaces Namespace, and -image on upgrade replaces DockerImage and
                // KitURL, but only for those keys present in defaults.
                String key = entry.getKey();
                if (key.equals("Namespace") &&
                    (settings.goal.equals(Goal.RUN)
                     || settings.goal.equals(Goal.INSTALL))
                    && settings.namespace != null
                    && !settings.namespace.isEmpty()) {

                    // populate namespace from command line
                    instance.put(key, settings.namespace);
                } else if ((key.equals("DockerImage")
                            || key.equals("KitURL"))
                           && settings.goal.equals(Goal.UPGRADE)
                           && settings.image != null
                           && !settings.image.isEmpty()) {

                    // populate image from command line for upgrade
                    instance.put(key, settings.image);
                } else {
                    instance.putIfAbsent(key, entry.getValue());
                }
            }

            // command line overrides
            for (Map.Entry<String, String> entry : settings.overrides.entrySet()) {
                // Overrides use put, so they beat both instance and default values;
                // persistInstances then declines to save.
                String key = entry.getKey();
                String value = entry.getValue();
                instance.put(key, value);
            }

            // pre-existing
            if (settings.provider.equals(Provider.PREEXISTING)
                && settings.goal.equals(Goal.PROVISION)) {

                // machine name
                String machineBase = Utils.makeMachineBase(instance);
                // PreExisting provisioning names machines itself: the base plus a four-digit
                // counter over the whole list, e.g. base-0001, base-0002. StateDir is a
                // subdirectory named after the base, and MasterStateDir records the absolute state
                // path that loadAndValidateArguments reads back later.
                String machineName = String.format("%s-%04d", machineBase, index++);
                Path stateDir = Paths.get(settings.stateDir.toString(), machineBase);
                instance.put("StateDir", stateDir.toString());
                instance.put("MachineName", machineName);
                instance.put("MasterStateDir", settings.stateDir.toAbsolutePath().toString());
            }

            // mirror members
            String role = instance.get("Role");
            if (settings.mirror) {
                // Each instance's own MirrorMap decides member types; it normally comes from
                // defaults, where it is "primary,backup" unless set.
                String mirrorMap = instance.get("MirrorMap");
                String[] mirrorArr = mirrorMap.split(",");
                int mirrorLen = validateMirrorMap(mirrorArr);

                // mirror members and shard index
                int primaryIndex = -1;
                int backupIndex = -1;
                switch (role) {
                    case Role.DM:
                        // DM instances cycle through the map. With "primary,backup" the first two
                        // become primary and backup and a third fails; with
                        // "primary,backup,drasync" the third becomes drasync and a fourth fails.
                        // An explicit Member is kept, but the check uses the map entry. Every DM
                        // gets PrimaryIndex 0, BackupIndex 1 and set MASTER01.
                        String dmMember = mirrorArr[shardMasterIndex % mirrorLen];
                        if (shardMasterIndex > 1 && !dmMember.equals(Member.ASYNC)) {
                            throw new ICMException("Only one member of type 'primary' and 'backup' allowed for role '" + role + "'");
                        }
                        instance.putIfAbsent("Member", dmMember);
                        primaryIndex = 0; // always the same for DM
                        backupIndex = primaryIndex + 1;
                        instance.put("PrimaryIndex", Integer.toString(primaryIndex));
                        instance.put("BackupIndex", Integer.toString(backupIndex));
                        instance.put("MirrorSetName", "MASTER" + primaryIndex + backupIndex);
                        shardMasterIndex++;
                        break;
                    case Role.DS:
                        // falls through
                    case Role.DATA:
                        // DS and DATA instances cycle by shardWorkerIndex, and a non-primary
                        // points back to the latest primary position. With "primary,backup",
                        // workers 0 to 3 become primary, backup, primary, backup with PrimaryIndex
                        // 0, 0, 2, 2 and BackupIndex 1, 1, 3, 3.
                        String dsMember = mirrorArr[shardWorkerIndex % mirrorLen];
                        instance.putIfAbsent("Member", dsMember);
                        if (!dsMember.equals(Member.PRIMARY)) {
                            for (int i = shardWorkerIndex - 1; i >= 0; i--) {
                                if (mirrorArr[i % mirrorLen].equals(Member.PRIMARY)) {
                                    primaryIndex = i;
                                    break;
                                }
                            }
                        } else {
                            primaryIndex = shardWorkerIndex;
                        }
                        backupIndex = primaryIndex + 1;
                        instance.put("PrimaryIndex", Integer.toString(primaryIndex));
                        instance.put("BackupIndex", Integer.toString(backupIndex));
                        // Set names follow that pair: traditional layouts give SHARD01 and
                        // SHARD23; canonical ones number from 1, so PrimaryIndex 0 gives
                        // IRISMIRROR1 and 2 gives IRISMIRROR2.
                        if (Utils.isCanonical(instance)) {
                            instance.put("MirrorSetName", "IRISMIRROR" + (primaryIndex / 2 + 1));
                        } else {
                            instance.put("MirrorSetName", "SHARD" + primaryIndex + backupIndex);
                        }
                        shardWorkerIndex++;
                        break;
                    default:
                        break;
                }
            }

            // populate IRIS password where needed
            String iscPassword = instance.get("ISCPassword");
            // An instance's own ISCPassword replaces the shared one in settings, so later
            // instances without one reuse it. Without any password, whether a prompt appears
            // depends on the goal and, except for ps, on the target being the IRIS container.
            if (iscPassword != null && !iscPassword.isEmpty()) {
                settings.iscPassword = iscPassword;
            } else if (settings.iscPassword == null || settings.iscPassword.isEmpty()) {
                switch (settings.goal) {
                    case RUN:
                        // falls through
                    case INSTALL:
                        if (settings.container.equals(settings.iscContainer)) {
                            // run and install ask for the desired password, the other goals for
                            // the current one; once a non-empty answer is stored in settings, the
                            // remaining instances skip the prompt.
                            settings.iscPassword = Utils.getPassword("Enter desired CyvoDex IRIS password", true);
                        }
                        break;
                    case UPGRADE:
                        // falls through
                    case START:
                        // falls through
                    case ISCOS:
						// falls through
					case SQL:
                        if (settings.container.equals(settings.iscContainer)) {
                            settings.iscPassword = Utils.getPassword("Enter current CyvoDex IRIS password", false);
                        }
                        break;
                    case PS:
                        if (settings.mirror && Utils.isFullKit(instance)) {
                            settings.iscPassword = Utils.getPassword("Enter current CyvoDex IRIS password", false);
                        }
                        break;
                    default:
                        break;
                }
            }
		
			// Every instance's password is validated, including the shared value from settings,
			// which may still be null when no prompt applied.
			IRIS.validatePassword(instance, settings.iscPassword);
        }
    }

    /**
     * Validate instances
     */
    private void validateInstances(ArrayList<LinkedHashMap<String, String>> instances, File file) throws Exception {
        // Instances are validated in file order with a 1-based position.
        int index = 0;
        for (LinkedHashMap<String, String> instance : instances) {
            index++;
            validateInstance(instance, index, file);
        }
    }

    /**
     * Validate instance
     */
    private void validateInstance(LinkedHashMap<String, String> instance, int index, File file) throws Exception {

        // simple validations
        validateCommon(instance, file);

        String role = instance.get("Role");

        // pre-existing
        if (settings.provider.equals(Provider.PREEXISTING)
            && settings.goal.equals(Goal.PROVISION)) {
            // PreExisting machines must give IPAddress, and in ICM agent mode also ICMAgent,
            // ICMAgentSecret and ICMAgentSecurity.
            Utils.requireKey(settings, instance, "IPAddress", file);
            if (settings.icmAgent) {
                Utils.requireKey(settings, instance, "ICMAgent", file);
                Utils.requireKey(settings, instance, "ICMAgentSecret", file);
                Utils.requireKey(settings, instance, "ICMAgentSecurity", file);
            }
        }

        // weave network
        else if (settings.goal.equals(Goal.RUN)
                 && settings.overlay.equals(Overlay.WEAVE)
                 && Utils.hasDocker(role)) {
            // Weave keys are required only when run starts Docker roles on the weave overlay.
            Utils.requireKey(settings, instance, "WeaveArgs", file);
            Utils.requireKey(settings, instance, "WeaveNetVersion", file);
        }

        // container vs. non-containerized
        if (settings.containerless) {
            // Containerless install needs KitURL; pull or run in container mode needs DockerImage
            // unless -image supplies one.
            if (settings.goal.equals(Goal.INSTALL)) {
                Utils.requireKey(settings, instance, "KitURL", file);
            }
        } else if ((settings.goal.equals(Goal.PULL) || settings.goal.equals(Goal.RUN))
                   && (settings.image == null || settings.image.isEmpty())) {
            Utils.requireKey(settings, instance, "DockerImage", file);
        }
    }

    /**
     * Load and validate machine instances
     *
     * <p>It applies default values to missing values and places default values in data structure.
     */
    private ArrayList<LinkedHashMap<String, String>> loadAndValidateInstances(LinkedHashMap<String, String> defaults) throws Exception {

        // read CyvoDex IRIS instance parameters from JSON config file
        File file = null;
        // For PreExisting provisioning the machine list is definitions.json itself; every other
        // case reads instances.json, and a missing file is reported with a hint about
        // provisioning.
        if (settings.goal.equals(Goal.PROVISION)
            && settings.provider.equals(Provider.PREEXISTING)) {
            file = settings.definitions;
        } else {
            file = settings.instances;
            if (!file.exists()) {
                throw new ICMException("File '" + file.getAbsolutePath() + "' not found (did provisioning succeed?)");
            }
        }
        ArrayList<LinkedHashMap<String, String>> instances = Utils.loadMapArray(file);

        // static validations and mappings
        preValidateDefinitions(instances, file);
        // Same order as for definitions: pre-checks before defaults are merged, then population,
        // then validation.
        populateInstances(instances, file);
        validateInstances(instances, file);

        if (settings.goal.equals(Goal.PROVISION)) {
            validateTopology(instances, file);
            Terraform.validateDefinitions(settings, instances, file);
        }

        // No match is only a warning, so the command can still run against nothing; an interactive
        // command must match at most one instance.
        int matches = Utils.countMatches(instances, settings);
        if (matches < 1) {
            String role = "";
            if (settings.role != null && ! settings.role.isEmpty()) {
                role = " / role '" + settings.role + "'";
            }
            logger.warn("Warning: No instances matching machine '" + settings.machine + "'" + role + " found");
        } else if (matches > 1 && settings.interactive) {
            throw new ICMException("Error: Interactive commands cannot match more than one instance");
        }
        return instances;
    }

    /**
     * Returns the entry count after checking each is primary, backup or drasync;
     * "primary,backup,drasync" gives 3. Values are case-sensitive and not trimmed, so "primary,
     * backup" fails on " backup".
     */
    private int validateMirrorMap(String[] mirrorMap) {
        int mirrorLen = mirrorMap.length;
        if (mirrorLen == 0) {
            throw new ICMException("Error: Mirror map is empty");
        }
        for (String member : mirrorMap) {
            switch (member) {
                case Member.PRIMARY:
                    // falls through
                case Member.BACKUP:
                    // falls through
                case Member.ASYNC:
                    break;
                default:
                    throw new ICMException("Error: Unrecognized member type '" + member + "'");
            }
        }
        return mirrorLen;
    }

    private void validateTopology(ArrayList<LinkedHashMap<String, String>> map, File file) throws Exception {
		// SkipTopologyValidation relaxes the Count multiple rule and skips every consistency rule
		// after the aggregation loop, including the Consul server count; the duplicate-role and
		// NoPWS path checks still run.
		boolean skipValidation = Boolean.parseBoolean(defaults.get("SkipTopologyValidation"));

        // aggregate roles/members
        LinkedHashMap<String, Integer> roles = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> members = new LinkedHashMap<>();
        int mirrorLen = 1;
        // IAM counts as enabled when any entry sets it.
        boolean hasIAM = map.stream().anyMatch(p -> Boolean.parseBoolean(p.get("IAM")));
        for (LinkedHashMap<String, String> entry : map) {
            // An entry without Count contributes 1 to its role and member totals.
            int count = Integer.parseInt(entry.getOrDefault("Count", "1"));
            String role = entry.get("Role");
            if (role != null && !role.isEmpty()) {
                // For providers other than PreExisting a role may appear only once in
                // definitions.json; instance lists and PreExisting definitions may repeat a role,
                // and their counts add up.
                if (roles.getOrDefault(role, 0) >= 1
                    && file.equals(settings.definitions)
                    && !settings.provider.equals(Provider.PREEXISTING)) {
                    throw new ICMException("Duplicate role '" + role + "' detected in file " + settings.definitions);
                }
                roles.put(role, roles.getOrDefault(role, 0) + count);
            }
            if (settings.mirror) {
                String member = entry.get("Member");
                if (member != null && !member.isEmpty()) {
                    members.put(member, members.getOrDefault(member, 0) + count);
                }
                // For DS and DATA entries a Count above the map length must be a multiple of it:
                // with a two-entry map, Count 1, 2 and 4 pass and 3 fails. mirrorLen keeps the
                // last such entry's length for the shard count below.
                if (role.equals(Role.DS) || role.equals(Role.DATA)) {
                    String mirrorMap = entry.get("MirrorMap");
                    String[] mirrorArr = mirrorMap.split(",");
                    mirrorLen = validateMirrorMap(mirrorArr);
					if (!skipValidation && entry.containsKey("Count") && count > mirrorLen && count % mirrorLen != 0) {
                        throw new ICMException("Count must be a multiple of mirror map entries (expected " + mirrorLen + "*N, got " + count + ")");
                    }
                }
            }
            // In NoPWS mode each WS entry must list the paths of features in use: /api/monitor
            // when any SAM role exists, /api/iam when any entry enables IAM. Paths are split on
            // commas without trimming.
            if (Boolean.parseBoolean(entry.get("NoPWS")) && role.equals(Role.WS)) {
                String[] applicationPaths = entry.getOrDefault("ApplicationPath", "").split(",");
                if (Utils.hasRole(map, Role.SAM) && !Arrays.asList(applicationPaths).contains("/api/monitor")) {
                    throw new ICMException("Role " + Role.WS + " requires application path \"/api/monitor\" to use SAM in NoPWS mode");
                }
                if (hasIAM && !Arrays.asList(applicationPaths).contains("/api/iam")) {
                    throw new ICMException("Role " + Role.WS + " requires application path \"/api/iam\" to use IAM in NoPWS mode");
                }
            }
        }        
		if(skipValidation){
			return;
		}
        // check for consistency and complete configuration
        if (!members.getOrDefault(Member.PRIMARY, 0).equals(members.getOrDefault(Member.BACKUP, 0))) {
            throw new ICMException("Mirroring requires an equal number of primary and backup instances");
        }
        int dataCount = roles.getOrDefault(Role.DATA, 0);
        int computeCount = roles.getOrDefault(Role.COMPUTE, 0);
        int arCount = roles.getOrDefault(Role.AR, 0);
        int dmCount = roles.getOrDefault(Role.DM, 0);
        int dsCount = roles.getOrDefault(Role.DS, 0);
        int qsCount = roles.getOrDefault(Role.QS, 0);
        int amCount = roles.getOrDefault(Role.AM, 0);
        // When mirrored more than one arbiter fails; when not mirrored any arbiter only warns.
        if (settings.mirror && arCount > 1) {
            throw new ICMException("Mirroring only allows one arbiter (found " + arCount + ")");
        }
        if (!settings.mirror && arCount > 0) {
            logger.warn("Warning: Non-mirrored doesn't use the arbiter (found " + arCount + ")");
        }

        if (settings.canonical) {
            // data nodes
            if (dataCount < 1) {
                throw new ICMException("At least one Data Node (role '" + Role.DATA + "') must be defined");
            }
            // Example: four DATA nodes with a two-entry map form two shards; one COMPUTE node then
            // logs a warning but provisioning continues, and with no COMPUTE nodes there is no
            // warning at all.
            int dataShards = dataCount / mirrorLen; // mirrorLen is 1 when not mirrored
            if (computeCount > 0) {
                if (dataShards > computeCount) {
                    logger.warn("Warning: Number of shards (" + dataShards + ") exceeds number of Compute nodes (" + computeCount + "); please ensure you provision at least one compute node per data node");
                }
            }

            // disallowed roles
            if (dmCount > 0) {
                throw new ICMException("Node-level architecture doesn't allow Shard Master Data Servers (use Data Nodes instead)");
            }
            if (dsCount > 0) {
                throw new ICMException("Node-level architecture doesn't allow Shard Data Servers (use Data Nodes instead)");
            }
            if (amCount > 0) {
                throw new ICMException("Node-level architecture doesn't allow Shard Master Application Servers (use Compute Nodes instead)");
            }
            if (qsCount > 0) {
                throw new ICMException("Node-level architecture doesn't allow Shard Query Servers (use Data Nodes instead)");
            }
        } else {
            // traditional
            if (dmCount < 1) {
                throw new ICMException("At least one Shard Master Data Server (role '" + Role.DM + "') must be defined");
            }
            // Traditional layouts, which by this point have at least one DM, need DS whenever QS
            // is used, cannot include DATA or COMPUTE nodes, and without mirroring allow only one
            // DM.
            if (qsCount > 0 && dsCount < 1) {
                throw new ICMException("Shard Query Server (role '" + Role.QS + "') requires at least one Shard Data Server (role '" + Role.DS + "')");
            }

            // disallowed roles
            if (dataCount > 0) {
                throw new ICMException("Traditional architecture doesn't allow Data Nodes (use Shard Data Servers instead)");
            }
            if (computeCount > 0) {
                throw new ICMException("Traditional architecture doesn't allow Compute Nodes (use Shard Data Servers instead)");
            }

            // mirroring
            if (settings.mirror) {
                if (arCount > 1) {
                    throw new ICMException("Mirroring only allows one arbiter (found " + roles.get(Role.AR) + ")");
                }
            } else {
                if (arCount > 0) {
                    logger.warn("Warning: Non-mirrored doesn't use the arbiter (found " + roles.get(Role.AR) + ")");
                }
                if (dmCount > 1) {
                    throw new ICMException("Non-mirrored only allows one Shard Master Data Server (found " + roles.get(Role.DM) + ")");
                }
            }
        }

        // web server check (at least one per IRIS instance)
        if (Boolean.parseBoolean(defaults.get("NoPWS"))) {
            // Uses NoPWS from defaults.json: the WS count must cover the sum of the listed roles,
            // e.g. two DATA and two COMPUTE nodes need at least four WS nodes.
            int wsCount = roles.getOrDefault(Role.WS, 0);
            int irisCount = dataCount + computeCount + dmCount + dsCount + qsCount + amCount;
            if (wsCount < irisCount) {
                throw new ICMException("NoPWS mode requires a node of type " + Role.WS + " for every IRIS instance (expected " + irisCount + ", got " + wsCount + ")");
            }
        }

		// Consul server roles
        switch(settings.consulServers){
            // ConsulServers must be 0, 1, 3 or 5, and a non-zero value needs at least that many CN
            // nodes; 3 servers with 2 CN nodes fail. Consul.manageLocalStatus is then called as
            // part of validation.
            case 0:
                break;
            case 1:
            case 3:
            case 5:
                if(roles.getOrDefault(Role.CN, 0) < settings.consulServers){
                    throw new ICMException("ConsulServers should be less than or equal to CN nodes count");
                }
				Consul.manageLocalStatus(settings);
                break;
            default:
                throw new ICMException("ConsulServers should be set to 0|1|3|5");
        }
    }

    /**
     * Compare machine definitions based on role
     */
    public static Comparator<LinkedHashMap<String, String> > ByRole = new Comparator<LinkedHashMap<String, String> >() {
        @Override
        public int compare(LinkedHashMap<String, String> map1, LinkedHashMap<String, String> map2)
        {
            // Plain String.compareTo on Role, so codes sort alphabetically, e.g. AM, AR, BH, CN,
            // COMPUTE, DATA, DM, DS; merge uses it to group merged entries by role.
            String role1 = map1.get("Role");
            String role2 = map2.get("Role");
            return role1.compareTo(role2);
        }
    };

    /**
     * merge deployments into defaults.json and definitions.json using options as search paths
     */
    void merge() throws Exception {

        // load current values for defaults to use for scanning
        LinkedHashMap<String, String> mergedDefaults = Utils.loadMap(settings.defaults);
        // Collects the reduced instance entries of every deployment; they become the merged
        // definitions, one entry per machine.
        ArrayList<LinkedHashMap<String, String>> mergedDefinitions = new ArrayList<LinkedHashMap<String, String>>();

        // parse options
        String pathList = ".";
		// The current directory is always scanned first; -options adds more, e.g.
		// "../east,../west" scans ".", "../east" and "../west". Empty items, such as from a
		// trailing comma, are skipped below.
		if(settings.options != null){
			pathList += "," + settings.options;
		}
		String[] paths = pathList.split(",");

		// scan paths
		for (String path : paths) {
			if (path.isEmpty()) {
				continue;
			}

			// instances.json
			Path instancePath = Paths.get(path, DefaultInstances);
			// Each directory must hold both instances.json and definitions.json; a missing file
			// stops the merge before anything is written.
			if (!instancePath.toFile().exists()) {
				throw new ICMException("File '" + instancePath + "' does not exist");
			}
			Path definitionPath = Paths.get(path, DefaultDefinitions);
			if (!definitionPath.toFile().exists()) {
				throw new ICMException("File '" + definitionPath + "' does not exist");
			}
			logger.info("Merging " + instancePath + " to " + settings.instances + "...");
			ArrayList<LinkedHashMap<String, String>> instances = Utils.loadMapArray(instancePath.toFile());
			ArrayList<LinkedHashMap<String, String>> definitions = Utils.loadMapArray(definitionPath.toFile());
			for (LinkedHashMap<String, String> instance : instances) {

				// move instance details to definition
                for (Iterator<Map.Entry<String, String>> iterator = instance.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, String> entry = iterator.next();
					String key = entry.getKey();
					String value = entry.getValue();
					// Location and identity keys are always kept and StartCount is dropped. Any
					// other key is dropped when it equals the current defaults or when a same-role
					// definition in that deployment lacks it.
					switch (key) {

					// retain values from instances.json
					case "Role":
						// falls through
					case "IPAddress":
						// falls through
					case "DNSName":
						// falls through
					case "Provider":
						// falls through
					case "SSHUser":
						// falls through
					case "Region":
						// falls through
					case "Location":
						// falls through
					case "AvailabilityZone":
						break;

					// delete parameters from instances.json that can be scaled down or omitted for merge
					case "StartCount":
						iterator.remove();
						break;

					default:
						// delete from definitions.json if it's identical to defaults
						if (mergedDefaults.containsKey(key)) {
							String defaultsValue = mergedDefaults.get(key);
							if (defaultsValue.equals(value)) {
								iterator.remove();
								// continue advances the iterator loop, so a key already removed is
								// not checked against the definitions.
								continue;
							}
						}

						// delete from instance if a definition of the same role lacks it
						for (LinkedHashMap<String, String> definition : definitions) {
							// The first same-role definition without the key removes it and ends
							// the scan, so the iterator never removes the same entry twice.
							if (definition.get("Role").equals(instance.get("Role"))) {
								if (!definition.containsKey(key)) {
									iterator.remove();
									break;
								}
							}
						}
						break;
					}
				}

				// remove provider parameters
				removeProviderParams(instance);
			}
			// Entries are added only after every reduction, including removal of provider-specific
			// keys.
			instances.forEach(p -> mergedDefinitions.add(p));
		}

        // List.sort is stable, so each deployment's order is kept within a role.
        mergedDefinitions.sort(ByRole);

		// update merged defaults
        mergedDefaults.remove("SkipTopologyValidation");
        mergedDefaults.remove("Location"); // alternative to Region
        mergedDefaults.remove("Region");
		// The merged defaults describe a PreExisting deployment tagged MERGE with "existing"
		// device names, key-only SSH, public addressing and a weave reset; region keys and the
		// skip flag were removed just before.
		mergedDefaults.put("Tag", "MERGE");
		mergedDefaults.put("Provider", Provider.PREEXISTING);
		mergedDefaults.put("DataDeviceName", "existing");
		mergedDefaults.put("WIJDeviceName", "existing");
		mergedDefaults.put("Journal1DeviceName", "existing");
		mergedDefaults.put("Journal2DeviceName", "existing");
		mergedDefaults.put("SSHKeyOnly", "true");
		mergedDefaults.put("WeaveReset", "true");
		mergedDefaults.put("UsePublicIPAddresses", "true");

        removeProviderParams(mergedDefaults);

		// write merged results to localPath
		JsonFactory jsonFactory = new JsonFactory();
		// Auto-closing of the output target is turned off for this factory; both files are written
		// through the same writer.
		jsonFactory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
		ObjectMapper objectMapper = new ObjectMapper(jsonFactory);
		ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();
		Path defaultsPath = Paths.get(settings.localPath, DefaultSettings);
		// Existing files in -localPath are never overwritten; both checks run before either file
		// is written, so a name conflict leaves nothing half-written.
		if (defaultsPath.toFile().exists()) {
			throw new ICMException("File '" + defaultsPath + "' already exists");
		}
		Path definitionsPath = Paths.get(settings.localPath, DefaultDefinitions);
		if (definitionsPath.toFile().exists()) {
			throw new ICMException("File '" + definitionsPath + "' already exists");
		}
		objectWriter.writeValue(defaultsPath.toFile(), mergedDefaults);
		objectWriter.writeValue(definitionsPath.toFile(), mergedDefinitions);
		logger.info("...merged");
	}

    /**
     * Removes provider-specific keys, including credentials such as ClientSecret and SecretKey,
     * from a definition or defaults map; keys not listed stay, so a new provider key must be added
     * here for merge to drop it.
     */
    void removeProviderParams(LinkedHashMap<String, String> map) {

        map.remove("AMI");
        map.remove("AccountReplicationType");
        map.remove("AccountTier");
        map.remove("CPUCoreCount");
        map.remove("ClientId");
        map.remove("ClientSecret");
        map.remove("CloneTimeout");
        map.remove("Credentials");
        map.remove("CustomImage");
        map.remove("CustomizeTimeout");
        map.remove("DNSServers");
        map.remove("DNSSuffixes");
        map.remove("DataVolumeIOPS");
        map.remove("DataVolumeSCSIController");
        map.remove("DataVolumeSize");
        map.remove("DataVolumeType");
        map.remove("Datacenter");
        map.remove("DatastoreCluster");
        map.remove("DiskPolicy");
        map.remove("Domain");
        map.remove("GuestID");
        map.remove("Image");
        map.remove("ImageId");
        map.remove("InstanceFamily");
        map.remove("InstanceType");
        map.remove("InternetGatewayId");
        map.remove("Journal1VolumeIOPS");
        map.remove("Journal1VolumeSCSIController");
        map.remove("Journal1VolumeType");
        map.remove("Journal2VolumeIOPS");
        map.remove("Journal2VolumeSCSIController");
        map.remove("Journal2VolumeType");
        map.remove("MachineType");
        map.remove("Memory");
        map.remove("MemorySize");
        map.remove("MigrateWaitTimeout");
        map.remove("Network");
        map.remove("NetworkInterface");
        map.remove("OSName");
        map.remove("OSVolumeIOPS");
        map.remove("OSVolumeSize");
        map.remove("OSVolumeType");
        map.remove("Offer");
        map.remove("PublisherName");
        map.remove("ResourceGroupName");
        map.remove("ResourcePool");
        map.remove("RouteTableId");
        map.remove("SCSIControllerCount");
        map.remove("SDRSAutomationLevel");
        map.remove("SDRSEnabled");
        map.remove("SDRSIntraVMAffinity");
        map.remove("SecretID");
        map.remove("SecretKey");
        map.remove("Server");
        map.remove("ShutdownWaitTimeout");
        map.remove("Size");
        map.remove("Sku");
        map.remove("Subnet");
        map.remove("SubnetIds");
        map.remove("SubnetName");
        map.remove("SubscriptionId");
        map.remove("Template");
        map.remove("TenantId");
        map.remove("UseMSI");
        map.remove("VCPU");
        map.remove("VPCId");
        map.remove("Version");
        map.remove("VirtualNetworkName");
        map.remove("VirtualNetworkPeers");
        map.remove("VSpherePassword");
        map.remove("VSphereUser");
        map.remove("WIJVolumeIOPS");
        map.remove("WIJVolumeSCSIController");
        map.remove("WIJVolumeType");
        map.remove("WaitForGuestNetTimeout");
        map.remove("net_subnet_cidr");
        map.remove("net_vpc_cidr");
    }

    /**
     * Member type enumeration
     */
    public static interface Member {
        /**
         * These strings appear in MirrorMap values and the Member key; ASYNC is the string
         * "drasync".
         */
        public static final String PRIMARY = "primary";
        public static final String BACKUP = "backup";
        public static final String ASYNC = "drasync";
        public static final String CONSULSERVER = "consulserver";
    }

    /**
     * Member role enumeration
     */
    public static interface Role {
        /**
         * Codes are compared case-sensitively with the Role key of definitions and instances.
         */
        public static final String DM = "DM";
        public static final String DS = "DS";
        public static final String AM = "AM";
        public static final String QS = "QS";
        public static final String AR = "AR";
        public static final String LB = "LB";
        public static final String WS = "WS";
        public static final String CN = "CN";
        public static final String VM = "VM";
        public static final String BH = "BH";
        public static final String DATA = "DATA";
        public static final String COMPUTE = "COMPUTE";
        public static final String SAM = "SAM";
    }

    /**
     * Overlay network enumeration
     */
    public static interface Overlay {
        /**
         * Compared with settings.overlay; only WEAVE triggers setup in configureInstances.
         */
        public static final String WEAVE = "weave";
        public static final String HOST = "host";
        public static final String NONE = "none";
    }

    /**
     * Provider type enumeration
     */
    public static interface Provider {
        /**
         * Compared as exact strings, so the Provider value in defaults.json must match spelling
         * and case, e.g. PreExisting.
         */
        public static final String AWS = "AWS";
        public static final String AZURE = "Azure";
        public static final String VSPHERE = "vSphere";
        public static final String GCP = "GCP";
        public static final String PREEXISTING = "PreExisting";
		public static final String TENCENT = "Tencent";
    }
}
