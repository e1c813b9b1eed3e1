/*
 * Moves a deployment's files and settings between a provisioning ("thick") machine and reader
 * ("thin") machines through a Consul key-value store, by running the consul command line. On the
 * thick side, configureConsul picks the server instances, starts Consul containers through
 * Provision, restarts and joins the local agent, pushes files with putAll under the thick and thin
 * key prefixes, and creates an agent token. On the thin side, getAll lists the keys under those
 * prefixes and writes each value back to the absolute path encoded in its key. Most consul calls
 * go through consulExecute, which treats any stderr output as failure and retries. The static
 * tlsDir is shared state that setTLSDir must fill from the local config file before
 * generateRPCOptions(false) builds client TLS options.
 */
package com.cyvodex.cloud.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Operations related to configuring Consul cluster
 *
 */

class Consul {
    /**
     * Used both as the image name and as the container name when configureConsul starts the Consul
     * servers.
     */
    static final String CONSUL_IMAGE = "consul";
    private static final String DEFAULT_CONSUL_VERSION = "1.11.3";
    /**
     * TLS_FILES go under the thin prefix so reader machines receive them, the server cert and key
     * go only under the thick prefix, and TLS_BFILES are stored as Base64 text because they are
     * binary.
     */
    private static final List<String> TLS_FILES = Arrays.asList("ca.pem", "cert.pem", "key.pem", "SSLConfig.Properties");
    private static final List<String> TLS_FILES_ONLY_FOR_THICK = Arrays.asList("server-cert.pem", "server-key.pem");
    private static final List<String> TLS_BFILES = Arrays.asList("keystore.p12", "truststore.jks");
    /**
     * Key prefixes: "curdir" is a single key, while "thin" and "thick" start every file key. The
     * agent-token policy grants read on the first two and denies the third.
     */
    private static final String PREFIX_CURDIR = "curdir";
    private static final String PREFIX_THIN = "thin";
    private static final String PREFIX_THICK = "thick";
    /**
     * Value types form the key segment between the prefix and the absolute path, and DIR_PATTERN
     * reads that segment back to choose how each value is written.
     */
    private static final String TYPE_BINARY = "binary";
    private static final String TYPE_SSHPRIV = "sshpriv";
    private static final String TYPE_INSTANCE = "instance";
    private static final String TYPE_OTHER = "other";
    private static final String ENCODING = "UTF-8";

    // Retry parameters
    private static final int MAX_ATTEMPTS = Integer.parseInt("60");
    private static final int RETRY_INTERVAL = Integer.parseInt("5000"); // milli-second

    // File paths
    private static final String ENCRYPT_FILE_PATH = "/ICM/var/consul/encrypt";
    private static final String TOKEN_FILE_PATH = "/ICM/var/consul/token";
    private static final String AGENT_TOKEN_FILE_PATH = "/ICM/var/consul/agentToken";
    private static final String THICK_FILE_PATH = "/ICM/var/consul/thick";
    private static final String THIN_FILE_PATH = "/ICM/var/consul/thin";
    private static final String CONFIG_FILE_PATH = "/ICM/var/consul/config/config.json";
    private static final String ACTIVE_STATUS_PATH = "/ICM/var/consul/active";
    /**
     * Each instance chunk overwrites TEMP_INSTANCES_FILE just before it is put, and TEMP_ERR_FILE
     * receives stderr of every consulExecute command.
     */
    private static final String TEMP_INSTANCES_FILE = "/ICM/var/consul/tmp/instances";
    private static final String TEMP_ERR_FILE = "/ICM/var/consul/tmp/err";
    /**
     * SERVER_TLSDIR is the in-container mount target of the host tls directory (see
     * generateDockerOptions), so it is only valid for commands run inside the Consul container.
     */
    private static final String SERVER_TLSDIR = "/consul/tls";
    /**
     * When the local config points its CA file here, getFileFromConsul reports the real TLS
     * directory so getAll can restart the agent with it.
     */
    private static final String THIN_TMP_TLSDIR = "/ICM/var/consul/tls";
    private static final String DATA_DIR = "/var/consul/data";

    /**
     * HTTPS on port 8501, the same port that generateDockerOptions publishes from the server
     * container.
     */
    private static final String HTTP_ADDR = "https://127.0.0.1:8501";
    /**
     * Example: "thin/other/home/u/tls/ca.pem" gives group 1 "thin", group 2 "other", group 3
     * "/home/u/tls/ca.pem" and group 4 "/home/u/tls"; an instance key gives a group 2 such as
     * "instance:0001". Keys without a slash after the type, such as "curdir", do not match.
     */
    private static final Pattern DIR_PATTERN = Pattern.compile("^(thin|thick)/(.+?)((/.*)/.+?)$");

