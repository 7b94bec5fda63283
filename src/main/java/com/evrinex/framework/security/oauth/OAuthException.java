/*
 * Checked base exception of this package; PrivateKeyNotFoundException extends it and adds the
 * access key.
 */
package com.evrinex.framework.security.oauth;

public class OAuthException extends Exception {

	public OAuthException() {
	}

	public OAuthException(String message) {
		super(message);
	}

	public OAuthException(String message, Throwable cause) {
		super(message, cause);
	}

	public OAuthException(Throwable cause) {
		super(cause);
	}

}
