package com.evrinex.framework.auth.amazon;

import java.net.URLEncoder;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs AWS requests: HMAC-SHA1 of the string to sign with the secret key, Base64 encoded.
 */
public class AWSSignatureGenerator {

	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	/**
	 * @param data the string to sign
	 * @param secretKey the AWS secret access key
	 * @param urlEncode true to URL-encode the signature for use in a query string
	 * @return the Base64 signature
	 * @throws SignatureException if the HMAC cannot be computed
	 */
	public static String getSignature(String data, String secretKey, boolean urlEncode) throws SignatureException {
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), HMAC_SHA1_ALGORITHM));
			String signature = java.util.Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
			return urlEncode ? URLEncoder.encode(signature, "UTF-8") : signature;
		} catch (Exception e) {
			throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
		}
	}
}
