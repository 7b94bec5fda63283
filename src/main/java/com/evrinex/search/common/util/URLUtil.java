package com.evrinex.search.common.util;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

public final class URLUtil {

	/**
	 * hosted static tag.
	 */
	public static final String HOSTED_STRING = "{hosted}";

	/**
	 * add the hosted meme-prefix to the uri.
	 * @param uri the uri
	 * @return the value with the hosted meme-prefix
	 */
	public static String addHostedToURI(final String uri) {
		// Empty input maps to the hosted root.
		if (StringUtil.isEmpty(uri)) {
			return HOSTED_STRING + "/";
		}
		// Full URLs and relative paths starting with '.' are returned unchanged.
		if (uri.contains("://") || uri.startsWith(".")) {
			return uri;
		}
		if (uri.startsWith("/")) {
			final String dataAdnHosted = PropertiesManager.getProperties()
				.getProperty("com.evrinex.data.dir")
				+ PropertiesManager.getProperties().getProperty(
						"hosted.data.dir");
			// For absolute paths under the data dir plus the hosted dir, the tag replaces that
			// prefix. For example, with "/data" and "/hosted", "/data/hosted/a.pdf" becomes
			// "{hosted}/a.pdf".
			if (uri.regionMatches(true, 0, dataAdnHosted, 0, dataAdnHosted.length())) {
				return HOSTED_STRING
						+ uri.substring(dataAdnHosted.length(), uri.length());
			} else {
				return HOSTED_STRING + uri;
			}
		}
		// Adds a slash so the result reads "{hosted}/...".
		return HOSTED_STRING + "/" + uri;
	}

	/**
	 * resolve the hosted string in the URL with the hosted directory path.
	 * @param hostedURL the hosted url
	 * @return the full path
	 */
	public static String resolveHostedInURL(final String hostedURL) {
		// Only values starting with the tag are rewritten. Anything else, including null, is
		// returned as is.
		if (!StringUtil.isEmpty(hostedURL)
				&& hostedURL.startsWith(HOSTED_STRING)) {
			final String localURL = hostedURL
					.substring(HOSTED_STRING.length());
			// "{hosted}a.pdf" and "{hosted}/a.pdf" both resolve to <hosted dir>/a.pdf.
			if (localURL.startsWith("/")) {
				return PropertiesManager.getProperties().getProperty(
						"hosted.data.dir")
						+ localURL;
			} else {
				return PropertiesManager.getProperties().getProperty(
						"hosted.data.dir")
						+ "/" + localURL;
			}
		}
		return hostedURL;
	}

	/**
	 * resolve the hosted string into a logical file path.
	 * @param hostedURL the hosted url
	 * @return the full url
	 */
	public static String resolveDataAndHostedInURL(final String hostedURL) {
		// This is the inverse of addHostedToURI. With "/data" and "/hosted", "{hosted}/a.pdf"
		// becomes "/data/hosted/a.pdf".
		if (!StringUtil.isEmpty(hostedURL)
				&& hostedURL.startsWith(HOSTED_STRING)) {
			final String localURL = hostedURL
					.substring(HOSTED_STRING.length());
			if (localURL.startsWith("/")) {
				return PropertiesManager.getProperties().getProperty(
						"com.evrinex.data.dir")
						+ PropertiesManager.getProperties().getProperty(
								"hosted.data.dir")
						+ localURL;
			} else {
				return PropertiesManager.getProperties().getProperty(
						"com.evrinex.data.dir")
						+ PropertiesManager.getProperties().getProperty(
								"hosted.data.dir")
						+ "/" + localURL;
			}
		}
		return hostedURL;
	}

	/**
	 * resolve the hosted string in the URL with the full url of the
	 * content host.
	 * 
	 * @param hostedURI the hosted uri
	 * @return the full url
	 */
	public static String resolveHostedURIIntoURL(final String hostedURI) {
		// Non-hosted values pass through. Hosted ones get the content host placed before the full
		// data path.
		if (StringUtil.isEmpty(hostedURI)
				|| !hostedURI.startsWith(HOSTED_STRING)) {
			return hostedURI;
		}
		return "http://files.example"
				+ resolveDataAndHostedInURL(hostedURI);
	}
}
