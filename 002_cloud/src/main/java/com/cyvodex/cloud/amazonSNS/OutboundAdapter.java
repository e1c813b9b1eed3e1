/*
 * Publishes messages to SNS: OnInit reads the CredentialsFile and Region settings from irisHandle
 * and builds a Client, publish forwards to it, and OnTearDown closes it.
 */
package com.cyvodex.cloud.amazonSNS;

/**
 * The outbound adapter to publish messages to the AWS SNS service.
 */
public class OutboundAdapter extends com.cyvodex.enslib.pex.OutboundAdapter {

    private String credentialsFile;
	private String region;
	private Client client = null;

	@Override
    public void OnInit() throws Exception {
        this.credentialsFile = (String) this.irisHandle.get("CredentialsFile");
		this.region = (String) this.irisHandle.get("Region");
		// A credentials file takes precedence; a null region there still falls back to us-east-1.
		if (this.credentialsFile != null) {
			client = new Client(this.credentialsFile, this.region);
		}
		else if (this.region != null) {
			client = new Client(this.region);
		}
		else {
			client = new Client();
		}
    }

    @Override
    public void OnTearDown() throws Exception {
        if (client != null) {
            client.close();
        }
    }

	/**
	 * Relies on OnInit having set client.
	 */
	public void publish(String topicArn, String message, String subject) {
		// A null subject selects the two-argument SNS publish, so no subject is sent.
		if (subject != null) {
			client.publish(topicArn, message, subject);
		}
		else {
			client.publish(topicArn, message);
		}
	}
}
