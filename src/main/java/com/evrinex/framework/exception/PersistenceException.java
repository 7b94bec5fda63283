/*
 * Checked exception with a message, a cause, both or neither; UtilityS3.getInstance declares it.
 */
package com.evrinex.framework.exception;

public class PersistenceException extends Exception {

	public PersistenceException() {
	}

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}

}
