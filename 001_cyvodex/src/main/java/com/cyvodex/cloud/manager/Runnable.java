/*
 * An abstract per-machine task meant to run on a thread. It retries runImpl and turns its outcome
 * into a logged error and a JSON errors node. init must set the output paths and match count
 * before run, and the base judges each attempt only by exitValue, caughtException and growth of
 * the stdErr file. Retry count and interval come from the machine's map.
 */
package com.cyvodex.cloud.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.LinkedHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class Runnable implements java.lang.Runnable {
	final static Logger logger = LogManager.getLogger(Runnable.class);
	final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
	private LinkedHashMap<String, String> map;
	private Provision provision;
	private String desc;
	
	int exitValue = 0;
	Throwable caughtException = null;
	JsonNode errors = null;

	Path stdOut = null;
	Path stdErr = null;
	/**
	 * Holds the size of stdErr before the current attempt, so only output written during that
	 * attempt counts as an error.
	 */
	long errLen = 0;
	/**
	 * A value of -1 marks the task as uninitialized, and run refuses to start until init has set
	 * it.
	 */
	int matches = -1;
	
	Runnable(Provision provision, LinkedHashMap<String, String> map, String desc) {
		this.provision = provision;
		this.map = map;
		this.desc = desc.toLowerCase();
	}
	
	void init(Path stdOut, Path stdErr, int matches) {
		this.stdOut = stdOut;
		this.stdErr = stdErr;
		this.matches = matches;
	}

	public void run() {
		if (stdOut == null || stdErr == null || matches < 0) {
			caughtException = new ICMException("Runnable not initialized");
			handleErrors(true);
			return;
		}
		String machineName = map.get("MachineName");
		int retryInterval = Integer.parseInt(map.get("RetryInterval"));
		int retryCount = Integer.parseInt(map.get("RetryCount"));
		// Interactive mode always gets one attempt; otherwise RetryCount attempts are made,
		// numbered from 1.
		int retries = provision.settings.interactive ? 1 : retryCount;
		for (int i = 0; ++i <= retries;) {

			// reset before retry
			handleErrors(false);
			resetErrors(false);
			// There is no wait before the first attempt, and RetryInterval is waited before each
			// retry.
			Utils.sleep(i > 1 ? retryInterval : 0);
			
			runImpl();

			// no errors
			if (!errorsOccurred(map)) {
				// On success the stderr file is deleted.
				resetErrors(true);
				return;
			}

			// errors occurred
			logger.warn(desc + " on " + machineName + " failed (attempt " + i + " of " + retries + ")...");
		}
		
		// any errors at this point are terminal
		handleErrors(true);
	}

	abstract void runImpl();

	private void handleErrors(boolean print) {
		String errStr = "";

		// prepopulate response
		ObjectNode errorNode = nodeFactory.objectNode();

		// process exit code
		if (exitValue != 0) {
			errStr += "Thread exited with value " + exitValue;
			errorNode.put("exitValue", exitValue);
		}

		// process exception
		if (caughtException != null) {
			if (caughtException instanceof ICMException) {
				errStr += "\n" + caughtException.getMessage();
				errorNode.put("error", caughtException.getMessage());
			} else {
				errStr += "\n" + Utils.getStackTrace(caughtException);
				errorNode.put("error", Utils.getStackTrace(caughtException));
			}
		}

		// process error file
		if (!provision.settings.interactive && stdOut != null && stdErr != null) {
			if (stdErr.toFile().length() > 0) {
				errorNode.put("file", stdErr.toString());
				if (print) {
					errStr += ("\nSee " + stdErr.toString());
					if (stdOut.toFile().length() > 0) {
						errStr += (" and " + stdOut.toString());
						Utils.displayFile(stdOut, matches, null);
					}
					Utils.displayFile(stdErr, matches, null);
				}
			} else if (exitValue != 0 && stdOut.toFile().length() > 0) {
				errorNode.put("file", stdOut.toString());
				if (print) {
					errStr += ("\nSee " + stdOut.toString());
					Utils.displayFile(stdOut, matches, null);
				}
			}
		}

		// log error
		if (!errStr.isEmpty()) {
			String machineName = map.get("MachineName");
			logger.error(machineName + " - Error: " + errStr);

			// process full response
			ObjectNode machineNode = nodeFactory.objectNode();
			machineNode.set(machineName, errorNode);
			errors = machineNode;
		}
	}

	private void resetErrors(boolean deleteFiles) {
		exitValue = 0;
		caughtException = null;
		errors = null;

		if (deleteFiles)
			stdErr.toFile().delete();
		else
			errLen = stdErr.toFile().length();
	}

	boolean errorsOccurred(LinkedHashMap<String, String> map) {

		// no errors occurred
		if (provision.settings.ignoreExit || exitValue == 0) {
			if (caughtException == null) {
				if (provision.settings.ignoreStderr || stdErr.toFile().length() <= errLen) {
					return false;
				}
			}
		}

		return true;
	}	

}
