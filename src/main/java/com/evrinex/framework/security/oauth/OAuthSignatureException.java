/*
 * Signals that an OAuth signature could not be computed. In OAuth.validateSignature it is caught
 * and logged, and the request is rejected with false.
 */
package com.evrinex.framework.security.oauth;

/**
 * Thrown when the OAuth signature cannot be computed
 *
 */
public class OAuthSignatureException extends OAuthException {

	public OAuthSignatureException() {
	}

	public OAuthSignatureException(String message) {
		super(message);
	}

	public OAuthSignatureException(String message, Throwable cause) {
		super(message, cause);
	}

	public OAuthSignatureException(Throwable cause) {
		super(cause);
	}
}
