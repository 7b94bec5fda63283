package com.evrinex.site.community;

import com.evrinex.framework.util.PropertiesManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

/**
 * Builds the single sign-on (FastPass) URL of the community site: the user's email, name and id
 * signed with OAuth HMAC-SHA1 by the consumer key and secret from the properties.
 */
public class FastPass {

	private static final String FASTPASS_URL = PropertiesManager.getProperties().getProperty(
			"com.evrinex.site.community.fastpass.url", "https://getsatisfaction.com/fastpass");
	private static final String CONSUMER_KEY = PropertiesManager.getProperties().getProperty(
			"com.evrinex.site.community.fastpass.key", "");
	private static final String CONSUMER_SECRET = PropertiesManager.getProperties().getProperty(
			"com.evrinex.site.community.fastpass.secret", "");

	private FastPass() {
	}

	/**
	 * Returns the signed sign-in URL for the given user.
	 */
	public static String url(String email, String name, String uid)
			throws IOException, OAuthException, URISyntaxException {
		OAuthConsumer consumer = new OAuthConsumer(null, CONSUMER_KEY, CONSUMER_SECRET, null);
		consumer.setProperty(OAuth.OAUTH_SIGNATURE_METHOD, OAuth.HMAC_SHA1);
		OAuthAccessor accessor = new OAuthAccessor(consumer);

		List<Map.Entry<String, String>> params = new ArrayList<Map.Entry<String, String>>();
		params.add(new OAuth.Parameter("email", email));
		params.add(new OAuth.Parameter("name", name));
		params.add(new OAuth.Parameter("uid", uid));

		OAuthMessage message = accessor.newRequestMessage(OAuthMessage.GET, FASTPASS_URL, params);
		return OAuth.addParameters(FASTPASS_URL, message.getParameters());
	}
}
