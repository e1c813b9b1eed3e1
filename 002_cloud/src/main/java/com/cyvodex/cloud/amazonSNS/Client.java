/*
 * Wraps one AWS SDK SNS client, built once by whichever constructor is used, and forwards topic,
 * subscription and publish calls to it unchanged, returning the SDK's result objects. The
 * constructors differ only in where credentials come from: the SDK default chain, the "default"
 * profile of a given file, or a fixed key pair. Constructors that take a region fall back to
 * us-east-1 when it is null. close shuts the wrapped client down, so it belongs after the last
 * call.
 */
package com.cyvodex.cloud.amazonSNS;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.GetSubscriptionAttributesResult;
import com.amazonaws.services.sns.model.GetTopicAttributesResult;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.ListSubscriptionsResult;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.amazonaws.services.sns.model.PublishResult;

public class Client {

	/**
	 * Used only when a region argument is null; the no-argument constructor never applies it.
	 */
	static final String AWS_DEFAULT_REGION = "us-east-1";

	private AmazonSNS snsClient;

	public Client() {
		// With neither region nor credentials set, the builder resolves both through the SDK's
		// default provider chains.
		snsClient = AmazonSNSClientBuilder.standard().build();
	}

	public Client(String region) {
		snsClient = AmazonSNSClientBuilder.standard().withRegion(region != null ? region : AWS_DEFAULT_REGION).build();
	}

	public Client(String profilesConfigFile, String region) {
		// Only the profile named "default" in the given file is read.
		AWSCredentialsProvider awsCredentialsProvider = new ProfileCredentialsProvider(profilesConfigFile, "default");
		snsClient = AmazonSNSClientBuilder.standard().withCredentials(awsCredentialsProvider).withRegion(region != null ? region : AWS_DEFAULT_REGION).build();
	}

	public Client(String accessKey, String accessSecret, String region) {
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, accessSecret);
		snsClient = AmazonSNSClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCredentials)).withRegion(region != null ? region : AWS_DEFAULT_REGION).build();
	}

	/**
	 * Without a next token, only the first page of topics comes back.
	 */
	public ListTopicsResult listTopics() {
		return snsClient.listTopics();
	}

	public GetTopicAttributesResult getTopicAttributes(String topicArn) {
		return snsClient.getTopicAttributes(topicArn);
	}

	/**
	 * Likewise returns only the first page of subscriptions.
	 */
	public ListSubscriptionsResult listSubscriptions() {
		return snsClient.listSubscriptions();
	}

	public ListSubscriptionsByTopicResult listSubscriptionsByTopic(String topicArn) {
		return snsClient.listSubscriptionsByTopic(topicArn);
	}

	public GetSubscriptionAttributesResult getSubscriptionAttributes(String subscriptionArn) {
		return snsClient.getSubscriptionAttributes(subscriptionArn);
	}

	public PublishResult publish(String topicArn, String message) {
		return snsClient.publish(topicArn, message);
	}

	public PublishResult publish(String topicArn, String message, String subject) {
		return snsClient.publish(topicArn, message, subject);
	}

	/**
	 * Releases the SDK client's resources; the wrapper offers no way to reopen it.
	 */
	public void close() {
		snsClient.shutdown();
	}
}
