/*
 * Checked exception built from a message, a cause, or both; callers must catch or declare it.
 */
package com.evrinex.seek.common.formatting;

public class FormatException extends Exception {

	public FormatException(String message) {
		super(message);
	}

	public FormatException(String message, Throwable cause) {
		super(message, cause);
	}

	public FormatException(Throwable cause) {
		super(cause);
	}

}
