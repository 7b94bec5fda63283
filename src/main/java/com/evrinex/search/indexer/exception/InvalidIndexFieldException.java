package com.evrinex.search.indexer.exception;

/**
 * Exception thrown when invalid index field is specified for field
 * 
 */
@SuppressWarnings("serial")
public class InvalidIndexFieldException extends Exception {
	/**
	 * Constructor
	 */
	public InvalidIndexFieldException() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param s
	 *            msg
	 */
	public InvalidIndexFieldException(String s) {
		super(s);
	}

	/**
	 * Constructor
	 * 
	 * @param s
	 *            err msg
	 * @param throwable
	 *            original exception
	 */
	public InvalidIndexFieldException(String s, Throwable throwable) {
		super(s, throwable);
	}

	/**
	 * Constructor
	 * 
	 * @param throwable
	 *            original exception
	 */
	public InvalidIndexFieldException(Throwable throwable) {
		super(throwable);
	}
}
