/*
 * Checked exception built from a message, a wrapped cause, or both together.
 */
package com.evrinex.framework.pipeline;

public class ProcessorException extends Exception {

	public ProcessorException(String message) {
		super(message);
	}

	public ProcessorException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProcessorException(Throwable cause) {
		super(cause);
	}

}
