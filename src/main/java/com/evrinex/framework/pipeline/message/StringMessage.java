package com.evrinex.framework.pipeline.message;

/**
 * Defines a message as a plain string.  The string is kept as the message text.
 */
public class StringMessage extends MessageImpl {
	
	public StringMessage(String message) {
		setMessage(message);
	}
}
