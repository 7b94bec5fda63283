/*
 * Looks up a user by user name alone through LoginService.authenticateByUsername, without a
 * password, and returns a LoginXmlResponse as XML holding either that user's SecureUser or an
 * error.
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

public class GetUserByUserName extends AjaxHandler
{
	@Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String userName = request.getParameter("userName");
			LoginXmlResponse resp = new LoginXmlResponse();
			User user = LoginService.getInstance().authenticateByUsername(userName);

			if (user == null)
			{
				// The requested name is echoed in the message, and string concatenation prints a
				// null name as "null".
				resp.addError("Could not find user with user name = "+userName);
				resp.isSuccessful = false;
			}
			else
			{
				// User.getSecureUser converts the found User into the SecureUser form that the
				// response carries.
				resp.secureUser = User.getSecureUser(user);
				resp.isSuccessful = true;
			}

			return resp.toXML();
		}
		catch (Exception e)
		{
            LoginXmlResponse resp = new LoginXmlResponse();
			resp.addError(e.getMessage());
			return resp.toXML();
		}
	}
}