    private static final Logger logger = LogManager.getLogger(Consul.class);

    /**
     * Stays null until setTLSDir runs; getAll may later overwrite it with the real TLS directory
     * pulled from the cluster.
     */
    private static String tlsDir = null;

    enum ICMType {
        THICK,
        THIN,
        NONE
    }

    /**
     * The thin marker is checked first, so a machine that has both marker files counts as THIN.
     */
    static ICMType getICMType() {
        if (new File(THIN_FILE_PATH).exists()) {
            return ICMType.THIN;
        } else if (new File(THICK_FILE_PATH).exists()) {
            return ICMType.THICK;
        } else {
            return ICMType.NONE;
        }
    }

    /**
     * Read from 'filePath' and convert the content into string.
     * 
     * @param filePath - The path of the file
     * @param isBinary - True if binary, false otherwise.
     * 
     * @return file content in string
     */
    private static String fileToString(String filePath, boolean isBinary) {
        // Binary files come back as Base64 text and are decoded again by stringToFile. Only the
        // four listed paths are trimmed, so other text files keep any trailing newline.
        // IOException is wrapped in ICMException.
        String content = null;
        File file = new File(filePath);
    
        try {
            if (isBinary) {
                byte[] bytes = FileUtils.readFileToByteArray(file);
                content = Base64.getEncoder().encodeToString(bytes);    
            } else {
                content = FileUtils.readFileToString(file, ENCODING);
                if (filePath.equals(ENCRYPT_FILE_PATH) || filePath.equals(TOKEN_FILE_PATH) 
                    || filePath.equals(AGENT_TOKEN_FILE_PATH) || filePath.equals(ACTIVE_STATUS_PATH)) {
                        content = content.trim();
                }
            }
        } catch (IOException e) {
            throw new ICMException(e);
        }
    
        return content;
    }

    /**
     * Execute consul kv put
     * 
     * @param key   - key
     * @param value - value
     * 
     */
    private static void putKV(String key, String value) throws Exception {
        // The value goes on the command line as is; a value beginning with "@" makes consul read
        // the stored value from that file. The management token is re-read from disk on every
        // call, and tlsDir must already be set.
        String cmd = "consul kv put";
        cmd += generateRPCOptions(false);
        cmd += " -token=" + fileToString(TOKEN_FILE_PATH, false);
        cmd += " " + key + " " + value;
        consulExecute(cmd, null, "KV put");
    }

    /**
     * Execute consul kv delete
     * 
     * @param key       - key
     * @param recursive - recursive
     *
     */
    private static void deleteKey(String key, boolean recursive) throws Exception {
        // With recursive set, every key starting with the given text is removed, which
        // putFileToConsul uses to clear all old instance chunks at once.
        String cmd = "consul kv delete";
        cmd += generateRPCOptions(false);
        cmd += " -token=" + fileToString(TOKEN_FILE_PATH, false);
        if (recursive) {
            cmd += " -recurse";
        }
        cmd += " " + key;
        consulExecute(cmd, null, "KV delete");
    }

    /**
     * Put a file into Consul cluster.
     * 
     * @param path   - path of the file
     * @param prefix - the prefix of the key
     * @param type   - type of the value (binary, sshpriv, instance, other)
     * 
     */
    private static void putFileToConsul(String path, String prefix, String type) throws Exception {
        // Keys are prefix, "/", type and the absolute path: "thin" + "/binary" +
        // "/x/tls/keystore.p12" gives "thin/binary/x/tls/keystore.p12". Binary values are passed
        // inline as Base64 text rather than by "@" file reference.
        if (type.equals(TYPE_BINARY)) {
            String key = prefix;
            key += "/" + type + path;
            String value = fileToString(path, type.equals(TYPE_BINARY));
            putKV(key, value);
        } else if (type.equals(TYPE_INSTANCE)) {
            // All earlier chunks under "<prefix>/instance:" are deleted first, so a shorter file
            // leaves no stale higher-numbered chunks behind.
            deleteKey(prefix + "/" + type + ":", true);

            // Splits the file after every '}'. For "[{a},{b}]" the chunks are "[{a}" and ",{b}"
            // plus the trailing "]", numbered 0001 and 0002. A file with no '}' produces no chunk
            // at all.
            int pre = 0;
            int cur = 0;
            int i = 0;
            String content = fileToString(path, type.equals(TYPE_BINARY));
            cur = content.indexOf('}', pre);
            while (cur != -1) {
                String subStr = content.substring(pre, cur + 1);
                pre = cur + 1;
                i++;
                cur = content.indexOf('}', pre);
                // The last chunk also takes any text after the final '}', so concatenating the
                // chunks in order rebuilds the whole file.
                if (cur == -1) {
                    subStr += content.substring(pre);
                }

                stringToFile(subStr, TEMP_INSTANCES_FILE, type.equals(TYPE_BINARY));
                // Zero padding to four digits keeps the lexical key order the same as the chunk
                // order for up to 9999 chunks, which getFileFromConsul relies on when it appends
                // values in listing order.
                putKV(prefix + "/" + type + ":" + String.format("%04d", i) + path, "@" + TEMP_INSTANCES_FILE);
            }
        } else {
            String key = prefix;
            key += "/" + type + path;
            // Other files are stored by "@" file reference, so consul reads the file contents
            // itself.
            String value = "@" + path;
            putKV(key, value);
        }
    }

