/*
 * Imitates the four services in memory: handle picks the service, decodes CBOR, JSON or form
 * parameters, and runs the operation on the public collections. It replies in that protocol's
 * success or error format.
 */
package com.cyvodex.stub.cloud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

/**
 * Stands in for Amazon CloudWatch (Smithy RPC v2 CBOR: PutMetricData, PutMetricAlarm), CloudWatch
 * Logs (JSON 1.1: DescribeLogStreams, PutLogEvents), CloudWatch Events (JSON 1.1: PutEvents,
 * PutRule, PutTargets) and SNS (Query protocol with XML replies: Publish), the calls the adapters
 * make. Log streams and topics are made by the caller (createLogStream, createTopic); the rest is
 * kept as the calls leave it. Requests reach it signed (CloudServer).
 */
public class Aws {
	/**
	 * Every ARN made here uses this fixed account, where AWS uses the calling account.
	 */
	static final String ACCOUNT = "123456789012";
	static final ObjectMapper JSON = new ObjectMapper();
	private static final CBORMapper CBOR = new CBORMapper();

	/** CloudWatch: each datum put, with its "Namespace"; alarms by name, as put. */
	public final List<JsonNode> metricData = new ArrayList<JsonNode>();
	public final Map<String, JsonNode> alarms = new LinkedHashMap<String, JsonNode>();
	/** Logs: the events of each stream, by "group/stream"; a stream exists once it has an entry. */
	public final Map<String, List<JsonNode>> logEvents = new LinkedHashMap<String, List<JsonNode>>();
	private final Map<String, String> sequenceTokens = new LinkedHashMap<String, String>();
	/** Events: the events put (with their "EventId"), rules by name, each rule's targets by id. */
	public final List<JsonNode> events = new ArrayList<JsonNode>();
	public final Map<String, JsonNode> rules = new LinkedHashMap<String, JsonNode>();
	public final Map<String, Map<String, JsonNode>> targets = new LinkedHashMap<String, Map<String, JsonNode>>();
	/** SNS: the messages published to each topic, by topic ARN (parameters Message, Subject, MessageId). */
	public final Map<String, List<Map<String, String>>> topics = new LinkedHashMap<String, List<Map<String, String>>>();

	public synchronized void createLogStream(String group, String stream) {
		logEvents.putIfAbsent(group + "/" + stream, new ArrayList<JsonNode>());
	}

	/** Makes a topic in us-east-1 and returns its ARN. */
	public synchronized String createTopic(String name) {
		// Topics are always placed in us-east-1 in this stub, whatever region the calls use,
		// unlike SNS, where a topic belongs to the region it is created in.
		String arn = "arn:aws:sns:us-east-1:" + ACCOUNT + ":" + name;
		topics.putIfAbsent(arn, new ArrayList<Map<String, String>>());
		return arn;
	}

	/** An error the service answers with: HTTP status, error code, message. */
	static final class Fault extends Exception {
		final int status;
		final String code;

