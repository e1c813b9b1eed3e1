/*
 * Wraps one CloudWatch Events SDK client to send a custom event, create a scheduled rule, and
 * attach a target to a rule. Each call sends a single entry, rule or target. A caller wiring up a
 * schedule calls putRule before putTargets with the same rule name. Construction works as in the
 * metrics client: a profile file, a region with a us-east-1 fallback, or the SDK default chains,
 * and close shuts the client down.
 */
package com.cyvodex.cloud.amazonCWEvents;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.cloudwatchevents.AmazonCloudWatchEvents;
import com.amazonaws.services.cloudwatchevents.AmazonCloudWatchEventsClientBuilder;
import com.amazonaws.services.cloudwatchevents.model.PutEventsRequest;
import com.amazonaws.services.cloudwatchevents.model.PutEventsRequestEntry;
import com.amazonaws.services.cloudwatchevents.model.PutEventsResult;
import com.amazonaws.services.cloudwatchevents.model.PutRuleRequest;
import com.amazonaws.services.cloudwatchevents.model.PutRuleResult;
import com.amazonaws.services.cloudwatchevents.model.PutTargetsRequest;
import com.amazonaws.services.cloudwatchevents.model.PutTargetsResult;
import com.amazonaws.services.cloudwatchevents.model.RuleState;
import com.amazonaws.services.cloudwatchevents.model.Target;

public class Client {
    /**
     * Used only when a region argument is null.
     */
    static final String AWS_DEFAULT_REGION = "us-east-1";
    private AmazonCloudWatchEvents cweClient;

    public Client() {
        // Region and credentials come from the SDK's default provider chains.
        this.cweClient = AmazonCloudWatchEventsClientBuilder.defaultClient();
    }

    public Client(String region) {
        this.cweClient = AmazonCloudWatchEventsClientBuilder.standard()
                                                            .withRegion(region == null ? AWS_DEFAULT_REGION : region)
                                                            .build();
    }

    public Client(String profilesConfigFile, String region) {
        AWSCredentialsProvider awsCredentialsProvider = new ProfileCredentialsProvider(profilesConfigFile, "default");
        this.cweClient = AmazonCloudWatchEventsClientBuilder.standard()
                                                            .withCredentials(awsCredentialsProvider)
                                                            .withRegion(region == null ? AWS_DEFAULT_REGION : region)
                                                            .build();
    }

    public PutEventsResult putEvents(String detail, String detailType, String source) {
        // detail is the event body as JSON text, and detailType and source label the event for
        // rule matching. No event bus is named, so the default bus receives it.
        PutEventsRequestEntry request_entry = new PutEventsRequestEntry().withDetail(detail)
                                                                         .withDetailType(detailType)
                                                                         .withSource(source);
        PutEventsRequest request = new PutEventsRequest().withEntries(request_entry);

        // The service can accept the request yet reject the entry; that shows up in the result's
        // failed count, not as an exception.
        return cweClient.putEvents(request);
    }

    public PutRuleResult putRule(String ruleName, String roleArn, String scheduleExpression) {
        // Creates the rule, or updates it if the name exists, always in the ENABLED state.
        // scheduleExpression looks like "rate(5 minutes)". No event pattern is set, so the rule
        // fires on its schedule only.
        PutRuleRequest request = new PutRuleRequest().withName(ruleName)
                                                     .withRoleArn(roleArn)
                                                     .withScheduleExpression(scheduleExpression)
                                                     .withState(RuleState.ENABLED);

        return cweClient.putRule(request);
    }

    public PutTargetsResult putTargets(String functionArn, String targetId, String ruleName) {
        // targetId identifies the target within the rule; reusing an id on the same rule replaces
        // that target.
        Target target = new Target().withArn(functionArn).withId(targetId);
        PutTargetsRequest request = new PutTargetsRequest().withTargets(target).withRule(ruleName);

        // As with putEvents, a per-target failure is reported in the result rather than thrown.
        return cweClient.putTargets(request);
    }

    public void close() {
        cweClient.shutdown();
    }
}