    /**
     * Put all files into Consul cluster.
     * 
     * @param settings
     * @param defaults
     * @param instances
     * 
     */
    private static void putAll(Provision.Settings settings, LinkedHashMap<String, String> defaults, ArrayList<LinkedHashMap<String, String>> instances) throws Exception {
        // setTLSDir runs first because every putKV needs tlsDir. The working directory goes under
        // "curdir". The thin prefix then gets TLS files, SSH keys, license keys, CPF files and the
        // three parameter files, and the thick prefix gets the active status, the server cert and
        // key, credentials and Terraform files.
        logger.info("Pushing to Consul cluster...");
        setTLSDir();
        String prefix = null;
        String curDir = Paths.get(".").toAbsolutePath().normalize().toString();
        // defaults must hold TLSKeyDir, SSHPrivateKey and SSHPublicKey, because each value is
        // passed straight to Paths.get.
        String TLSKeyDir = Paths.get(defaults.get("TLSKeyDir")).toAbsolutePath().toString();
        putKV(PREFIX_CURDIR, curDir);
        prefix = PREFIX_THIN;

        for (String file : TLS_BFILES) {
            putFileToConsul(TLSKeyDir + "/" + file, prefix, TYPE_BINARY);
        }

        for (String file : TLS_FILES) {
            putFileToConsul(TLSKeyDir + "/" + file, prefix, TYPE_OTHER);
        }

        // Put sshpriv 
        putFileToConsul(Paths.get(defaults.get("SSHPrivateKey")).toAbsolutePath().toString(), prefix, TYPE_SSHPRIV);
        putFileToConsul(Paths.get(defaults.get("SSHPublicKey")).toAbsolutePath().toString(), prefix, TYPE_OTHER);

        // Put license key and CPF
        for (LinkedHashMap<String, String> instance : instances) {
            // A license file is pushed only when LicenseKey is non-empty, and its path is
            // LicenseDir joined with LicenseKey.
            if (instance.get("LicenseKey") != null && !instance.get("LicenseKey").isEmpty()) {
                putFileToConsul(Paths.get(instance.get("LicenseDir")).toAbsolutePath().toString() + "/" 
                                + instance.get("LicenseKey"), prefix, TYPE_OTHER);
            }
            if (instance.get("UserCPF") != null && !instance.get("UserCPF").isEmpty()) {
                putFileToConsul(Paths.get(instance.get("UserCPF")).toAbsolutePath().toString(), prefix, TYPE_OTHER);
            }
        }

        // Put instances parameter file
        putFileToConsul(Paths.get(settings.instances.toString()).toAbsolutePath().toString(), prefix, TYPE_INSTANCE);
        putFileToConsul(Paths.get(settings.defaults.toString()).toAbsolutePath().toString(), prefix, TYPE_OTHER);
        putFileToConsul(Paths.get(settings.definitions.toString()).toAbsolutePath().toString(), prefix, TYPE_OTHER);

        prefix = PREFIX_THICK;
        putFileToConsul(ACTIVE_STATUS_PATH, prefix, TYPE_OTHER);

        for (String file : TLS_FILES_ONLY_FOR_THICK) {
            putFileToConsul(TLSKeyDir + "/" + file, prefix, TYPE_OTHER);
        }

        if (defaults.get("Credentials") != null && !defaults.get("Credentials").isEmpty()) {
            putFileToConsul(Paths.get(defaults.get("Credentials")).toAbsolutePath().toString(), prefix, TYPE_OTHER);
        }

        // Terraform files of each distinct state directory
        String value = fileToString(Paths.get(settings.instances.toString()).toAbsolutePath().toString(), false);
        ObjectMapper mapper = new ObjectMapper();
        List<Map<String, String>> list = null;

        try {
            list = mapper.readValue(value, new TypeReference<List<Map<String, String>>>() {});
        } catch (IOException e) {
            throw new ICMException(e);
        }

        // The set removes duplicate state directories, so instances that share a StateDir push its
        // Terraform files once. The checked exception is wrapped because the lambda cannot throw
        // it.
        HashSet<String> dirSet = new HashSet<String>();
        list.stream().map(map -> Paths.get(map.get("StateDir")).toAbsolutePath().toString())
            .forEach(stateDir -> {
                if (dirSet.add(stateDir)) {
                    try {
                        putFileToConsul(stateDir + "/" + "terraform.out", PREFIX_THICK, TYPE_OTHER);
                        putFileToConsul(stateDir + "/" + "terraform.tfstate", PREFIX_THICK, TYPE_OTHER);
                        putFileToConsul(stateDir + "/" + "terraform.tfvars", PREFIX_THICK, TYPE_OTHER);
                    } catch (Exception e) {
                        throw new ICMException(e);
                    }
                }
            });

        // Terraform files of the <Label>-<Tag> directory next to the first state directory
        String firstStateDir = Paths.get(list.get(0).get("StateDir")).toAbsolutePath().toString();
        String dir = firstStateDir.substring(0, firstStateDir.lastIndexOf('/') + 1) 
                        + defaults.get("Label") + "-" + defaults.get("Tag");
        putFileToConsul(dir + "/" + "terraform.out", prefix, TYPE_OTHER);
        putFileToConsul(dir + "/" + "terraform.tfstate", prefix, TYPE_OTHER);
        putFileToConsul(dir + "/" + "terraform.tfvars", prefix, TYPE_OTHER);

        logger.info("...pushed to Consul cluster");
    }

