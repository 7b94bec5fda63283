package com.evrinex.cv.error;

import com.evrinex.cv.ConversionException;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * convert error cause abstract class
 */
public abstract class AbstractConversionErrorCause extends ConversionException {
	/**
	 * Each key put here fills the matching "{{key}}" placeholder in the predefined message built
	 * by ErrorInfoBuilder.toErrorInfo.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();

	private String errorCode = ErrorInfoBuilder.ERROR_CODE_SUCCESS;

	/**
	 * AbstractConversionErrorCause constructor
	 * 
	 * @param errorCode
	 * @param t
	 */
	AbstractConversionErrorCause(String errorCode, Throwable t) {
		super(t);
		this.errorCode = errorCode;
	}

	/**
	 * get error code
	 * 
	 * @return
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * get error parameters
	 * 
	 * @return
	 */
	public Map<String, String> getErrorParameters() {
		// Returns the map itself, so changes made by a caller alter this error's parameters.
		return parameters;
	}

	/**
	 * set error parameters
	 * 
	 * @param errorKey
	 *            error key
	 * @param errorValue
	 *            error value
	 */
	protected void setErrorParameter(String errorKey, String errorValue) {
		parameters.put(errorKey, errorValue);
	}
}
