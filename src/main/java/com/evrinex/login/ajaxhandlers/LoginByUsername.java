/*
 * Logs in with userName and password through LoginService.authenticateByUsername and returns a
 * LoginXmlResponse as XML holding either the user's SecureUser with isSuccessful true or an error
 * with isSuccessful false.
 */
package com.evrinex.login.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.security.LoginService;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.security.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginByUsername extends AjaxHandler
{
	@Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try 
		{
			String password = request.getParameter("password");
			String username = request.getParameter("userName");
            LoginXmlResponse resp = new LoginXmlResponse ();
			User user = LoginService.getInstance().authenticateByUsername(username, password);
			
			// A null user covers both an unknown user name and a wrong password, so one message
			// serves both cases.
			if (user == null)
			{
				resp.addError("Username and password do not match.");
				resp.isSuccessful = false;
			}
			else
			{
				resp.secureUser = User.getSecureUser(user);
				resp.isSuccessful = true;
			}
			
			return resp.toXML();
		}
		catch (Exception e)
		{
            // Any exception, including one from the service, becomes a fresh response carrying
            // only the exception message.
            LoginXmlResponse resp = new LoginXmlResponse();
			resp.addError(e.getMessage());
			return resp.toXML();
		}
	}
}
