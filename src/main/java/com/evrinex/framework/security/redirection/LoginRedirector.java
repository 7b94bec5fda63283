package com.evrinex.framework.security.redirection;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.security.SecurityErrorCodes;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends users without a valid login to the login page, which returns them to the page they came
 * from through its redirectURL parameter.
 */
public final class LoginRedirector {

	/**
	 * JSP_REDIRECTOR gives a Spring view name, AJAX_REDIRECTOR the text of an ajax response.
	 */
	public enum RedirectorType {
		JSP_REDIRECTOR, AJAX_REDIRECTOR
	}

	private LoginRedirector() {
	}

	/**
	 * For JSP_REDIRECTOR returns "redirect:/login.htm?redirectURL=..." pointing back to the
	 * requested URL (with its query string). For AJAX_REDIRECTOR returns an XmlResponse with the
	 * error "authentication_exception" and, as view, the login page pointing back to the page
	 * that made the ajax call (its Referer header).
	 */
	public static String redirect(HttpServletRequest request, HttpServletResponse response, RedirectorType type) {
		if (type == RedirectorType.AJAX_REDIRECTOR) {
			XmlResponse xmlResponse = new XmlResponse();
			xmlResponse.addError(SecurityErrorCodes.AUTHENTICATION_EXCEPTION);
			xmlResponse.addView(getLoginURL(request.getHeader("Referer")));
			return xmlResponse.toXML();
		}
		String redirectURL = request.getRequestURL().toString();
		if (!StringUtil.isEmpty(request.getQueryString())) {
			redirectURL = redirectURL + "?" + request.getQueryString();
		}
		return "redirect:" + getLoginURL(redirectURL);
	}

	private static String getLoginURL(String redirectURL) {
		if (StringUtil.isEmpty(redirectURL)) {
			return BaseController.LOGIN_PAGE;
		}
		try {
			return BaseController.LOGIN_PAGE + "?redirectURL=" + URLEncoder.encode(redirectURL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
