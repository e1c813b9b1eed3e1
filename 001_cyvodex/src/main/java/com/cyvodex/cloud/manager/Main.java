/*
 * Builds a Provision from the arguments and executes it, either from the command line or as a REST
 * call. main logs failures, optionally writes the JSON response to response.json and exits 0 or 1;
 * restAPI returns the response and lets no exception escape.
 */
package com.cyvodex.cloud.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Main {
	static final String ResponseFile = "response.json";
	static final Logger logger = LogManager.getLogger(Main.class);

	public static void main(String[] args) throws Throwable {
		Provision provision = null;
		Throwable exception = null;
		String errMsg = null;
		try {
			provision = new Provision(args);
			provision.execute();
		}

		// report ICMException
		catch (final ICMException e) {
			// Only the message of an ICMException is logged; any other throwable is logged with
			// its full stack trace.
			exception = e;
			errMsg = e.getMessage();
		}

		// report any other exception
		catch (final Throwable e) {
			exception = e;
			errMsg = Utils.getStackTrace(e);
		}

		// report error if needed
		if (errMsg != null && !errMsg.isEmpty()) {
			logger.error(errMsg);
			// The reprovision hint is logged only for a PROVISION goal with a known stateDir; the
			// empty statement makes every other case do nothing.
			if (provision == null || provision.settings == null || provision.settings.goal != Provision.Goal.PROVISION
					|| provision.settings.stateDir == null)
				;
			else
				logger.error("To reprovision, specify -stateDir " + provision.settings.stateDir);
		}

		// determine if in JSON mode
		boolean jsonMode = false;
		// JSON mode is on when an argument equals "json" after its leading dashes are stripped,
		// such as "-json" or "--json"; a bare "json" does not count.
		for (String arg : args) {
			if (arg != null && arg.startsWith("-"))
				arg = arg.replaceAll("^-+", "");
			else
				continue;
			if (arg.equals("json"))
				jsonMode = true;
		}

		// write JSON output
		if (jsonMode) {
			JsonNode response = null;
			// The error object is used only when Provision could not be built. A built Provision
			// with a null response yields an empty array instead.
			if (provision != null)
				response = provision.getResponse();
			else if (exception != null)
				response = JsonNodeFactory.instance.objectNode().put("error", exception.toString());
			if (response == null)
				response = JsonNodeFactory.instance.arrayNode();
			ObjectMapper objectMapper = new ObjectMapper();
			ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();
			Object json = objectMapper.readValue(response.toString(), Object.class);
			byte[] responseFormatted = objectWriter.writeValueAsBytes(json);
			Path responseFile = Paths.get(ResponseFile);
			// This is a relative path, so the file is written to the working directory and
			// replaces any existing one.
			Files.write(responseFile, responseFormatted);
		}

		if (exception == null)
			System.exit(0);
		else
			System.exit(1);

	}

	public static JsonNode restAPI(String[] args) {
		Provision provision = null;
		JsonNode response = null;
		try {
			provision = new Provision(args);
			provision.execute();
			response = provision.getResponse();
		}

		// set exception in response
		catch (final Throwable e) {
			// A built Provision's own response is preferred over a bare error message.
			if (response == null && provision != null) {
				response = provision.getResponse();
			}
			if (response == null) {
				response = JsonNodeFactory.instance.objectNode().put("error", e.toString());
			}
		}

		return response;
	}
}