    /**
     * Put all files into Consul cluster.
     * 
     * @param provision
     * 
     */
    static void putAll(Provision provision) throws Exception {
        // Pushes only from a thick machine, and only when Consul servers are configured and the
        // goal is neither PROVISION nor UNPROVISION.
        if (getICMType() != ICMType.THICK) {
            return;
        }

        Provision.Settings settings = provision.settings;
        if (settings.consulServers == 0 || settings.goal.equals(Provision.Goal.PROVISION) || settings.goal.equals(Provision.Goal.UNPROVISION)) {
            return;
        }

        putAll(settings, provision.defaults, provision.instances);  
    }

    /**
     * Save a string to a file.
     * 
     * @param content  - the string to save to the file
     * @param filePath - the path to the file
     * 
     */
    private static void stringToFile(String content, String filePath, boolean isBinary) {
        // Binary content is Base64-decoded back to bytes. Text always ends up with a trailing
        // newline, and Commons IO creates missing parent directories.
        File file = new File(filePath);

        try {
            if (isBinary) {
                byte[] bytes = Base64.getDecoder().decode(content);
                FileUtils.writeByteArrayToFile(file, bytes);
            } else {
                if (!content.endsWith("\n")) {
                    content += "\n";
                }
                FileUtils.writeStringToFile(file, content, ENCODING);
            }
        } catch (IOException e) {
            throw new ICMException(e);
        }
    }

    /**
     * In key mode the empty separator lists every key under the prefix as a flat list, one per
     * line. The result is trimmed stdout from consulExecute.
     */
    private static String getKV(String key, boolean keyOnly) throws Exception {
        String cmd = "consul kv get";
        cmd += generateRPCOptions(false);
        cmd += " -token=" + fileToString(TOKEN_FILE_PATH, false);
        if (keyOnly) {
            cmd += " -keys -separator=\"\"";
        }
        cmd += " " + key;
        return consulExecute(cmd, null, "KV get");
    }

    /**
     * Returns the first instance's TLSKeyDir when the local agent still uses the temporary TLS
     * directory, and an empty string otherwise. Each matching key is fetched with its own getKV
     * call.
     */
    private static String getFileFromConsul(String prefix) throws Exception {
        String realTLSDir = "";

        String[] keys = getKV(prefix, true).split("\n");
    
        String filePath = null;
        String type = null;
        StringBuilder sb = new StringBuilder();
        String instancesPath = null;
        for (String key : keys) {
            Matcher matcher = DIR_PATTERN.matcher(key);
            // Distinct file by its path
            if (matcher.matches()) {
                type = matcher.group(2);
                filePath = matcher.group(3);
                String dir = matcher.group(4);
                String value = getKV(key, false);

                // Create directory
                new File(dir).mkdirs();

                // Instance chunks are not written one by one; they are appended in listing order
                // and written once after the loop, to the path taken from the first chunk.
                if (type.startsWith(TYPE_INSTANCE)) {
                    if (instancesPath == null) {
                        instancesPath = filePath;
                    }
                    sb.append(value);
                } else {
                    // Write file
                    stringToFile(value, filePath, type.equals(TYPE_BINARY));
                }

                // Set permissions to owner only for SSH private key
                if (type.equals(TYPE_SSHPRIV)) {
                    File f = new File(filePath);
                    // Clearing read access for everyone and then granting it to the owner leaves
                    // the key readable only by its owner; write and execute bits are left as they
                    // were.
                    f.setReadable(false, false);
                    f.setReadable(true);
                }
            }
        }

        if (instancesPath != null) {
            // Write instances file
            String instances = sb.toString();
            stringToFile(instances, instancesPath, false);

            ObjectMapper mapper = new ObjectMapper();
            List<Map<String, String>> list = null;

            try {
                list = mapper.readValue(instances, new TypeReference<List<Map<String, String>>>() {});
            } catch (IOException e) {
                throw new ICMException(e);
            }

            // Create state directory for each machine
            list.stream().map(map -> map.get("StateDir") + "/" + map.get("MachineName"))
                .forEach(machineDir -> new File(machineDir).mkdirs());

            // tlsDir was set by setTLSDir in getAll, so this compares the CA directory from the
            // current local config with the temporary one.
            if (tlsDir.equals(THIN_TMP_TLSDIR)) {
                realTLSDir = list.get(0).get("TLSKeyDir");
            }
        }

        return realTLSDir;
    }

