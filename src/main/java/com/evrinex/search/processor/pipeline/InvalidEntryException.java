/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.evrinex.search.processor.pipeline;

public class InvalidEntryException extends Exception {

	public InvalidEntryException(String message) {
		super(message);
	}

}
