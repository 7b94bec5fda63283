/*
 * Plain holder for the pipeline Message fields: each setter stores its value as given, each getter
 * returns it, and every field stays null until it is set.
 */
package com.evrinex.framework.pipeline.message;

/**
 * 
 * Basic implementation of the Message interface, including a status and a failure message.
 */
public class MessageImpl implements Message {

	public void setStatus(Message.Status status)
	{
		this.status = status;
	}
	
	public String getReplyerName() {
		return replyerName;
	}

	public void setReplyerName(String replyTo) {
		this.replyerName = replyTo;
	}

	public String getMessageId() {
		return messageId;
	}
	
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public Message.Status getStatus()
	{
		return status;
	}
	
	public String getFailureMessage() {
		return this.failureMessage;
	}
	
	public void setFailureMessage(String msg){
		this.failureMessage = msg;
	}

	public String getMessage() {
		return msg;
	}
	public void setMessage(String message) {
		this.msg = message;
	}

	/**
	 * Fields are package-private, so code in this package can read and write them without going
	 * through the accessors.
	 */
	String replyerName;
	String messageId;
	Message.Status status;
	String failureMessage;
	String msg = null;
}
