package com.cyvodex.stub.cloud;

import java.io.IOException;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stands in for AWS HealthLake: the control plane call CreateFHIRDatastore (JSON 1.0) and the FHIR
 * R4 REST API of a datastore, {@code /datastore/{id}/r4/{type}[/{id}]}: create (POST), read
 * (GET), update or create (PUT), delete (DELETE: 204 without body, 404 if there is no such
 * resource) and search (GET {type}?name=value&..., a searchset Bundle of the resources having a
 * field of that name with a value that starts with the one given, ignoring case). Resources are
 * kept in memory; failures are OperationOutcome resources.
 */
class HealthLake {
	/** Datastores by id: their resources by "type/id". */
	private final Map<String, Map<String, ObjectNode>> datastores = new LinkedHashMap<String, Map<String, ObjectNode>>();

	/**
	 * No request's SigV4 signature is checked here; HealthLake rejects unsigned requests.
	 */
	synchronized void handle(CloudServer.Call c) throws IOException {
		String target = c.header("X-Amz-Target");
		if (target != null) {
			ObjectNode out = Aws.JSON.createObjectNode();
			if (!target.equals("HealthLake.CreateFHIRDatastore")) {
				out.put("__type", "UnknownOperationException").put("message", target);
				c.reply(400, "application/x-amz-json-1.0", Aws.JSON.writeValueAsBytes(out));
				return;
			}
			String id = UUID.randomUUID().toString().replace("-", "");
			datastores.put(id, new LinkedHashMap<String, ObjectNode>());
			// The new datastore is ACTIVE at once here; HealthLake answers CREATING and activates
			// it later.
			out.put("DatastoreId", id).put("DatastoreArn", "arn:aws:healthlake:" + c.region + ":" + Aws.ACCOUNT + ":datastore/fhir/" + id)
					.put("DatastoreStatus", "ACTIVE")
					.put("DatastoreEndpoint", "https://healthlake." + c.region + ".amazonaws.com/datastore/" + id + "/r4/");
			c.reply(200, "application/x-amz-json-1.0", Aws.JSON.writeValueAsBytes(out));
			return;
		}
		String[] p = c.path().split("/"); // "", "datastore", id, "r4", type[, id]
		Map<String, ObjectNode> store = p.length >= 5 && p[1].equals("datastore") && p[3].equals("r4") ? datastores.get(p[2]) : null;
		if (store == null) {
			outcome(c, 404, "not-found", "No datastore at " + c.path());
			return;
		}
		String type = p[4];
		String key = p.length > 5 ? type + "/" + p[5] : null;
		String method = c.x.getRequestMethod();
		if (method.equals("GET") && key == null) {
			search(c, store, type);
		} else if (method.equals("GET") || method.equals("DELETE")) {
			ObjectNode r = key == null ? null : method.equals("GET") ? store.get(key) : store.remove(key);
			if (r == null)
				outcome(c, 404, "not-found", "Resource " + key + " not found");
			else if (method.equals("GET"))
				resource(c, 200, r);
			else
				c.reply(204, null, null);
		} else if ((method.equals("POST") && key == null) || (method.equals("PUT") && key != null)) {
			JsonNode in = Aws.JSON.readTree(c.body);
			if (!(in instanceof ObjectNode) || !type.equals(in.path("resourceType").asText())) {
				outcome(c, 400, "invalid", "The body is not a " + type + " resource");
				return;
			}
			ObjectNode r = (ObjectNode) in;
			String id = key == null ? UUID.randomUUID().toString() : p[5];
			ObjectNode old = store.get(type + "/" + id);
			int version = old == null ? 1 : old.path("meta").path("versionId").asInt() + 1;
			r.put("id", id).putObject("meta").put("versionId", String.valueOf(version)).put("lastUpdated", Instant.now().toString());
			store.put(type + "/" + id, r);
			resource(c, old == null ? 201 : 200, r);
		} else {
			outcome(c, 405, "not-supported", method + " " + c.path() + " is not supported");
		}
	}

	private void search(CloudServer.Call c, Map<String, ObjectNode> store, String type) throws IOException {
		Map<String, String> params = CloudServer.Call.params(c.x.getRequestURI().getRawQuery());
		ObjectNode bundle = Aws.JSON.createObjectNode().put("resourceType", "Bundle").put("id", UUID.randomUUID().toString())
				.put("type", "searchset");
		ArrayNode entries = Aws.JSON.createArrayNode();
		for (Map.Entry<String, ObjectNode> e : store.entrySet()) {
			boolean match = e.getKey().startsWith(type + "/");
			// Each parameter is matched as a resource field here, so a control parameter such as
			// _count, which HealthLake honors, matches nothing.
			for (Map.Entry<String, String> param : params.entrySet())
				match = match && matches(e.getValue().path(param.getKey()), param.getValue().toLowerCase());
			if (match)
				entries.addObject().put("fullUrl", "https://" + c.header("Host") + c.path() + "/" + e.getValue().path("id").asText())
						.set("resource", e.getValue());
		}
		bundle.put("total", entries.size()).set("entry", entries);
		resource(c, 200, bundle);
	}

	/** Whether the field holds, at any depth, a value starting with the (lower case) text. */
	private static boolean matches(JsonNode field, String value) {
		if (field.isValueNode())
			return field.asText().toLowerCase().startsWith(value);
		for (Iterator<JsonNode> it = field.elements(); it.hasNext();)
			if (matches(it.next(), value))
				return true;
		return false;
	}

	private static void resource(CloudServer.Call c, int status, JsonNode r) throws IOException {
		c.reply(status, "application/fhir+json", Aws.JSON.writeValueAsBytes(r));
	}

	private static void outcome(CloudServer.Call c, int status, String code, String text) throws IOException {
		ObjectNode o = Aws.JSON.createObjectNode().put("resourceType", "OperationOutcome");
		o.putArray("issue").addObject().put("severity", "error").put("code", code).put("diagnostics", text);
		resource(c, status, o);
	}
}
