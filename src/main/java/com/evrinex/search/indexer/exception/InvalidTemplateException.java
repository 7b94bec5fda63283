package com.evrinex.search.indexer.exception;

/**
 * Exception thrown when a template is not valid
 * 
 */
@SuppressWarnings("serial")
public class InvalidTemplateException extends Exception {
	/**
	 * Constructor
	 */
	public InvalidTemplateException() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param s
	 *            msg
	 */
	public InvalidTemplateException(String s) {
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
	public InvalidTemplateException(String s, Throwable throwable) {
		super(s, throwable);
	}

	/**
	 * Constructor
	 * 
	 * @param throwable
	 *            original exception
	 */
	public InvalidTemplateException(Throwable throwable) {
		super(throwable);
	}
}
