package com.evrinex.share.controller;

import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.web.BaseController;

import java.net.URI;
import java.net.URISyntaxException;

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
		if (re.isSuccessful && isLocalRedirect(request, redirectUrl)) {
			response.sendRedirect(redirectUrl);
			return null;
		}

		return new ModelAndView(getPage(request));
    }

    private static boolean isLocalRedirect(HttpServletRequest request, String url)
    {
        if (url == null || url.length() == 0 || url.startsWith("//"))
            return false;
        try
        {
            URI uri = new URI(url);
            if (uri.getScheme() == null && uri.getRawAuthority() == null)
                return true;
            String scheme = uri.getScheme();
            return scheme != null
                    && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null
                    && uri.getHost().equalsIgnoreCase(request.getServerName());
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }
}
