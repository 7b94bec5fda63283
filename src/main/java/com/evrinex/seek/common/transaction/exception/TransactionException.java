/*
 * Checked exception with four constructors: none, a message, a cause, or both; the no-argument
 * form leaves message and cause null.
 */
package com.evrinex.seek.common.transaction.exception;

public class TransactionException extends Exception {

	public TransactionException() {
	}

	public TransactionException(String message) {
		super(message);
	}

	public TransactionException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransactionException(Throwable cause) {
		super(cause);
	}

}