    /**
     * Get all files from Consul cluster.
     * 
     * 
     */
    static void getAll() throws Exception {
        // Runs only on a thin machine. Thin keys are pulled first; if they reveal the real TLS
        // directory, the agent is restarted with it before the thick keys are read.
        if (getICMType() != ICMType.THIN) {
            return;
        }

        logger.info("Pulling from Consul cluster...");
        setTLSDir();
        String prefix = PREFIX_THIN;
        String realTLSDir = getFileFromConsul(prefix);

        // Order matters here: the agent leaves, restarts with the real TLS directory, and only
        // then is tlsDir updated and the temporary directory removed, so later consul calls use
        // certificates that still exist.
        if (!realTLSDir.isEmpty()) {
            consulLeave(null);
            Utils.execute("RPC=1 consul.sh " + realTLSDir, null, null, "Consul restart");
            tlsDir = realTLSDir;
            deleteIfExists(new File(THIN_TMP_TLSDIR), false);
        }

        // Get thick files
        File agentTokenFile = new File(AGENT_TOKEN_FILE_PATH);
        // Thick files are pulled only when an agent token file exists locally.
        if (agentTokenFile.exists()) {
            prefix = PREFIX_THICK;
            getFileFromConsul(prefix);
        }
        
        logger.info("...pulled from Consul cluster");
    }

    /**
     * Configure Consul cluster.
     * 
     * @param provision
     * 
     */
    static void configureConsul(Provision provision) throws Exception {
        // Creates the management token once, chooses the servers and their peers, configures and
        // starts the Consul containers, restarts and joins the local agent, pushes all files,
        // creates the agent token once, and finally persists the instances.
        Provision.Settings settings = provision.settings;
        LinkedHashMap<String, String> defaults = provision.defaults;
        ArrayList<LinkedHashMap<String, String>> instances = provision.instances;

        // Generate token
        File f = new File(TOKEN_FILE_PATH);
        // Reused on later runs, so every server is configured with the same token.
        if (!f.exists()) {
            String token = UUID.randomUUID().toString();
            stringToFile(token, TOKEN_FILE_PATH, false);
        }

        // Determine role and peers
        Map<String, List<String>> ipToPeers = new HashMap<>();
        List<String> ipAddresses = new ArrayList<>();
        int idx = 0;
        for (LinkedHashMap<String, String> instance : instances) {
            if (!instance.get("Role").equals("CN")) {
                continue;
            }
            // Post-increment means that with consulServers = 3 the fourth "CN" instance reaches
            // this test with idx 3 and stops the loop.
            if (idx++ >= settings.consulServers) {
                break;
            }

            instance.put("Member", "consulserver");
            String ip = instance.get("IPAddress");
            for (Map.Entry<String, List<String>> entry : ipToPeers.entrySet()) {
                entry.getValue().add(ip);
            }
            ipToPeers.put(ip, new ArrayList<>(ipAddresses));
            ipAddresses.add(ip);
        }

        // Set Consul peers parameter
        if (settings.consulServers != 1) {
            instances.stream()
                     .filter(instance -> instance.getOrDefault("Member", "").equals("consulserver"))
                     .forEach(server -> {
                         // Peers B and C become the characters \"B\",\"C\", with backslash-escaped
                         // quotes for the shell command that carries them.
                         server.put("ConsulPeers", 
                                    "\\\"" + String.join("\\\",\\\"", ipToPeers.get(server.get("IPAddress"))) + "\\\"");
                    });
        }

        // Configure Consul on the machines
        provision.dispatchCommand(Provision.Goal.CONFIGURE_CONSUL);

        // Run the Consul image for each Consul server
        String image = settings.image;
        String container = settings.container;
        try {
            settings.image = CONSUL_IMAGE + ":" + defaults.getOrDefault("ConsulVersion", DEFAULT_CONSUL_VERSION);
            settings.container = CONSUL_IMAGE;
            provision.run();
        } finally {
            settings.image = image;
            settings.container = container;
        }

        // Leave the current Consul cluster and restart the local agent
        consulLeave(settings);
        String tlsKeyDir = Paths.get(defaults.get("TLSKeyDir")).toAbsolutePath().toString();
        Utils.execute("RPC=1 consul.sh " + tlsKeyDir, settings, null, "Consul restart");

        // Join Consul cluster
        join(instances, settings);

        // Put files into new Consul cluster
        putAll(settings, provision.defaults, provision.instances);

        // Needs at least one server instance; otherwise Optional.get throws
        // NoSuchElementException.
        LinkedHashMap<String, String> consulInstance = instances.stream()
                        .filter(instance -> instance.getOrDefault("Member", "").equals("consulserver"))
                        .findFirst()
                        .get();
        String machine = consulInstance.get("MachineName");

        // Generate agent token
        File agentTokenFile = new File(AGENT_TOKEN_FILE_PATH);
        String agentToken = "";
        // The agent token is generated only once; on later runs the stored file is kept.
        if (!agentTokenFile.exists()) {
            agentToken = generateAgentToken(machine);
            stringToFile(agentToken, AGENT_TOKEN_FILE_PATH, false);
        }

        // Runs last, after instances have gained their Member and ConsulPeers entries.
        provision.persistInstances();
    }

