/*
 * Checked exception carrying an optional message and cause, built through the four standard
 * Exception constructor forms.
 */
package com.evrinex.share.servlet.exception;

public class InvalidDesignFileException extends Exception {

	public InvalidDesignFileException() {
	}

	public InvalidDesignFileException(String message) {
		super(message);
	}

	public InvalidDesignFileException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidDesignFileException(Throwable cause) {
		super(cause);
	}
}
