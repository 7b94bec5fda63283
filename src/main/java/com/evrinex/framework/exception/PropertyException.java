/*
 * Checked exception that always carries a message, optionally together with its cause.
 */
package com.evrinex.framework.exception;

public class PropertyException extends Exception {

	public PropertyException(String message) {
		super(message);
	}

	public PropertyException(String message, Throwable cause) {
		super(message, cause);
	}

}
