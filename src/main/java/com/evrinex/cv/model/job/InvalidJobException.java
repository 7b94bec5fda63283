/*
 * Checked exception thrown by the factory and validators when a job's operation, input, parameters
 * or outputs are rejected.
 */
package com.evrinex.cv.model.job;

public class InvalidJobException extends Exception {
	public InvalidJobException(String msg) {
		super(msg);
	}
	public InvalidJobException(String msg,Throwable e) {
		super(msg,e);
	}
	public InvalidJobException(Throwable e) {
		super(e);
	}
}
