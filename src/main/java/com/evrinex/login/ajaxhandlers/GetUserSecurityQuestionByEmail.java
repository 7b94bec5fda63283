/*
 * Returns the security question of the user registered under the email parameter as the result of
 * a plain XmlResponse, or an error when no user is found or a call throws.
 */
package com.evrinex.login.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.security.LoginService;
import com.evrinex.framework.security.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetUserSecurityQuestionByEmail extends AjaxHandler
{
	@Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String email = request.getParameter("email");
			XmlResponse resp = new XmlResponse();
			// This one-argument authenticateByEmail takes no password and only finds the user by
			// email.
			User user = LoginService.getInstance().authenticateByEmail(email);
				
			if (user == null)
			{
				resp.addError("Could not find email address in the system.");
			}
			else
			{
                // Only the question text goes into the response, not the user object.
                resp.addResult(user.getSecurityQuestion());
			}
            return resp.toXML();
		}
		catch (Exception e)
		{
            XmlResponse resp = new XmlResponse();
			resp.addError(e.getMessage());
			return resp.toXML();
		}
	}
}
