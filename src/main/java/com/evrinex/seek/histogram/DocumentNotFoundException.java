/*
 * Checked exception made from either a message or a wrapped cause.
 */
package com.evrinex.seek.histogram;

public class DocumentNotFoundException extends Exception {

	public DocumentNotFoundException(String message) {
		super(message);
	}

	public DocumentNotFoundException(Throwable cause) {
		super(cause);
	}

}
