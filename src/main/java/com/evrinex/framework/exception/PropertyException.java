package com.evrinex.framework.exception;

public class PropertyException extends Exception {

	public PropertyException(String message) {
		super(message);
	}

}
