/*
 * Login controller variant that marks each request as coming from the community. After a
 * successful login it redirects to a login-success page that carries the user's email, id and name
 * as URL-encoded query parameters.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.security.LoginXmlResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class CommunityLoginController extends LoginController
{
    public static final String FROM_COMMUNITY = "community";
    
    public static final String LOGIN_SUCCESS_PAGE = "/loginsuccess.htm?";
    
    private static final Logger LOGGER = Logger.getLogger(CommunityLoginController.class);
    
    
    public CommunityLoginController(String page)
    {
	super(page);
    }
	
    public static String getLoginSuccessUrl(HttpServletRequest request, String emailAddress, String uuid, String userName)
    {
		int port = request.getServerPort();
		String portStr = "";
		
		if (!request.isSecure())
		{
		    portStr = ":" + String.valueOf(port);
		}
		
		String hostUrl = "http://" + request.getServerName() + portStr;

		
		return hostUrl + LOGIN_SUCCESS_PAGE +
			"email" + "=" + safelyUrlEncode(emailAddress) + "&" + 
			"id" + "=" + safelyUrlEncode(uuid) + "&" + 
			"name" + "=" + safelyUrlEncode(userName);
    }
    
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	ModelAndView modelAndView = super.handleRequest(request, response);
    	// Set only after the parent has handled the request, so the parent's own handling does not
    	// see it.
    	request.setAttribute(FROM_COMMUNITY, true);
    	return modelAndView;
    
    }  
    
    /**
     * Returns true even when the redirect fails; the IOException is only logged.
     */
    @Override
	protected boolean handleSuccessfulLogin(LoginXmlResponse loginResponse, HttpServletRequest request, HttpServletResponse response) 
	{
		try 
		{
			response.sendRedirect(getLoginSuccessUrl(request, loginResponse.secureUser.emailAddress, loginResponse.secureUser.uuid, loginResponse.secureUser.userName));
		} catch (IOException e) 
		{
			LOGGER.error("Could not redirect to loginsuccess page", e);
		}
		
		return true;
	}
    
    /**
     * Null input throws NullPointerException, so every secureUser field passed in must be set.
     */
    private static String safelyUrlEncode(String input)
    {
		try
		{
		    return URLEncoder.encode(input, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		    return URLEncoder.encode(input);
		}
    }


}
