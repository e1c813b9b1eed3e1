package com.cyvodex.cloud.amazonCWEvents;

/**
 * Outbound adapter for CloudWatch Events; client is built in OnInit from host settings.
 */
public class OutboundAdapter extends com.cyvodex.enslib.pex.OutboundAdapter {
    private String credentialsFile;
    private String region;
    private Client client = null;

    @Override
    public void OnInit() throws Exception {
        credentialsFile = (String) this.irisHandle.get("CredentialsFile");
        region = (String) this.irisHandle.get("Region");

        // Credentials file wins over region alone; a null region then means us-east-1.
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
        // Client may be null if OnInit failed.
        if (client != null) {
            client.close();
        }
    }

    /**
     * Results are dropped, so partial failures reported by the service go unnoticed.
     */
    public void putEvents(String detail, String detailType, String source) {
        client.putEvents(detail, detailType, source);
    }

    public void putRule(String ruleName, String roleArn, String scheduleExpression) {
        client.putRule(ruleName, roleArn, scheduleExpression);
    }

    public void putTargets(String functionArn, String targetId, String ruleName) {
        client.putTargets(functionArn, targetId, ruleName);
    }
}