    /**
     * Let all nodes join the Consul cluster
     * 
     * @param instances
     *               
     */
    static void join(ArrayList<LinkedHashMap<String, String>> instances, Provision.Settings settings) throws Exception {
        // RetryInterval and MaxConnectAttempts come from the first server and must be integer
        // strings. With 3 attempts, failures 1 and 2 sleep and failure 3 throws. With 0 or fewer
        // attempts, the loop does not run and the method returns without joining.
        LinkedHashMap<String, String> serverInstance = instances.stream()
                                                                .filter(instance -> instance.getOrDefault("Member", "").equals("consulserver"))
                                                                .findFirst()
                                                                .get();
        int retryInterval = Integer.parseInt(serverInstance.get("RetryInterval"));
        int maxConnectAttempts = Integer.parseInt(serverInstance.get("MaxConnectAttempts"));

        setTLSDir();
        String cmd = "consul join";
        cmd += generateRPCOptions(false);
        cmd += " " + serverInstance.get("IPAddress");

        logger.info("Joining Consul cluster...");

        for (int i = 1; i <= maxConnectAttempts; ++i) {
            int exitValue = Utils.execute(cmd, settings, null, "Consul join");
            if (exitValue == 0) {
                if (i > 1) {
                    logger.info("...connection to Consul cluster succeeded");
                }
                logger.info("...joined Consul cluster");
                return;
            } else {
                logger.warn("Connection to Consul cluster failed (attempt " + i + " of " + maxConnectAttempts + ")...");
                if (i >= maxConnectAttempts) {
                    throw new ICMException("Failed to join Consul cluster");
                }
                Utils.sleep(retryInterval);
            }
        }
    }

    /**
     * PROVISION records the working directory as the active deployment, or refuses if a different
     * directory is already active. UNPROVISION acts only in the active directory: it leaves,
     * removes local Consul state and secrets, and restarts the script. All other goals do nothing.
     */
    static void manageLocalStatus(Provision.Settings settings) throws Exception {
        File activeStatusFile = new File(ACTIVE_STATUS_PATH);
        String curDir = Paths.get(".").toAbsolutePath().normalize().toString();

        switch (settings.goal) {
            case PROVISION:
                if (!activeStatusFile.exists()) {
                    stringToFile(curDir, ACTIVE_STATUS_PATH, false);
                } else {
                    // fileToString trims this path, so the trailing newline added by stringToFile
                    // does not break the comparison.
                    String activeDeployDir = fileToString(ACTIVE_STATUS_PATH, false);
                    if (!activeDeployDir.equals(curDir)) {
                        throw new ICMException("Please unprovision the active cluster before provisioning a new cluster.\nActive cluster directory: "
                                                + fileToString(ACTIVE_STATUS_PATH, false));
                    }
                }
                
                break;
            case UNPROVISION:
                if (activeStatusFile.exists() && fileToString(ACTIVE_STATUS_PATH, false).equals(curDir)) {
                    consulLeave(settings);
                    Utils.deleteFiles(activeStatusFile, settings.verbose);
                    deleteIfExists(new File(DATA_DIR), settings.verbose);
                    deleteIfExists(new File(ENCRYPT_FILE_PATH), settings.verbose);
                    deleteIfExists(new File(TOKEN_FILE_PATH), settings.verbose);
                    deleteIfExists(new File(AGENT_TOKEN_FILE_PATH), settings.verbose);
                    deleteIfExists(new File(CONFIG_FILE_PATH), settings.verbose);
                    Utils.execute("SKIP_SH=1 consul.sh", settings, null, "Consul restart");
                }
                break;
            default:
        }
    }

