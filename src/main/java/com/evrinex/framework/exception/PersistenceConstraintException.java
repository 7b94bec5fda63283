/*
 * Subclass of PersistenceException that adds only four pass-through constructors, so callers can
 * catch this narrower type on its own.
 */
package com.evrinex.framework.exception;

public class PersistenceConstraintException extends PersistenceException {

	public PersistenceConstraintException() {
	}

	public PersistenceConstraintException(String message) {
		super(message);
	}

	public PersistenceConstraintException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceConstraintException(Throwable cause) {
		super(cause);
	}

}
