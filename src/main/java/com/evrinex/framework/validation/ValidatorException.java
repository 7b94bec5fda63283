/*
 * Checked exception with a message and, through its second constructor, the underlying cause.
 */
package com.evrinex.framework.validation;

public class ValidatorException extends Exception {

	public ValidatorException(String message) {
		super(message);
	}

	public ValidatorException(String message, Throwable cause) {
		super(message, cause);
	}

}
