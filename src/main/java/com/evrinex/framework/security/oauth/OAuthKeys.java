/*
 * An immutable pair of access and private key. Its constructor is package-private, so only code in
 * this package creates instances.
 */
package com.evrinex.framework.security.oauth;

public final class OAuthKeys {

	private final String accessKey;
	private final String privateKey;
	
	OAuthKeys(String accessKey, String privateKey) {
		this.accessKey = accessKey;
		this.privateKey = privateKey;
	}
	
	public String getAccessKey() {
		return accessKey;
	}
	
	public String getPrivateKey() {
		return privateKey;
	}
}
