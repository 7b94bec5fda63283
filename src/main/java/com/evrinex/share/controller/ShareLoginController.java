/*
 * Logs a user in by email and password taken from request parameters. After a successful login it
 * redirects to the redirectURL parameter, but only when that URL is local; otherwise it renders
 * the page.
 */
package com.evrinex.share.controller;

import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class ShareLoginController extends BaseController
{
  
    public ShareLoginController(String page)
    {
        super(page);
    }
    
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        super.handleRequest(request, response);
        String email = request.getParameter("email");
        String password =request.getParameter("password");
        String redirectUrl = request.getParameter("redirectURL");
		LoginXmlResponse re = LoginAgent.loginByEmail(request,
				response, email, password, false);
		// A failed login, an empty redirectURL or one that ServiceUtil does not count as local all
		// fall through to the page, so the redirect never points at a non-local URL.
		if (re.isSuccessful && !StringUtil.isEmpty(redirectUrl) && ServiceUtil.isLocalUrl(request, redirectUrl)) {
			response.sendRedirect(redirectUrl);
			return null;
		}

		return new ModelAndView(getPage(request));
    }
}
