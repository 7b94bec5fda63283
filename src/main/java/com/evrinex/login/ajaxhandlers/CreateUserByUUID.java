/*
 * Creates an account tied to an external identity: email, userName, xmlProfile, uuid and provider
 * come from the request and go to UserService.createUserByUUID, whose response is returned as XML,
 * and any exception is reported as a UserXmlResponse error.
 */
package com.evrinex.login.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.security.user.UserService;
import com.evrinex.framework.security.user.UserXmlResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CreateUserByUUID extends AjaxHandler
{
	@Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String email = request.getParameter("email");
			String username = request.getParameter("userName");
			String xmlprofile = request.getParameter("xmlProfile");
			String uuid = request.getParameter("uuid");
            String provider = request.getParameter("provider");
            
            // No password is read here, and the argument order is email, userName, profile,
            // provider, uuid, which differs from the order the parameters are read.
            return UserService.getInstance().createUserByUUID(email, username, xmlprofile, provider, uuid).toXML();
		}
		catch (Exception e)
		{
            UserXmlResponse resp = new UserXmlResponse();
			resp.addError(e.getMessage());
			return resp.toXML();
		}
	}
}