    /**
     * Skips deletion when the file or directory is already absent.
     */
    private static void deleteIfExists(File f, boolean verbose) {
        if (f.exists()) {
            Utils.deleteFiles(f, verbose);
        }
    }

    /**
     * Joins the encrypt key, agent token, SSH password, SSH user, first server IP and server TLS
     * directory with colons, Base64-encodes the result, and logs the docker command that passes it
     * to consul.sh. Both the encrypt and agent token files must exist.
     */
    static void showCommand(ArrayList<LinkedHashMap<String, String>> instances) throws Exception {
        String encrypt = fileToString(ENCRYPT_FILE_PATH, false);
        String agentToken = fileToString(AGENT_TOKEN_FILE_PATH, false);

        LinkedHashMap<String, String> consulInstance = instances.stream()
                                .filter(instance -> instance.getOrDefault("Member", "").equals("consulserver"))
                                .findFirst()
                                .get();
        String ip = consulInstance.get("IPAddress");
        String user = consulInstance.get("SSHUser");
        String password = consulInstance.get("SSHPassword");
        String tlsDirOnServer = Utils.getICMhome(true, consulInstance) + "tls/";
        String plain = encrypt + ":" + agentToken + ":"
                        + password + ":" + user + ":" 
                        + ip + ":" + tlsDirOnServer;
        String encoded = Base64.getEncoder().encodeToString(plain.getBytes());

        String msg = "To run thin ICM: docker run -it --init --name ICM --cap-add SYS_TIME <ICM image> " 
                     + "consul.sh " + encoded;
        logger.info(msg);
    }

    /**
     * Both commands run inside the Consul container on the given machine, so they use the server
     * TLS paths. The first creates a policy with read on "curdir" and "thin/" and deny on
     * "thick/". The second creates a token with that policy and returns its SecretID.
     */
    private static String generateAgentToken(String machine) throws Exception {
        String cmd = "icm docker -machine " + machine;
        cmd += " -command \"exec consul consul acl policy create";
        // Quotes are escaped twice because the text passes through the outer -command string and
        // then through the shell inside the container.
        cmd += " -name \\\"agent-token3\\\"";
        cmd += " -rules";
        cmd += " 'key \\\"" + PREFIX_CURDIR + "\\\" { policy = \\\"read\\\" }";
        cmd += " key_prefix \\\"" + PREFIX_THIN + "/\\\" { policy = \\\"read\\\" }";
        cmd += " key_prefix \\\"" + PREFIX_THICK + "/\\\" { policy = \\\"deny\\\" }'";
        cmd += generateRPCOptions(true);
        cmd += " -token=" + fileToString(TOKEN_FILE_PATH, false) + "\"";
        // The policy's "ID" is extracted but not used; the call serves to create the policy and
        // retry on errors.
        consulExecute(cmd, "ID", "ACL policy creation");

        cmd = "icm docker -machine " + machine;
        cmd += " -command \"exec consul consul acl token create";
        cmd += " -policy-name \\\"agent-token3\\\"";
        cmd += generateRPCOptions(true);
        cmd += " -token=" + fileToString(TOKEN_FILE_PATH, false) + "\"";
        return consulExecute(cmd, "SecretID", "agent token creation");
    }

    /**
     * TLS options are added only when the config file exists, because setTLSDir reads that file.
     * settings may be null, as in getAll.
     */
    private static void consulLeave(Provision.Settings settings) throws Exception {
        File configFile = new File(CONFIG_FILE_PATH);
        String cmd = "consul leave";
        if (configFile.exists()) {
            setTLSDir();
            cmd += generateRPCOptions(false);
        }

        Utils.execute(cmd, settings, null, "Consul leave");
    }

