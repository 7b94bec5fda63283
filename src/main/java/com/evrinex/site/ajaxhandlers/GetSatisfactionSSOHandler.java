package com.evrinex.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.security.User;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.site.community.FastPass;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthException;

import org.apache.log4j.Logger;

/**
 * Class which exposes an ajax handler to get the ssoKey used for get satisfaction information.
 *
 */
public class GetSatisfactionSSOHandler extends AjaxHandler {

	public static final String GSFN_PARAM_NAME = "gsfn";
	public static final String GSFN_URL = "url";

	private static final Logger LOGGER = Logger.getLogger(
			GetSatisfactionSSOHandler.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		User user = User.getUserContext(request, response);
		String userName = user == null ? null : user.getUserName();
		String userId = user == null ? null : user.getUUID();
		String userEmail = user == null ? null : user.getEmailAddress();
		String gsfnParam = request.getParameter(GSFN_PARAM_NAME);

		if (StringUtil.isEmpty(gsfnParam)) {
			LOGGER.warn("gsfn param is empty. need this to decide what information to return.");
			return "";
		}

		// if this is null or empty, we don't do anything.
		if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(userEmail)) {
			LOGGER.warn(
					"Empty user name or user id, cannot get GSFN information");
			return "";
		}

		if (StringUtil.isEmpty(userName)) {
			userName = "guest";
		}

		return getGSFNInformation(gsfnParam, userName, userEmail, userId);
	}

	/**
	 * Returns the GSFN information for the given user from get satisfaction's api servers.
	 * @param gsfnParam the parameter which specifies the format of the response.
	 * @param userName the user name for which we need the GSFN information.
	 * @param userEmail the user's email.
	 * @param userId the user's id.
	 * @return If the gsfnParam is valid, the value returned by the satisfaction api servers,
	 * an empty string otherwise.
	 */
	private static String getGSFNInformation(String gsfnParam, String userName,
			String userEmail, String userId) {
		try {
			if (!gsfnParam.equalsIgnoreCase(GSFN_URL)) {
				return "";
			}
			return FastPass.url(userEmail, userName, userId);
		} catch (IOException e) {
			LOGGER.error("Exception caught while getting fast pass information. " +
					"Username = " + userName + " Email = " + userEmail + " Id = " +
					userId, e);
			return "";
		} catch (OAuthException e) {
			LOGGER.error("Exception caught while getting fast pass information. " +
					"Username = " + userName + " Email = " + userEmail + " Id = " +
					userId, e);
			return "";
		} catch (URISyntaxException e) {
			LOGGER.error("Exception caught while getting fast pass information. " +
					"Username = " + userName + " Email = " + userEmail + " Id = " +
					userId, e);
			return "";
		}
	}
}
