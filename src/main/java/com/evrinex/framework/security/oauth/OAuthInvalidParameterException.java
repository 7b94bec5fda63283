/*
 * Records which OAuth parameter was rejected and the value it had, along with the usual message
 * and cause. OAuth throws it for a wrong signature method or version and for a non-numeric,
 * non-positive or future timestamp.
 */
package com.evrinex.framework.security.oauth;

/**
 * Thrown when a parameter in the OAuth request has an invalid value
 */
public class OAuthInvalidParameterException extends OAuthException {
	private final String invalidParamName;
	/**
	 * This holds the raw string as received, which may be unparsable text such as a non-numeric
	 * timestamp.
	 */
	private final String invalidParamValue;

	public OAuthInvalidParameterException(String parameterName, String parameterValue) {
		this.invalidParamName = parameterName;
		this.invalidParamValue = parameterValue;
	}

	public OAuthInvalidParameterException(String message, String parameterName, String parameterValue) {
		super(message);
		this.invalidParamName = parameterName;
		this.invalidParamValue = parameterValue;
	}

	public OAuthInvalidParameterException(String message, Throwable cause, String parameterName, String parameterValue) {
		super(message, cause);
		this.invalidParamName = parameterName;
		this.invalidParamValue = parameterValue;
	}

	public OAuthInvalidParameterException(Throwable cause, String parameterName, String parameterValue) {
		super(cause);
		this.invalidParamName = parameterName;
		this.invalidParamValue = parameterValue;
	}

	public String getInvalidParamName() {
		return invalidParamName;
	}

	public String getInvalidParamValue() {
		return invalidParamValue;
	}
}
