package com.evrinex.framework.api.amazon.ec2;

/**
 * Thrown when an AWS Query API call answers with an HTTP error. Carries the body of the reply,
 * which holds the error code (e.g. LoadBalancerNotFound) and message.
 */
public class AwsServiceException extends Exception {

	private String awsErrorText;

	public AwsServiceException(String message, String awsErrorText) {
		super(message + ": " + awsErrorText);
		this.awsErrorText = awsErrorText;
	}

	/**
	 * @return the error reply as sent by the service, never null
	 */
	public String getAwsErrorText() {
		return awsErrorText;
	}
}
