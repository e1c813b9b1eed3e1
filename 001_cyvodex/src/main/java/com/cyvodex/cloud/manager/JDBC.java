/*
 * Runs one provisioning goal against each eligible instance over JDBC, mostly by calling
 * server-side class methods and checking the status string they return. jdbcCommand builds one
 * JDBC runner per instance, drops those that preJdbcCommand rejects, starts the rest on threads,
 * and then polls them until all finish. runImpl maps the goal to one or more steps. A typical step
 * finds the current shard master, opens a connection through getConnection (which retries), and
 * calls a method through execute (which enforces JobTimeout). It appends the result to the
 * machine's stdout file and turns any status other than "1" into an exception carrying the
 * server's error text.
 */
package com.cyvodex.cloud.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISDriver;
import com.cyvodex.jdbc.ListWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One runner per instance. It reads its settings, the full instance list and the goal from the
 * shared Provision, so maps it changes, such as instance, are the provision's own objects and are
 * visible to the caller.
 */
class JDBC extends Runnable {
  static final Logger logger = LogManager.getLogger(JDBC.class);

	/**
	 * These file names are resolved inside each machine's own state directory,
	 * StateDir/MachineName, so runners on different machines never share output files.
	 */
	static final String JDBCout = "jdbc.out";
	static final String JDBClog = "jdbc.log";
	static final String JDBCerr = "jdbc.err";
  
	final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;

  /**
   * settings and instances are the provision's objects rather than copies, which is why
   * mirrorStatus can update settings.response and the instance map in place.
   */
  Provision.Settings settings = null;
	ArrayList<LinkedHashMap<String, String>> instances = null;
	LinkedHashMap<String, String> instance = null;
	Provision.Goal goal;
	String machineName = null;
	String role = null;

	/**
	 * This path is appended to every connect string built with log enabled, so driver logging for
	 * this machine lands in its state directory.
	 */
	Path jdbcLog = null;   // pathname of jdbc.log
	
	JDBC(Provision provision, LinkedHashMap<String, String> instance, Provision.Goal goal) throws Exception {
		super(provision, instance, goal.toString());
		
		this.settings = provision.settings;
		this.instances = provision.instances;
		this.goal = goal;
		this.instance = instance;

		machineName = instance.get("MachineName");
		role = instance.get("Role");
		
		// Creating the directory here means the later writes to the out, err and log files have a
		// parent to write into.
		Path stateDir = Paths.get(instance.get("StateDir"), machineName);
		Files.createDirectories(stateDir);
		// The count of instances matching the settings is handed to init and later decides how
		// doGeneric displays output.
		int matches = Utils.countMatches(instances, settings);

		Path stdOut = Paths.get(stateDir.toString(), JDBCout);
		Path stdErr = Paths.get(stateDir.toString(), JDBCerr);
		// Only the error file is cleared at construction. The output file is cleared by doGeneric
		// alone, while the other steps append to it.
		stdErr.toFile().delete();
		jdbcLog = Paths.get(stateDir.toString(), JDBClog).toAbsolutePath();
		// The absolute path is made relative to the working directory; e.g. working directory /w
		// and log /w/state/m1/jdbc.log give state/m1/jdbc.log.
		jdbcLog = Paths.get(System.getProperty("user.dir")).relativize(jdbcLog);     // relative to working directory
		// a drive letter means the path could not be made relative; fall back to an empty path
		if (jdbcLog.toString().indexOf(':') >= 0) {
			jdbcLog = Paths.get("");
		}
		super.init(stdOut, stdErr, matches); 
	}
	
	@Override
	void runImpl() {
		try {
			switch (goal) {
			case SQL:
				doGeneric();
				break;
			case CONFIGURE_ACCESS:
				configureJDBC();
				authenticateSession();
				break;
			case VALIDATE_LICENSE:
				validateLicense();
				break;
			case INITIALIZE_SHARDS:
				assignShardIPAddresses();
				break;
			case ASSIGN_SHARDS:
				assignShards();
				break;
			case CONFIGURE_APP_SERVERS:
				assignShardQueryServers();
				break;
			case VERIFY_SHARDS:
				setShardDebugOptions();
				setShardBrokeredHosts();
				verifyShards();
				break;
			case MIRROR_STATUS:
				mirrorStatus();
				break;
			case SHRINK:
				shrink();
				break;
			case CHANGE_WEBGATEWAY_PASSWORD:
				changePasswords();
				break;
			default:
				// A goal with no case here is recorded as a failure, through the same catch as any
				// other error.
				throw new ICMException("Unrecognized goal '" + goal.toString() + "'");
			}
		}
		catch (Throwable e) {
			// Any Throwable is appended as text to the error file and kept in caughtException
			// instead of propagating; an IOException from this write is dropped so the original
			// failure is still the one recorded.
			try {
				Files.write(stdErr, e.toString().getBytes(), StandardOpenOption.CREATE,
           StandardOpenOption.APPEND);
			}
			catch (IOException e1) {}
			
			caughtException = e;
		}
	}

	/**
	 * Runs settings.command as SQL in settings.namespace, because the one-argument getConnection
	 * passes no namespace. The output is printed only in non-interactive mode when the file has
	 * content.
	 */
	private void doGeneric() throws Exception {
		logger.info("Executing statement '" + settings.command + "' in container " + settings.container +
        " on " + machineName + "...");
		// an earlier statement's output must not be shown as this one's if this one fails
		Files.deleteIfExists(stdOut);
		IRISConnection conn = getConnection(true);
		jdbcExec(conn, settings.command);
		conn.close();
    if (!settings.interactive && stdOut.toFile().length() > 0) {
    	logger.info("...output in " + stdOut.toString());
    	Utils.displayFile(stdOut, matches, goal);
    }
	}