		Fault(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	synchronized void handle(CloudServer.Call c) throws IOException {
		try {
			switch (c.service) {
				case "monitoring": {
					String op = c.path().substring(c.path().lastIndexOf('/') + 1);
					monitoring(op, (ObjectNode) CBOR.readTree(c.body));
					c.reply(200, "application/cbor", CBOR.writeValueAsBytes(JSON.createObjectNode()), "smithy-protocol", "rpc-v2-cbor");
					break;
				}
				case "logs":
				case "events": {
					String target = String.valueOf(c.header("X-Amz-Target"));
					ObjectNode in = (ObjectNode) JSON.readTree(c.body);
					ObjectNode out = JSON.createObjectNode();
					if (c.service.equals("logs"))
						logs(target.substring(target.indexOf('.') + 1), in, out);
					else
						events(target.substring(target.indexOf('.') + 1), c.region, in, out);
					c.reply(200, "application/x-amz-json-1.1", JSON.writeValueAsBytes(out));
					break;
				}
				case "sns": {
					Map<String, String> p = CloudServer.Call.params(new String(c.body, StandardCharsets.UTF_8));
					String id = sns(p);
					c.reply(200, "text/xml", ("<PublishResponse xmlns=\"https://sns.amazonaws.com/doc/2010-03-31/\"><PublishResult><MessageId>"
							+ id + "</MessageId></PublishResult><ResponseMetadata><RequestId>" + UUID.randomUUID()
							+ "</RequestId></ResponseMetadata></PublishResponse>").getBytes(StandardCharsets.UTF_8));
					break;
				}
				default:
					throw new Fault(400, "UnknownServiceException", "Service " + c.service + " is not served");
			}
		} catch (Fault f) {
			if (c.service.equals("sns"))
				c.reply(f.status, "text/xml", ("<ErrorResponse><Error><Type>Sender</Type><Code>" + f.code + "</Code><Message>"
						+ f.getMessage() + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>")
						.getBytes(StandardCharsets.UTF_8));
			else {
				ObjectNode e = JSON.createObjectNode().put("__type", f.code).put("message", f.getMessage());
				if (c.service.equals("monitoring"))
					c.reply(f.status, "application/cbor", CBOR.writeValueAsBytes(e), "smithy-protocol", "rpc-v2-cbor");
				else
					c.reply(f.status, "application/x-amz-json-1.1", JSON.writeValueAsBytes(e));
			}
		}
	}

	private void monitoring(String op, ObjectNode in) throws Fault {
		switch (op) {
			case "PutMetricData":
				for (JsonNode datum : in.path("MetricData"))
					metricData.add(((ObjectNode) datum).put("Namespace", in.path("Namespace").asText()));
				break;
			case "PutMetricAlarm":
				alarms.put(in.path("AlarmName").asText(), in);
				break;
			default:
				throw new Fault(400, "UnknownOperationException", op);
		}
	}

	private void logs(String op, ObjectNode in, ObjectNode out) throws Fault {
		String group = in.path("logGroupName").asText();
		switch (op) {
			case "DescribeLogStreams": {
				ArrayNode streams = out.putArray("logStreams");
				boolean found = false;
				for (String key : logEvents.keySet())
					if (key.startsWith(group + "/")) {
						found = true;
						String name = key.substring(group.length() + 1);
						if (name.startsWith(in.path("logStreamNamePrefix").asText()))
							streams.addObject().put("logStreamName", name).put("uploadSequenceToken", sequenceTokens.get(key));
					}
				// A group exists here only through its streams, so a group with no stream throws
				// ResourceNotFoundException, unlike CloudWatch Logs, which lists no streams for an
				// existing empty group.
				if (!found)
					throw new Fault(400, "ResourceNotFoundException", "The specified log group does not exist.");
				break;
			}
			case "PutLogEvents": {
				String key = group + "/" + in.path("logStreamName").asText();
				List<JsonNode> list = logEvents.get(key);
				if (list == null)
					throw new Fault(400, "ResourceNotFoundException", "The specified log stream does not exist.");
				in.path("logEvents").forEach(list::add);
				String token = String.format("%056d", list.size());
				sequenceTokens.put(key, token);
				out.put("nextSequenceToken", token);
				break;
			}
			default:
				throw new Fault(400, "UnknownOperationException", op);
		}
	}

	private void events(String op, String region, ObjectNode in, ObjectNode out) throws Fault {
		switch (op) {
			case "PutEvents": {
				int failed = 0;
				ArrayNode entries = out.putArray("Entries");
				for (JsonNode e : in.path("Entries")) {
					if (!isJsonObject(e.path("Detail").asText())) {
						entries.addObject().put("ErrorCode", "MalformedDetail").put("ErrorMessage", "Detail is malformed.");
						failed++;
						continue;
					}
					String id = UUID.randomUUID().toString();
					events.add(((ObjectNode) e).put("EventId", id));
					entries.addObject().put("EventId", id);
				}
				out.put("FailedEntryCount", failed);
				break;
			}
			case "PutRule": {
				String name = in.path("Name").asText();
				rules.put(name, in);
				targets.putIfAbsent(name, new LinkedHashMap<String, JsonNode>());
				out.put("RuleArn", "arn:aws:events:" + region + ":" + ACCOUNT + ":rule/" + name);
				break;
			}
			case "PutTargets": {
				Map<String, JsonNode> ruleTargets = targets.get(in.path("Rule").asText());
				if (ruleTargets == null)
					throw new Fault(400, "ResourceNotFoundException", "Rule " + in.path("Rule").asText() + " does not exist.");
				for (JsonNode t : in.path("Targets"))
					ruleTargets.put(t.path("Id").asText(), t);
				// Targets are never reported as failed in this stub, whereas the service can
				// return failed entries for single targets.
				out.put("FailedEntryCount", 0).putArray("FailedEntries");
				break;
			}
			default:
				throw new Fault(400, "UnknownOperationException", op);
		}
	}

	/** An event's Detail must be a JSON object. */
	private static boolean isJsonObject(String text) {
		try {
			return JSON.readTree(text).isObject();
		} catch (IOException e) {
			return false;
		}
	}

	private String sns(Map<String, String> p) throws Fault {
		if (!"Publish".equals(p.get("Action")))
			throw new Fault(400, "InvalidAction", "Action " + p.get("Action") + " is not valid");
		List<Map<String, String>> messages = topics.get(p.get("TopicArn"));
		if (messages == null)
			throw new Fault(404, "NotFound", "Topic does not exist");
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("MessageId", UUID.randomUUID().toString());
		m.put("Message", p.get("Message"));
		m.put("Subject", p.get("Subject"));
		messages.add(m);
		return m.get("MessageId");
	}
}
