/*
 * Names the required OAuth parameter that was absent or blank. OAuth throws it while checking
 * presence, before any value is validated.
 */
package com.evrinex.framework.security.oauth;

/**
 * Thrown when a required parameter is missing from the OAuth request
 */
public class OAuthMissingParameterException extends OAuthException {
	
	/**
	 * Holds a parameter name such as "oauth_timestamp", whichever check failed first.
	 */
	private final String missingParamName;
	
	public OAuthMissingParameterException(String parameterName) {
		this.missingParamName = parameterName;
	}
	
	public OAuthMissingParameterException(String message, String parameterName) {
		super(message);
		this.missingParamName = parameterName;
	}

	public OAuthMissingParameterException(String message, Throwable cause, String parameterName) {
		super(message, cause);
		this.missingParamName = parameterName;
	}

	public OAuthMissingParameterException(Throwable cause, String parameterName) {
		super(cause);
		this.missingParamName = parameterName;
	}
	
	public String getMissingParamName() {
		return missingParamName;
	}
}
