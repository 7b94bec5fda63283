/*
 * Checked exception carrying only a message, which callers must catch or declare.
 */
package com.evrinex.seek.api.core.exception;

public class InvalidQueryException extends Exception {

	public InvalidQueryException(String message) {
		super(message);
	}

}
