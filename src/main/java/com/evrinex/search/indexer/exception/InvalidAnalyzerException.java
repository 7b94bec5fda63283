package com.evrinex.search.indexer.exception;

/**
 * Exception thrown when invalid analyzer is specified for field
 * 
 */
@SuppressWarnings("serial")
public class InvalidAnalyzerException extends Exception {
	/**
	 * Constructor
	 */
	public InvalidAnalyzerException() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param s
	 *            msg
	 */
	public InvalidAnalyzerException(String s) {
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
	public InvalidAnalyzerException(String s, Throwable throwable) {
		super(s, throwable);
	}

	/**
	 * Constructor
	 * 
	 * @param throwable
	 *            original exception
	 */
	public InvalidAnalyzerException(Throwable throwable) {
		super(throwable);
	}
}
