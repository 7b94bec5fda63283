/*
 * Handles the login form. A request without isPostback just renders the page. A postback either
 * redirects on cancel, re-renders with errors when the input checks or LoginAgent.loginByEmail
 * fail, or redirects after a successful login. The redirect target is redirectURL when ServiceUtil
 * judges it local, and otherwise a server URL for the site component.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class LoginController extends BaseController
{
	/**
	 * Request attribute key for the error text that the login page shows.
	 */
	public static final String LOGIN_ERROR_STRING = "loginErrorString";

	public LoginController(String page)
	{
		super(page);
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		super.handleRequest(request, response);

		String isPostback = request.getParameter("isPostback");
		if (isPostback == null)
		{
			// for the first time load the login page
			return new ModelAndView(getPage(request));
		}

		String redirectUrl = request.getParameter("redirectURL");
		// An empty or non-local redirectURL is replaced before any branch uses it, so cancel and
		// success share the same target.
		if (StringUtil.isEmpty(redirectUrl) || !ServiceUtil.isLocalUrl(request, redirectUrl))
		{
			redirectUrl = ServiceUtil.getRandomServerUrlForComponent("site");
		}

		// click cancel
		String isCancelled = request.getParameter("isCancelled");
		// Only a case-insensitive true counts as a cancel, and a cancel skips both validation and
		// login.
		if (!StringUtil.isEmpty(isCancelled) && isCancelled.equalsIgnoreCase("true"))
		{
			response.sendRedirect(redirectUrl);
			// Returning null tells Spring that the response has already been handled by the
			// redirect.
			return null;
		}

		String email = request.getParameter("email");
		String password = request.getParameter("password");

		// Input is checked first, so empty or malformed fields never reach the login call.
		LoginXmlResponse validResp = validateInputFields(email, password);
		if (!validResp.isSuccessful) // has error
		{
			request.setAttribute(LOGIN_ERROR_STRING, validResp.getError());

			return new ModelAndView(getPage(request));
		}

		boolean rememberMe = false;
		String rememberMeStr = request.getParameter("rememberMe");
		if (!StringUtil.isEmpty(rememberMeStr))
		{
			rememberMe = Boolean.parseBoolean(rememberMeStr);
		}

		LoginXmlResponse re = LoginAgent.loginByEmail(request, response, email, password, rememberMe);

		if (re.isSuccessful)
		{
			// A true return means the override produced the response itself, so no redirect is
			// sent.
			if (!handleSuccessfulLogin(re, request, response))
			{
				response.sendRedirect(redirectUrl);
			}
			return null;
		}
		else
		{
			request.setAttribute(LOGIN_ERROR_STRING, re.getError());

			return new ModelAndView(getPage(request));
		}
	}

	protected boolean handleSuccessfulLogin(LoginXmlResponse loginResponse, HttpServletRequest request, HttpServletResponse response)
	{
		// By default nothing is written and false is returned, so handleRequest redirects.
		return false;
	}

	private LoginXmlResponse validateInputFields(String email, String password)
	{
		// Starts as successful, and each failed check clears the flag and adds an error. Email and
		// password are checked independently, so an empty email and an empty password give two
		// messages.
		LoginXmlResponse resp = new LoginXmlResponse();
		resp.isSuccessful = true;

		if (StringUtil.isEmpty(email))
		{
			resp.addError("<div>Email address is required.</div>");
			resp.isSuccessful = false;
		}
		else if (!StringUtil.isValidEmail(email))
		{
			resp.addError("<div>Email address is not a valid email address.</div>");
			resp.isSuccessful = false;
		}

		if (StringUtil.isEmpty(password))
		{
			resp.addError("<div>Password is required.</div>");
			resp.isSuccessful = false;
		}

		return resp;
	}
}
