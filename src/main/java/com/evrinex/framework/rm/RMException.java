package com.evrinex.framework.rm;

/**
 * Checked exception for resource-manager and connection failures. The message constructors also
 * refill the stack trace.
 */
public class RMException extends Exception {
	/**
	 * Constructor that takes a message
	 * @param message
	 */
	public RMException(String message) {
		super(message);
		fillInStackTrace();
	}
	/**
	 * Constructor that takes a message and a nested exception
	 * @param message
	 * @param t
	 */
	public RMException(String message, Throwable t) {
		super(message, t);
		fillInStackTrace();
	}
	
	public RMException() {
		super();
	}
	public RMException(Throwable throwable) {
		super(throwable);
	}
	

}
