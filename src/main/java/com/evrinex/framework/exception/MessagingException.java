/*
 * Checked exception built from either a message or a wrapped cause.
 */
package com.evrinex.framework.exception;

public class MessagingException extends Exception {

	public MessagingException(String message) {
		super(message);
	}

	public MessagingException(Throwable cause) {
		super(cause);
	}

}
