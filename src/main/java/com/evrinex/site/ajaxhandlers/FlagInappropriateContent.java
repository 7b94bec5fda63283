/*
 * Handles a logged-in user's request to flag a user-generated product page. The steps run in a
 * fixed order, and each early failure returns an XmlResponse with one error. It checks the user,
 * the URL and that the content is user generated, parses the optional reason, looks up the content
 * owner's email, then creates the flag file through FlagContentHelper. Only after a flag file
 * exists are emails tried, up to three times each, first to the owner and then to the content ops
 * team. The owner outcome is reported in the response, while an ops failure is only logged.
 */
package com.evrinex.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.security.User;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.util.ProductUtils;
import com.evrinex.site.community.FlagContentHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This class is the controller for flag Inappropriate Content button in seek.
 *
 */
public class FlagInappropriateContent extends AjaxHandler {

	public static final String REASON_FOR_FLAG_PARAM = "reasonForFlag";
	public static final String COMMENTS_PARAM = "comments";
	public static final String PRODUCT_URL_PARAM = "productUrl";
	public static final String PRODUCT_TITLE_PARAM = "productTitle";

	public static final String USER_NOT_LOGGED_IN =
		"User needs to be logged in for flagging content";
	public static final String COULD_NOT_FLAG_CONTENT =
		"Could not flag content. Please try again.";
	public static final String COULD_NOT_SEND_EMAIL =
		"Could not send email.";
	public static final String CAN_NOT_FLAG_NON_UGC_CONTENT =
		"You cannot flag non user generated content";
	public static final String EMAIL_WAS_SENT =
		"An email was sent";

	private static final String MY_SEEK_PAGE = "MySeek.htm";
	private static final Logger LOGGER = Logger.getLogger(FlagInappropriateContent.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		XmlResponse xmlResponse = new XmlResponse();

		try {

			// Only logged in users can flag content.
			User user = User.getUserContext(request, response);
			if (user == null) {
				xmlResponse.addError(USER_NOT_LOGGED_IN);
				return xmlResponse.toXML();
			}

			// Get all the parameters.
			String productPageUrl = request.getParameter(PRODUCT_URL_PARAM);
			if (StringUtil.isEmpty(productPageUrl)) {
				LOGGER.warn("Empty product page url for flagging.");
				xmlResponse.addError("Product page url cannot be empty");
				return xmlResponse.toXML();
			}
			String productTitle = request.getParameter(PRODUCT_TITLE_PARAM);
			String reasonForFlagStr = request.getParameter(REASON_FOR_FLAG_PARAM);
			String comments = request.getParameter(COMMENTS_PARAM);
			// The owner's user name is derived from the URL before the UGC check and is passed on
			// to the lookup, the flag file and both emails.
			String contentOwnerUserName =
				ProductUtils.getUserNameFromProductPageUrl(productPageUrl);

			// check that the content is user generated.
			if (!ProductUtils.isUgcProduct(productPageUrl)) {
				xmlResponse.addError(CAN_NOT_FLAG_NON_UGC_CONTENT);
				return xmlResponse.toXML();
			}

			// -1 is passed on when the reason is missing or not a number; for example "abc" logs a
			// warning and leaves -1.
			int reasonForFlag = -1;
			if (!StringUtil.isEmpty(reasonForFlagStr)) {
				try {
					reasonForFlag = Integer.parseInt(reasonForFlagStr);
				} catch (NumberFormatException e) {
					LOGGER.warn("Invalid reason for flag was entered " + reasonForFlagStr);
				}
			}

			// Find the email of the content owner.
			LoginXmlResponse loadUserResponse =
				LoginAgent.loadUserByUserName(request, response, contentOwnerUserName);

			String contentOwnerEmailAddress = null;
			// A failed lookup does not stop flagging: the flag file is created with a null owner
			// email, and the owner email step below is then skipped.
			if (loadUserResponse != null && loadUserResponse.isSuccessful) {
				contentOwnerEmailAddress = loadUserResponse.secureUser.emailAddress;
			}
			else {
				// Kind of strange that we could not find the user. But for completeness sake
				LOGGER.warn(
						String.format("Could not locate content owner with username = %s.",
								contentOwnerUserName));
			}

			// Create a flag file for the content.
			String flagFilePath = null;
			try {
				flagFilePath = FlagContentHelper.createFlagFile(
						productPageUrl,
						contentOwnerEmailAddress,
						contentOwnerUserName,
						reasonForFlag,
						comments);
			} catch (PersistenceException e) {
				LOGGER.error(e);
				flagFilePath = null;
				xmlResponse.addError(COULD_NOT_FLAG_CONTENT);
				return xmlResponse.toXML();
			}

			// A flag file path that is null or empty counts as failure, just like a
			// PersistenceException.
			if (StringUtil.isEmpty(flagFilePath)) {
				xmlResponse.addError(COULD_NOT_FLAG_CONTENT);
				return xmlResponse.toXML();
			}

			boolean sendSuccessful = false;
			String mySeekPageUrl = ServiceUtil.getRandomServerUrlForComponent(
					"share-site") + MY_SEEK_PAGE;

			if (!StringUtil.isEmpty(contentOwnerEmailAddress)) {
				// Send an email so that the content owner knows about this.
				for (int i=0; i<3 && !sendSuccessful; ++i)  {
					sendSuccessful = FlagContentHelper.sendEmailToUser(
							contentOwnerEmailAddress, contentOwnerUserName, productTitle,
							productPageUrl, mySeekPageUrl);
				}
			}

			if (!sendSuccessful) {
				LOGGER.warn("Could not send an email to user. email = " + contentOwnerEmailAddress);
				// This error does not end the request; the flag file already exists and the ops
				// email is still attempted.
				xmlResponse.addError(COULD_NOT_SEND_EMAIL);
			}
			else {
				xmlResponse.addResult(EMAIL_WAS_SENT);
			}

			// Also send an email to the content ops team.
			sendSuccessful = false;
			for (int i=0; i<3 && !sendSuccessful; ++i) {
				sendSuccessful = FlagContentHelper.sendEmailToContentOps(
						contentOwnerUserName,
						productTitle,
						productPageUrl,
						mySeekPageUrl,
						comments,
						reasonForFlag);
			}
			if (!sendSuccessful) {
				LOGGER.warn("Could not send an email to content ops team");
			}

		} catch (Exception e) {
			LOGGER.error(e);
			// Adds COULD_NOT_FLAG_CONTENT to whatever the response already holds, which may
			// include an email result or error.
			xmlResponse.addError(COULD_NOT_FLAG_CONTENT);
		}
		return xmlResponse.toXML();
	}

}
