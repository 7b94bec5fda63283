package com.evrinex.share.messaging;

import com.evrinex.framework.exception.MessagingException;
import com.evrinex.framework.security.SecureUser;
import com.evrinex.framework.security.User;
import com.evrinex.framework.servlets.messaging.DefaultEmailMessageFormatter;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.util.ProductUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Email message formatter that turns shared link titles and product page urls
 * into html links and fills in the user name.
 */
public class ShareEmailMessageFormatter extends DefaultEmailMessageFormatter {

	private static final String LINKTITLES = "LINKTITLES";
	private static final String PRODUCTPAGEURLS = "PRODUCTPAGEURLS";
	private static final String USERNAME = "USERNAME";
	private static final String UNKNOWN_USER = "Unknown User";
	private static final String DELIMETER = ",";

	public ShareEmailMessageFormatter(String instruction)
			throws MessagingException {
		super(instruction);
	}

	/**
	 * Format the emailable object with the parameters.
	 */
	public Object format(Map<String, Object> parameters)
			throws MessagingException {

		// get linkTitles, productPageUrls
		String linkTitles = (String) parameters.get(LINKTITLES);
		String productPageUrls = (String) parameters
				.get(PRODUCTPAGEURLS);

		// format linkTitles & productPageUrls
		if (!StringUtil.isEmpty(linkTitles)
				&& !StringUtil.isEmpty(productPageUrls)) {

			// create string array from comma delimited strings
			String[] titleList = StringUtil.stringToArray(linkTitles, DELIMETER);
			String[] productPageList = StringUtil.stringToArray(productPageUrls,
					DELIMETER);
			String formattedLinkTitles = "";
			String formattedProductPageUrls = "";
			String siteHostUrl = ServiceUtil
					.getRandomServerUrlForComponent("site");

			// join the 2 arrays with html tags
			for (int i = 0; i < Math.min(titleList.length, productPageList.length); i++) {

				/* change the linkTitles */
				formattedLinkTitles += "<a href=\"";

				/* get the url of the link */
				String url = productPageList[i].startsWith("/") ? productPageList[i]
						.substring(1)
						: productPageList[i];

				// get the display url
				String displayUrl = StringEscapeUtils.escapeHtml(ProductUtils.convertActualToDisplayProductURL(url));
				formattedLinkTitles += siteHostUrl + displayUrl;

				formattedLinkTitles += "\">";

				/* change the linktitles */
				formattedLinkTitles += StringEscapeUtils.escapeHtml(titleList[i]);
				formattedLinkTitles += "</a><BR>";

				/* change the product page url */
				formattedProductPageUrls += siteHostUrl + displayUrl + "<BR>";
			}

			// put the new values into parameters
			parameters.put(LINKTITLES, formattedLinkTitles);
			parameters.put(PRODUCTPAGEURLS, formattedProductPageUrls);
		}

		//Update the user name in the parameter. If there is a problem the displayed name should be "Unknown User".
		updateUserNameInParameters(parameters);
		
		// format the email w/ updated parameters
		return super.format(parameters);
	}

	/**
	 * Updates the user name in the parameters object. If the user name cannot
	 * be updated (ie. there is a problem), then the displayed name will be
	 * "Unknown User".
	 * 
	 * @param parameters
	 */
	private void updateUserNameInParameters(Map<String, Object> parameters) {
		Object requestObject = parameters.get("HTTP_REQUEST_OBJECT");
		if (requestObject != null && requestObject instanceof HttpServletRequest) {
			SecureUser user = User
					.getValidUser((HttpServletRequest) requestObject);
			if (user == null)
				parameters.put(USERNAME, UNKNOWN_USER);
			else
				parameters.put(USERNAME, user.userName);
		} else {
			parameters.put(USERNAME, UNKNOWN_USER);
		}
	}
}
