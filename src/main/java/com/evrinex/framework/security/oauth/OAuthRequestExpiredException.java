package com.evrinex.framework.security.oauth;

/**
 * Thrown when the timestamp of the OAuth request is older than the allowed period
 *
 */
public class OAuthRequestExpiredException extends OAuthException {

	/**
	 * Raised for a well-formed timestamp that is too old; malformed or future timestamps raise
	 * OAuthInvalidParameterException.
	 */
	public OAuthRequestExpiredException() {
	}

	public OAuthRequestExpiredException(String message) {
		super(message);
	}

	public OAuthRequestExpiredException(String message, Throwable cause) {
		super(message, cause);
	}

	public OAuthRequestExpiredException(Throwable cause) {
		super(cause);
	}
}