    /**
     * Failure is detected by any line in the redirected stderr file. On failure it sleeps, kills
     * the process and runs the command again, up to MAX_ATTEMPTS times. With a keyword, the result
     * is the first stdout line starting with it, minus the keyword and one separator character:
     * "SecretID:   abc" gives "abc".
     */
    private static String consulExecute(String cmd, String keyword, String desc) throws Exception {
        String result = "";
        File errFile = new File(TEMP_ERR_FILE);
        // Creating the file up front means the reader can open it even before the shell redirect
        // has created it.
        if (!errFile.exists()) {
            errFile.getParentFile().mkdirs();
            errFile.createNewFile();
        }
        Process p = Utils.execute(cmd + " 2> " + TEMP_ERR_FILE, false);
        BufferedReader err = null;
        BufferedReader in = null;

        try {
            for (int i = 1; i <= MAX_ATTEMPTS; ++i) {
                err = new BufferedReader(new FileReader(TEMP_ERR_FILE));
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = null;
                if ((line = err.readLine()) != null) {
                    logger.warn("Consul " + desc + " failed (attempt " + i + " of " + MAX_ATTEMPTS + ")...");
                    if (i >= MAX_ATTEMPTS) {
                        throw new ICMException("Consul " + desc + " timed out");
                    }
                    Utils.sleep(RETRY_INTERVAL);
                    Utils.kill(p, false);
                    p = Utils.execute(cmd + " 2> " + TEMP_ERR_FILE, false);
                } else {
                    if (keyword != null) {
                        while ((line = in.readLine()) != null) {
                            if (line.startsWith(keyword)) {
                                result = line.substring(keyword.length() + 1).trim();
                                break;
                            }
                        }
                    } else {
                        // Without a keyword, all stdout lines are joined and trimmed, which getKV
                        // uses for values and key listings.
                        result = in.lines().collect(Collectors.joining("\n")).trim();
                    }

                    if (i > 1) {
                        logger.info("...Consul " + desc + " succeeded");
                    }
                    break;
                }
            }
        } catch (IOException e) {
            throw new ICMException(e);
        } finally {
            if (err != null) {
                err.close();
            }
            if (in != null) {
                in.close();
            }
        }
        
        // The process is killed after its output has been read, on both the first and retried
        // runs.
        Utils.kill(p, false);

        return result;
    }

    /**
     * Parses config.json and keeps the directory of ca_file: "/a/tls/ca.pem" gives "/a/tls". Needs
     * both the file and a ca_file entry; read and parse failures become ICMException.
     */
    private static void setTLSDir() {
        String value = fileToString(CONFIG_FILE_PATH, false);
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> config = null;

        try {
            config = mapper.readValue(value, new TypeReference<Map<String, Object>>() {});
            String filePath = (String) config.get("ca_file");
            int idx = filePath.lastIndexOf("/");
            tlsDir = filePath.substring(0, idx);
        } catch (IOException e) {
            throw new ICMException(e);
        }
    }

    /**
     * Server mode points at the container mount with the server cert and key; client mode uses
     * tlsDir with cert.pem and key.pem. Both target HTTP_ADDR.
     */
    private static String generateRPCOptions(boolean ifForServer) {
        String options = "";

        if (ifForServer) {
            options = " -ca-file=" + SERVER_TLSDIR + "/ca.pem";
            options += " -client-cert=" + SERVER_TLSDIR + "/server-cert.pem";
            options += " -client-key=" + SERVER_TLSDIR + "/server-key.pem";
        } else {
            options = " -ca-file=" + tlsDir + "/ca.pem";
            options += " -client-cert=" + tlsDir + "/cert.pem";
            options += " -client-key=" + tlsDir + "/key.pem";
        }
        
        options += " -http-addr=\"" + HTTP_ADDR + "\"";

        return options;
    }

    /**
     * Argument order for configConsul.sh: encrypt key, server count, instance IP, management
     * token, and peers, which are empty for a non-server or single-server setup. The encrypt and
     * token files must exist.
     */
    static String generateCommand(Provision.Settings settings, LinkedHashMap<String, String> instance) {
        return Utils.getICMhome(true, instance) + "configConsul.sh "
                           + fileToString(ENCRYPT_FILE_PATH, false) + " "
                           + settings.consulServers + " "
                           + instance.get("IPAddress") + " "
                           + fileToString(TOKEN_FILE_PATH, false) + " "
                           + instance.getOrDefault("ConsulPeers", "");
    }

    /**
     * Publishes the Consul server, gossip (TCP and UDP) and HTTPS ports, and mounts the host data,
     * config and tls directories. The tls mount is what SERVER_TLSDIR refers to inside the
     * container.
     */
    static String generateDockerOptions(LinkedHashMap<String, String> instance) {
        String options = "";

        String icmHome = Utils.getICMhome(true, instance);
        options += " -p 8300-8301:8300-8301 -p 8301:8301/udp -p 8501:8501";
        options += " -v " + icmHome + "consul/data:/consul/data";
        options += " -v " + icmHome + "consul/config:/consul/config";
        options += " -v " + icmHome + "tls:/consul/tls";

        return options;
    }

    /**
     * Appended after the image name, so the container starts Consul in agent mode.
     */
    static String generateContainerOptions() {
        return " agent";
    }
}
