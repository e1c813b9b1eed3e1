/*
 * Runs the HealthLake adapters against one FHIR datastore created for the class. The outbound
 * adapter creates, updates, reads, searches and deletes Patients. The two inbound adapters poll
 * and pass their responses to a host, and the host's received inputs are then checked in order.
 * All tests share the datastore, so each assertion is built to hold in any test order, whatever
 * resources the other tests left.
 */
package com.cyvodex.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cyvodex.cloud.amazonHL.Client;
import com.cyvodex.cloud.amazonHL.InboundAdapter;
import com.cyvodex.cloud.amazonHL.InboundAdapterQuery;
import com.cyvodex.cloud.amazonHL.OutboundAdapter;
import com.cyvodex.cloud.utils.IRISHttpResponse;
import com.cyvodex.jdbc.IRISObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The HealthLake jobs: FHIR REST calls outbound (signed with SigV4), polls of a resource or a search inbound. */
class HealthLakeJobsTest extends CloudJob {
	/**
	 * Set once before any test and read by all of them.
	 */
	static String datastore;

	@BeforeAll
	static void datastore() throws Exception {
		Client client = new Client(AWS_CREDENTIALS, null);
		datastore = client.createFHIRDatastore("jobs").getDatastoreId();
		client.close();
	}

	static JsonNode json(IRISHttpResponse r) throws Exception {
		return new ObjectMapper().readTree(r.getData());
	}

	/**
	 * Values are pasted into the JSON unescaped, so a family or gender holding a quote or
	 * backslash would break the document.
	 */
	static String patient(String family, String gender) {
		return "{\"resourceType\":\"Patient\",\"name\":[{\"family\":\"" + family + "\"}],\"gender\":\"" + gender + "\"}";
	}

	@Test
	void outbound() throws Exception {
		OutboundAdapter hl = outbound(new OutboundAdapter(), "CredentialsFile", AWS_CREDENTIALS);
		IRISHttpResponse created = hl.makePOSTRequest(datastore, "Patient", patient("Smith", "female"));
		assertEquals("201 application/fhir+json", created.getStatusCode() + " " + created.getContentType());
		String id = json(created).path("id").asText();
		// Same create through the byte[] overload; the call above used the String one.
		assertEquals(201, hl.makePOSTRequest(datastore, "Patient", patient("Jones", "male").getBytes(StandardCharsets.UTF_8)).getStatusCode());
		IRISHttpResponse updated = hl.makePUTRequest(datastore, "Patient", id, patient("Smith", "male").getBytes(StandardCharsets.UTF_8));
		// A PUT to an existing id makes a new version, so versionId goes from 1 to 2.
		assertEquals("200 2", updated.getStatusCode() + " " + json(updated).path("meta").path("versionId").asText());
		IRISHttpResponse read = hl.makeGETRequest(datastore, "Patient", id);
		assertEquals("HTTP/1.1 200 OK male", read.getStatusLine() + " " + json(read).path("gender").asText());
		JsonNode found = json(hl.makeQueryRequest(datastore, "Patient", "name=smi&gender=male"));
		// FHIR name search matches by prefix, so smi finds Smith. Jones fails on name and the
		// inbound test's Polled patient fails on gender, leaving total 1 in any test order.
		assertEquals("searchset 1 " + id, found.path("type").asText() + " " + found.path("total") + " " + found.path("entry").path(0).path("resource").path("id").asText());
		IRISHttpResponse deleted = hl.makeDELETERequest(datastore, "Patient", id);
		// A 204 carries no body: content type and length come back null, but the data is an empty
		// array, not null.
		assertEquals("204 null null 0", deleted.getStatusCode() + " " + deleted.getContentType() + " " + deleted.getContentLength() + " " + deleted.getData().length);
		assertEquals(404, hl.makeGETRequest(datastore, "Patient", id).getStatusCode());
		hl.OnTearDown();
	}

	@Test
	void inboundResource() throws Exception {
		OutboundAdapter hl = outbound(new OutboundAdapter(), "CredentialsFile", AWS_CREDENTIALS);
		String id = json(hl.makePOSTRequest(datastore, "Patient", patient("Polled", "other"))).path("id").asText();
		hl.OnTearDown();
		IRISObject host = object("Cloud.Host");
		// DeleteAfterGET makes the first poll read and then delete the patient. Each of the three
		// later polls gets a 404 OperationOutcome, which is still handed to the host.
		InboundAdapter poll = inbound(new InboundAdapter(), host, "CredentialsFile", AWS_CREDENTIALS, "DatastoreId", datastore,
				"ResourceType", "Patient", "ResourceId", id, "DeleteAfterGET", true);
		for (int i = 0; i < 4; i++) // the polls after the first find nothing to read or delete
			poll.OnTask();
		poll.OnTearDown();
		List<String> got = new ArrayList<String>();
		for (Object input : processed(host))
			got.add(((IRISHttpResponse) input).getStatusCode() + " " + json((IRISHttpResponse) input).path("resourceType").asText());
		assertEquals("[200 Patient, 404 OperationOutcome, 404 OperationOutcome, 404 OperationOutcome]", got.toString());
	}

	@Test
	void inboundSearch() throws Exception {
		OutboundAdapter hl = outbound(new OutboundAdapter(), "CredentialsFile", AWS_CREDENTIALS);
		hl.makePOSTRequest(datastore, "Observation", "{\"resourceType\":\"Observation\",\"status\":\"final\"}");
		hl.OnTearDown();
		IRISObject host = object("Cloud.Host");
		InboundAdapterQuery poll = inbound(new InboundAdapterQuery(), host, "CredentialsFile", AWS_CREDENTIALS, "DatastoreId", datastore,
				"SearchType", "Observation", "SearchParameters", "status=final");
		// Only this test posts an Observation, so the single search poll sees a bundle with total
		// 1.
		poll.OnTask();
		poll.OnTearDown();
		JsonNode bundle = json((IRISHttpResponse) processed(host).get(0));
		assertEquals("Bundle 1 final", bundle.path("resourceType").asText() + " " + bundle.path("total") + " "
				+ bundle.path("entry").path(0).path("resource").path("status").asText());
	}
}
