/*
 * Checked exception carrying a message and, optionally, the underlying exception that caused it.
 */
package com.evrinex.framework.api.amazon;

public class AWSException extends Exception {
	
	
	
	public AWSException(String message) {
		
		super(message);
		super.fillInStackTrace();
		
	}
	
	
	public AWSException(String message, Exception e) {
		
		super(message, e);
		super.fillInStackTrace();
		
	}

}