	/**
	 * With mirroring on, shards are registered as primary/backup pairs; otherwise each DS
	 * registers itself alone.
	 */
	private void assignShards() throws Exception {
		if (settings.mirror) {
			assignShardsMirror();
			return;
		}
		
		assignShardsNonMirror();
	}

	/**
	 * Runs only on DS instances. Each one registers its own private host, port and namespace with
	 * the current shard master.
	 */
	private void assignShardsNonMirror() throws Exception {
		if (!role.equals("DS")) {
			return;
		}
		
		logger.info("Assigning shards on " + machineName + "...");
		
		String host = Utils.privateHostname(instance, settings.iscContainer, settings);
		int port = Integer.parseInt(instance.get("SuperServerPort"));
		// The three values are packed in order host, port, namespace. getData() is sent as one
		// argument, while toString() only feeds the logged call text.
		ListWriter sw = new ListWriter(null);
		sw.set(host);
		sw.set(port);
		sw.set(settings.namespace);
		
		String cls = "%BigData.ShardingManager";
		String method = "%AssignShards";
    // This text is only for logging and error messages; the real call passes its arguments
    // separately.
    String call = "##class(" + cls + ")." + method + "(\"" + settings.namespace + "\"," +
        sw.toString() + ")";
    if (settings.verbose) {
      logger.info(call);
    }
    LinkedHashMap<String, String> master = findCurrentShardMaster();
		IRISConnection conn = getConnection(true, null, master);
		String status = classMethodStringExecutor(conn, cls, method, settings.namespace, sw.getData());
		Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
			StandardOpenOption.APPEND);
		// "1" is the only success value. Anything else is turned into readable text by
		// getErrorText before being thrown.
		if (status == null || !status.equals("1")) {
			String errorText = getErrorText(status);
			throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
		}
		conn.close();
		logger.info("...assigned shards on " + machineName);
	}
	
	private void assignShardsMirror() throws Exception {
		// Runs only where Utils.isPrimary accepts this instance as a DS, so each pair is assigned
		// from one side.
		if (!Utils.isPrimary(instance, "DS")) {
			return;
		}
		
		// ArrayList.clone is shallow: removeIf filters the copy without touching
		// provision.instances, but the maps themselves are shared.
		ArrayList<LinkedHashMap<String, String>> shards = (ArrayList<LinkedHashMap<String, String>>)
      instances.clone();
		shards.removeIf(p -> !p.get("Role").equals("DS"));
		int shardCount = shards.size();
		// With fewer than two DS instances there is no pair to form, so nothing is assigned.
		if (shardCount < 2) {
			return;
		}
		
		logger.info("Assigning mirrored shards on " + machineName + "...");
		int primaryIndex = shards.indexOf(instance);
		// The backup is taken to be the DS right after this one in list order; e.g. DS list
		// [d1,d2,d3,d4] with this instance d3 gives primary index 2 and backup d4.
		int backupIndex = primaryIndex+1;
		String mirrorSetName = instance.get("MirrorSetName");
		if (mirrorSetName == null || mirrorSetName.isEmpty()) {
			throw new ICMException("Internal error: MirrorSetName not found");
		}
		String primaryHost = Utils.privateHostname(shards.get(primaryIndex),
      settings.iscContainer, settings);
		String primaryPort = shards.get(primaryIndex).get("SuperServerPort");
		String backupHost = Utils.privateHostname(shards.get(backupIndex),
      settings.iscContainer, settings);
		String backupPort = shards.get(backupIndex).get("SuperServerPort");
		
		String cls = "%BigData.ShardingManager";
		String method = "%AssignMirroredShard";
    String call = "##class(" + cls + ")." + method + "(\"" + settings.namespace + "\",\"" +
        mirrorSetName + "\",\"" + primaryHost + "\"," + primaryPort + ",\"" + backupHost + "\"," +
        backupPort + ",\"" + settings.namespace + "\",\"" + settings.namespace + "\")";
		if (settings.verbose) {
      logger.info(call);
    }
		LinkedHashMap<String, String> master = findCurrentShardMaster();
		IRISConnection conn = getConnection(true, null, master);
		String status = classMethodStringExecutor(conn, cls, method, settings.namespace, mirrorSetName,
			primaryHost, primaryPort, backupHost, backupPort, settings.namespace, settings.namespace);
		Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
      StandardOpenOption.APPEND);
		if (status == null || !status.equals("1")) {
			String errorText = getErrorText(status);
			throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
		}
		
		conn.close();
		logger.info("...assigned mirrored shards on " + machineName);
	}
	
	// assign shard query servers across the data nodes of the current master cluster
	private void assignShardQueryServers() throws Exception {
		// Runs only on QS instances. Query servers are spread round-robin over the primary data
		// servers by their position among QS instances, then attached to that data server's shard
		// on the master.
		if (!role.equals("QS")) {
			return;
		}

		LinkedHashMap<String, String> shardMaster = findCurrentShardMaster();
		
		// Only data servers that Utils.isPrimary accepts are counted, so the modulo below spreads
		// QS instances over primaries only.
		ArrayList<LinkedHashMap<String, String>> dataServers = (ArrayList<LinkedHashMap<String, String>>)
      instances.clone();
		dataServers.removeIf(p -> !Utils.isPrimary(p, "DS"));
		int dataServerCount = dataServers.size();
		if (dataServerCount < 1) {
			return;
		}
		
		ArrayList<LinkedHashMap<String, String>> queryServers = (ArrayList<LinkedHashMap<String, String>>)
      instances.clone();
		queryServers.removeIf(p -> !p.get("Role").equals("QS"));
		int queryServerIndex = queryServers.lastIndexOf(instance);
		// e.g. three primary data servers and this QS at position 4 gives 4 % 3 = 1, so it targets
		// the second data server.
		int dataServerIndex = queryServerIndex % dataServerCount;
		LinkedHashMap<String, String> targetServer = dataServers.get(dataServerIndex);
		String targetHost = Utils.privateHostname(targetServer, settings.iscContainer,
      settings);
		// The shard index is looked up on the master by the target data server's private host,
		// then sent together with this QS's own host and port.
		int shardIndex = getShardIndex(shardMaster, targetHost);
		
		logger.info("Assigning Shard Query Servers on " + machineName + "...");
		
		String appServerIP = Utils.privateHostname(instance, settings.iscContainer, settings);
		String appServerPort = instance.get("SuperServerPort");

		String cls = "%BigData.ShardingManager";
		String method = "%AssignShardAppServer";
    String call = "##class(" + cls + ")." + method + "(\"" + settings.namespace + "\"," +
        shardIndex + ",\"" + appServerIP + "\"," + appServerPort + ",\"" + settings.namespace + "\")";
		if (settings.verbose) {
      logger.info(call);
    }
    IRISConnection conn = getConnection(true, null, shardMaster);
		String status = classMethodStringExecutor(conn, cls, method, settings.namespace, shardIndex,
      appServerIP, appServerPort, settings.namespace);
		Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
			StandardOpenOption.APPEND);
		if (status == null || !status.equals("1")) {
			String errorText = getErrorText(status);
			throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
		}
		conn.close();
		logger.info("...assigned Shard Query Servers on " + machineName);
	}
	
	/**
	 * Asks the shard master, in %SYS, for the index of the shard served by targetHost in
	 * settings.namespace. "0" means not found; any other value must parse as an int, or
	 * Integer.parseInt throws.
	 */
	private int getShardIndex(LinkedHashMap<String, String> shardMaster, String targetHost)
    throws Exception {
		logger.info("Retrieving shard index on " + machineName + "...");

		String cls = "SYS.ICM";
		String method = "GetShardIndex";
    String call = "##class(" + cls + ")." + method + "(\"" + targetHost + "\",\"" +
        settings.namespace + "\")";
		if (settings.verbose) {
      logger.info(call);
    }
		IRISConnection conn = getConnection(true, "%SYS", shardMaster);
		String shardIndex = classMethodStringExecutor(conn, cls, method, targetHost, settings.namespace);
		Files.write(stdOut, shardIndex.getBytes(), StandardOpenOption.CREATE,
			StandardOpenOption.APPEND);
		
		if (shardIndex == null || shardIndex.equals("0")) {
			throw new ICMException("Error: " + call + " returned " + shardIndex + " (expected >= 1)");
		}
		logger.info("..retrieved shard index on " + machineName);
		conn.close();
		return Integer.parseInt(shardIndex);
	}
	
	private void setShardBrokeredHosts() throws Exception {
    // Instances on a private subnet keep their default brokered host, so nothing is set for them.
    if (Boolean.parseBoolean(instance.get("PrivateSubnet"))) {
      return;
    }
	  
		// Only DS and DATA roles act; every other role falls out of the switch and does nothing.
		switch (role) {
		case "DS":
		case "DATA":
			String member = instance.getOrDefault("Member", "");
			// Async DR members get no brokered host of their own.
			if (member.equals("drasync")) {
				return;
			}
			
			// In mirror mode this instance registers as backup unless it reports itself primary.
			// If the shard's current primary cannot be confirmed, the step is skipped with a log
			// line instead of failing.
			boolean backup = false;
			LinkedHashMap<String, String> targetInstance = findCurrentShardPrimary(instances, instance);
			if (targetInstance == null) {
				throw new ICMException("Internal error: Unable to find shard primary");
			}

			if (settings.mirror) {
        if (!isPrimary(instance)) {
          backup = true;
        }
        if (!isPrimary(targetInstance)) {
          logger.info("Current mirror primary not found, unable to set ShardBrokeredHosts");
          return;
        }
      }
			
			String targetHost = Utils.privateHostname(targetInstance, settings.iscContainer,
        settings);

			LinkedHashMap<String, String> shardMaster = findCurrentShardMaster();
			int shardIndex = getShardIndex(shardMaster, targetHost);
			
			// The public hostname of this instance becomes the brokered host for its shard,
			// registered on the master in settings.namespace.
			String brokeredHost = Utils.publicHostname(instance);
			logger.info("Setting shard brokered host on " + machineName + "...");
			
			String cls = "%SYSTEM.Sharding";
			String method = "SetShardBrokeredHost";
      String call = "##class(" + cls + ")." + method + "(\"" + settings.namespace + "\"," + shardIndex +
          ",\"" + brokeredHost + "\"," + backup + ")";
			if (settings.verbose) {
        logger.info(call);
      }
			IRISConnection conn = getConnection(true, settings.namespace, shardMaster);
			String status = classMethodStringExecutor(conn, cls, method, settings.namespace, shardIndex, brokeredHost, backup);
			conn.close();
			Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
			if (status != null && status.equals("1")) {
				logger.info("...set shard brokered host on " + machineName);
				return;
			}
			
			String errorText = getErrorText(status);
			throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
		}
	}
	
	/**
	 * Returns the instance itself unless mirroring is on and it does not report primary. A
	 * "primary" member that has lost that status maps to its backup, and a "backup" maps to its
	 * primary. A "drasync" member maps to its shard's primary and repeats the check, so the result
	 * may be that primary's backup. Any other Member value leaves the instance unchanged, while a
	 * null Member makes the string switch throw NullPointerException.
	 */
	private LinkedHashMap<String, String> findCurrentShardPrimary(ArrayList<LinkedHashMap<String, String>> instances,
    LinkedHashMap<String, String> instance) throws Exception {
		
		LinkedHashMap<String, String> target = instance;
		if (settings.mirror && !isPrimary(instance)) {
			String member = instance.get("Member");
			switch (member) {
			case "primary":
				target = Utils.findShardBackup(instances, instance);
				break;
			case "backup":
				target = Utils.findShardPrimary(instances, instance);
				break;
			case "drasync":
				target = Utils.findShardPrimary(instances, instance);
				return findCurrentShardPrimary(instances, target);
			}
		}
		return target;
	}
	
	private void verifyShards() throws Exception {
		// Only DATA and DM roles can verify, and of those only the one equal to the current shard
		// master does so, so the cluster is verified once.
		switch (role) {
		case "DATA":
		case "DM":
			break;
		default:
			return;
		}
		
		// Utils.isCanonical decides here: a non-canonical instance with no DS in the cluster skips
		// verification.
		if (!Utils.isCanonical(instance) && Utils.countRole(instances, "DS") < 1) {
			return;
		}	
		
		LinkedHashMap<String, String> master = findCurrentShardMaster();
		// LinkedHashMap equality compares contents, so this matches whenever
		// findCurrentShardMaster returns this instance's map, including a backup that has taken
		// over.
		if (!instance.equals(master)) {
			return;
		}
		
		logger.info("Verifying shards on " + machineName + "...");

		String cls = "%SYSTEM.Sharding";
		String method = "VerifyShards";
    String call = "##class(" + cls + ")." + method + "(\"" + settings.namespace + "\")";
		if (settings.verbose) {
      logger.info(call);
    }
		IRISConnection conn = getConnection(true);
		String status = classMethodStringExecutor(conn, cls, method, settings.namespace);
		conn.close();
		Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
      StandardOpenOption.APPEND);
		if (status == null || !status.equals("1")) {
			String errorText = getErrorText(status);
			throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
		}

		logger.info("...verified shards on " + machineName);
	}


	/**
	 * Every class-method call in this class goes through here, so each one is bound by the
	 * JobTimeout in execute.
	 */
	private String classMethodStringExecutor(IRISConnection connection, String className,
    String methodName, Object... args) throws Exception {

		return execute("classMethodString", connection, className, methodName, args);
	}
	
	@SuppressWarnings("unused")
	private String functionStringExecutor(IRISConnection connection, String className,
    String methodName, Object... args) throws Exception {

		return execute("functionString", connection, className, methodName, args);
	}
	
	/**
	 * Runs the server call on a pool thread and waits up to JobTimeout seconds; 0 means no limit,
	 * mapped to Long.MAX_VALUE. On timeout it throws an error naming the goal and machine. An
	 * exception inside the call arrives wrapped in ExecutionException from future.get.
	 */
	private String execute(String method, IRISConnection connection, String className,
    String methodName, Object... args) throws Exception {

		long jobTimeout = Long.parseLong(instance.get("JobTimeout"));
		if (jobTimeout == 0) {
			jobTimeout = Long.MAX_VALUE;
		}

		ExecutorService executor = Executors.newCachedThreadPool();
		Callable<Object> task = new Callable<Object>() {
			@Override
			public String call() throws Exception {
				String status = null;
				switch (method) {
				case "classMethodString":
					// A new wrapper is created around the given connection for each call; the
					// method string picks which of the two server calls is made.
					status = getIRIS(connection).classMethodString(className, methodName, args);
					break;
				case "functionString":
					status = getIRIS(connection).functionString(className, methodName, args);
					break;
				default:
					throw new ICMException("Error: Unrecognized method '" + method + "'");
				}
				return status;
			}
		};

		Future<Object> future = executor.submit(task);
		try {
			Object result = future.get(jobTimeout, TimeUnit.SECONDS);
			return (String) result;
		} catch (TimeoutException ex) {
			String desc = goal.toString().toLowerCase();
			String machineName = instance.get("MachineName");
			String errStr = "Timed out after " + jobTimeout + "s waiting for " + desc +" on " + machineName;
			throw new ICMException(errStr);
		} finally {
			// cancel(true) interrupts the call if it is still running after a timeout; after a
			// normal return it has no effect.
			future.cancel(true);
		}
	}
	
	/**
	 * A null status returns the text "null" without a server call. Otherwise %SYS is asked to
	 * decode the status, and the text is appended to the error file as well as returned.
	 */
	private String getErrorText(String status) throws Exception {
    if (status == null) {
      return "null";
    }
    
    String cls = "%SYSTEM.Status";
    String method = "GetErrorText";
    String call = "##class(" + cls + ")." + method + "(\"" + status + "\")";
    if (settings.verbose) {
      String clean = "";
      // Only characters from 0x20 through 0x7f reach the logged call text; everything else in the
      // status is dropped from the log line but still sent unchanged in the real call.
      for (char c : call.toCharArray()) {
        if (c < 0x20 || c > 0x7f) {
          continue;
        }
        clean += c;
      }
      logger.info(clean);
    }
		IRISConnection conn = getConnection(true, "%SYS");
		String errorText = classMethodStringExecutor(conn, cls, method, status);
		Files.write(stdErr, errorText.getBytes(), StandardOpenOption.CREATE,
      StandardOpenOption.APPEND);
		conn.close();
    return errorText;
  }
	
	private void mirrorStatus() throws Exception {
		// Only mirrored clusters and roles that Utils.canMirror accepts report mirror status.
		if (!settings.mirror) {
			return;
		}
		
		if (!Utils.canMirror(role)) {
			return;
		}

		JsonNode found = null;
		// Searches the shared response for this machine's entry. Containerless entries must have
		// Status "running"; otherwise Container must equal iscContainer and Status must be "Up".
		// If none qualifies, nothing is queried.
		for (JsonNode node : settings.response) {
			JsonNode machineNode = node.get("MachineName");
			JsonNode statusNode = node.get("Status");
			if (settings.containerless) {
			  if (statusNode != null && statusNode.asText().equals("running")) { 
			    ; // ignore
			  } else {
			    continue;
			  }
			} else {
			  JsonNode containerNode = node.get("Container");
        if (containerNode == null ||
           !containerNode.asText().equals(settings.iscContainer) ||
           statusNode == null ||
           !statusNode.asText().equals("Up")) {
          continue;
        }
			}
			if (machineNode != null && machineNode.asText().equals(machineName)) {
				found = node;
				break;
			}
		}
		if (found == null) {
			return;
		}
		
		String status = getMirrorStatus();

		// Node found with connected container -> add new status
		((ObjectNode) found).put("MirrorStatus", status);
		
		// The status is also stored in the shared instance map, so later readers of
		// provision.instances see it.
		instance.put("MirrorStatus", status);
	}
  
	/**
	 * With mirroring on, the master's role is checked live through getMirrorStatus, which opens a
	 * fresh connection on every call. If neither the master nor its backup reports primary, this
	 * throws.
	 */
	LinkedHashMap<String, String> findCurrentShardMaster() throws Exception {
		LinkedHashMap<String, String> master = Utils.findShardMaster(instances);
		
		// when mirrored, fall back to the master's backup if the master is not the current primary
		if (settings.mirror && !isPrimary(master)) {
			master = Utils.findShardMasterBackup(instances);
			if (!isPrimary(master)) {
				throw new ICMException("Error: Unable to find shard primary");
			}
		}
		return master;
	}
	
  /**
   * The comparison is case-insensitive, and an unreachable node reports "DOWN", which counts as
   * not primary.
   */
  private boolean isPrimary(LinkedHashMap<String, String> target) throws Exception {
    String mirrorStatus = getMirrorStatus(target);
    return mirrorStatus.toLowerCase().equals("primary");
  }

  private String getMirrorStatus() throws Exception {
    return getMirrorStatus(instance);
  }
	
	/**
	 * Asks the target, in %SYS, for its mirror status. Only a connection failure is mapped to
	 * "DOWN"; an error or timeout during the call itself propagates.
	 */
	private String getMirrorStatus(LinkedHashMap<String, String> target) throws Exception {
    String cls = "%SYSTEM.Mirror";
    String method = "GetStatus";
    String call = "##class(" + cls + ")." + method + "()";
    if (settings.verbose)
      logger.info(call);
    IRISConnection conn;
    try {
      conn = getConnection(true, "%SYS", target);
    }
    catch (java.sql.SQLException e) {
      // a member that can't be connected to is reported as down
      return "DOWN";
    }
    String status = classMethodStringExecutor(conn, cls, method);
    Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
      StandardOpenOption.APPEND);
    conn.close();
    return status;
  }
  
	private void validateLicense() throws Exception {
		// Only the instance that Utils.isLicenseServer picks validates, so the key is checked once
		// per cluster.
		if (!Utils.isLicenseServer(instance, instances)) {
			return;
		}

		String icmHome = Utils.getICMhome(settings, instance);
		String licenseKey = instance.get("LicenseKey");
		// The key path is joined by plain concatenation; e.g. home "/h/" and key "k.key" give
		// "/h/license/k.key", so the home string needs its trailing separator.
		String licenseFile = icmHome + "license/" + licenseKey;
		logger.info("Validating license on " + machineName + "...");
		
		String cls = "%SYSTEM.License";
		String method = "IsValidKey";
    String call = "##class(" + cls + ")." + method + "(\"" + licenseFile + "\")";
		if (settings.verbose) {
      logger.info(call);
    }
		IRISConnection conn = getConnection(true, "%SYS");
		String status = classMethodStringExecutor(conn, cls, method, licenseFile);
		Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
			StandardOpenOption.APPEND);
		conn.close();
		if (status != null && status.equals("1")) {
			logger.info("...validated license on " + machineName);
			return;
		}
		
		String errorText = getErrorText(status);
		throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
	}
	
	private void assignShardIPAddresses() throws Exception {
		// Runs only when containerless or when the overlay is "host". The address comes from the
		// hostname for settings.container rather than iscContainer.
		if (!settings.containerless && !settings.overlay.equals("host")) {
			return;
		}
		
		logger.info("Configuring IP addresses on " + machineName + "...");
		
		IRISConnection conn = getConnection(true, "%SYS");
		
		String ipAddress = Utils.privateHostname(instance, settings.container, settings);
		
		String cls = "%SYSTEM.Sharding";
		String method = "SetNodeIPAddress";
    String call = "##class(" + cls + ")." + method + "(\"" + ipAddress + "\")";
		if (settings.verbose) {
      logger.info(call);
    }
		String status = classMethodStringExecutor(conn, cls, method, ipAddress);
		Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
			StandardOpenOption.APPEND);
		if (status != null && status.equals("1")) {
			conn.close();
			logger.info("...configured IP addresses on " + machineName);
			return;
		}
		
		String errorText = getErrorText(status);
		throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
	}
	
	private void setShardDebugOptions() throws Exception {
		// Runs only for roles that Utils.isSharding accepts, and sets options only when
		// DebugSharding is true.
		if (!Utils.isSharding(role)) {
			return;
		}
		IRISConnection conn = getConnection(true, "%SYS");
		
		// The master is found with Utils.findShardMaster directly, without the mirror-status
		// fallback used by findCurrentShardMaster.
		LinkedHashMap<String, String> master = Utils.findShardMaster(instances);
		Boolean isMaster = instance.equals(master);
		logger.info("Setting shard options on " + machineName + "...");

		String cls = "%SYSTEM.Sharding";
		String method = "SetOption";

		// Enable trace/debug logging in the namespace, on the master data node
		Boolean debugSharding = Boolean.parseBoolean(instance.get("DebugSharding"));
		if (debugSharding) {
			if (isMaster) {
        String call = "##class(" + cls + ")." + method + "(\"" + settings.namespace + "\",\"debug\",\"both\")";
				if (settings.verbose) {
          logger.info(call);
        }
				String status = classMethodStringExecutor(conn, cls, method, settings.namespace, "debug",
					"both");
				Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
				if (status != null && status.equals("1")) {
					// Success falls through to the next option.
					;
				}
				else {
					String errorText = getErrorText(status);
					throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
				}
			}
			// These four roles also turn on debug in %SYS, whether or not they are the master.
			if (role.equals("DM") || role.equals("QS") || role.equals("DS") || role.equals("DATA")) {
        String call = "##class(" + cls + ")." + method + "(\"%SYS\",\"debug\",\"both\")";
				if (settings.verbose) {
          logger.info(call);
        }
        String status = classMethodStringExecutor(conn, cls, method, "%SYS", "debug",
					"both");
				Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
				if (status != null && status.equals("1")) {
					;
				}
				else {
					String errorText = getErrorText(status);
					throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
				}
			}
		}
		logger.info("...set shard options on " + machineName);
		conn.close();
	}
	
	private void configureJDBC() throws Exception {
		// Opens and closes an insecure %SYS connection as the first reachability check, before any
		// secure call is made.
		logger.info("Configuring JDBC on " + machineName + "...");
		IRISConnection conn = null;
		try {
			conn = getConnection(false, "%SYS");
		} catch (SQLException e) {
		  // add troubleshooting hints to refused connections
		  if (e.toString().contains("Connection refused")) {
		    String err = e.toString();
		    err += "\nTroubleshooting:";		    
		    err += "\n- Is the CyvoDex IRIS license valid?";
		    err += "\n- Is the SuperServer port open?";
		    // The DNS hint is added only for containerless instances whose DNSName is set and
		    // differs from IPAddress.
		    if (settings.containerless) {
		      String dnsName = instance.get("DNSName");
		      if (dnsName != null && !dnsName.isEmpty()) {
		        String ipAddress = instance.get("IPAddress");
		        if (!dnsName.equals(ipAddress)) {
		          err += "\n- Does " + dnsName + " resolve to " + ipAddress + "?";
		        }
		      }
		    }
        throw new ICMException(err);
		  } else {
			throw e;
		  }
		}
		conn.close();
		logger.info("...configured JDBC on " + machineName);
	}
	
	private void authenticateSession() throws Exception {
	  // OS-based authentication is enabled only for containerless instances.
	  if (!settings.containerless) {
	    return;
	  }
	  logger.info("Enabling OS-based authentication on " + machineName + "...");
	  
	  String cls = "SYS.Container";
    String method = "EnableOSAuthentication";
    String call = "##class(" + cls + ")." + method + "()";
    if (settings.verbose) {
      logger.info(call);
    }
    IRISConnection conn = getConnection(true, "%SYS");
    String status = classMethodStringExecutor(conn, cls, method);
    Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
      StandardOpenOption.APPEND);
    if (status != null && status.equals("1")) {
      conn.close();
      logger.info("...enabled OS-based authentication on " + machineName);
      return;
    }
    
    String errorText = getErrorText(status);
    throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
  }
	
	private void shrink() throws Exception {
		// Only instances marked Delete are considered. Data roles abort the whole step, query and
		// compute roles are deassigned, and any other role is skipped.
		boolean delete = Boolean.parseBoolean(instance.get("Delete"));
		if (!delete) {
			return;
		}
		
		switch (role) {
		case "DM":
		case "DS":
		case "DATA":
			throw new ICMException("Error: Cannot shrink role " + role);
		case "QS":
		case "COMPUTE":
			break;
		default:
			return;
		}
		
		logger.info("Deassigning " + machineName + "...");
		String cls = "%SYSTEM.Sharding";
		String method = "DeassignShard";
		// The removed node is identified by its private host for settings.container and its
		// SuperServerPort.
		String host = Utils.privateHostname(instance, settings.container, settings);
    String port = instance.get("SuperServerPort");
    String call = "##class(" + cls + ")." + method + "(\"" + settings.namespace + "\",\"" +
        host + "\"," + port + ",\"" + settings.namespace + "\")";
    if (settings.verbose) {
      logger.info(call);
    }
    // The deassign call runs on the current shard master, not on the node being removed.
    LinkedHashMap<String, String> master = findCurrentShardMaster();
    IRISConnection conn = getConnection(true, "%SYS", master);
    String status = classMethodStringExecutor(conn, cls, method, settings.namespace, host, port, settings.namespace);
    Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
      StandardOpenOption.APPEND);
    if (status != null && status.equals("1")) {
      conn.close();
      logger.info("...deassigned " + machineName);
      return;
    }
    
    String errorText = getErrorText(status);
    throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
	}

	private void changePasswords() throws Exception {
		// Skipped for containerless installs. The password is hashed locally with the default
		// algorithm and work factor, and the hash and salt are sent hex-encoded.
		if (settings.containerless) {
		  return;
		}
		
		logger.info("Changing WebGateway password on " + machineName + "...");
		
		String algorithm = IRIS.DefaultPasswordHashAlgorithm;
		int iterations = IRIS.DefaultPasswordHashWorkFactor;
		AbstractMap.SimpleEntry<byte[], byte[]> pair = Utils.hashPassword(settings.iscPassword, iterations, algorithm);
		String hash = Utils.bin2hex(pair.getKey());
		String salt = Utils.bin2hex(pair.getValue());

		IRISConnection conn;
    String cls = "Config.Startup";
    String method = "ChangePasswordHash"; 
    String call = "##class(" + cls + ")." + method + "(\"" + hash + "\",\"" + salt + "\",1," +
        iterations + ",\"" + algorithm + "\")";
    if (settings.verbose) {
      logger.info(call);
    }
    // This overload passes settings.verbose as the log flag, so the JDBC log path is appended to
    // the connect string only in verbose mode.
    conn = getConnection(true, "%SYS", settings.verbose);
		String status = classMethodStringExecutor(conn, cls, method, hash, salt, 1, iterations, algorithm);
		Files.write(stdOut, status.getBytes(), StandardOpenOption.CREATE,
			StandardOpenOption.APPEND);
		if (status != null && status.equals("1")) {
			conn.close();
			logger.info("...changed WebGateway password on " + machineName);
			return;
		}
		
		String errorText = getErrorText(status);
		throw new ICMException("Error: " + call + " returned " + errorText + " (expected '1')");
	}
	
	/**
	 * Writes a result set as comma-joined lines: a header of column names, then one line per row.
	 * Values are not quoted, and a null value prints as "null".
	 */
	private int jdbcExec(IRISConnection conn, String sql) throws Exception {
		if (settings.verbose) {
      logger.info(sql);
    }
		Statement statement = conn.createStatement();
		boolean isResultSet = statement.execute(sql);
		// Per JDBC, the update count is -1 when the statement produced a result set, and that
		// value is what gets returned.
		int updateCount = statement.getUpdateCount();
		if (isResultSet) {
			ResultSet resultSet = statement.getResultSet();
			ResultSetMetaData metaData = resultSet.getMetaData();
			int columnsNumber = metaData.getColumnCount();
			String header = "";
			for (int i = 1; i <= columnsNumber; i++) {
				header += (i > 1 ? "," : "") + metaData.getColumnName(i);
			}
			header += "\n";
			// The header write uses the default open options, so it truncates the output file; the
			// rows that follow append to it.
			Files.write(stdOut, header.getBytes());
			while (resultSet.next()) {
				String row = "";
				for (int i = 1; i <= columnsNumber; i++) {
					row += (i > 1 ? "," : "") + resultSet.getString(i);
				}
				row += "\n";
				Files.write(stdOut, row.getBytes(), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
			}
		}
		else {
			String result = "Rows updated: " + updateCount;
			// This write also truncates the file and adds no trailing newline.
			Files.write(stdOut, result.getBytes());
		}
		return updateCount;
	}  

	/**
	 * The overloads fill in defaults: a null namespace becomes settings.namespace, the destination
	 * defaults to this instance, and logging defaults to on.
	 */
	private IRISConnection getConnection(boolean secure) throws Exception {
		return getConnection(secure, null, instance, true);
	}
	
	private IRISConnection getConnection(boolean secure, String namespace) throws Exception {
		return getConnection(secure, namespace, instance, true);
	}
	
	private IRISConnection getConnection(boolean secure, String namespace, boolean log)
    throws Exception {
		return getConnection(secure, namespace, instance, log);
	}
	
	private IRISConnection getConnection(boolean secure, String namespace,
    LinkedHashMap<String, String> dest) throws Exception {
	  return getConnection(secure, namespace, dest, true);
	}
	  
	private IRISConnection getConnection(boolean secure, String namespace,
	  LinkedHashMap<String, String> dest, boolean log) throws Exception {
	  
		String node;
		String port;
		
		if (namespace == null || namespace.isEmpty()) {
			namespace = settings.namespace;
		}
		
		// Utils.checkOverride chooses between the bastion value and the direct public host or
		// SuperServerPort, so a bastion can stand in front of the node.
		node = Utils.checkOverride(dest.get("BastionDNSName"), Utils.publicHostname(dest));
		port = Utils.checkOverride(dest.get("BastionSuperServerPort"), dest.get("SuperServerPort"));

		// JDBC properties
		Properties properties = new Properties();
		String user = dest.get("ISCUser");
		properties.put("user", user);
		properties.put("password", settings.iscPassword);
		properties.put("FeatureOption", "1");

		if (secure) {
		  // An explicit SSLConfig wins; otherwise SSLConfig.Properties in TLSKeyDir is used. The
		  // file must exist before connecting.
		  String sslConfig = dest.get("SSLConfig");
		  if (sslConfig == null || sslConfig.isEmpty()) {
      String tlsKeyDir = dest.get("TLSKeyDir");
      sslConfig = Paths.get(tlsKeyDir, "SSLConfig.Properties").toString();
		  }
      if (!Paths.get(sslConfig).toFile().exists()) {
		    throw new ICMException("File " + sslConfig + " not found");
		  }
      // A system property is process-wide, so this setting is shared with every other runner
      // thread in the JVM.
      System.setProperty("com.cyvodex.SSLConfigFile", sslConfig);
		  properties.put("connection security level", "10");
		}
		
		// e.g. node db1, port 5000, namespace NS and log path state/m1/jdbc.log give a URL ending
		// //db1:5000/NS/state/m1/jdbc.log.
		String connectString = "jdbc:IRIS://" + node + ":" + port + "/" + namespace;
    if (log) {
      connectString += "/" + (jdbcLog);
    }

    if (settings.verbose) {
      logger.info((secure ? "Secure" : "Insecure") + " connection: " + connectString);
    }
    IRISConnection conn;
		
		String machineName = dest.get("MachineName");		
		Exception caughtException = new ICMException("Internal error: Exception not initialized");
		// At least one attempt is made even if MaxConnectAttempts is 0 or negative. Note that
		// MaxConnectAttempts and RetryInterval come from this instance, not the destination.
		int maxConnectAttempts = Math.max(
      Integer.parseInt(instance.get("MaxConnectAttempts")), 1);
		for (int i = 1; i <= maxConnectAttempts; i++) {
  		try {
  			IRISDriver d = new IRISDriver();
  			conn = (IRISConnection) d.connect(connectString, properties);
    		if (conn == null) {
    			throw new ICMException("Error: Driver mismatch");
    		}
    		if (i > 1) {
    		  logger.info("...connection to " + machineName + " succeeded");
    		}
    		return conn;
  		}
  		catch(SQLException e) {
  			logger.warn("JDBC connection to " + machineName + " failed (attempt " + i + " of " +
          maxConnectAttempts + ")...");
  			if (i >= maxConnectAttempts) {
  				caughtException = e;
  			}
  			int retryInterval = Integer.parseInt(instance.get("RetryInterval"));
        Utils.sleep(retryInterval);
  		}
		}	
		// Reached only after every attempt failed, so it rethrows the final attempt's
		// SQLException.
		throw caughtException;
	}

	/**
	 * Each runner is constructed before filtering, so its state directory is created and its error
	 * file cleared even for instances preJdbcCommand rejects.
	 */
	static void jdbcCommand(Provision.Goal goal, Provision provision) throws Exception {
    Provision.Settings settings = provision.settings;
		ArrayList<LinkedHashMap<String, String>> instances = provision.instances;
		
		HashMap<Thread, JDBC> threads = new HashMap<Thread, JDBC>();

		for (LinkedHashMap<String, String> instance : instances) {
			JDBC jdbc = new JDBC(provision, instance, goal);
			
			boolean valid = jdbc.preJdbcCommand();
			if (!valid) {
				continue;
			}
			
			Thread thread = new Thread(jdbc);
			threads.put(thread, jdbc);
			thread.start();
			
			// Serialize makes the loop wait for this instance's thread before starting the next
			// one.
			if (Boolean.parseBoolean(instance.get("Serialize"))) {
				thread.join();
			}
		}

		// Main thread waits 1s for each thread, checking status every StatusInterval s
		long begin = System.currentTimeMillis()/1000;
		long lastUpdate = begin;
		boolean errorsOccurred = false;
    String desc = goal.toString().toLowerCase();
		// Each pass waits up to one second per live thread. Finished threads are removed through
		// the iterator, which avoids ConcurrentModificationException.
		while(!threads.isEmpty()) {
			Iterator<Map.Entry<Thread, JDBC>> iter = threads.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<Thread, JDBC> entry = iter.next();
				Thread thread = entry.getKey();
				thread.join(1000);
				JDBC jdbc = entry.getValue();
				
				if (thread.isAlive()) {
					int statusInterval = Integer.parseInt(jdbc.instance.get("StatusInterval"));
					long now = System.currentTimeMillis()/1000;
					// lastUpdate is shared by all threads, so at most one elapsed-time line is
					// logged per interval.
					if (now - lastUpdate >= statusInterval) {
						int jobTimeout = Integer.parseInt(jdbc.instance.get("JobTimeout"));
						// a JobTimeout of 0 means no timeout
						long elapsed = jobTimeout > 0 ? (now - begin) % jobTimeout : now - begin;
						if (elapsed == 0 && jobTimeout > 0) {
							elapsed = jobTimeout;
						}
						String machineName = jdbc.instance.get("MachineName");
						logger.info("Elapsed time for " + desc + " on " + machineName + ": " +
              elapsed + "s...");
						lastUpdate = now;
					}
					continue;
				}
				
				// Errors from every finished runner are added to the response first, and a single
				// exception is thrown only after all threads are done.
				JsonNode jdbcErrors = jdbc.errors;
				if (jdbcErrors != null) {
					errorsOccurred = true;
					((ArrayNode) settings.response).add(jdbcErrors);
				}
				iter.remove();
			}
		}
		
		if (errorsOccurred) {
			throw new ICMException("Errors occurred during execution; aborting operation");
		}
	}
	
	// No CyvoDex IRIS connection is made if false is returned
	private boolean preJdbcCommand() throws Exception {
		// Validation and verification always run. Shrink runs only on configured instances, and
		// every other goal only on unconfigured ones.
		boolean configured = Boolean.parseBoolean(instance.get("Configured"));
		
		switch (goal) {
		case VALIDATE_LICENSE:
		case VERIFY_SHARDS:
			break;
		case SHRINK:
			if (configured == false) {
				return false;
			}
			break;
		default:
			if (configured) {
				return false;
			}
		}

		if (!Utils.isMatch(instance, settings)) {
			return false;
		}
		
		if (!Utils.isFullKit(instance)) {
		  return false;
		}
		
		// Load balancers take part only in SQL; this check reads settings.goal rather than this
		// runner's goal field.
		if (role.equals("LB") && !settings.goal.equals(Provision.Goal.SQL)) {
		  return false;
		}
		
		return true;
	}
  
	/**
	 * Since getIRIS declares no checked exceptions, ICMException must be unchecked; a failure to
	 * build the wrapper surfaces as that error carrying the driver's message.
	 */
	private com.cyvodex.jdbc.IRIS getIRIS(IRISConnection connection) {
		try {
			return com.cyvodex.jdbc.IRIS.createIRIS(connection);
		}
		catch (SQLException e) {
			throw new ICMException(e.getMessage());
		}
	}
}
