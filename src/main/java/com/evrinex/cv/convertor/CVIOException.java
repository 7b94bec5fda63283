/*
 * Checked exception with the four standard message and cause constructors.
 */
package com.evrinex.cv.convertor;

public class CVIOException extends Exception {

	public CVIOException() {
		super();
	}

	public CVIOException(String msg) {
		super(msg);
	}
	
	public CVIOException(String msg, Throwable e) {
		super(msg, e);
	}
	
	public CVIOException(Throwable e) {
		super(e);
	}
}
