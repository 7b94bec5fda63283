/*
 * Collects the OAuth parameters of one request by name, together with its HTTP method and URL.
 * Each getter reads one well-known key from the same map and returns null when that key was never
 * added.
 */
package com.evrinex.framework.security.oauth;

import com.evrinex.framework.util.StringUtil;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Allows to set and get the required parameters from the OAuth request
 *
 */
public class OAuthRequestParams {

	/**
	 * A TreeMap keeps the names in natural String order, so the sorted view iterates
	 * alphabetically whatever order the parameters were added in.
	 */
	private final SortedMap<String, String> authParams = new TreeMap<String, String>();

	private String method = null;

	private String requestURL = null;

	public void addOAuthParam(String name, String value) {
		if (StringUtil.isEmpty(name)) {
			return;
		}
		// An empty name is dropped. A null or empty value is stored as "", and a repeated name
		// replaces the earlier value.
		authParams.put(name, StringUtil.isEmpty(value) ? "" : value);
	}

	public SortedMap<String, String> getSortedParamsMap() {
		// The view cannot be modified through itself, but it reflects parameters added later.
		return Collections.unmodifiableSortedMap(authParams);
	}

	public String getRealm() {
		return authParams.get("realm");
	}

	public String getOauthConsumerKey() {
		return authParams.get("oauth_consumer_key");
	}

	public String getOauthToken() {
		return authParams.get("oauth_token");
	}

	public String getOauthSignatureMethod() {
		return authParams.get("oauth_signature_method");
	}

	public String getOauthSignature() {
		return authParams.get("oauth_signature");
	}

	public String getOauthTimestamp() {
		return authParams.get("oauth_timestamp");
	}

	public String getOauthNonce() {
		return authParams.get("oauth_nonce");
	}

	public String getOauthVersion() {
		return authParams.get("oauth_version");
	}

	public String getMethod() {
		return method;
	}

	public String getRequestURL() {
		return requestURL;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}
}
