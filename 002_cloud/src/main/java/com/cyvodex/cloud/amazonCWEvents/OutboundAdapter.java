/*
 * Adapter methods over the events Client, which OnInit creates from the CredentialsFile and Region
 * settings and OnTearDown closes. For putEvents and putTargets, a failure the service reports
 * inside an otherwise successful result is turned into a RuntimeException. putRule returns nothing
 * and surfaces only exceptions the SDK throws.
 */
package com.cyvodex.cloud.amazonCWEvents;

import com.amazonaws.services.cloudwatchevents.model.PutEventsResult;
import com.amazonaws.services.cloudwatchevents.model.PutEventsResultEntry;
import com.amazonaws.services.cloudwatchevents.model.PutTargetsResult;
import com.amazonaws.services.cloudwatchevents.model.PutTargetsResultEntry;

public class OutboundAdapter extends com.cyvodex.enslib.pex.OutboundAdapter {
    private String credentialsFile;
    private String region;
    private Client client = null;

    @Override
    public void OnInit() throws Exception {
        credentialsFile = (String) this.irisHandle.get("CredentialsFile");
        region = (String) this.irisHandle.get("Region");

        // The credentials file wins over Region; a null region then falls back to us-east-1 inside
        // Client.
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
        // client stays null if OnInit did not complete.
        if (client != null) {
            client.close();
        }
    }

    /**
     * An entry that the service reports as failed in the result is thrown with its error.
     */
    public void putEvents(String detail, String detailType, String source) {
        PutEventsResult result = client.putEvents(detail, detailType, source);
        if (result.getFailedEntryCount() > 0) {
            // Only one entry was sent, so entry 0 of the full list is the failed one; the message
            // reads "ErrorCode: ErrorMessage".
            PutEventsResultEntry entry = result.getEntries().get(0);
            throw new RuntimeException(entry.getErrorCode() + ": " + entry.getErrorMessage());
        }
    }

    public void putRule(String ruleName, String roleArn, String scheduleExpression) {
        // The rule result, including its ARN, is discarded.
        client.putRule(ruleName, roleArn, scheduleExpression);
    }

    public void putTargets(String functionArn, String targetId, String ruleName) {
        PutTargetsResult result = client.putTargets(functionArn, targetId, ruleName);
        if (result.getFailedEntryCount() > 0) {
            // getFailedEntries lists only the failed targets, so with one target sent, its first
            // element is that target.
            PutTargetsResultEntry entry = result.getFailedEntries().get(0);
            throw new RuntimeException(entry.getErrorCode() + ": " + entry.getErrorMessage());
        }
    }
}
