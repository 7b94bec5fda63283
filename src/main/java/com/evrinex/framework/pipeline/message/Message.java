package com.evrinex.framework.pipeline.message;

/**
 * Encapsulates the data passed through the Pipeline API.  The Pipeline is a collection of services that can be linked together to form a chain of processes. 
 * Use a Message object as a uniform object to pass from process to process
 *
 */
public interface Message {

	public static final String MESSAGE_ID_DELIMITER = "PIPELINE_MESSAGE_ID:";
	/**
	 * Creates a status for a Pipeline Message.
	 *
	 */
	public enum Status {
		Success, Failure
	};
	public void setStatus(Status status);
	public Status getStatus();
	public String getFailureMessage();
	public void setFailureMessage(String failureMessage);
	public String getReplyerName();
	public void setReplyerName(String replyTo);
	public String getMessageId();
	public void setMessageId(String messageId);
	public String getMessage();
	public void setMessage(String message);
}
