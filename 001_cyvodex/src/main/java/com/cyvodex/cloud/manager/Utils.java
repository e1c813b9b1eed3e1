package com.cyvodex.cloud.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.Sha2Crypt;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.cyvodex.cloud.manager.Provision.Goal;
import com.cyvodex.cloud.manager.Provision.Role;
import com.cyvodex.cloud.manager.Provision.Settings;

/**
 * Static helpers of the cloud manager: JSON and file loading, key checks, console prompts, shell
 * execution, machine naming and paths, role and topology lookups, and password hashing.
 */
class Utils {
	// ICM home inside containers; on a host it lies under the SSH user's home (key "Home")
	static final String ContainerICMhome = "/ICM/";

	static final Logger logger = LogManager.getLogger(Utils.class);
	static final ObjectMapper objectMapper = new ObjectMapper();
	static final SecureRandom random = new SecureRandom();
	/**
	 * One reader serves all prompts, so input a reader has already buffered is not lost to a
	 * second reader over System.in.
	 */
	static final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Roles running a full CyvoDex IRIS instance; isSharding uses the same list.
	 */
	static final List<String> fullKitRoles = Arrays.asList(Role.DM, Role.DS, Role.AM, Role.QS, Role.DATA, Role.COMPUTE);
	static final List<String> canonicalRoles = Arrays.asList(Role.DATA, Role.COMPUTE);
	/**
	 * Roles with a local database; canMirror and hasLocalDatabase both use this list.
	 */
	static final List<String> databaseRoles = Arrays.asList(Role.DM, Role.DS, Role.DATA);

	// ---------------------------------------------------------------- files

	/**
	 * Reads a JSON object; values that are not strings are kept as their JSON text.
	 */
	static LinkedHashMap<String, String> loadMap(File file) {
		return toMap(readJson(file), file.toString());
	}

	/**
	 * Same for JSON text, such as the value of -overrides.
	 */
	static LinkedHashMap<String, String> loadMap(String json) {
		try {
			return toMap(objectMapper.readTree(json), "'" + json + "'");
		} catch (IOException e) {
			throw new ICMException("Error: Unable to parse JSON '" + json + "': " + e.getMessage());
		}
	}

	/**
	 * Reads a JSON array of objects.
	 */
	static ArrayList<LinkedHashMap<String, String>> loadMapArray(File file) {
		JsonNode root = readJson(file);
		// Each element must be a JSON object as well; toMap rejects anything else.
		if (!root.isArray()) {
			throw new ICMException("Error: File " + file + " must hold a JSON array");
		}
		ArrayList<LinkedHashMap<String, String>> list = new ArrayList<>();
		for (JsonNode node : root) {
			list.add(toMap(node, file.toString()));
		}
		return list;
	}

	private static JsonNode readJson(File file) {
		try {
			return objectMapper.readTree(file);
		} catch (IOException e) {
			throw new ICMException("Error: Unable to parse file " + file + ": " + e.getMessage());
		}
	}

