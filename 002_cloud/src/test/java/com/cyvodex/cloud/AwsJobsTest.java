/*
 * Drives the CloudWatch, Logs, Events and SNS outbound adapters and then checks what the Aws store
 * in cloud.aws recorded. Each test gets an adapter from outbound, passing setting names and values
 * in pairs, and calls its methods. It ends the adapter with OnTearDown and then reads the store's
 * public lists and maps. A log stream or topic must first be made on cloud.aws, because the store
 * refuses writes to ones that do not exist. Failure paths are checked by the exception type the
 * adapter lets through.
 */
package com.cyvodex.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.cloudwatchevents.model.ResourceNotFoundException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.fasterxml.jackson.databind.JsonNode;

/** The CloudWatch, Logs, Events and SNS outbound jobs, driven as the engine drives them. */
class AwsJobsTest extends CloudJob {

	@Test
	void cloudWatch() throws Exception {
		com.cyvodex.cloud.amazonCW.OutboundAdapter cw = outbound(new com.cyvodex.cloud.amazonCW.OutboundAdapter(), "CredentialsFile", AWS_CREDENTIALS);
		// The same Host=a1 dimension is passed twice, and the assertion below expects the recorded
		// datum to carry it once.
		cw.putMetricData("Jobs", "Latency", 12.5, "Milliseconds", "[{\"Name\":\"Host\",\"Value\":\"a1\"},{\"Name\":\"Host\",\"Value\":\"a1\"}]");
		cw.putMetricAlarm("Jobs", "slow", "Latency", "too slow", "GreaterThanThreshold", "Average", "Milliseconds", 5, 60, 100, true, null);
		// The store is read only after teardown, so the checks also cover anything the adapter
		// sends as late as OnTearDown.
		cw.OnTearDown();
		// metricData only grows, so the last entry is the datum put in this test.
		JsonNode datum = cloud.aws.metricData.get(cloud.aws.metricData.size() - 1);
		assertEquals("Jobs Latency 12.5 Milliseconds [{\"Name\":\"Host\",\"Value\":\"a1\"}]", datum.path("Namespace").asText() + " "
				+ datum.path("MetricName").asText() + " " + datum.path("Value").asDouble() + " " + datum.path("Unit").asText() + " " + datum.path("Dimensions"));
		JsonNode alarm = cloud.aws.alarms.get("slow");
		// The arguments 5, 60 and 100 come back as EvaluationPeriods 5, Period 60 and Threshold
		// 100.0 (read as a double); the trailing null argument is not checked.
		assertEquals("GreaterThanThreshold Average 5 60 100.0 true", alarm.path("ComparisonOperator").asText() + " " + alarm.path("Statistic").asText()
				+ " " + alarm.path("EvaluationPeriods") + " " + alarm.path("Period") + " " + alarm.path("Threshold").asDouble() + " " + alarm.path("ActionsEnabled"));
	}

	@Test
	void logs() throws Exception {
		// The stream is made first, because the store's PutLogEvents fails for a group/stream key
		// it has no entry for.
		cloud.aws.createLogStream("app", "jobs");
		com.cyvodex.cloud.amazonCWLogs.OutboundAdapter logs = outbound(new com.cyvodex.cloud.amazonCWLogs.OutboundAdapter(), "CredentialsFile", AWS_CREDENTIALS, "Region", "us-east-1");
		String first = logs.putLogEvents("app", "jobs", "started", new Timestamp(1000));
		// Each put must give back a new string; after one and then two events the store's sequence
		// token changes, since it is the padded event count.
		assertNotEquals(first, logs.putLogEvents("app", "jobs", "done", new Timestamp(2000)));
		// Timestamp(1000) arrives as the number 1000, and both events are kept in put order under
		// the key "app/jobs".
		assertEquals("[{\"timestamp\":1000,\"message\":\"started\"}, {\"timestamp\":2000,\"message\":\"done\"}]", cloud.aws.logEvents.get("app/jobs").toString());
		// Group "none" has no stream, so the store's ResourceNotFoundException must surface as the
		// Logs model class, not the Events one imported above.
		assertThrows(com.amazonaws.services.logs.model.ResourceNotFoundException.class,
				() -> logs.putLogEvents("none", "jobs", "lost", new Timestamp(3000)));
		logs.OnTearDown();
	}

