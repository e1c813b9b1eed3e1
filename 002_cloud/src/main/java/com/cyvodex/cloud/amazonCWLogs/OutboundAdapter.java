/*
 * Writes one log event per call through a Client that OnInit creates from the CredentialsFile and
 * Region settings and OnTearDown closes. Each call returns the sequence token the service hands
 * back for the next write.
 */
package com.cyvodex.cloud.amazonCWLogs;

import com.amazonaws.services.logs.model.PutLogEventsResult;

import java.sql.Timestamp;

public class OutboundAdapter extends com.cyvodex.enslib.pex.OutboundAdapter {
    private String credentialsFile;
    private String region;
    private Client client = null;

    @Override
    public void OnInit() throws Exception {
        credentialsFile = (String) this.irisHandle.get("CredentialsFile");
        region = (String) this.irisHandle.get("Region");

        // The credentials file takes precedence; with neither setting, the SDK default chains pick
        // the region.
        if (credentialsFile != null) {
            this.client = new Client(credentialsFile, region);
        } else if (region != null) {
            this.client = new Client(region);
        } else {
            this.client = new Client();
        }
    }

    @Override
    public void OnTearDown() throws Exception {
        // client is null if OnInit never assigned it.
        if (client != null) {
            client.close();
        }
    }

    public String putLogEvents(String logGroupName, String logStreamName, String logMessage, Timestamp logTimestamp) {
        PutLogEventsResult result = client.putLogEvents(logGroupName, logStreamName, logMessage, logTimestamp);

        // Callers need not pass this token back, since the Client looks up a fresh token before
        // every write.
        return result.getNextSequenceToken();
    }
}
