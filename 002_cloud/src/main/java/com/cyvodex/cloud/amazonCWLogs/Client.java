/*
 * Wraps one CloudWatch Logs SDK client to list log groups and streams, and to write one log event
 * at a time. putLogEvents first describes the target stream to fetch its upload sequence token,
 * then sends the event with that token, so each write costs two service calls. Construction offers
 * a profile file, a region with a us-east-1 fallback, or the SDK default chains; close shuts the
 * client down.
 */
package com.cyvodex.cloud.amazonCWLogs;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.logs.AWSLogs;
import com.amazonaws.services.logs.AWSLogsClientBuilder;
import com.amazonaws.services.logs.model.DescribeLogGroupsResult;
import com.amazonaws.services.logs.model.DescribeLogStreamsRequest;
import com.amazonaws.services.logs.model.DescribeLogStreamsResult;
import com.amazonaws.services.logs.model.InputLogEvent;
import com.amazonaws.services.logs.model.LogStream;
import com.amazonaws.services.logs.model.PutLogEventsRequest;
import com.amazonaws.services.logs.model.PutLogEventsResult;

import java.sql.Timestamp;
import java.util.List;

public class Client {
    static final String AWS_DEFAULT_REGION = "us-east-1";
    private AWSLogs logs;

    public Client() {
        // Region and credentials come from the SDK's default provider chains.
        this.logs = AWSLogsClientBuilder.defaultClient();
    }

    public Client(String region) {
        this.logs = AWSLogsClientBuilder.standard()
                                        .withRegion(region == null ? AWS_DEFAULT_REGION : region)
                                        .build();
    }

    public Client(String profilesConfigFile, String region) {
        AWSCredentialsProvider awsCredentialsProvider = new ProfileCredentialsProvider(profilesConfigFile, "default");
        this.logs = AWSLogsClientBuilder.standard().withCredentials(awsCredentialsProvider)
                                        .withRegion(region == null ? AWS_DEFAULT_REGION : region)
                                        .build();
    }

    public DescribeLogGroupsResult describeLogGroups() {
        // Returns only the first page of log groups.
        return logs.describeLogGroups();
    }

    /**
     * A null prefix leaves the filter unset, so all streams in the group are listed.
     */
    public DescribeLogStreamsResult describeLogStreams(String logGroupName, String logStreamNamePrefix) {
        DescribeLogStreamsRequest request = new DescribeLogStreamsRequest().withLogGroupName(logGroupName)
                                                                           .withLogStreamNamePrefix(logStreamNamePrefix);
        return logs.describeLogStreams(request);
    }

    /**
     * Takes the first stream the prefix lookup returns, so the group must hold at least one
     * matching stream or get(0) throws IndexOutOfBoundsException.
     */
    public String getNextSequenceToken(String logGroupName, String logStreamNamePrefix) {
        DescribeLogStreamsRequest request = new DescribeLogStreamsRequest().withLogGroupName(logGroupName)
                                                                           .withLogStreamNamePrefix(logStreamNamePrefix);
        DescribeLogStreamsResult result = logs.describeLogStreams(request);
        List<LogStream> streams = result.getLogStreams();

        // A stream that has never been written to has a null token.
        return streams.get(0).getUploadSequenceToken();
    }

    public PutLogEventsResult putLogEvents(String logGroupName, String logStreamName, String logMessage, Timestamp logTimestamp) {
        // getTime gives milliseconds since the epoch, the unit the service expects; logTimestamp
        // must not be null.
        InputLogEvent logEvent = new InputLogEvent().withMessage(logMessage).withTimestamp(logTimestamp.getTime());
        PutLogEventsRequest request = new PutLogEventsRequest().withLogGroupName(logGroupName)
                                                               .withLogStreamName(logStreamName)
                                                               .withLogEvents(logEvent);
        // The stream's own name serves as the lookup prefix.
        String sequenceToken = getNextSequenceToken(logGroupName, logStreamName);
        // A null token, as for a fresh stream, leaves the field unset so that the first write is
        // accepted.
        if (sequenceToken != null) {
            request.setSequenceToken(sequenceToken);
        }

        return logs.putLogEvents(request);
    }

    public void close() {
        logs.shutdown();
    }
}
