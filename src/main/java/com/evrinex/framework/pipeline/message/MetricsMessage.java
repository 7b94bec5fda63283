package com.evrinex.framework.pipeline.message;

/**
 * Defines a message that counts the messages handled by a processor.
 */
public class MetricsMessage extends MessageImpl {
	
	public MetricsMessage() {
	}
	
	public void addToMessageCounter() {
		messageCounter++;
	}
	
	public int getMessageCounter() {
		return messageCounter;
	}

	private int messageCounter = 0;
}
