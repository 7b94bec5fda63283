/*
 * Checked exception that also carries a list of other exceptions, so several failures can be
 * gathered with add and then thrown or examined together. getExceptions hands out a read-only view
 * of that list, and isEmpty tells whether anything was added.
 */
package com.evrinex.framework.exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExceptionHolder extends Exception
{
	private List<Exception> exceptions = new ArrayList<Exception>();
	
	public ExceptionHolder() {
		super();
	}
	public ExceptionHolder(String message) {
		super(message);
	}
	
	public ExceptionHolder(String message, Throwable cause) {
		super(message, cause);
	}
	public ExceptionHolder(Throwable cause) {
		super(cause);
	}
	
	public void add(Exception e) {
		exceptions.add(e);
	}
	
	public List<Exception> getExceptions() {
		return Collections.unmodifiableList(exceptions);
	}
	public boolean isEmpty() {
		return exceptions.isEmpty();
	}
}
