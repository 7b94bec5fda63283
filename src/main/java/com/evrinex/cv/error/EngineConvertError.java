/*
 * Engine failure with a caller-chosen code; debugMsg becomes the component parameter, which debug
 * output prints before the stack trace.
 */
package com.evrinex.cv.error;

/**
 * 
 * EngineConvert error class
 */
public class EngineConvertError extends AbstractConversionErrorCause {

	public EngineConvertError(String errorCode, String operation, String debugMsg,
			Throwable cause) {
		super(errorCode, cause);
		this.setErrorParameter("component", debugMsg);
		this.setErrorParameter("operation", operation);
	}
}
