/*
 * Signals that deriving an access key or creating a private key failed; each constructor only
 * passes an optional message and cause up to OAuthException.
 */
package com.evrinex.framework.security.oauth;

/**
 * Thrown when access or private key generation fails
 */
public class KeyGenerationException extends OAuthException {

	public KeyGenerationException() {
	}

	public KeyGenerationException(String message) {
		super(message);
	}

	public KeyGenerationException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyGenerationException(Throwable cause) {
		super(cause);
	}
}
