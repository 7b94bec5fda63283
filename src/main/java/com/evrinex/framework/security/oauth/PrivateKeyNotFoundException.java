package com.evrinex.framework.security.oauth;

/**
 * Thrown when no private key is stored for the access key of an OAuth request
 */
public class PrivateKeyNotFoundException extends OAuthException {

	/**
	 * The access (consumer) key whose private key was looked up.
	 */
	private final String accessKey;

	public PrivateKeyNotFoundException(String message, String accessKey) {
		super(message);
		this.accessKey = accessKey;
	}

	public PrivateKeyNotFoundException(Throwable cause, String accessKey) {
		super(cause);
		this.accessKey = accessKey;
	}

	public String getAccessKey() {
		return accessKey;
	}
}
