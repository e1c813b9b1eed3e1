/*
 * Exposes metric publishing and alarm creation as adapter methods, backed by one Client. OnInit
 * builds the Client from the CredentialsFile and Region settings read through irisHandle, and
 * OnTearDown closes it. OnInit has to run before either put method, because both use the client
 * field without a null check.
 */
package com.cyvodex.cloud.amazonCW;

public class OutboundAdapter extends com.cyvodex.enslib.pex.OutboundAdapter {
    private String credentialsFile;
    private String region;
    private Client client = null;

    @Override
    public void OnInit() throws Exception {
        // A setting that comes back null selects which constructor runs below.
        credentialsFile = (String) this.irisHandle.get("CredentialsFile");
        region = (String) this.irisHandle.get("Region");

        // The credentials file takes precedence, and with it a null region falls back to us-east-1
        // inside Client; with neither setting, the SDK's default chains decide the region instead.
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
        // client is still null if OnInit never ran or failed before assigning it.
        if (client != null) {
            client.close();
        }
    }

    /**
     * The result is dropped, so service errors reach the caller only as exceptions thrown by the
     * SDK.
     */
    public void putMetricData(String namespace, String metricName, double metricValue, String metricUnit, String dims) {
        client.putMetricData(namespace, metricName, metricValue, metricUnit, dims);
    }

    public void putMetricAlarm(String namespace, String alarmName, String metricName, String alarmDescription, String comparisonOperator,
                                                                    String statistic, String unit, int evaluationPeriod, int period, double threshold,
                                                                    boolean actionEnabled, String dims) {
        client.putMetricAlarm(namespace, alarmName, metricName, alarmDescription, comparisonOperator,  statistic,  unit,
                                                                    evaluationPeriod,  period,  threshold, actionEnabled, dims);
    }
}
