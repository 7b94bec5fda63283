/*
 * Checked exception that carries only a message, with no cause.
 */
package com.evrinex.framework;

public class InitializerException extends Exception {

	public InitializerException(String message) {
		super(message);
	}

}
