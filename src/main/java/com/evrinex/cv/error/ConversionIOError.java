/*
 * IO failure carrying the IO error code, with the url stored as a message parameter.
 */
package com.evrinex.cv.error;

/**
 * 
 * IO convert error class
 */
public class ConversionIOError extends AbstractConversionErrorCause {
	public ConversionIOError(String url, Throwable t) {
		super(ErrorInfoBuilder.ERROR_CODE_IO_ERROR, t);
		this.setErrorParameter("url", url);
	}
}