	private static LinkedHashMap<String, String> toMap(JsonNode node, String source) {
		if (node == null || !node.isObject()) {
			throw new ICMException("Error: Expected a JSON object in " + source);
		}
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			JsonNode value = field.getValue();
			// Scalars become their text, e.g. 2 gives "2", true gives "true", null gives "null";
			// arrays and objects keep their JSON text, e.g. ["a"] gives "[\"a\"]".
			map.put(field.getKey(), value.isValueNode() ? value.asText() : value.toString());
		}
		return map;
	}

	/**
	 * Parses the output of "env": one NAME=value a line; lines of multi-line values are skipped.
	 */
	static LinkedHashMap<String, String> LoadEnv(Path path) {
		LinkedHashMap<String, String> env = new LinkedHashMap<>();
		for (String line : readFile(path.toString()).split("\n")) {
			int equals = line.indexOf('=');
			// The name must be a shell identifier, so continuation lines of a multi-line value are
			// dropped unless they look like NAME=...; the value is everything after the first '=',
			// so "A=b=c" gives A = "b=c".
			if (equals > 0 && line.substring(0, equals).matches("[A-Za-z_][A-Za-z0-9_]*")) {
				env.put(line.substring(0, equals), line.substring(equals + 1));
			}
		}
		return env;
	}

	static String readFile(String path) {
		try {
			// Files.readString decodes UTF-8; bytes that are not valid UTF-8 fail the same way a
			// missing file does.
			return Files.readString(Paths.get(path));
		} catch (IOException e) {
			throw new ICMException("Error: Unable to read file " + path + ": " + e.getMessage());
		}
	}

	static void deleteFiles(Path path) {
		deleteFiles(path.toFile(), false);
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	static void deleteFiles(File file, boolean verbose) {
		// listFiles returns null for a plain file; children are deleted first because a directory
		// can only be deleted when empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFiles(child, verbose);
			}
		}
		// A file that is already gone counts as deleted.
		if (!file.delete() && file.exists()) {
			throw new ICMException("Error: Unable to delete " + file);
		}
		if (verbose) {
			logger.info("Deleted " + file);
		}
	}

	/**
	 * Shows a machine's output file on the console when the command ran on at most one machine;
	 * for more, the caller's "See <file>" or "Output in <file>" line points to it. Without a goal
	 * the file is part of an error report.
	 */
	static void displayFile(Path path, int matches, Goal goal) {
		// A missing file shows nothing; with more than one machine only the caller's pointer to
		// the file is shown.
		if (matches > 1 || !path.toFile().exists()) {
			return;
		}
		for (String line : readFile(path.toString()).split("\n")) {
			// Without a goal the lines go to the error log.
			if (goal == null) {
				logger.error(line);
			} else {
				logger.info(line);
			}
		}
	}

	// ---------------------------------------------------------------- checks and console

	static void requireKey(Settings settings, LinkedHashMap<String, String> map, String key, File file) {
		String value = map.get(key);
		// An empty value counts as missing.
		if (value == null || value.isEmpty()) {
			throw new ICMException("Error: Goal '" + settings.goal.toString().toLowerCase() + "' requires key \"" + key
					+ "\" (not found in file " + file + ")");
		}
	}

	static boolean matchRegex(String regex, String value) {
		return value.matches(regex);
	}

	/**
	 * A host name is valid when it resolves.
	 */
	static void validateHostname(String hostname) throws UnknownHostException {
		// Throws UnknownHostException when the name does not resolve.
		InetAddress.getByName(hostname);
	}

	static void validateIPAddress(String ipAddress) {
		boolean valid = ipAddress.matches("((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])");
		// Otherwise text of hex digits, colons and dots with at least one ':' is tried as IPv6,
		// e.g. "::1"; a malformed literal throws and is rejected.
		if (!valid && ipAddress.matches("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*")) {
			try {
				// a literal with ':' is parsed as IPv6 and never looked up
				InetAddress.getByName(ipAddress);
				valid = true;
			} catch (UnknownHostException e) {
				valid = false;
			}
		}
		if (!valid) {
			throw new ICMException("Error: Invalid IP address '" + ipAddress + "'");
		}
	}

	/**
	 * Programs every goal needs on this machine; Terraform is looked for only when it runs.
	 */
	static void checkDependencies() {
		checkDependency("SSH", "ssh -V");
	}

	static void checkDependency(String name, String command) {
		// A nonzero code includes bash's 127 for a command not found; the program's output is
		// discarded.
		if (execute(command + " > /dev/null 2>&1", null, null, name) != 0) {
			throw new ICMException("Error: " + name + " not found (command '" + command + "' failed)");
		}
	}

	static void yesToContinue() {
		System.out.print("Continue? [y/N] ");
		System.out.flush();
		String answer;
		try {
			answer = stdin.readLine();
		} catch (IOException e) {
			answer = null;
		}
		// Only y or yes, in any case, continues; an empty line, end of input or a read error
		// cancels.
		if (answer == null || !(answer.trim().equalsIgnoreCase("y") || answer.trim().equalsIgnoreCase("yes"))) {
			throw new ICMException("Operation cancelled");
		}
	}

	static String getPassword(String prompt, boolean confirm) {
		Console console = System.console();
		// There is no console when input or output is redirected, e.g. piped.
		if (console == null) {
			throw new ICMException("Error: No console to read the password from (use option -iscPassword)");
		}
		char[] password = console.readPassword(prompt + ": ");
		// null at end of input, e.g. Ctrl-D.
		if (password == null) {
			throw new ICMException("Operation cancelled");
		}
		if (confirm) {
			char[] again = console.readPassword(prompt + " again: ");
			if (again == null || !Arrays.equals(password, again)) {
				throw new ICMException("Error: Passwords do not match");
			}
		}
		return new String(password);
	}

	static String getStackTrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- processes

	/**
	 * Runs a command line through bash in the working directory, since callers use redirections,
	 * "&&" and variable assignments; returns its exit code. With -verbose the line is logged.
	 */
	static int execute(String cmdLine, Settings settings, LinkedHashMap<String, String> map, String desc) {
		// settings and map may be null, as checkDependency passes them.
		if (settings != null && settings.verbose) {
			String machine = (map == null) ? "" : " on " + map.get("MachineName");
			logger.info(desc + machine + ": " + cmdLine);
		}
		try {
			// inheritIO sends the child's output to this process's own unless cmdLine redirects
			// it.
			Process process = new ProcessBuilder("bash", "-c", cmdLine).inheritIO().start();
			return process.waitFor();
		} catch (IOException e) {
			throw new ICMException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ICMException(e);
		}
	}

	/**
	 * Starts a command line through bash and returns at once; its output is read from the
	 * process.
	 */
	static Process execute(String cmdLine, boolean verbose) {
		if (verbose) {
			logger.info(cmdLine);
		}
		try {
			// Output is not inherited, so the caller must read the process's output and error
			// streams, or the child can block once a pipe fills.
			return new ProcessBuilder("bash", "-c", cmdLine).start();
		} catch (IOException e) {
			throw new ICMException(e);
		}
	}

	/**
	 * Ends a process started by execute together with the programs bash started for it.
	 */
	static void kill(Process process, boolean force) {
		// Descendants go first, since destroying bash alone can leave the programs it started
		// still running.
		process.descendants().forEach(p -> {
			if (force) {
				p.destroyForcibly();
			} else {
				p.destroy();
			}
		});
		if (force) {
			process.destroyForcibly();
		} else {
			process.destroy();
		}
	}

	// ---------------------------------------------------------------- names

	static String makeMachineBase(LinkedHashMap<String, String> map) {
		// A missing key shows as "null"; Label "Sample", Role "DM" and Tag "TEST" give
		// "Sample-DM-TEST".
		return map.get("Label") + "-" + map.get("Role") + "-" + map.get("Tag");
	}

	static String makeCommonBase(LinkedHashMap<String, String> map) {
		return map.get("Label") + "-" + map.get("Tag");
	}

	static Path makeSubDir(Path stateDir, LinkedHashMap<String, String> map) {
		return Paths.get(stateDir.toString(), map.get("MachineName"));
	}

	/**
	 * One line of a Terraform variable file: Key = "value".
	 */
	static String makeSetting(Map.Entry<String, String> entry) {
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added for each quote would be doubled too. a"b\c becomes "a\"b\\c".
		String value = entry.getValue().replace("\\", "\\\\").replace("\"", "\\\"");
		return entry.getKey() + " = \"" + value + "\"\n";
	}

	/**
	 * The next device name, e.g. "sdb" gives "sdc".
	 */
	static String incrementDevice(String device) {
		if (device == null || device.isEmpty()) {
			return device;
		}
		int last = device.length() - 1;
		// Only the last character steps, with no carry: "sdb" gives "sdc". A null or empty name
		// comes back unchanged.
		return device.substring(0, last) + (char) (device.charAt(last) + 1);
	}

	static String checkOverride(String value, String defaultValue) {
		// Empty counts as absent: both ("", "x") and (null, "x") give "x".
		return (value != null && !value.isEmpty()) ? value : defaultValue;
	}

	// ---------------------------------------------------------------- paths and hosts

	static String getICMhome(boolean onHost, LinkedHashMap<String, String> map) {
		// The result ends in '/', which getTLSdir relies on: Home "/home/u" gives "/home/u/ICM/"
		// and the TLS directory "/home/u/ICM/tls/".
		return onHost ? map.get("Home") + "/ICM/" : ContainerICMhome;
	}

	/**
	 * ICM home as the CyvoDex IRIS instance sees it: on the host when containerless, else in its
	 * container.
	 */
	static String getICMhome(Settings settings, LinkedHashMap<String, String> map) {
		return getICMhome(settings.containerless, map);
	}

	static String getTLSdir(Settings settings, LinkedHashMap<String, String> map) {
		return getICMhome(settings, map) + "tls/";
	}

	static String publicHostname(LinkedHashMap<String, String> map) {
		return checkOverride(map.get("DNSName"), map.get("IPAddress"));
	}

	/**
	 * Address of a machine inside the deployment: on the weave network a container is known by
	 * its host name (the machine name for the CyvoDex IRIS container), elsewhere by the machine's
	 * private address.
	 */
	static String privateHostname(LinkedHashMap<String, String> map, String container, Settings settings) {
		// Containerless machines and overlays other than weave are reached at the machine's own
		// address.
		if (settings.containerless || !Provision.Overlay.WEAVE.equals(settings.overlay)) {
			return ipAddress(map);
		}
		String machineName = map.get("MachineName");
		return container.equals(settings.iscContainer) ? machineName : container + "-" + machineName;
	}

	/**
	 * The machine's private address as the machine reports it, else the provider's.
	 */
	static String ipAddress(LinkedHashMap<String, String> map) {
		return checkOverride(map.get("LocalIPAddress"), map.get("IPAddress"));
	}

	// ---------------------------------------------------------------- roles

	static boolean isFullKit(String role) {
		return fullKitRoles.contains(role);
	}

	/**
	 * With sam, SAM counts too: its container is a CyvoDex IRIS instance.
	 */
	static boolean isFullKit(String role, boolean sam) {
		return isFullKit(role) || (sam && Role.SAM.equals(role));
	}

	static boolean isFullKit(LinkedHashMap<String, String> map) {
		return isFullKit(map.get("Role"));
	}

	static boolean isFullKit(LinkedHashMap<String, String> map, boolean sam) {
		return isFullKit(map.get("Role"), sam);
	}

	static boolean isCanonical(String role) {
		return canonicalRoles.contains(role);
	}

	static boolean isCanonical(LinkedHashMap<String, String> map) {
		return isCanonical(map.get("Role"));
	}

	static boolean canMirror(String role) {
		return databaseRoles.contains(role);
	}

	static boolean canMirror(LinkedHashMap<String, String> map) {
		return canMirror(map.get("Role"));
	}

	static boolean hasLocalDatabase(String role) {
		return databaseRoles.contains(role);
	}

	/**
	 * Members of a sharded cluster.
	 */
	static boolean isSharding(String role) {
		return fullKitRoles.contains(role);
	}

	/**
	 * Bastion hosts and load balancers run no containers.
	 */
	static boolean hasDocker(String role) {
		return !Role.BH.equals(role) && !Role.LB.equals(role);
	}

	static boolean hasDocker(LinkedHashMap<String, String> map) {
		return hasDocker(map.get("Role"));
	}

	static boolean hasRole(ArrayList<LinkedHashMap<String, String>> list, String role) {
		return countRole(list, role) > 0;
	}

	static int countRole(ArrayList<LinkedHashMap<String, String>> list, String role) {
		return (int) list.stream().filter(p -> role.equals(p.get("Role"))).count();
	}

	/**
	 * An instance of the role that is not a mirror backup or async member.
	 */
	static boolean isPrimary(LinkedHashMap<String, String> map, String role) {
		String member = map.get("Member");
		// A missing or empty Member counts as primary, so unmirrored instances qualify.
		return role.equals(map.get("Role")) && (member == null || member.isEmpty() || member.equals(Provision.Member.PRIMARY));
	}

	/**
	 * The primary DM, else the first primary DATA node (node 1).
	 */
	static LinkedHashMap<String, String> findShardMaster(ArrayList<LinkedHashMap<String, String>> list) {
		// The whole list is searched for a primary DM before any DATA; the first match in list
		// order wins, and null comes back without either.
		for (String role : new String[] { Role.DM, Role.DATA }) {
			for (LinkedHashMap<String, String> instance : list) {
				if (isPrimary(instance, role)) {
					return instance;
				}
			}
		}
		return null;
	}

	static LinkedHashMap<String, String> findShardMasterBackup(ArrayList<LinkedHashMap<String, String>> list) {
		LinkedHashMap<String, String> master = findShardMaster(list);
		return (master == null) ? null : findShardBackup(list, master);
	}

	static LinkedHashMap<String, String> findShardPrimary(ArrayList<LinkedHashMap<String, String>> list, LinkedHashMap<String, String> instance) {
		return findMirrorMember(list, instance, Provision.Member.PRIMARY);
	}

	static LinkedHashMap<String, String> findShardBackup(ArrayList<LinkedHashMap<String, String>> list, LinkedHashMap<String, String> instance) {
		return findMirrorMember(list, instance, Provision.Member.BACKUP);
	}

	private static LinkedHashMap<String, String> findMirrorMember(ArrayList<LinkedHashMap<String, String>> list,
			LinkedHashMap<String, String> instance, String member) {
		// An instance outside any mirror set has no members; the instance itself is returned when
		// it holds the member asked for.
		String mirrorSetName = instance.get("MirrorSetName");
		if (mirrorSetName == null) {
			return null;
		}
		for (LinkedHashMap<String, String> peer : list) {
			if (mirrorSetName.equals(peer.get("MirrorSetName")) && member.equals(peer.get("Member"))) {
				return peer;
			}
		}
		return null;
	}

	/**
	 * The load balancer in front of the target's role, else the target itself.
	 */
	static LinkedHashMap<String, String> findLoadBalancer(ArrayList<LinkedHashMap<String, String>> list, LinkedHashMap<String, String> target) {
		for (LinkedHashMap<String, String> instance : list) {
			// The first LB whose TargetRole equals the target's role.
			if (Role.LB.equals(instance.get("Role")) && Objects.equals(instance.get("TargetRole"), target.get("Role"))) {
				return instance;
			}
		}
		return target;
	}

	/**
	 * The data server an application server reaches over ECP: the shard master for AM, and for
	 * QS a primary DS chosen round-robin.
	 */
	static LinkedHashMap<String, String> getServer(LinkedHashMap<String, String> instance, ArrayList<LinkedHashMap<String, String>> list) {
		String role = instance.get("Role");
		if (Role.AM.equals(role)) {
			return findShardMaster(list);
		}
		if (Role.QS.equals(role)) {
			List<LinkedHashMap<String, String>> dataServers = list.stream().filter(p -> isPrimary(p, Role.DS)).collect(Collectors.toList());
			List<LinkedHashMap<String, String>> queryServers = list.stream().filter(p -> Role.QS.equals(p.get("Role"))).collect(Collectors.toList());
			if (!dataServers.isEmpty()) {
				// QS machines are spread over primary DS machines by position: with 3 QS and 2 DS,
				// QS 0 and 2 get DS 0 and QS 1 gets DS 1. Other roles, or no primary DS, give
				// null.
				return dataServers.get(queryServers.indexOf(instance) % dataServers.size());
			}
		}
		return null;
	}

	/**
	 * Host and ISCAgent port of the arbiter; both null without one.
	 */
	static AbstractMap.SimpleEntry<String, Integer> getArbiter(Settings settings, ArrayList<LinkedHashMap<String, String>> list) {
		for (LinkedHashMap<String, String> instance : list) {
			if (Role.AR.equals(instance.get("Role"))) {
				// The first AR in the list wins; its ISCAgentPort must parse as an integer or this
				// throws NumberFormatException.
				return new AbstractMap.SimpleEntry<>(privateHostname(instance, settings.iscContainer, settings),
						Integer.valueOf(instance.get("ISCAgentPort")));
			}
		}
		return new AbstractMap.SimpleEntry<>(null, null);
	}

	static boolean isLicenseServer(LinkedHashMap<String, String> instance, ArrayList<LinkedHashMap<String, String>> list) {
		// Compared by map contents, not identity.
		return instance.equals(findShardMaster(list));
	}

	/**
	 * True if the instance is selected by -machine (a regular expression for the whole name) and
	 * -role.
	 */
	static boolean isMatch(LinkedHashMap<String, String> instance, Settings settings) {
		String role = settings.role;
		// -machine must match the whole name: ".*DATA.*" matches "x-DATA-1" but "DATA" does not. A
		// null or empty -role selects every role.
		return instance.get("MachineName").matches(settings.machine)
				&& (role == null || role.isEmpty() || role.equals(instance.get("Role")));
	}

	static int countMatches(ArrayList<LinkedHashMap<String, String>> list, Settings settings) {
		return (int) list.stream().filter(p -> isMatch(p, settings)).count();
	}

	// ---------------------------------------------------------------- hashes

	/**
	 * PBKDF2 hash of a password with a new random salt: (hash, salt).
	 */
	static AbstractMap.SimpleEntry<byte[], byte[]> hashPassword(String password, int iterations, String algorithm) {
		// 64-byte salt; a 512-bit key length gives a 64-byte hash. algorithm completes the JCA
		// name, e.g. "SHA512" gives "PBKDF2WithHmacSHA512"; an unknown name ends in ICMException.
		byte[] salt = new byte[64];
		random.nextBytes(salt);
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 512);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmac" + algorithm).generateSecret(spec).getEncoded();
			return new AbstractMap.SimpleEntry<>(hash, salt);
		} catch (Exception e) {
			throw new ICMException(e);
		}
	}

	static String bin2hex(byte[] bytes) {
		// Lowercase, two digits per byte: bytes 0x0A and 0xFF give "0aff".
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * SHA-512 crypt hash ("$6$salt$hash", as openssl passwd -6 makes it) with a new random salt:
	 * (hash, salt).
	 */
	static AbstractMap.SimpleEntry<String, String> hashPasswordSSL(String password) {
		String chars = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		StringBuilder salt = new StringBuilder();
		// 16 characters from the 64-character crypt alphabet, the longest salt SHA-512 crypt uses.
		for (int i = 0; i < 16; i++) {
			salt.append(chars.charAt(random.nextInt(chars.length())));
		}
		// The result carries "$6$", the salt and a '$' before the hash; with no "rounds=" the
		// default round count applies.
		String hash = Sha2Crypt.sha512Crypt(password.getBytes(StandardCharsets.UTF_8), "$6$" + salt);
		return new AbstractMap.SimpleEntry<>(hash, salt.toString());
	}

	static String md5Hash(String text) {
		// 32 lowercase hex digits.
		return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Runs a command under a pseudo-terminal (util-linux script), keeping its exit code; the
	 * command goes inside double quotes, so callers escape it for them.
	 */
	static String pseudoTTY(String command) {
		// -q silences script, -e returns the command's exit code, -c runs it, and the transcript
		// goes to /dev/null. Inside the double quotes the outer shell still expands $, ` and \, so
		// callers escape those.
		return "script -qec \"" + command + "\" /dev/null";
	}
}
