/*
 * Drives the forgot-password page through two steps chosen by the action request parameter:
 * showing the email form, or handling its submission. On a submitted address it looks the user up,
 * encrypts the stored user name and email into a token with the inherited encrypt method, and
 * builds a change-password link from that token. It then asks a separate email servlet over HTTP
 * to mail the link, trying up to three times. Every outcome renders the same page. The message
 * goes in the ERROR_STRING request attribute and the next step goes in the action attribute, so
 * the view knows which state to draw.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.security.cryptography.CryptographyException;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class ForgotPasswordController extends PasswordChangeBaseController {
	/**
	 * Used both as the name of the request parameter that picks the step and as the request
	 * attribute set for the view, so the rendered page can post back the step it was built for.
	 */
	public static final String FORGOT_PASSWORD_ACTION = "action";
	public static final String SET_EMAIL_ACTION = "setEmail";
	public static final String DONE_ACTION = "done";

	/**
	 * All four texts, including the success one, reach the view through the single ERROR_STRING
	 * request attribute.
	 */
	public static final String EMAIL_SENT_SUCCESSFULLY = "Success! Email has been sent.";
	public static final String EMAIL_REQUIRED = "Email address is required.";
	public static final String EMAIL_DOES_NOT_MATCH = "Your email address does not match any in our system. Please try again.";
	public static final String COULD_NOT_SEND_EMAIL = "We are not able to send an email. Please email us at support@contact.example";

	private static final String CHANGE_PASSWORD_URL = "CHANGE_PASSWORD_URL";
	private static final String CHANGE_PASSWORD_URL_VALUE = "changePassword.htm"; // use
																					// relative
																					// url
	private static final String USERNAME = "USERNAME";
	private static final String EMAIL_SERVLET = "emailChangePassword";
	private static final String LOGO = "LOGO";
	/**
	 * Built once when the class loads, so every email this class requests uses the logo from the
	 * same share-site server.
	 */
	private static final String LOGO_URL = ServiceUtil
			.getRandomServerUrlForComponent("share-site")
			+ "welcome_to_seek_logo.gif";

	private static final Logger LOGGER = Logger
			.getLogger(ForgotPasswordController.class);

	enum Action {

		SET_EMAIL, DONE;

		/**
		 * Matching ignores case, and anything else falls back to SET_EMAIL: null, empty or unknown
		 * text. For example "Done" gives DONE, while "finish" or a missing parameter gives
		 * SET_EMAIL, which only shows the form.
		 */
		static Action parseAction(String actionString) {
			Action action = SET_EMAIL;
			if (!StringUtil.isEmpty(actionString)) {
				if (actionString.equalsIgnoreCase(SET_EMAIL_ACTION)) {
					action = SET_EMAIL;
				} else if (actionString.equalsIgnoreCase(DONE_ACTION)) {
					action = DONE;
				}
			}

			return action;
		}
	}

	public ForgotPasswordController(String page) {
		super(page);
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The base controller runs first, before the cancel check or any step handling here.
		super.handleRequest(request, response);

		String redirectUrl = request.getParameter("redirectURL");

		// An empty redirectURL, or one that ServiceUtil.isLocalUrl rejects, is replaced by a site
		// server URL. The cancel redirect below therefore never goes to a value that check turned
		// down.
		if (StringUtil.isEmpty(redirectUrl)
				|| !ServiceUtil.isLocalUrl(request, redirectUrl)) {
			redirectUrl = ServiceUtil
					.getRandomServerUrlForComponent("site");
		}

		String isCancelled = request.getParameter("isCancelled");
		//if the cancel button was clicked redirect to original page
		if (!(StringUtil.isEmpty(isCancelled)))
		{
			// Only the value "true" in any letter case cancels; any other non-empty value carries
			// on to normal step handling.
			if(isCancelled.equalsIgnoreCase("true"))
			{
				response.sendRedirect(redirectUrl);
				// The redirect has already been written to the response, so no view is returned
				// for Spring to render.
				return null;
			}
		}

		Action action = Action.parseAction(request
				.getParameter(FORGOT_PASSWORD_ACTION));

		ModelAndView modelAndView = null;
		// The enum has just two values and both are handled, so modelAndView is never left null
		// here.
		switch (action) {
		case SET_EMAIL:
			modelAndView = new ModelAndView(getPage(request));
			break;

		case DONE:
			modelAndView = doDoneAction(request, response);
			break;
		}
		return modelAndView;
	}

	private ModelAndView doDoneAction(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		String isPostback = request.getParameter("isPostback");
		String emailAddress = request.getParameter("email");
		// Without isPostback the request is a first load, not a submission. An empty email then
		// shows the form with the required message, and a given email just shows the page with
		// nothing looked up or sent.
		if (StringUtil.isEmpty(isPostback)) {
			// should be loading the initial page to show only form
			if (StringUtil.isEmpty(emailAddress)) {
				return setEmailPageAttributes(request, "", EMAIL_REQUIRED);
			}
			return new ModelAndView(getPage(request));
		}

		// should be form submission
		if (StringUtil.isEmpty(emailAddress)) {
			return setEmailPageAttributes(request, "", EMAIL_REQUIRED);
		}

		// Both the unknown-address case and a null response end in the same "does not match"
		// message, with the typed address echoed back into the form.
		LoginXmlResponse loginResponse = LoginAgent.loadUserByEmail(request,
				response, emailAddress, false, false);
		if ((null != loginResponse) && loginResponse.isSuccessful) {
			PasswordChangeInfoHolder infoHolder = new PasswordChangeInfoHolder();
			// The token carries the email and user name as stored for the loaded user, not the
			// text the visitor typed.
			infoHolder.emailAddress = loginResponse.secureUser.emailAddress;
			infoHolder.userName = loginResponse.secureUser.userName;

			String encryptedInfoHolder = null;
			try {
				encryptedInfoHolder = encrypt(infoHolder);
			} catch (CryptographyException e) {
				LOGGER
						.error(
								"Exception caught while encrypting information for user",
								e);
				// A failed encryption is treated like an empty token, which routes to the "could
				// not send" message below instead of mailing a link.
				encryptedInfoHolder = null;
			}

			if (!StringUtil.isEmpty(encryptedInfoHolder)) {
				// can retry 3 times
				String emailResponse = null;
				boolean isSuccessful = false;
				// At most three calls to sendEmail, stopping at the first success. The link is
				// rebuilt by getChangePaswordUrl on every attempt. Three failures in a row, such
				// as three I/O errors that each return "", fall through to the error path.
				for (int i = 0; ((i < 3) && (!isSuccessful)); i++) {
					emailResponse = sendEmail(loginResponse.secureUser.userName,
							emailAddress,
							getChangePaswordUrl(encryptedInfoHolder));
					// Success means only that the servlet's reply text contains the SUCCESS status
					// name. An empty reply, including the "" that sendEmail returns on an I/O
					// error, counts as a failure.
					isSuccessful = (!StringUtil.isEmpty(emailResponse) && emailResponse
							.contains(AbstractMessage.Status.SUCCESS.toString()));
				}

				if (isSuccessful) {
					return setDonePageAttributes(request,
							EMAIL_SENT_SUCCESSFULLY, true);
				}

				// else it was not successful
				LOGGER.error("Could not send the email for change password."
						+ " Response from servlet was " + emailResponse);
				return setEmailPageAttributes(request, emailAddress,
						COULD_NOT_SEND_EMAIL);
			} else {
				// if for some reason encrpytion failed, we cannot send the url
				// to the user
				// inform user that we cannot process the request at this time
				return setEmailPageAttributes(request, emailAddress,
						COULD_NOT_SEND_EMAIL);
			}
		} else {
			// for some reason, loading by email address failed.
			return setEmailPageAttributes(request, emailAddress,
					EMAIL_DOES_NOT_MATCH);
		}
	}

	private ModelAndView setEmailPageAttributes(HttpServletRequest request,
			String emailAddress, String errorString) throws IOException,
			ServletException {
		// Each attribute is set only when its value is non-empty. The action attribute is always
		// reset to setEmail, so the view shows the form again.
		if (!StringUtil.isEmpty(emailAddress)) {
			request.setAttribute("email", emailAddress);
		}
		if (!StringUtil.isEmpty(errorString)) {
			request.setAttribute("ERROR_STRING", errorString);
		}
		request.setAttribute(FORGOT_PASSWORD_ACTION,
				ForgotPasswordController.SET_EMAIL_ACTION);
		return new ModelAndView(getPage(request));
	}

	private ModelAndView setDonePageAttributes(HttpServletRequest request,
			String errorOrSuccessString, boolean isSuccessful)
			throws IOException, ServletException {
		// Either branch stores a non-empty message in ERROR_STRING, so isSuccessful does not
		// change what the view receives. The action attribute becomes done.
		if (isSuccessful) {
			if (!StringUtil.isEmpty(errorOrSuccessString)) {
				request
						.setAttribute("ERROR_STRING",
								errorOrSuccessString);
			}
		} else {
			if (!StringUtil.isEmpty(errorOrSuccessString)) {
				request.setAttribute("ERROR_STRING", errorOrSuccessString);
			}
		}
		request.setAttribute(FORGOT_PASSWORD_ACTION,
				ForgotPasswordController.DONE_ACTION);
		return new ModelAndView(getPage(request));
	}

	private String sendEmail(String userName, String emailAddress,
			String changePasswordUrl) {
		// notify user via email
		String emailServletUrl = "";
		// Host of the email servlet, read from configuration with a local default; EMAIL_SERVLET
		// is appended directly, so the configured value needs its trailing slash.
		String shareSiteHost = PropertiesManager.getProperties().getProperty(
				"com.evrinex.share.email.servlet.hosturl",
				"http://localhost:9013/");
		try {
			// The link has its own "?" and "=", so it is encoded to travel as one parameter value.
			// For example "…changePassword.htm?token=x" becomes "…changePassword.htm%3Ftoken%3Dx".
			// If UTF-8 were rejected, the platform-default form is used.
			changePasswordUrl = URLEncoder.encode(changePasswordUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			changePasswordUrl = URLEncoder.encode(changePasswordUrl);
		}

		// LOGO_URL is appended without encoding, while the user name and recipient go through
		// encodeParam. A null from encodeParam is joined as the text "null".
		emailServletUrl = shareSiteHost + EMAIL_SERVLET + "?"
				+ CHANGE_PASSWORD_URL + "=" + changePasswordUrl + "&"
				+ USERNAME + "=" + encodeParam(userName) + "&" + LOGO + "=" + LOGO_URL
				+ "&" + "RECIPIENTS" + "=" + encodeParam(emailAddress);
		try {
			byte[] response = HttpUtils.postToServer(emailServletUrl, null, "");
			// The reply bytes are decoded with the platform default charset.
			return new String(response);

		} catch (IOException e) {
			// An I/O failure yields "", which the retry loop reads as an unsuccessful attempt.
			LOGGER.error(e);
			return "";
		}
	}

	private String getChangePaswordUrl(String encryptedInfoHolder) {
		String shareSiteHost = ServiceUtil
				.getRandomServerUrlForComponent("share-site", true);

		String encodedTokenValue = null;
		try {
			// The token is encoded here, and sendEmail encodes the whole link once more. Decoding
			// the servlet's CHANGE_PASSWORD_URL parameter therefore gives back this link with the
			// token still encoded once.
			encodedTokenValue = URLEncoder.encode(encryptedInfoHolder, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedTokenValue = URLEncoder.encode(encryptedInfoHolder);
		}
		return shareSiteHost + CHANGE_PASSWORD_URL_VALUE + "?"
				+ "token" + "=" + encodedTokenValue;
	}

	private static String encodeParam(String value) {
		// Null stays null instead of throwing inside URLEncoder; other values are encoded as
		// UTF-8, or with the platform default if UTF-8 were rejected.
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return URLEncoder.encode(value);
		}
	}
}