	@Test
	void events() throws Exception {
		com.cyvodex.cloud.amazonCWEvents.OutboundAdapter events = outbound(new com.cyvodex.cloud.amazonCWEvents.OutboundAdapter(), "CredentialsFile", AWS_CREDENTIALS);
		// Before putRule, no target map exists for "nightly", so adding a target fails.
		assertThrows(ResourceNotFoundException.class, () -> events.putTargets("arn:aws:lambda:us-east-1:123456789012:function:f", "t1", "nightly"));
		// putRule also creates the empty target map that lets the next call succeed.
		events.putRule("nightly", "arn:aws:iam::123456789012:role/events", "rate(1 day)");
		events.putTargets("arn:aws:lambda:us-east-1:123456789012:function:f", "t1", "nightly");
		// This Detail is a JSON object, so it is accepted; the call after it is not, and its error
		// code and message come back joined by ": ".
		events.putEvents("{\"job\":1}", "Job done", "cyvodex.jobs");
		// an entry that the service rejects in its result is not taken as sent
		assertEquals("MalformedDetail: Detail is malformed.",
				assertThrows(RuntimeException.class, () -> events.putEvents("job done", "Job done", "cyvodex.jobs")).getMessage());
		events.OnTearDown();
		// ENABLED is asserted although putRule gets no state, and the store keeps the request as
		// sent, so the adapter itself sends that state.
		assertEquals("rate(1 day) ENABLED", cloud.aws.rules.get("nightly").path("ScheduleExpression").asText() + " "
				+ cloud.aws.rules.get("nightly").path("State").asText());
		assertEquals("arn:aws:lambda:us-east-1:123456789012:function:f", cloud.aws.targets.get("nightly").get("t1").path("Arn").asText());
		JsonNode event = cloud.aws.events.get(cloud.aws.events.size() - 1);
		// putEvents takes detail, detail type and source in that order.
		assertEquals("{\"job\":1} Job done cyvodex.jobs", event.path("Detail").asText() + " " + event.path("DetailType").asText() + " "
				+ event.path("Source").asText());
	}

	@Test
	void sns() throws Exception {
		// The topic is made in the store first; its ARN names us-east-1 and the store's account.
		String topic = cloud.aws.createTopic("alerts");
		com.cyvodex.cloud.amazonSNS.OutboundAdapter sns = outbound(new com.cyvodex.cloud.amazonSNS.OutboundAdapter(), "CredentialsFile", AWS_CREDENTIALS);
		sns.publish(topic, "disk full", "Alert");
		// A null subject is recorded as null, as it is when no Subject parameter reaches the
		// store.
		sns.publish(topic, "all clear", null);
		// An unknown topic ARN gets HTTP 404 with code NotFound, which must surface as SNS
		// NotFoundException.
		assertThrows(NotFoundException.class, () -> sns.publish(topic + "-none", "lost", null));
		sns.OnTearDown();
		List<Map<String, String>> messages = cloud.aws.topics.get(topic);
		assertEquals("disk full Alert, all clear null", messages.get(0).get("Message") + " " + messages.get(0).get("Subject") + ", "
				+ messages.get(1).get("Message") + " " + messages.get(1).get("Subject"));
		// the requests are signed with the key in CredentialsFile: another secret is refused
		Files.writeString(Paths.get(AWS_CREDENTIALS + "-wrong"), "[default]\naws_access_key_id = " + KEY + "\naws_secret_access_key = wrong\n");
		// This file pairs the key id with a wrong secret, so the signature fails and the call must
		// end with status 403.
		com.cyvodex.cloud.amazonSNS.OutboundAdapter wrong = outbound(new com.cyvodex.cloud.amazonSNS.OutboundAdapter(), "CredentialsFile", AWS_CREDENTIALS + "-wrong");
		assertEquals(403, assertThrows(AmazonServiceException.class, () -> wrong.publish(topic, "forged", null)).getStatusCode());
		wrong.OnTearDown();
	}
}
