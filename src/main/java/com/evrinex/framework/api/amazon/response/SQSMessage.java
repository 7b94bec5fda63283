package com.evrinex.framework.api.amazon.response;

/**
 * One Message element of an SQS ReceiveMessage reply. The field names are the element names.
 */
public class SQSMessage {
	public String MessageId;
	/**
	 * Needed to delete the message once it is handled.
	 */
	public String ReceiptHandle;
	public String MD5OfBody;
	public String Body;
}
