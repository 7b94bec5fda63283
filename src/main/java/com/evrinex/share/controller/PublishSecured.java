/*
 * Controller for logged-in users that serves only URIs under /ugc/<user name>/. When the path
 * names another user, it logs the current user out and redirects to the login page, carrying the
 * full original URL with its query string.
 */
package com.evrinex.share.controller;

import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.security.User;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;
import com.evrinex.framework.web.ILoginRequired;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class PublishSecured extends BaseController implements ILoginRequired {

	public PublishSecured(String page) {
		super(page);
	}

	@Override
	public ModelAndView handleRequestSecured(HttpServletRequest request, HttpServletResponse response,
			User user) throws Exception {
		// if not authorized force login (logged in already)
		String requestUri = request.getRequestURI();
		// The check starts at the first "/ugc/" in the URI, so a prefix before it is allowed. If
		// "/ugc/" is absent, indexOf returns -1 and startsWith returns false, so the request is
		// redirected.
		if (!requestUri.startsWith("/ugc/" + user.getUserName() + "/", requestUri.indexOf("/ugc/"))) {
			String redirectURL = request.getRequestURL().toString();
			if (!StringUtil.isEmpty(request.getQueryString()))
				redirectURL += "?" + request.getQueryString();

			LoginAgent.logout(request, response);
			// Encoding keeps the target's own query string from merging with the login page's
			// parameters.
			response.sendRedirect("/login.htm?redirectURL=" + URLEncoder.encode(redirectURL, "UTF-8"));
			return null;
		}

		return new ModelAndView(getPage(request));
	}
}
