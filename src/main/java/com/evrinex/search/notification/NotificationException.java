/*
 * Checked exception that carries only a message, with no cause.
 */
package com.evrinex.search.notification;

public class NotificationException extends Exception {

	public NotificationException(String message) {
		super(message);
	}

}
