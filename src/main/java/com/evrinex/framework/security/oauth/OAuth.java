/*
 * Decides whether an incoming servlet request is allowed. Unless the feature switch is off, it
 * extracts the OAuth parameters through OAuthUtil, checks that the five required ones are present,
 * then validates the signature method, version and timestamp. Finally it fetches the private key
 * for the consumer key from KeyStore, recomputes the signature and compares it with the one the
 * client sent. Missing, invalid or expired parameters and an unknown key end in exceptions. A
 * signature that cannot be computed or does not match gives false.
 */
package com.evrinex.framework.security.oauth;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This is our implementation of OAuth standards
 */
class OAuth implements IWebSecurity {
	
	/**
	 * Defaults to true. When set to false, authenticate accepts every request without checking it.
	 */
	private static final boolean IS_OAUTH_ENABLED = PropertiesManager.getProperties().getBooleanProperty("framework.security.oauth.isenabled", true);
	private static final Logger LOGGER = Logger.getLogger(OAuth.class);
	/**
	 * The property is read in minutes and converted to milliseconds, so the default of 30 becomes
	 * 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private static final long OAUTH_EXPIRATION_PERIOD_IN_MILISECONDS =
		PropertiesManager.getProperties().getLongProperty("framework.security.oauth.request.expiration.period.inminutes", 30) * 60 * 1000; 

	public boolean authenticate(HttpServletRequest request) throws OAuthMissingParameterException, 
		OAuthInvalidParameterException, OAuthRequestExpiredException, PrivateKeyNotFoundException {
		if (!IS_OAUTH_ENABLED) {
			return true;
		}
		// Each step relies on the previous one having passed
		OAuthRequestParams requestParams = OAuthUtil.getOAuthRequestParams(request);
		// The presence check must come first, because validateOAuthParameters calls equals on the
		// returned values and would get a NullPointerException on an absent parameter.
		checkRequiredOauthParameters(requestParams);
		validateOAuthParameters(requestParams);
		return validateSignature(requestParams);
	}
	
	/**
	 * The consumer key is used as the access key for the lookup. An empty or null result from
	 * KeyStore becomes an exception here, while failures during signature computation are logged
	 * and reported as false.
	 */
	static boolean validateSignature(OAuthRequestParams requestParams) throws PrivateKeyNotFoundException {
		//Need to make a call to the repository in order to fetch the private key
		String privateKey = KeyStore.getPrivateKey(requestParams.getOauthConsumerKey());
		if (StringUtil.isEmpty(privateKey)) {
			throw new PrivateKeyNotFoundException("Could not find private key", requestParams.getOauthConsumerKey());
		}
		try {
			String oauthSignature = OAuthUtil.getOAuthSignature(requestParams, privateKey);
			if (StringUtil.isEmpty(oauthSignature)) {
				LOGGER.error("OAuth signature genration failed. Unknwon reason. Request URI = " + requestParams.getRequestURL());
				return false;
			}
			return signaturesMatch(oauthSignature, requestParams.getOauthSignature());
		} catch (OAuthSignatureException ose) {
			LOGGER.error(ose);
			return false;
		}
	}

	/**
	 * A null on either side counts as a mismatch. Otherwise both strings are compared as UTF-8
	 * bytes, and only arrays of equal length and content match.
	 */
	private static boolean signaturesMatch(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		Charset utf8 = Charset.forName("UTF-8");
		return MessageDigest.isEqual(expected.getBytes(utf8), actual.getBytes(utf8));
	}

	/**
	 * Validates the mandatory oauth parameters from the parameters present in the request
	 * @param requestParams
	 * @throws OAuthInvalidParameterException
	 * @throws OAuthRequestExpiredException
	 */
	static void validateOAuthParameters(OAuthRequestParams requestParams) throws OAuthInvalidParameterException, 
		OAuthRequestExpiredException {
		// The comparison is exact and case-sensitive, so "hmac-sha1" is rejected.
		if (!requestParams.getOauthSignatureMethod().equals("HMAC-SHA1")) {
			throw new OAuthInvalidParameterException("oauth_signature_method", requestParams.getOauthSignatureMethod()); 
		}
		if (!requestParams.getOauthVersion().equals("1.0")) {
			throw new OAuthInvalidParameterException("oauth_version", requestParams.getOauthVersion());
		}
		String timeStampStr = requestParams.getOauthTimestamp();
		try {
			// The timestamp is in seconds and is scaled to milliseconds; for example "120" becomes
			// 120000. Values of "0" or "-5" end up non-positive and are rejected below.
			long timeStamp = Long.parseLong(timeStampStr) * 1000l;
			if (timeStamp <= 0) {
				//Rejects non-positive timestamps
				throw new OAuthInvalidParameterException("oauth_timestamp", timeStampStr);
			}
			// A result of zero or less means the timestamp is now or in the future. That is
			// treated as an invalid parameter, not as an expired request.
			long timePassed = (new Date()).getTime() - timeStamp;
			if (timePassed <= 0) {
				//Rejects timestamps that are not in the past
				throw new OAuthInvalidParameterException("oauth_timestamp", timeStampStr);
			}
			// With the 30-minute default, a request stamped 31 minutes ago gives 1,860,000 ms,
			// which is more than 1,800,000, so it is expired.
			if (timePassed > OAUTH_EXPIRATION_PERIOD_IN_MILISECONDS) {
				throw new OAuthRequestExpiredException("OAuth request has expired. Request timestamp = " + timeStampStr);
			}
		} catch (NumberFormatException nfe) {
			// Text such as "abc" or "12.5" cannot be parsed as a long. It is rethrown as an
			// invalid timestamp with the parse error as its cause.
			LOGGER.error("API request doesn't have a valid numeric timestamp value", nfe);
			throw new OAuthInvalidParameterException(nfe, "oauth_timestamp", timeStampStr);
		}
	}

	/**
	 * Checks all the mandatory parameters are present in the request parameters
	 * @param requestParams
	 * @throws OAuthMissingParameterException
	 */
	static void  checkRequiredOauthParameters(OAuthRequestParams requestParams) 
		throws OAuthMissingParameterException {
		// The order of these checks decides which name is reported when several are missing.
		// Because addOAuthParam stores blank values as "", a parameter sent with no value is
		// reported as missing.
		if (StringUtil.isEmpty(requestParams.getOauthTimestamp())) {
			throw new OAuthMissingParameterException("oauth_timestamp");
		}
		if (StringUtil.isEmpty(requestParams.getOauthConsumerKey())) {
			throw new OAuthMissingParameterException("oauth_consumer_key");
		}
		if (StringUtil.isEmpty(requestParams.getOauthSignatureMethod())) {
			throw new OAuthMissingParameterException("oauth_signature_method");
		}
		if (StringUtil.isEmpty(requestParams.getOauthSignature())) {
			throw new OAuthMissingParameterException("oauth_signature");
		}
		if (StringUtil.isEmpty(requestParams.getOauthVersion())) {
			throw new OAuthMissingParameterException("oauth_version");
		}
	}
}
