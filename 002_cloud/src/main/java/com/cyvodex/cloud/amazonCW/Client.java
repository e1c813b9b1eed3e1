/*
 * Wraps one CloudWatch SDK client to list metrics, publish a single metric value, create or update
 * a metric alarm, and switch an alarm's actions on or off. A constructor picks how credentials and
 * region are found. Every later call goes through that same client until close shuts it down, so
 * no call should follow close. Dimensions for both metric data and alarms arrive as one JSON
 * string and are parsed the same way in both places.
 */
package com.cyvodex.cloud.amazonCW;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.ComparisonOperator;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.DisableAlarmActionsRequest;
import com.amazonaws.services.cloudwatch.model.DisableAlarmActionsResult;
import com.amazonaws.services.cloudwatch.model.EnableAlarmActionsRequest;
import com.amazonaws.services.cloudwatch.model.EnableAlarmActionsResult;
import com.amazonaws.services.cloudwatch.model.ListMetricsRequest;
import com.amazonaws.services.cloudwatch.model.ListMetricsResult;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricAlarmRequest;
import com.amazonaws.services.cloudwatch.model.PutMetricAlarmResult;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.cloudwatch.model.PutMetricDataResult;
import com.amazonaws.services.cloudwatch.model.StandardUnit;
import com.amazonaws.services.cloudwatch.model.Statistic;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Client {
    /**
     * Fallback region, used only by the two constructors that take a region argument and receive
     * null; the no-argument constructor does not use it.
     */
    static final String AWS_DEFAULT_REGION = "us-east-1";
    /**
     * Built once in a constructor and shared by every request method until close shuts it down.
     */
    private AmazonCloudWatch cwClient;

    public Client() {
        // defaultClient takes region and credentials from the SDK's default provider chains
        // (environment variables, system properties, profile files), so the region here can differ
        // from AWS_DEFAULT_REGION.
        this.cwClient = AmazonCloudWatchClientBuilder.defaultClient();
    }

    public Client(String region) {
        this.cwClient = AmazonCloudWatchClientBuilder.standard()
                                                     .withRegion(region == null ? AWS_DEFAULT_REGION : region)
                                                     .build();
    }

    public Client(String profilesConfigFile, String region) {
        // Uses the profile named "default" from the file at profilesConfigFile, not the user's
        // usual profile location.
        AWSCredentialsProvider awsCredentialsProvider = new ProfileCredentialsProvider(profilesConfigFile, "default");
        this.cwClient = AmazonCloudWatchClientBuilder.standard().withCredentials(awsCredentialsProvider)
                                                     .withRegion(region == null ? AWS_DEFAULT_REGION : region)
                                                     .build();
    }

    public ListMetricsResult listMetrics() {
        // No filters are set, and only the first page of results is returned; the result's next
        // token is not followed.
        return cwClient.listMetrics();
    }

    public ListMetricsResult listMetrics(String name, String namespace) {
        // A null name or namespace leaves that filter unset, so listMetrics(null, null) asks for
        // the same metrics as the unfiltered call.
        ListMetricsRequest request = new ListMetricsRequest().withMetricName(name).withNamespace(namespace);
        return cwClient.listMetrics(request);
    }

    public PutMetricDataResult putMetricData(String namespace, String metricName, double metricValue, String metricUnit, String dims) {
        // fromValue needs the exact unit text, such as "Count" or "Seconds"; null or unknown text
        // raises IllegalArgumentException before any request is sent.
        MetricDatum datum = new MetricDatum().withMetricName(metricName)
                                             .withUnit(StandardUnit.fromValue(metricUnit)).withValue(metricValue);
        // With dims null the datum carries no dimensions.
        if (dims != null) {
            HashSet<Dimension> dimSet = new HashSet<>();
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds
            // string-to-string maps instead of untyped objects.
            Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
            // Expects a JSON array of objects with "Name" and "Value" keys:
            // [{"Name":"Host","Value":"web1"}] yields one dimension Host=web1. Other keys are
            // ignored, and a missing key gives a null name or value.
            ArrayList<Map<String, String>> dimList = new Gson().fromJson(dims, listType);
            for (Map<String, String> m : dimList) {
                Dimension dim = new Dimension().withName(m.get("Name")).withValue(m.get("Value"));
                dimSet.add(dim);
            }
            datum.setDimensions(dimSet);
        }
        // Sends exactly one datum in the given namespace; its timestamp is left unset.
        PutMetricDataRequest request = new PutMetricDataRequest().withNamespace(namespace).withMetricData(datum);

        return cwClient.putMetricData(request);
    }

    public PutMetricAlarmResult putMetricAlarm(String namespace, String alarmName, String metricName, String alarmDescription,
                                               String comparisonOperator, String statistic, String unit,
                                               int evaluationPeriod, int period, double threshold, boolean actionEnabled, String dims) {
        // Each fromValue must match exactly, e.g. "GreaterThanThreshold" and "Average", and unit
        // is required because null is rejected. With period 60 and evaluationPeriod 3, the
        // statistic must breach threshold in three consecutive one-minute periods.
        PutMetricAlarmRequest request = new PutMetricAlarmRequest().withAlarmName(alarmName)
                .withComparisonOperator(ComparisonOperator.fromValue(comparisonOperator))
                .withEvaluationPeriods(evaluationPeriod)
                .withMetricName(metricName)
                .withNamespace(namespace)
                .withPeriod(period)
                .withStatistic(Statistic.fromValue(statistic))
                .withThreshold(threshold)
                .withActionsEnabled(actionEnabled)
                .withAlarmDescription(alarmDescription)
                .withUnit(StandardUnit.fromValue(unit));
        // Same JSON dimension format as putMetricData. The dimensions must match those the metric
        // was published with for the alarm to see its data.
        if (dims != null) {
            HashSet<Dimension> dimSet = new HashSet<>();
            Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
            }.getType();
            ArrayList<Map<String, String>> dimList = new Gson().fromJson(dims, listType);
            for (Map<String, String> m : dimList) {
                Dimension dim = new Dimension().withName(m.get("Name")).withValue(m.get("Value"));
                dimSet.add(dim);
            }
            request.setDimensions(dimSet);
        }
        return cwClient.putMetricAlarm(request);
    }

    public EnableAlarmActionsResult enableAlarmActions(String alarmName) {
        // Names a single alarm; the alarm runs its actions again on state changes.
        EnableAlarmActionsRequest request = new EnableAlarmActionsRequest().withAlarmNames(alarmName);

        return cwClient.enableAlarmActions(request);
    }

    public DisableAlarmActionsResult disableAlarmActions(String alarmName) {
        // The alarm keeps evaluating, but its actions stop running until they are enabled again.
        DisableAlarmActionsRequest request = new DisableAlarmActionsRequest().withAlarmNames(alarmName);

        return cwClient.disableAlarmActions(request);
    }

    public void close() {
        // Releases the SDK client's resources; this object cannot send requests afterwards.
        cwClient.shutdown();
    }
}
