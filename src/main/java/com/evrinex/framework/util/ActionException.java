/*
 * Checked exception built from either a message or a wrapped cause.
 */
package com.evrinex.framework.util;

public class ActionException extends Exception {

	public ActionException(String message) {
		super(message);
	}

	public ActionException(Throwable cause) {
		super(cause);
	}

}
