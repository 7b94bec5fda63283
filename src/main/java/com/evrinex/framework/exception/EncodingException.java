/*
 * Checked exception built from either a message or a wrapped cause.
 */
package com.evrinex.framework.exception;

public class EncodingException extends Exception {

	public EncodingException(String message) {
		super(message);
	}

	public EncodingException(Throwable cause) {
		super(cause);
	}

}
