package com.evrinex.framework.security.oauth;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuth;
import net.oauth.OAuthMessage;
import net.oauth.signature.OAuthSignatureMethod;

/**
 * Helpers for OAuth 1.0 requests signed with HMAC-SHA1, and for the storage location of the
 * private keys.
 */
public final class OAuthUtil {

	/**
	 * Storage folder under which each access key has its own folder of private key files.
	 */
	private static final String PRIVATE_KEY_DIR = PropertiesManager.getProperties().getProperty("framework.security.oauth.privatekey.dir", "oauth/privatekeys/");
	private static final String HMAC_SHA1 = "HmacSHA1";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private OAuthUtil() {
	}

	/**
	 * Collects the request parameters (first value of each) and the parameters of an
	 * "Authorization: OAuth ..." header, the header winning over a parameter of the same name,
	 * together with the request method and URL (without query string).
	 */
	public static OAuthRequestParams getOAuthRequestParams(HttpServletRequest request) {
		OAuthRequestParams params = new OAuthRequestParams();
		Enumeration<?> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			params.addOAuthParam(name, request.getParameter(name));
		}
		Enumeration<?> headers = request.getHeaders("Authorization");
		while (headers != null && headers.hasMoreElements()) {
			String header = (String) headers.nextElement();
			if (header != null && header.regionMatches(true, 0, OAuthMessage.AUTH_SCHEME, 0, OAuthMessage.AUTH_SCHEME.length())) {
				for (OAuth.Parameter parameter : OAuthMessage.decodeAuthorization(header)) {
					params.addOAuthParam(parameter.getKey(), parameter.getValue());
				}
			}
		}
		params.setMethod(request.getMethod());
		params.setRequestURL(request.getRequestURL().toString());
		return params;
	}

	/**
	 * Computes the HMAC-SHA1 signature (Base64) of the request's signature base string, with
	 * the private key as consumer secret and an empty token secret. The realm and
	 * oauth_signature parameters are not signed.
	 */
	public static String getOAuthSignature(OAuthRequestParams requestParams, String privateKey) throws OAuthSignatureException {
		try {
			List<OAuth.Parameter> parameters = new ArrayList<OAuth.Parameter>();
			for (Map.Entry<String, String> entry : requestParams.getSortedParamsMap().entrySet()) {
				if (!"realm".equals(entry.getKey()) && !OAuth.OAUTH_SIGNATURE.equals(entry.getKey())) {
					parameters.add(new OAuth.Parameter(entry.getKey(), entry.getValue()));
				}
			}
			OAuthMessage message = new OAuthMessage(requestParams.getMethod(), requestParams.getRequestURL(), parameters);
			String baseString = OAuthSignatureMethod.getBaseString(message);
			String key = OAuth.percentEncode(privateKey) + "&";
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(new SecretKeySpec(key.getBytes(UTF8), HMAC_SHA1));
			return java.util.Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(UTF8)));
		} catch (Exception e) {
			throw new OAuthSignatureException("Could not compute the OAuth signature for " + requestParams.getRequestURL(), e);
		}
	}

	/**
	 * Storage folder holding the private key file of the access key.
	 */
	public static String getPrivateKeyDir(String accessKey) {
		String dir = PRIVATE_KEY_DIR;
		if (!StringUtil.isEmpty(dir) && !dir.endsWith("/")) {
			dir = dir + "/";
		}
		return dir + accessKey + "/";
	}

	/**
	 * Storage name of the private key file: the key itself, with ".txt", inside the access key's
	 * folder.
	 */
	public static String getPrivateKeyFileName(String accessKey, String privateKey) {
		return getPrivateKeyDir(accessKey) + privateKey + ".txt";
	}
}
