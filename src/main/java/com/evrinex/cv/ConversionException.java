/*
 * Checked exception for conversion failures; it can carry a message, a cause, or both.
 */
package com.evrinex.cv;

public class ConversionException extends Exception {

	public ConversionException(String message) {
		super(message);
	}

	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConversionException(Throwable cause) {
		super(cause);
	}

}
