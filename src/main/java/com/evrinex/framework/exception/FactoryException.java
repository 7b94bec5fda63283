/*
 * Checked exception with a message, a cause or both; WebSecurityFactory throws it for unknown
 * security types.
 */
package com.evrinex.framework.exception;

public class FactoryException extends Exception {

	public FactoryException(String message) {
		super(message);
	}

	public FactoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public FactoryException(Throwable cause) {
		super(cause);
	}

}
